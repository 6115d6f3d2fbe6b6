/*
 * Static helpers that compute an order deadline from an order date, with the time of day taken
 * from LastHourOrder. The relative mode subtracts LastDayOrder days, optionally stepping over
 * weekends. The absolute mode moves to a fixed weekday of the previous week. The AsString variants
 * pass these results through a new SimpleDateFormat built from dateFormat. Two deprecated helpers
 * build or check a date from month, day and year with a non-lenient Calendar.
 */
package cz.telroto.galrirex.utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFunction {

    /*vypocti datum, pro ktere je do urcite hodiny nejpozdeji nutne zadat objednavku
     * 
     * @param LastDayOrder, o kolik dnu zpet je povolena objednavka
     * @param LastHourOrder, do kdy je ke stanovenemu dnu objednavka povolena
     * @param DayOfRequest,  den, na ktery je objednavka pozadovana - pocitano od pondeli=1 nedele=7
     */

    private static final long msPerDay = 24 * 60 * 60*1000;
    /**
     * Pattern used by every AsString method: day, month and year, then 24-hour time with seconds.
     */
    public final static String dateFormat = "dd.MM.yyyy HH:mm:ss";

    //datum posledni zrizene objednavky
    public static String getLastTimeOrderAsString(Date orderdate) {
        // A formatter is created on each call, so no SimpleDateFormat instance is shared between
        // threads.
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(orderdate);
    }

    public static String getLastTimeOrderAsString(int LastDayOrder, Date LastHourOrder, Date orderdate, boolean isWorkOnWeekend) {
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(DateFunction.getLastTimeOrderRelative(LastDayOrder, LastHourOrder, orderdate, isWorkOnWeekend));
    }

    //absolutni nastaveni
    public static String getLastTimeOrderAbsoluteAsString(int DayOfRequest, Date LastHourOrder, Date orderdate) {
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(DateFunction.getLastTimeOrderAbsolute(DayOfRequest, LastHourOrder,orderdate));
    }

    public static Date getLastTimeOrderRelative(int LastDayOrder, Date LastHourOrder, Date orderdate, boolean isWorkOnWeekend) {
        // When LastHourOrder is null the result is one hour before now, and orderdate,
        // LastDayOrder and isWorkOnWeekend are ignored.
        if (LastHourOrder == null) {
            Calendar temp = Calendar.getInstance();
            temp.add(Calendar.HOUR,-1);
            return temp.getTime();
        }
        //precte den a upravi na posledni hodinu
        Calendar DayOfTakingOrder_Calendar = Calendar.getInstance();
        DayOfTakingOrder_Calendar.setFirstDayOfWeek(Calendar.MONDAY);
        DayOfTakingOrder_Calendar.setTime(orderdate);
        // Only hours and minutes are copied from LastHourOrder onto orderdate's day. Seconds
        // become 0, while milliseconds keep orderdate's value.
        DayOfTakingOrder_Calendar.set(Calendar.HOUR_OF_DAY, LastHourOrder.getHours());
        DayOfTakingOrder_Calendar.set(Calendar.MINUTE, LastHourOrder.getMinutes());
        DayOfTakingOrder_Calendar.set(Calendar.SECOND, 0);
        // CalculatedDate keeps orderdate's own weekday, which the Saturday checks below compare
        // against.
        Calendar CalculatedDate = Calendar.getInstance();
        CalculatedDate.setTime(orderdate);
        int neworkdays = 0;
        // With weekend work, every calendar day counts and LastDayOrder days are subtracted
        // directly. Otherwise 2 days are first taken off for each full block of 5, so LastDayOrder
        // 7 subtracts 2 and then 7, which is 9 days before the weekday checks.
        if (isWorkOnWeekend) {
            DayOfTakingOrder_Calendar.add(Calendar.DAY_OF_WEEK, -(LastDayOrder));
            return DayOfTakingOrder_Calendar.getTime();
        } else {
            //odecte bloky pracovnich tydnu
            DayOfTakingOrder_Calendar.add(Calendar.DAY_OF_WEEK, -(LastDayOrder / 5) * 2);
            //nefunguje pro Nedelovky a svatky
            DayOfTakingOrder_Calendar.add(Calendar.DAY_OF_WEEK, -(LastDayOrder));
            // The weekday reached decides how many extra days to subtract. Sunday adds 2.
            // Saturday, or a weekday reached with a large enough LastDayOrder % 5, adds 2, or only
            // 1 when orderdate is itself a Saturday. Example: orderdate Monday with LastDayOrder 1
            // lands on Sunday, and 2 more days give Friday. Orderdate Tuesday with LastDayOrder 1
            // lands on Monday and stays there.
            if (DayOfTakingOrder_Calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                neworkdays+=2;
            } else if (DayOfTakingOrder_Calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                if (CalculatedDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    neworkdays++;
                } else {
                    neworkdays+=2;
                }
            } else if (DayOfTakingOrder_Calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && LastDayOrder % 5 > 0) {
                if (CalculatedDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    neworkdays++;
                } else {
                    neworkdays+=2;
                }
            } else if (DayOfTakingOrder_Calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY && LastDayOrder % 5 > 1) {
                if (CalculatedDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    neworkdays++;
                } else {
                    neworkdays+=2;
                }
            } else if (DayOfTakingOrder_Calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY && LastDayOrder % 5 > 2) {
                if (CalculatedDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    neworkdays++;
                } else {
                    neworkdays+=2;
                }
            } else if (DayOfTakingOrder_Calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && LastDayOrder % 5 > 3) {
                if (CalculatedDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    neworkdays++;
                } else {
                    neworkdays+=2;
                }
            } else if (DayOfTakingOrder_Calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && LastDayOrder % 5 > 4) {
                if (CalculatedDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    neworkdays++;
                } else {
                    neworkdays+=2;
                }
            }
            // The extra days are subtracted last, which keeps the time of day set above.
            DayOfTakingOrder_Calendar.add(Calendar.DAY_OF_WEEK, -neworkdays);
            DayOfTakingOrder_Calendar.get(Calendar.DAY_OF_WEEK);
            return DayOfTakingOrder_Calendar.getTime();
        }
    }

    public static Date getLastTimeOrderAbsolute(int DayOfRequest, Date LastHourOrder, Date orderdate) {
        //pocita, kdy nejpozdeji je nutne zadat objednavku k danemu dni tydne
        int requestedDay = -1;
        //precte den a upravi na posledni hodinu
        Calendar DayOfTakingOrder_Calendar = Calendar.getInstance();
        DayOfTakingOrder_Calendar.setFirstDayOfWeek(Calendar.MONDAY);
        DayOfTakingOrder_Calendar.setTime(orderdate);
        DayOfTakingOrder_Calendar.set(Calendar.HOUR_OF_DAY, LastHourOrder.getHours());
        DayOfTakingOrder_Calendar.set(Calendar.MINUTE, LastHourOrder.getMinutes());
        DayOfTakingOrder_Calendar.set(Calendar.SECOND, 0);
        // DayOfRequest counts Monday as 1 to Sunday as 7, and % 7 maps 7 to 0. A negative value
        // matches no case, so requestedDay stays -1.
        switch (DayOfRequest % 7) {
            case 1:
                requestedDay = Calendar.MONDAY;
                break;
            case 2:
                requestedDay = Calendar.TUESDAY;
                break;
            case 3:
                requestedDay = Calendar.WEDNESDAY;
                break;
            case 4:
                requestedDay = Calendar.THURSDAY;
                break;
            case 5:
                requestedDay = Calendar.FRIDAY;
                break;
            case 6:
                requestedDay = Calendar.SATURDAY;
                break;
            case 0: // nedele=7, 7 % 7 = 0
                requestedDay = Calendar.SUNDAY;
                break;
        }
        //odecte 7 dni (minuly tyden)
        DayOfTakingOrder_Calendar.add(Calendar.DAY_OF_WEEK, -7);
        // The calendar first goes back 7 days; setting DAY_OF_WEEK then moves within that
        // Monday-first week. For a Wednesday orderdate and DayOfRequest 1, the result is the
        // Monday two days before the previous Wednesday. For DayOfRequest 7, it is the Sunday that
        // ends that week.
        DayOfTakingOrder_Calendar.set(Calendar.DAY_OF_WEEK, requestedDay);
        return DayOfTakingOrder_Calendar.getTime();
    }

    /**
     * Returns the given date as a string.
     *
     * @param month                 an integer between 1 and 12
     *                              that represents the month
     * @param day                   an integer that represents the day
     * @param year                  an integer value that represents
     *                              the year
     * @return a String in the format "yyyy-M-d"
     */
    @Deprecated
    public static String toDate(int month, int day, int year) {
        // Callers pass months 1 to 12 while Calendar months start at 0, hence the decrement, which
        // the +1 below undoes when formatting.
        month--;
        //create a default Calendar
        Calendar calendar = Calendar.getInstance();
        // Non-lenient, so an out-of-range day or month makes the get calls below throw
        // IllegalArgumentException instead of rolling over, and toDate does not catch it.
        calendar.setLenient(false);
        calendar.set(year, month, day);
        String result = Integer.toString(calendar.get(Calendar.YEAR)) + "-";
        result += Integer.toString(calendar.get(Calendar.MONTH) + 1) + "-";
        result += Integer.toString(calendar.get(Calendar.DATE));

        return result;
    }

    @Deprecated
    public static boolean isDate(int month, int day, int year) {
        month--;
        //create a default Calendar
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(false);
        try {
            calendar.set(year, month, day);
            // getTime forces the fields to be computed, which is where a non-lenient Calendar
            // throws. A day past the month's end, or month 0 or 13 as passed in, therefore returns
            // false.
            calendar.getTime();
        } catch (IllegalArgumentException e) {
            return false;
        }

        return true;
    }
}
