package cz.tortalin.zw.icant.db;

import java.util.Date;
import java.util.List;

/**
 * Data služby mimo globální data
 */
public interface GlobalCanteenService {

    /**
     * Unlike CanteenService, these methods take no user; the caller passes dbId.
     */
    public List<HistoryDto> getHistory(Integer dbId, String period, Date from, Date to);

    public PavPoctyObjDto getPavPoctyObj(Integer dbId, String period);

    public String getChodNameBySymbol(String chod);

    public void updateJidelnaVersion(String version);

    public Jidelna getInfoOnJidelna();

}
