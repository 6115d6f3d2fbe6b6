/*
 * Declares canteen-wide lookups keyed by database id, period or symbol: history in a date range,
 * order counts, dish names, and the canteen record and its version.
 */
package cz.tortalin.zw.icant.db;

import java.util.Date;
import java.util.List;

/**
 * Data služby mimo globální data
 */
public interface GlobalCanteenService {

    public List<HistoryDto> getHistory(Integer dbId, String locale, Date from, Date to);

    public PavPoctyObjDto getPavPoctyObj(Integer dbId, String period);

    public String getChodNameBySymbol(String symbol);

    public void updateJidelnaVersion(String version);

    public Jidelna getInfoOnJidelna();

}
