/*
 * Connects the logged-in user's canteen actions to the database. Order and burza actions parse
 * string ids from the view, take the current user from the Spring Security context through
 * getUser, and delegate to CanteenService. Any exception in those actions is logged and reported
 * as false. The credit balance is computed directly with one large SQL query on JdbcDaoSupport's
 * JdbcTemplate, while sums, prices and limits go through CanteenService, with result-size errors
 * mapped to 0 or null. Settings actions persist the session user, write an audit entry and add a
 * FacesMessage, so they need a live JSF request and an authenticated principal. Operation hashes
 * bind an order id, date and status to the user's random value and the configured secret, so a
 * later request can be checked against the value handed out.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.auth.register.PasswordService;
import cz.tortalin.zw.icant.functions.AuditFunction;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Extends JdbcDaoSupport, so a DataSource must be set on this bean before any method that calls
 * getJdbcTemplate runs.
 */
public class UserControllerImpl extends JdbcDaoSupport implements UserController {

    private static final Log LOGGER = LogFactory.getLog(UserControllerImpl.class);

    /**
     * Parses the "yyyy-MM-dd" strings that the date-taking methods receive. Input in another shape
     * makes those methods return false or null. SimpleDateFormat is not thread-safe, so each use
     * takes its own clone.
     */
    public static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Separates the fields of the operation hash source; getOperationHash and
     * isOperationHashEquals build the source the same way, so both must keep using this value.
     */
    public static final String DELIMITER = ";";

    /**
     * Its flags decide whether actualizeMesicniSpotreba computes anything and which query
     * getLastOrderDate runs.
     */
    @Autowired
    private CanteenSetting globalSetting;

    @Autowired
    private UserDao userDao;

    @Autowired
    private TablesDao tablesDao;

    @Autowired
    private AuditFunction auditFunction;

    @Autowired
    private CanteenService canteenService;

    @Autowired
    private PasswordService passwordService;

    @Autowired
    @Qualifier("localizationSource")
    ResourceBundleMessageSource messages;

    @Value("${mail.enabled}")
    private boolean mailEnabled;

    /**
     * Mixed into every operation hash, so changing it makes every hash already handed out fail
     * isOperationHashEquals.
     */
    @Value("${app.secretKey}")
    private String secret;

    @Override
    public boolean getBurza(Object date, Object id, Object sId, Object vId) {
        try {
            int chodId = Integer.parseInt((String) id);
            int vydejnaId = Integer.parseInt((String) vId);
            return canteenService.getBurza(getUser(), date, chodId, vydejnaId);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při převzetí z burzy . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean minusBurza(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.minusBurza(getUser(), date, objednavkaId);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při zrušení z burzy . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean plusBurza(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.plusBurza(getUser(), date, objednavkaId);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při přidání do burzy . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean changeServery(Object vydejna, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            int vydejnaId = Integer.parseInt((String) vydejna);
            return canteenService.changeServery(getUser(), vydejnaId, objednavkaId);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při přidání do burzy . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean deleteOrder(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.deleteOrder(getUser(), date, objednavkaId);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při rušení objednávky . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean makeOrder(Object date, Object id) {
        return makeOrder(date, id, getUser().getVydejna());
    }

    @Override
    public boolean makeOrder(Object date, Object id, int vydejna) {
        return makeOrder(date, id, vydejna, false);
    }

    @Override
    public boolean makeOrder(Object date, Object id, int vydejna, boolean reorder) {
        try {
            int chodId = Integer.parseInt((String) id);
            return canteenService.makeOrder(getUser(), date, chodId, vydejna, reorder);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při objednávání . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean plusOrder(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.plusOrder(getUser(), date, objednavkaId);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při přidávání objednávky . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean minusOrder(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.minusOrder(getUser(), date, objednavkaId);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při odebírání objednávky . " + ex, ex);
            return false;
        }
    }

    @Override
    public double getZustatekKreditu(Date endDate) {
        return getZustatekKreditu(getUser().getId(), null, endDate);
    }

    @Override
    public double getZustatekKreditu(int stravnikId, Date startDate, Date endDate) {

        // Calendar months are zero-based, so month 1 is February, not January, and the time-of-day
        // fields keep the current clock.
        if (startDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.set(2000, 1, 1);
            startDate = cal.getTime();
        }

        try {

            // TStrav limits the result to one row for the stravnik. The order subqueries price
            // KusuC1 and KusuC2 with the tcenik row valid on each order date, and count only dates
            // inside the stravnik's PlatnostOd and PlatnostDo. The payment subqueries count only
            // payment kinds with DruhPlatbyKonto above 0. TUzav takes the single latest closing
            // dated on or before the start.
            String sql = "SELECT IFNULL(TPlatHist.ZaplacenoHist,0) - IFNULL(TPohledHist.ObjednanoHist,0) + IFNULL(TPlat.Zaplaceno,0) - IFNULL(TPohled.Objednano,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta "
                    + "FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id="+ stravnikId+ ") as TStrav "
                    + "LEFT JOIN (SELECT TS.Stravnik_Id, "
                    + "SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objednano "
                    + "FROM tcenik AS TCen LEFT JOIN tstravnici AS TS "
                    + "ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
                    + "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) "
                    + "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
                    + "WHERE (TObj.Datum BETWEEN ? AND ?) "
                    + "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "
                    + "AND TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = " + stravnikId + ") "
                    + "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                    + "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled " + "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
                    + "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS ObjednanoHist "
                    + "FROM tcenik AS TCen LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
                    + "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) "
                    + "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) WHERE (TObj.Datum < ?) "
                    + "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "
                    + "AND TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = " + stravnikId + ") and ((TCen.PlatnostCenyOd <= TObj.Datum) and "
                    + "((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                    + "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohledHist " + "ON (TStrav.Stravnik_Id = TPohledHist.Stravnik_Id) "
                    + "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz " + "FROM tuzaverka AS TUz WHERE (TUz.DatumUzaverky <= ?) AND TUz.Stravnik_Id = ? "
                    + "ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
                    + "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Zaplaceno " + "FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP "
                    + "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = "+stravnikId +" WHERE (TDP.DruhPlatbyKonto >0) "
                    + "AND DatumPlatby BETWEEN ? AND ? GROUP BY TPL.Stravnik_Id) AS TPlat "
                    + "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) "
                    + "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS ZaplacenoHist "
                    + "FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP "
                    + "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = " + stravnikId +" "
                    + "WHERE (TDP.DruhPlatbyKonto >0) AND DatumPlatby < ? GROUP BY TPL.Stravnik_Id) AS TPlatHist "
                    + "ON (TStrav.Stravnik_Id = TPlatHist.Stravnik_Id)";

            // The eight placeholders are, in order: range start and end for orders, start for
            // earlier orders, start and diner for the closing, range start and end for payments,
            // and start for earlier payments. Reordering the subqueries means reordering this list
            // to match.
            List<Object> args = new ArrayList<Object>();
            args.add(0, new java.sql.Date(startDate.getTime()));
            args.add(1, new java.sql.Date(endDate.getTime()));
            args.add(2, new java.sql.Date(startDate.getTime()));
            args.add(3, new java.sql.Date(startDate.getTime()));
            args.add(4, stravnikId);
            args.add(5, new java.sql.Date(startDate.getTime()));
            args.add(6, new java.sql.Date(endDate.getTime()));
            args.add(7, new java.sql.Date(startDate.getTime()));
            // Every term is wrapped in IFNULL, so the sum is never null when the row exists and
            // doubleValue does not meet a null.
            BigDecimal userKredit = getJdbcTemplate().queryForObject(sql, args.toArray(), BigDecimal.class);
            return userKredit.doubleValue();
        } catch (final IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Chyba při výpočtu stavu kreditu. " + ex, ex);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + ex, ex);
        }
        return 0;
    }

    @Override
    public double actualizeZustatekKreditu(CanteenUser user) {
        try {
            return canteenService.actualizeZustatekKreditu(user);
        } catch (final IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Chyba při výpočtu stavu kreditu. " + ex, ex);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + ex, ex);
        }
        return 0;
    }

    @Override
    public double actualizeMesicniSpotreba(CanteenUser user) {
        try {
            // When the setting is off, no query runs and 0 is returned as though nothing was
            // spent.
            if (!globalSetting.isSpotrebaAvailable()) {
                return 0;
            }
            return canteenService.actualizeMesicniSpotreba(user);
        } catch (final IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Chyba při výpočtu měsíční spotřeby. " + ex, ex);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při výpočtu měsíční spotřeby. " + ex, ex);
        }
        return 0;
    }

    @Override
    public boolean hasNeplatneOrder(Object date, long id) {
        try {
            int chodId = (int) id;
            String sql = "SELECT count(*) FROM tobjednavky WHERE stravnik_id = " + getUser().getId() + " AND datum = ? " + "AND chod_id = ? AND platne = -1";
            int count = getJdbcTemplate().queryForObject(sql, Integer.class, new Object[] { date.toString(), chodId });
            return count > 0;
        } catch (final EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při zjištění platnosti. " + ex, ex);
        }
        return false;
    }

    @Override
    public String getVydejnaName(Object id) {
        try {
            int vydejnaId = Integer.parseInt((String) id);
            String sql = "SELECT VydejnaTxt FROM tvydejny WHERE Vydejna_id = ?";
            return getJdbcTemplate().queryForObject(sql, new Object[] { vydejnaId }, String.class);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při zjištění nazvu vydejny. " + ex, ex);
        }
        return "Unknown";
    }

    @Override
    public boolean saveRating(Object id, Object rate) {
        try {
            int orderId = Integer.parseInt((String) id);
            int rating = Integer.parseInt((String) rate);
            String sql = "UPDATE tobjednavky set rating = ? where objednavka_id = ? and stravnik_id = ?";
            getJdbcTemplate().update(sql, new Object[] { rating, orderId, getUser().getId() });
            return true;
        } catch (final Exception ex) {
            LOGGER.error("Chyba při zjištění nazvu vydejny. " + ex, ex);
        }
        return false;
    }

    @Override
    public boolean hasUserTypeOrdered(String date, int typChodu, boolean onlyNotReceived) {
        Date myDate;
        try {
            // Clones the shared formatter because SimpleDateFormat keeps parse state; text that is
            // not yyyy-MM-dd ends here and returns false.
            myDate = ((SimpleDateFormat) FORMATTER.clone()).parse(date);
        } catch (final ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return false;
        }
        try {
            return canteenService.hasUserTypeOrdered(getUser(), myDate, typChodu, onlyNotReceived);
        } catch (final EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
        } catch (final IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
            return true;
        } catch (final Exception ex) {
            LOGGER.error("Chyba při zjištění zda má uživatel objednáno. " + ex, ex);
        }
        return false;
    }

    /**
     * Unlike hasUserTypeOrdered, both no order and several orders give null, so only a single
     * match yields a value.
     */
    public Long getUserTypeOrdered(String date, int typChodu, boolean onlyNotReceived) {
        Date myDate;
        try {
            myDate = ((SimpleDateFormat) FORMATTER.clone()).parse(date);
        } catch (final ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return null;
        }
        try {
            return canteenService.getUserTypeOrdered(getUser(), myDate, typChodu, onlyNotReceived);
        } catch (final EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
        } catch (final IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při zjištění zda má uživatel objednáno. " + ex, ex);
        }
        return null;
    }

    @Override
    public boolean makeAllDayOrder(Object date, Object id) {
        try {
            int chodId = Integer.parseInt((String) id);
            return canteenService.makeAllDayOrder(getUser(), date, chodId);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při zjištění platnosti. " + ex, ex);
            return false;
        }
    }

    @Override
    public CanteenUser getUser() {
        return ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
    }

    @Override
    public String userSaveSettingAction() {
        try {
            String sql = "update tstravnici SET StravnikGSM = ?, `StravnikEmail` = ? WHERE Stravnik_Id=?";
            Object[] args = new Object[] { this.getUser().getMobil(), this.getUser().getEmail(), this.getUser().getId() };
            getJdbcTemplate().update(sql, args);
            String log = "***NASTAVENI*** Změněno osobní nastavení uzivatelem:" + this.getUser().getInfoForDebug();
            auditFunction.audit(this.getUser().getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při ukladani informaci o uzivateli . " + ex, ex);
        }
        return null;
    }

    @Override
    public String passwordSaveSettingAction() {
        String result = passwordService.passwordSaveSetting(getUser());
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(result));
        return result;
    }

    @Override
    public double getOrdersSum(Date dateFrom, Date dateTo) {
        try {
            return canteenService.getOrdersSum(getUser(), dateFrom, dateTo);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při pouštění SQL funkce GetPredpis. " + ex, ex);
        }
        return 0;
    }

    @Override
    public double getPaymentsSum(Date dateFrom, Date dateTo, String startRange, String endRange) {
        try {
            // Orders plus the closing balance, minus the opening balance, plus the other items of
            // the month (endRange), as HistoryReportService reckons the payments. For example, 1000 +
            // 150 - 200 + 50 = 1000. A failure in any part returns 0 for the whole sum.
            return canteenService.getOrdersSum(getUser(), dateFrom, dateTo) + getZustatekObdobi(endRange) - getZustatekObdobi(startRange) + getOthersSum(endRange);
        } catch (final Exception ex) {
            LOGGER.error("Chyba při pouštění SQL funkce GetPredpis. " + ex, ex);
        }
        return 0;
    }

    @Override
    public Double getMealPrice(String datum, int chodId) {
        try {
            return canteenService.getCenaChodu(getUser(), datum, chodId, 1);
        } catch (final IncorrectResultSizeDataAccessException exception) {
            return null;
        } catch (final DataAccessException exception) {
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return null;
        }
    }

    @Override
    public double getMealSumPrice(String datum, int typ) {
        try {
            return canteenService.getCenaObjednavky(getUser(), datum, typ, 4);
        } catch (final IncorrectResultSizeDataAccessException exception) {
            return 0;
        } catch (final DataAccessException exception) {
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return 0;
        }
    }

    @Override
    public double getMealSumPriceByOrder(String datum, int orderId) {
        try {
            return canteenService.getCenaObjednavky(getUser(), datum, orderId, 2);
        } catch (final IncorrectResultSizeDataAccessException exception) {
            return 0;
        } catch (final DataAccessException exception) {
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return 0;
        }
    }

    @Override
    public double getZustatekObdobi(String zustatekObd) {
        try {
            return canteenService.getZustatekObdobi(getUser(), zustatekObd);
        } catch (final IncorrectResultSizeDataAccessException exception) {
            return 0;
        } catch (final DataAccessException exception) {
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return 0;
        }
    }

    @Override
    public double getOthersSum(String zustatekObd) {
        try {
            return canteenService.getOthersSum(getUser(), zustatekObd);
        } catch (final IncorrectResultSizeDataAccessException exception) {
            return 0;
        } catch (final DataAccessException exception) {
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return 0;
        }
    }

    @Override
    public CanteenLimit getLimitByObjednavka(String date, int id) {
        Date myDate = null;
        try {
            myDate = ((SimpleDateFormat) FORMATTER.clone()).parse(date);
        } catch (final ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return null;
        }
        return canteenService.getLimit(getUser(), myDate, id, 2);
    }

    @Override
    public CanteenLimit getLimitByChod(String date, int id) {
        Date myDate = null;
        try {
            myDate = ((SimpleDateFormat) FORMATTER.clone()).parse(date);
        } catch (final ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return null;
        }
        return canteenService.getLimit(getUser(), myDate, id, 1);
    }

    @Override
    public Date getLastOrderDate() {
        try {
            if (globalSetting.isShowLastOrderOnline()) {
                return getJdbcTemplate().queryForObject("select max(datum) from tobjednavky where stravnik_id = ? and kusu >0 and platne >= 0;", Date.class,
                        new Object[] { getUser().getId() });
            } else if (globalSetting.isShowLastOrderOffline()) {
                return getJdbcTemplate().queryForObject("select GREATEST(COALESCE(MAX(dto),'2010-01-01'), COALESCE(MAX(dts),'2010-01-01'), "
                        + "COALESCE(MAX(dtv),'2010-01-01'), COALESCE(MAX(dtds),'2010-01-01'), COALESCE(MAX(dtsv),'2010-01-01')) lastOrder from "
                        + "pavpoctyobj where oscis = ?;", Date.class, new Object[] { getUser().getId() });
            }
        } catch (final IncorrectResultSizeDataAccessException ex) {
            return null;
        }
        return null;
    }

    @Override
    public String saveLocaleAction(String locale) {
        getUser().setLocale(LocaleUtils.toLocale(locale));
        userDao.saveLocale(getUser(), locale);
        FacesContext.getCurrentInstance().getViewRoot().setLocale(getUser().getLocale());
        String log = "***SETTING*** Nastaveny jazyk uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(getUser().getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
        FacesContext.getCurrentInstance().addMessage("errorMessage", new FacesMessage(messages.getMessage("successLanguageSetting", null, getUser().getLocale())));
        return messages.getMessage("successLanguageSetting", null, getUser().getLocale());
    }

    @Override
    public String saveNotificationsAction() {
        userDao.saveNotifications(getUser());
        String log = "***SETTING*** Nastaveny notifikace uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(getUser().getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(messages.getMessage("successNotificationSetting", null, getUser().getLocale())));
        return messages.getMessage("successNotificationSetting", null, getUser().getLocale());
    }

    @Override
    public String saveAlergensAction() {
        userDao.saveAlergens(getUser());
        String log = "***SETTING*** Nastaveny alergeny uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(getUser().getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(messages.getMessage("successAllergenSetting", null, getUser().getLocale())));
        return messages.getMessage("successAllergenSetting", null, getUser().getLocale());
    }

    @Override
    public boolean isStatusBlocked() {
        return getTablesDao().isStatusBlocked(getUser().getVydejna(), getUser().getKategorie());
    }

    public TablesDao getTablesDao() {
        return tablesDao;
    }

    public void setTablesDao(TablesDao tablesDao) {
        this.tablesDao = tablesDao;
    }

    @Override
    public List<Allergen> getAllergens() {
        List<Allergen> allergens = new ArrayList<Allergen>();
        List<Map<String, Object>> resultset = tablesDao.getAllergens(getUser());
        for (Map<String, Object> allergen : resultset) {
            allergens.add(new Allergen(Integer.parseInt(allergen.get("cislo").toString()), allergen.get("nazev").toString(), allergen.get("popis").toString()));
        }
        return allergens;
    }

    public AuditFunction getAuditFunction() {
        return auditFunction;
    }

    public void setAuditFunction(AuditFunction auditFunction) {
        this.auditFunction = auditFunction;
    }

    @Override
    public String getOperationHash(int orderId, String orderDate, String orderStatus) {
        String source = getOperationHashSource(String.valueOf(orderId), orderDate, orderStatus);
        return URLEncoder.encode(calculateOperationHash(source));
    }

    @Override
    public boolean isOperationHashEquals(String operationHash, String orderId, String orderDate, String orderStatus) {
        String source = getOperationHashSource(orderId, orderDate, orderStatus);
        return calculateOperationHash(source).equals(operationHash);
    }

    // Binds the operation to the user's random value and the application secret
    private String getOperationHashSource(String orderId, String orderDate, String orderStatus) {
        // For example, random "abc", order id 42 and status "N" give
        // "abc;<secret>;42;<orderDate>;N".
        return new StringBuilder().append(getUser().getRandom()).append(DELIMITER).append(secret)
                .append(DELIMITER).append(orderId).append(DELIMITER).append(orderDate)
                .append(DELIMITER).append(orderStatus).toString();
    }

    /**
     * SHA-256 gives 32 bytes, which Base64 turns into 44 characters, ending in one '=' of padding.
     * Every Java platform must provide SHA-256 and UTF-8, so the null after the catches is reached
     * only on a nonconforming runtime.
     */
    private String calculateOperationHash(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] crypt = md.digest(source.getBytes("UTF-8"));
            return Base64.encodeBase64String(crypt);
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("Chyba při generování hashe. " + ex, ex);
        } catch (UnsupportedEncodingException ex) {
            LOGGER.error("Chyba při generování hashe. " + ex, ex);
        }
        return null;
    }
    
    /**
     * Exposes the mail.enabled property injected at startup; nothing else here reads it.
     */
    public boolean isMailEnabled() {
        return mailEnabled;
    }
}
