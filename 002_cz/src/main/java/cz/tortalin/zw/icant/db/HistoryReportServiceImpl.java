/*
 * Builds an HTML monthly account summary for a canteen user, and provides static helpers that
 * convert between calendars, "MMyy" range strings and the first or last instant of a month.
 * getHtmlReport reports on the month before the current one and reads the opening balance from the
 * month before that. It takes the balances and sums from CanteenService, then appends a meal-count
 * table and an order-history table built from GlobalCanteenService. Every range helper relies on
 * RANGE_FORMATTER's layout and rebuilds the year with a "20" prefix. The inline CSS strings are
 * shared by all three tables.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class HistoryReportServiceImpl implements HistoryReportService {

    /**
     * Supplies the meal counts, the course names by symbol and the history entries for the two
     * lower tables.
     */
    @Autowired
    GlobalCanteenService globalCanteenService;

    /**
     * Put in front of the two-digit year of a range, so "0324" is read as year 2024. Ranges can
     * therefore only name years 2000 to 2099.
     */
    private final static String FULL_YEAR_PREFIX = "20";
    /**
     * Range strings are month then two-digit year, e.g. March 2024 gives "0324". The
     * compute*FromRange methods read the first two characters as the month and the last two as the
     * year, so this pattern must stay in step with them. SimpleDateFormat is not thread-safe, so
     * each use takes its own clone (as for RANGE_FORMATTER_LONG).
     */
    public final static SimpleDateFormat RANGE_FORMATTER = new SimpleDateFormat("MMyy");
    /**
     * Standalone month name and four-digit year in the JVM's default locale, used only for the
     * report heading.
     */
    public final static SimpleDateFormat RANGE_FORMATTER_LONG = new SimpleDateFormat("LLLL yyyy");

    /**
     * Language code passed to getHistory for the order descriptions.
     */
    private final static String LOCALE = "cs";

    /**
     * Inline styles shared by every table here: tableCss styles the table, thCss each header row,
     * trCss each data row and tdCss every cell.
     */
    final String tableCss = "color:#666; text-shadow: 1px 1px 0px #fff; background:#eaebec; width: 100%; border: #ccc 1px solid;border-radius:3px;box-shadow: 0 1px 2px #d1d1d1;border-collapse: separate;";
    final String tdCss = "padding:8px 10px 8px 10px;";
    final String thCss = "font-weight:bold;border-top:1px solid #fafafa;border-bottom:1px solid #e0e0e0;background: #ededed;";
    final String trCss = "border-top: 1px solid #ffffff;border-bottom:1px solid #e0e0e0; border-left: 1px solid #e0e0e0;background: #fafafa;";

    /**
     * Source of the balances and the order and other sums in the summary table.
     */
    @Autowired
    private CanteenService canteenService;

    @Override
    public String getHtmlReport(CanteenUser user) {
        // Example run on 15 May 2024: cal gives currentRange "0424". previous becomes 1 April, so
        // previousRange is "0324".
        Calendar cal = Calendar.getInstance();
        Calendar previous = Calendar.getInstance();
        previous.set(Calendar.DAY_OF_MONTH, 1);
        previous.add(Calendar.MONTH, -1);
        String currentRange = getPreviousRange(cal);
        String previousRange = getPreviousRange(previous);
        // Closing balance is the balance stored for the report month. Opening balance is the
        // balance of the month before it.
        Double koncovyStav = canteenService.getZustatekObdobi(user, currentRange);
        Double pocatecniStav = canteenService.getZustatekObdobi(user, previousRange);
        // The report month runs from 00:00:01 on its first day to 23:59:59 on its last day. This
        // window bounds the order sum and the history table.
        Date startDate = computeStartDateFromRange(currentRange);
        Date endDate = computeEndDateFromRange(currentRange);
        String rangeFormatted = ((SimpleDateFormat) RANGE_FORMATTER_LONG.clone()).format(startDate);
        Double predpis = canteenService.getOrdersSum(user, startDate, endDate);
        Double jine = canteenService.getOthersSum(user, currentRange);
        // Payments are derived, not read: orders + other + closing - opening. For example, 500 +
        // 50 + 200 - 100 = 650. All four values must be non-null, because unboxing a null Double
        // throws NullPointerException.
        Double platby = predpis + jine + koncovyStav - pocatecniStav;

        String reportText = "<h3>Rekapitulace za období: " + rangeFormatted + " </h3>";

        StringBuilder htmlTable = new StringBuilder();
        htmlTable.append("<table style=\"").append(tableCss).append("\">\n");
        htmlTable.append("    <tbody><tr style=\"").append(thCss).append("\">\n");
        htmlTable.append("        <td align=\"left\" style=\"width: 20%; ").append(tdCss).append("\">Počáteční stav konta</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"width: 20%; ").append(tdCss).append("\">Předpis za stravu</td>\n");
        htmlTable.append("        <td align=\"left\" title=\"Školné, ubytování, režie atd.\" style=\"width: 20%; ").append(tdCss).append("\">Jiné</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"width: 20%;").append(tdCss).append("\">Platby</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"width: 20%; ").append(tdCss).append("\">Konečný zůstatek konta</td>\n");
        htmlTable.append("    </tr>\n");
        htmlTable.append("    <tr style=\"").append(trCss).append("\">\n");
        // The Doubles are appended by toString with no rounding, so 650 prints as "650.0".
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(pocatecniStav).append(" Kč</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(predpis).append(" kč</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(jine).append(" kč</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(platby).append(" Kč</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(koncovyStav).append(" Kč</td>\n");
        htmlTable.append("    </tr>\n");
        htmlTable.append("</tbody></table>");
        // Order of the parts: heading, summary table, meal counts for the range, then the itemised
        // orders for the same dates.
        return reportText + htmlTable.toString() + "<br/>" + getHtmlMeals(user, currentRange) + "<br/>" + getHtmlOrders(user, startDate, endDate);
    }

    private String getHtmlMeals(CanteenUser user, String obdobi) {

        // Counts are fetched for the range string, while getHtmlOrders uses the Date bounds of the
        // same month.
        PavPoctyObjDto ppo = globalCanteenService.getPavPoctyObj(user.getId(), obdobi);

        StringBuilder htmlTable = new StringBuilder();
        htmlTable.append("<table style=\"").append(tableCss).append("\">\n");
        htmlTable.append("    <tbody><tr style=\"").append(thCss).append("\">\n");
        // The header cells take course names for the symbols O, S, V, DS and SV. The count cells
        // below must stay in this same order.
        htmlTable.append("        <td align=\"left\" style=\"width: 20%; ").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("O")).append("</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"width: 20%; ").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("S")).append("</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"width: 20%; ").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("V")).append("</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"width: 20%; ").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("DS")).append("</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"width: 20%; ").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("SV")).append("</td>\n");
        htmlTable.append("    </tr>\n");
        htmlTable.append("    <tr style=\"").append(trCss).append("\">\n");
        // Lunches, breakfasts, dinners, morning snacks and afternoon snacks line up with the five
        // header symbols above.
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getObedy()).append(" ks</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getSnidane()).append(" ks</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getVecere()).append(" ks</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getDopSvaciny()).append(" ks</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getOdpSvaciny()).append(" ks</td>\n");
        htmlTable.append("    </tr>\n");
        htmlTable.append("</tbody></table>");

        return htmlTable.toString();

    }

    private String getHtmlOrders(CanteenUser user, Date startDate, Date endDate) {

        // Entries for the user between the two dates, with descriptions in the LOCALE language.
        List<HistoryDto> history = globalCanteenService.getHistory(user.getId(), LOCALE, startDate, endDate);

        StringBuilder htmlTable = new StringBuilder();
        htmlTable.append("<h3>Podrobný rozpis objednávek</h3>");
        htmlTable.append("<table style=\"").append(tableCss).append("\">\n");
        htmlTable.append("    <tbody><tr style=\"").append(thCss).append("\">\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Datum</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Popis</td>\n");
        htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Částka</td>\n");
        htmlTable.append("    </tr>\n");
        // One row per entry. An empty list yields a table with only the header row.
        for (HistoryDto entry : history) {
            htmlTable.append("    <tr style=\"").append(trCss).append("\">\n");
            htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(entry.getDate()).append(" </td>\n");
            htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(entry.getDescription()).append(" </td>\n");
            htmlTable.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(entry.getPrice()).append(" Kč</td>\n");
            htmlTable.append("    </tr>\n");
        }
        htmlTable.append("</tbody></table>");

        return htmlTable.toString();

    }

    public static String getCurrentRange(Calendar cal) {
        // Works on a clone because SimpleDateFormat is not thread-safe. For example, May 2024
        // gives "0524".
        return ((SimpleDateFormat) RANGE_FORMATTER.clone()).format(cal.getTime());
    }

    public static String getCurrentRangeLong(Calendar cal) {
        return ((SimpleDateFormat) RANGE_FORMATTER_LONG.clone()).format(cal.getTime());
    }

    /**
     * Copies the time into a new Calendar so the caller's calendar is left unchanged. The month
     * step rolls the year, so January 2024 gives "1223".
     */
    public static String getPreviousRange(Calendar original) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(original.getTime());
        cal.add(Calendar.MONTH, -1);
        return ((SimpleDateFormat) RANGE_FORMATTER.clone()).format(cal.getTime());
    }

    /**
     * Same one-month step as getPreviousRange, formatted for display, e.g. "December 2023" in the
     * default locale.
     */
    public static String getPreviousRangeLong(Calendar original) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(original.getTime());
        cal.add(Calendar.MONTH, -1);
        return ((SimpleDateFormat) RANGE_FORMATTER_LONG.clone()).format(cal.getTime());
    }

    public static String computePreviousRange(String currentRange) {
        // The range needs at least four characters. A shorter one throws
        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        int month = Integer.valueOf(currentRange.substring(0, 2));
        int year = Integer.valueOf(FULL_YEAR_PREFIX + currentRange.substring(2, 4));
        Calendar begin = Calendar.getInstance();
        // Day 1 first, so today's day of month cannot overflow a shorter month.
        begin.set(Calendar.DAY_OF_MONTH, 1);
        begin.set(Calendar.YEAR, year);
        begin.set(Calendar.MONTH, month - 1);
        // Example: "0124" is read as January 2024, which steps back to December 2023 and formats
        // as "1223".
        begin.add(Calendar.MONTH, -1);
        return ((SimpleDateFormat) RANGE_FORMATTER.clone()).format(begin.getTime());
    }

    public static Date computeStartDateFromRange(String range) {
        // Parses the range as in computePreviousRange. For example, "0324" gives month index 2 and
        // year 2024.
        int month = Integer.valueOf(range.substring(0, 2));
        int year = Integer.valueOf(FULL_YEAR_PREFIX + range.substring(2, 4));
        Calendar begin = Calendar.getInstance();
        begin.set(Calendar.YEAR, year);
        begin.set(Calendar.MONTH, month - 1);
        begin.set(Calendar.DAY_OF_MONTH, 1);
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        // Seconds are set to 1 and the milliseconds are never set, so they keep the current
        // clock's value.
        begin.set(Calendar.SECOND, 1);
        return begin.getTime();
    }

    public static Date computeEndDateFromRange(String range) {
        int month = Integer.valueOf(range.substring(0, 2));
        int year = Integer.valueOf(FULL_YEAR_PREFIX + range.substring(2, 4));
        Calendar end = Calendar.getInstance();
        end.set(Calendar.YEAR, year);
        end.set(Calendar.MONTH, month - 1);
        end.set(Calendar.DAY_OF_MONTH, 1);
        // Steps from day 1 to the first day of the next month and back one day, giving the last
        // day. For example, "0224" gives 29 February 2024 at 23:59:59. The milliseconds are left
        // from the current time.
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.DAY_OF_MONTH, -1);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        return end.getTime();
    }
}
