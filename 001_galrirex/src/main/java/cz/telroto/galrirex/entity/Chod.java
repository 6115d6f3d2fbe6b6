/*
 * JPA entity mapped to table tchody, with one field per column of the same name and Chod_Id as the
 * primary key. Columns declared nullable = false are held in primitives or Strings. The nullable
 * numeric and flag columns use wrapper types, so a database NULL can be held as null. equals and
 * hashCode depend on chodId alone, so two instances with the same id are equal whatever their
 * other fields hold. toString returns the chodTxt text rather than the id.
 */
package cz.telroto.galrirex.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * tabulka chodu
 */
@Entity
@Table(name = "tchody")
public class Chod implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @Column(name = "Chod_Id", nullable = false)
    private Integer chodId;
    @Column(name = "ChodTxt")
    private String chodTxt;
    @Column(name = "PoradiNaJidelnicku", nullable = false)
    private int poradiNaJidelnicku;
    /**
     * Short wrapper, so a NULL in BarvaChodu loads as null and callers must check before unboxing.
     */
    @Column(name = "BarvaChodu")
    private Short barvaChodu;
    @Column(name = "ZkratkaChodu")
    private String zkratkaChodu;
    @Column(name = "PoradiChodu", nullable = false)
    private short poradiChodu;
    //symbol priraz. k chodu na terminalu
    @Column(name = "SymbolTerminalu")
    private String symbolTerminalu;
    //symbol, ktery byl poslan z DB
    @Column(name = "VybranySymbol", nullable = false)
    private String vybranySymbol;
    @Column(name = "ZobrazitChod", nullable = false)
    private boolean zobrazitChod;
    /**
     * Boolean wrapper, so getCisloChodu can return null as well as true or false, and
     * auto-unboxing a null throws NullPointerException.
     */
    @Column(name = "CisloChodu")
    private Boolean cisloChodu;
    @Column(name = "TypChodu", nullable = false)
    private short typChodu;
    @Column(name = "DruhChodu", nullable = false)
    private int druhChodu;
    @Column(name = "TiskChodu", nullable = false)
    private short tiskChodu;
    @Column(name = "TiskTerminal", nullable = false)
    private int tiskTerminal;

    public Chod() {
    }

    public Chod(Integer chodId) {
        this.chodId = chodId;
    }

    public Integer getChodId() {
        return chodId;
    }

    public void setChodId(Integer chodId) {
        this.chodId = chodId;
    }

    public String getChodTxt() {
        return chodTxt;
    }

    public void setChodTxt(String chodTxt) {
        this.chodTxt = chodTxt;
    }

    public int getPoradiNaJidelnicku() {
        return poradiNaJidelnicku;
    }

    public void setPoradiNaJidelnicku(int poradiNaJidelnicku) {
        this.poradiNaJidelnicku = poradiNaJidelnicku;
    }

    public Short getBarvaChodu() {
        return barvaChodu;
    }

    public void setBarvaChodu(Short barvaChodu) {
        this.barvaChodu = barvaChodu;
    }

    public String getZkratkaChodu() {
        return zkratkaChodu;
    }

    public void setZkratkaChodu(String zkratkaChodu) {
        this.zkratkaChodu = zkratkaChodu;
    }

    public short getPoradiChodu() {
        return poradiChodu;
    }

    public void setPoradiChodu(short poradiChodu) {
        this.poradiChodu = poradiChodu;
    }

    public String getSymbolTerminalu() {
        return symbolTerminalu;
    }

    public void setSymbolTerminalu(String symbolTerminalu) {
        this.symbolTerminalu = symbolTerminalu;
    }

    public boolean getZobrazitChod() {
        return zobrazitChod;
    }

    public void setZobrazitChod(boolean zobrazitChod) {
        this.zobrazitChod = zobrazitChod;
    }

    public Boolean getCisloChodu() {
        return cisloChodu;
    }

    public void setCisloChodu(Boolean cisloChodu) {
        this.cisloChodu = cisloChodu;
    }

    public short getTypChodu() {
        return typChodu;
    }

    public void setTypChodu(short typChodu) {
        this.typChodu = typChodu;
    }

    public int getDruhChodu() {
        return druhChodu;
    }

    public void setDruhChodu(int druhChodu) {
        this.druhChodu = druhChodu;
    }

    public short getTiskChodu() {
        return tiskChodu;
    }

    public void setTiskChodu(short tiskChodu) {
        this.tiskChodu = tiskChodu;
    }

    @Override
    public int hashCode() {
        // The hash is the id's hash, or 0 while the id is null; for chodId 42, Integer.hashCode
        // gives 42. Like equals, it looks only at chodId.
        int hash = 0;
        hash += (chodId != null ? chodId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false, while subclasses of Chod
        // pass this check.
        if (!(object instanceof Chod)) {
            return false;
        }
        Chod other = (Chod) object;
        // Trace: both ids null gives true; one null and the other set gives false; both set
        // compares with Integer.equals, so ids 7 and 7 are equal even when chodTxt differs.
        return !((this.chodId == null && other.chodId != null) || (this.chodId != null && !this.chodId.equals(other.chodId)));
    }

    @Override
    public String toString() {
        // Returns chodTxt as it is, so the result is null when the ChodTxt column is NULL.
        return chodTxt;
    }

    public String getVybranySymbol() {
        return vybranySymbol;
    }

    public void setVybranySymbol(String vybranySymbol) {
        this.vybranySymbol = vybranySymbol;
    }

    public int getTiskTerminal() {
        return tiskTerminal;
    }

    public void setTiskTerminal(int tiskTerminal) {
        this.tiskTerminal = tiskTerminal;
    }

}
