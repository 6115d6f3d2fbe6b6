/*
 * JPA entity mapped to table tcipy, with Cip_Id as the primary key and four data columns. equals
 * and hashCode depend on cipId alone, and toString prints the class name with the id.
 */
package cz.telroto.galrirex.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * tabulka cipu
 */
@Entity
@Table(name = "tcipy")
public class Cip implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Column(name = "Cip_Id", nullable = false)
    private Integer cipId;
    @Column(name = "CipKod")
    private String cipKod;
    @Column(name = "CipPoradCislo")
    private String cipPoradCislo;
    @Column(name = "CipPoznamka")
    private String cipPoznamka;
    @Column(name = "CipStav", nullable = false)
    private int cipStav;

    public Cip() {
    }

    public Cip(Integer cipId) {
        this.cipId = cipId;
    }

    /**
     * Sets the two columns declared nullable = false, cipId and cipStav; the three String columns
     * stay null.
     */
    public Cip(Integer cipId, int cipStav) {
        this.cipId = cipId;
        this.cipStav = cipStav;
    }

    public Integer getCipId() {
        return cipId;
    }

    public void setCipId(Integer cipId) {
        this.cipId = cipId;
    }

    public String getCipKod() {
        return cipKod;
    }

    public void setCipKod(String cipKod) {
        this.cipKod = cipKod;
    }

    public String getCipPoradCislo() {
        return cipPoradCislo;
    }

    public void setCipPoradCislo(String cipPoradCislo) {
        this.cipPoradCislo = cipPoradCislo;
    }

    public String getCipPoznamka() {
        return cipPoznamka;
    }

    public void setCipPoznamka(String cipPoznamka) {
        this.cipPoznamka = cipPoznamka;
    }

    public int getCipStav() {
        return cipStav;
    }

    public void setCipStav(int cipStav) {
        this.cipStav = cipStav;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Gives 0 while cipId is null, and otherwise Integer.hashCode, which is the id value
        // itself.
        hash += (cipId != null ? cipId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Cip)) {
            return false;
        }
        Cip other = (Cip) object;
        // Two Cips with null ids compare equal; a null id against a set id, or two different ids,
        // compare unequal.
        return !((this.cipId == null && other.cipId != null) || (this.cipId != null && !this.cipId.equals(other.cipId)));
    }

    @Override
    public String toString() {
        // The output has the form cz.telroto.galrirex.entity.Cip[cipId=3], or cipId=null before an
        // id is set.
        return "cz.telroto.galrirex.entity.Cip[cipId=" + cipId + "]";
    }

}
