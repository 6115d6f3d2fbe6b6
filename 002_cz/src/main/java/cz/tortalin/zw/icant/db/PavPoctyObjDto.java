/*
 * Holds five separate int counts, one for each kind of meal. Each count is zero until its setter
 * is called, so an unset count reads as zero rather than as missing.
 */
package cz.tortalin.zw.icant.db;

/**
 * Počty objednaných jídel strávníka za období (řádek pavpoctyobj).
 */
public class PavPoctyObjDto {

    /**
     * These are plain ints, not Integer, so none of them can be null; the getters and setters are
     * independent and nothing here sums them.
     */
    private int obedy;
    private int snidane;
    private int vecere;
    private int dopSvaciny;
    private int odpSvaciny;

    /** Řádek id strávníka oscis za období obdobi; volající z něj čtou jen počty. */
    public PavPoctyObjDto(int id, Integer oscis, String obdobi) {
    }

    public int getObedy() {
        return obedy;
    }

    public void setObedy(int obedy) {
        this.obedy = obedy;
    }

    public int getSnidane() {
        return snidane;
    }

    public void setSnidane(int snidane) {
        this.snidane = snidane;
    }

    public int getVecere() {
        return vecere;
    }

    public void setVecere(int vecere) {
        this.vecere = vecere;
    }

    public int getDopSvaciny() {
        return dopSvaciny;
    }

    public void setDopSvaciny(int dopSvaciny) {
        this.dopSvaciny = dopSvaciny;
    }

    public int getOdpSvaciny() {
        return odpSvaciny;
    }

    public void setOdpSvaciny(int odpSvaciny) {
        this.odpSvaciny = odpSvaciny;
    }
}
