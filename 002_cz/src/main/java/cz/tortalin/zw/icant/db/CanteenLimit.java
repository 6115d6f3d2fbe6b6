package cz.tortalin.zw.icant.db;

import java.util.Date;

import galrirex.comm.OrderLimit;

/**
 * OrderLimit extended with display times, service and exchange windows, and a piece limit.
 */
public class CanteenLimit extends OrderLimit {
    /** Rozšířený o objednat do */
    private Date objednatDoDisplay;
    /** Rozšířený o zrušit do */
    private Date zrusitDoDisplay;
    /* Rozšířený o datetime z kterého je možný výdej */
    private Date vydejOdDisplay;
    /* Rozšířený o datetime do kterého je možný výdej */
    private Date vydejDoDisplay;

    /** Datetime do kterého je možný výdej (nebereme v potaz dny) */
    private Date vydejDo;
    /** Datetime z kterého je možné odcházet objednávku do burzy (nebereme v potaz dny) */
    private Date burzaOd;
    /** Datetime do kterého je možné odcházet objednávku do burzy (nebereme v potaz dny) */
    private Date burzaDo;
    /** Možnost vytvořit hromadnou objednávku */
    private boolean hromadny;
    /** Omezení počtu objednaných kusů */
    private int maxKusu;

    /**
     * Many Date parameters in a row are easy to swap; vydejDo comes after burzaOd and burzaDo, not
     * next to the display times.
     */
    public CanteenLimit(int daysObjednat, int daysZrusit, Date makeOrderTo, Date cancelTo, boolean absoluteLimitObjednat, boolean absoluteLimitZrusit,
                        Date objednatDoDisplay, Date zrusitDoDisplay, Date vydejOdDisplay, Date vydejDoDisplay,
                        Date burzaOd, Date burzaDo, Date vydejDo, int maxKusu) {
        // Day counts, times and absolute flags keep the meaning of OrderLimit.
        super(daysObjednat, daysZrusit, makeOrderTo, cancelTo, absoluteLimitObjednat, absoluteLimitZrusit);
        this.objednatDoDisplay = objednatDoDisplay;
        this.zrusitDoDisplay = zrusitDoDisplay;
        this.vydejDoDisplay = vydejDoDisplay;
        this.vydejOdDisplay = vydejOdDisplay;
        this.vydejDo = vydejDo;
        this.burzaOd = burzaOd;
        this.burzaDo = burzaDo;
        // hromadny has no constructor parameter, so it starts false until set.
        this.maxKusu = maxKusu;
    }

    public Date getObjednatDoDisplay() {
        return objednatDoDisplay;
    }

    public void setObjednatDoDisplay(Date objednatDoDisplay) {
        this.objednatDoDisplay = objednatDoDisplay;
    }

    public Date getZrusitDoDisplay() {
        return zrusitDoDisplay;
    }

    public void setZrusitDoDisplay(Date zrusitDoDisplay) {
        this.zrusitDoDisplay = zrusitDoDisplay;
    }

    public Date getVydejOdDisplay() {
        return vydejOdDisplay;
    }

    public void setVydejOdDisplay(Date vydejOdDisplay) {
        this.vydejOdDisplay = vydejOdDisplay;
    }

    public Date getVydejDoDisplay() {
        return vydejDoDisplay;
    }

    public void setVydejDoDisplay(Date vydejDoDisplay) {
        this.vydejDoDisplay = vydejDoDisplay;
    }

    public Date getBurzaOd() {
        return burzaOd;
    }

    public void setBurzaOd(Date burzaOd) {
        this.burzaOd = burzaOd;
    }

    public Date getBurzaDo() {
        return burzaDo;
    }

    public void setBurzaDo(Date burzaDo) {
        this.burzaDo = burzaDo;
    }

    public Date getVydejDo() {
        return vydejDo;
    }

    public void setVydejDo(Date vydejDo) {
        this.vydejDo = vydejDo;
    }

    public boolean isHromadny() {
        return hromadny;
    }

    public void setHromadny(boolean hromadny) {
        this.hromadny = hromadny;
    }

    public int getMaxKusu() {
        return maxKusu;
    }

    public void setMaxKusu(int maxKusu) {
        this.maxKusu = maxKusu;
    }
}
