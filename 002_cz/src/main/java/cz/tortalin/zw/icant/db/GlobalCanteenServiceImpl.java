/*
 * Reads canteen data through Spring's JdbcTemplate on the DataSource that JdbcDaoSupport holds,
 * and maps the rows into DTOs. The history query merges payments and orders into one dated list.
 * The count query adds live order sums to stored period counts, and HistoryReportServiceImpl turns
 * the period string into dates. The four read methods catch every exception, log it and return
 * null or a fallback value. The version update has no handler, so its errors reach the caller.
 */
package cz.tortalin.zw.icant.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class GlobalCanteenServiceImpl extends JdbcDaoSupport implements GlobalCanteenService {
	private static final Log LOGGER = LogFactory.getLog(GlobalCanteenServiceImpl.class);

	/**
	 * Message source for the localized words spliced into the order description in getHistory,
	 * looked up with the keys "ks" and "released".
	 */
	@Autowired
	@Qualifier("localizationSource")
	ResourceBundleMessageSource messages;
	
	/**
	 * Returns null, not an empty list, when anything fails, so callers must handle both. Rows come
	 * back sorted by datum ascending, set by the outer ORDER BY.
	 */
	@Override
	public List<HistoryDto> getHistory(final Integer userId, final String locale, final Date startDate, final Date endDate) {
		try {
			// Order must match the eleven placeholders in the SQL. The payment branch takes two
			// language joins, then user, start and end. The order branch takes three language
			// joins (tchody_lang, jidlo_lang, tzdrojeobj_lang), then user, start and end.
			final Object [] args = new Object [] { locale,locale,userId,startDate,endDate,locale,locale,locale,userId,startDate,endDate };
			// The string is used as a language code only for message lookup. The SQL receives the
			// raw string.
			Locale loc = new Locale(locale);

			// The payment branch skips receipt lines tied to an order (poh.id_objednavka is null),
			// so orders come only from the second branch. The order branch prices each order as
			// minus (cena1 * kusuC1 + cena2 * kusuC2) from the price list of the user's category
			// valid on the order date. Example: 2 pieces at 50 and 1 at 60 give -160. A user
			// record counts as open-ended when platnostdo is null or the zero date.
			final String sql = new StringBuilder()
					.append("SELECT * FROM\n")
					.append("((SELECT tplatby.datumPlatby as datum, IF(prodcelkdph>0, -SUM(prodcelkdph), tplatby.castka) as cena, concat(if(nazev is null, '', nazev), ' | ', if(mnozstvi is null, '',CAST(-SUM(mnozstvi) AS CHAR)), if(mnozstvi is null, '', 'ks - '), IFNULL(tdruhplatby_lang.text, tdruhplatby.druhplatbyTxt),', ', IFNULL(tzpusobplatby_lang.text, ZpusobPlatbyTxt)) as popis FROM tplatby\n")
					.append("LEFT JOIN tdruhplatby ON tplatby.druhplatby_id = tdruhplatby.druhplatby_id\n")
			   		.append("LEFT JOIN tdruhplatby_lang ON tplatby.DruhPlatby_Id = tdruhplatby_lang.id_druhplatby and tdruhplatby_lang.language = ?\n")
			   		.append("LEFT JOIN tzpusobplatby ON tplatby.zpusobplatby_Id=tzpusobplatby.zpusobplatby_Id\n")
			   		.append("LEFT JOIN tzpusobplatby_lang ON tplatby.ZpusobPlatby_Id = tzpusobplatby_lang.id_zpusobplatby and tzpusobplatby_lang.language = ?\n")
					.append("LEFT JOIN tuctenky as tuc ON tplatby.uctenka_id = tuc.Uctenka_id\n")
					.append("left join poh on tuc.uctenka_id = poh.id_uctenka\n")
					.append("left join sklad as skl on poh.id_zbozi = skl.id\n")
					.append("WHERE tplatby.stravnik_Id= ? AND datumPlatby BETWEEN DATE(?) AND DATE(?) and poh.id_objednavka is null\n")
					.append("GROUP BY platba_id, id_zbozi, poh.id_uctenka, datum, poh.prodcelkdph, poh.mnozstvi, tdruhplatby_lang.text, tzpusobplatby_lang.text\n")
					.append("ORDER by datumPlatby DESC)\n")
					.append("UNION ALL\n")
					.append("(SELECT tobjednavky.datum as datum,\n")
					.append("(-(tcenik.cena1vcetnedph*tobjednavky.kusuC1 + tcenik.cena2vcetnedph*tobjednavky.kusuC2)) as cena,\n")
					.append("concat(IFNULL(tchody_lang.text, tchody.ChodTxt), ' - ', CAST(kusu AS CHAR), ' ks objednáno / ', CAST(vydanoKusu AS CHAR), ' ")
					.append(messages.getMessage("ks", null, loc)).append(" ").append(messages.getMessage("released", null, loc))
					.append("', '; Výdejna: ', vydejnaTxt, '; Zdroj: ', IFNULL(tzdrojeobj_lang.text, ZdrojObjTxt)) as popis\n")
					.append("FROM tobjednavky\n")
					.append("LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id AND ((tobjednavky.datum <= tstravnici.platnostdo) OR (tstravnici.platnostdo is null) OR (tstravnici.platnostdo = '0000-00-00')) AND (tobjednavky.datum >=tstravnici.platnostod)\n")
					.append("LEFT JOIN tchody ON tobjednavky.chod_Id=tchody.Chod_Id\n")
					.append("LEFT JOIN tchody_lang ON tchody.chod_id = tchody_lang.id_chod and tchody_lang.language = ?\n")
					.append("LEFT JOIN jidlo ON tobjednavky.chod_Id = jidlo.cid AND schvaleno=1 AND tobjednavky.datum = jidlo.datum AND tobjednavky.vydejna_id = jidlo.id_misto\n")
					.append("LEFT JOIN jidlo_lang ON jidlo.id = jidlo_lang.id_jidlo and jidlo_lang.language = ?\n")
					.append("LEFT JOIN tvydejny ON tobjednavky.vydejna_id = tvydejny.vydejna_id\n")
					.append("LEFT JOIN tzdrojeobj ON tobjednavky.ZdrojObj_Id = tzdrojeobj.ZdrojObj_Id\n")
					.append("LEFT JOIN tzdrojeobj_lang ON tobjednavky.ZdrojObj_Id = tzdrojeobj_lang.id_zdrojobj and tzdrojeobj_lang.language = ?\n")
					.append("LEFT JOIN tcenik ON tcenik.chod_id = tobjednavky.chod_id  AND tcenik.kategorie_id = tstravnici.kategorie_id\n")
					.append("WHERE tobjednavky.Stravnik_Id=?\n")
					.append("AND tobjednavky.datum BETWEEN DATE(?) AND DATE(?)\n")
					.append("AND kusu <> 0 AND tobjednavky.Platne >= 0\n")
			   		.append("AND ((tcenik.platnostcenyod <=  tobjednavky.datum) AND ((tcenik.platnostcenydo >= tobjednavky.datum) OR (tcenik.platnostcenydo IS NULL)))\n")
			   		.append("GROUP BY tobjednavky.objednavka_id, tchody_lang.text, jidlo_lang.text, jidlo.id, tzdrojeobj_lang.text, tcenik.Cena1VcetneDPH, tcenik.Cena2VcetneDPH\n")
					.append("ORDER BY tobjednavky.datum DESC)) as history\n")
					.append("ORDER BY datum;").toString();
			
			// Each row arrives as a map keyed by the column aliases datum, cena and popis.
			final List<Map<String, Object>> res = getJdbcTemplate().queryForList(sql, args);

			final List<HistoryDto> result = new ArrayList<>();
			for (Map<String, Object> record : res) {
				// MySQL CONCAT yields NULL if any part is NULL, so rows with a missing joined text
				// are dropped here together with empty descriptions.
				if (!StringUtils.isEmpty((String)record.get("popis"))) {
					final HistoryDto history = new HistoryDto();
					history.setDate((Date)record.get("datum"));
					history.setDescription((String)record.get("popis"));
					// The driver must return cena as Double. Any other type throws, and the whole
					// call returns null.
					history.setPrice(BigDecimal.valueOf(((Double)record.get("cena")).doubleValue()));
					result.add(history);
				}
			}
			return result;
		} catch (EmptyResultDataAccessException  ex) {
			LOGGER.warn("Chyba pri nacitani historie objednávek. Záznam pro dané období neexistuje záznam, nebo je jich více.");
			return null;
		} catch (Exception ex) {
			LOGGER.error("Chyba pri nacitani historie objednávek", ex);
			return null;
		}
	}

	/**
	 * Starts from the single pavpoctyobj row for this user and period, then adds the signed sums
	 * of online orders in that period's date range. A missing row ends in the warning branch and
	 * null.
	 */
	@Override
	public PavPoctyObjDto getPavPoctyObj(final Integer userId, final String obdobi) {
		try {
			String sql = "select id, O, S, V, DS, SV from pavpoctyobj where oscis = ? and obdobi = ?";
			Map<String, Object> res = getJdbcTemplate().queryForMap(sql, userId, obdobi);
			
			PavPoctyObjDto pavPoctyObj = null;
			if (!res.isEmpty()) {
				// The id column must arrive as Long; its int value is used.
				pavPoctyObj = new PavPoctyObjDto(((Long)res.get("id")).intValue(), userId, obdobi);
				pavPoctyObj.setObedy((Integer)res.get("O"));
				pavPoctyObj.setSnidane((Integer)res.get("S"));
				pavPoctyObj.setVecere((Integer)res.get("V"));
				pavPoctyObj.setDopSvaciny((Integer)res.get("DS"));
				pavPoctyObj.setOdpSvaciny((Integer)res.get("SV"));
			}
			if (pavPoctyObj != null) {
				Date startDate = HistoryReportServiceImpl.computeStartDateFromRange(obdobi);
				Date endDate = HistoryReportServiceImpl.computeEndDateFromRange(obdobi);

				// Each scalar subquery sums kusu for one symbolterminalu. Rows with platne 0 add
				// and other values except 1 subtract, for example +2 and -1 give 1. IFNULL turns
				// no rows into 0, and CAST SIGNED yields Long. FROM verze LIMIT 1 only supplies
				// one row to hold the subqueries, so verze must not be empty.
				String onlineSql = "select (select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'O' and platne <> 1 and datum between ? AND ?) AS O,\n" +
									"(select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'S' and platne <> 1 and datum between ? AND ?) AS S,\n" + 
									"(select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'V' and platne <> 1 and datum between ? AND ?) AS V,\n" + 
									"(select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'DS' and platne <> 1 and datum between ? AND ?) AS DS,\n" + 
									"(select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'SV' and platne <> 1 and datum between ? AND ?) AS SV FROM verze LIMIT 1";
				
				// Fifteen arguments: user, start and end repeated once for each of the five
				// subqueries, in column order.
				res = getJdbcTemplate().queryForMap(onlineSql, userId,startDate,endDate,userId,startDate,endDate,userId,startDate,endDate,userId,startDate,endDate,userId,startDate,endDate);

				if (!res.isEmpty()) {
					// Adds each online count to the stored count of the same column.
					pavPoctyObj.setObedy(pavPoctyObj.getObedy() + ((Long) res.get("O")).intValue());
					pavPoctyObj.setSnidane(pavPoctyObj.getSnidane() + ((Long) res.get("S")).intValue());
					pavPoctyObj.setVecere(pavPoctyObj.getVecere() + ((Long) res.get("V")).intValue());
					pavPoctyObj.setDopSvaciny(pavPoctyObj.getDopSvaciny() + ((Long) res.get("DS")).intValue());
					pavPoctyObj.setOdpSvaciny(pavPoctyObj.getOdpSvaciny() + ((Long) res.get("SV")).intValue());
				}
			}
			return pavPoctyObj;
		} catch (EmptyResultDataAccessException  ex) {
			LOGGER.warn("Chyba pri nacitani počtů objednávek z PavPoctyObj. Záznam pro dané období neexistuje záznam, nebo je jich více.");
			return null;
		} catch (Exception ex) {
			LOGGER.error("Chyba pri nacitani počtů objednávek z PavPoctyObj", ex);
			return null;
		}
	}

	/**
	 * Falls back to the fixed name for a null result, no row, or any error. Several distinct names
	 * for one symbol make queryForObject throw, which also gives the fallback.
	 */
	@Override
	public String getChodNameBySymbol(String symbol) {
		try {
			String name = getJdbcTemplate().queryForObject("select DISTINCT TypChoduTxt from ttypychodu join tchody on ttypychodu.typchodu_id = tchody.typchodu where tchody.symbolterminalu = ?;", String.class, symbol);
			return name != null ? name : "Nevyužito";
		} catch (EmptyResultDataAccessException  ex) {
			LOGGER.warn("Chyba pri nacitani názvu typu chodu.");
			return "Nevyužito";
		} catch (Exception ex) {
			LOGGER.error("Chyba pri nacitani názvu typu chodu.", ex);
			return "Nevyužito";
		}
	}
	
	/**
	 * Never returns null. The placeholder built first is returned whenever the query fails, finds
	 * no row with provozovna=1, or finds more than one.
	 */
	@Override
	public Jidelna getInfoOnJidelna() {
		Jidelna jidelna = new Jidelna("Nezname", "Nezname", "Nezname");
		try {
			String sql = "SELECT * FROM dodavatel WHERE provozovna=1";
			Map<String, Object> res = getJdbcTemplate().queryForMap(sql);
			if (!res.isEmpty()) {
				jidelna = new Jidelna((String)res.get("nazev"), (String)res.get("ulice"), (String)res.get("obec"));
				jidelna.setUlice((String)res.get("ulice"));
				jidelna.setMesto((String)res.get("obec"));
				jidelna.setPsc((String)res.get("psc"));
				jidelna.setIco((String)res.get("ico"));
				jidelna.setDic((String)res.get("dico"));
				jidelna.setNazevBanky((String)res.get("nazev_banky"));
				jidelna.setCisloUctu((String)res.get("cislo_uctu"));
				jidelna.setKodBanky((String)res.get("kod_banky"));
				jidelna.setPracovnik((String)res.get("pracovnik"));
				jidelna.setTelefone((String)res.get("telefon"));
				jidelna.setMail((String)res.get("email"));

			}
			return jidelna;
		} catch (EmptyResultDataAccessException  ex) {
			LOGGER.warn("Chyba pri nacitani jidelny. Záznam s provozovna = 1 neexistuje, nebo je jich více.");
			return jidelna;
		} catch (Exception ex) {
			LOGGER.error("Chyba pri nacitani jidelny", ex);
			return jidelna;
		}
	}
	
	/**
	 * Keeps only the first 10 characters (StringUtils.substring passes null through). Every row of
	 * verze is updated. Exceptions are not caught here.
	 */
	@Override
	public void updateJidelnaVersion(String version) {
		version = StringUtils.substring(version, 0, 10);
		String sql = "UPDATE verze set iCanteen = ?";
		getJdbcTemplate().update(sql, version);
	}
}
