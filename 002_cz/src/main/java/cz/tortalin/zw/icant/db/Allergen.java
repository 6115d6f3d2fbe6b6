/*
 * Immutable value: all three fields are final and set once in the constructor, and there are
 * getters but no setters.
 */
package cz.tortalin.zw.icant.db;

/**
 * Alergen: číslo, název a popis v jazyce uživatele.
 */
public class Allergen {

    private final int cislo;
    private final String nazev;
    private final String popis;

    public Allergen(int cislo, String nazev, String popis) {
        this.cislo = cislo;
        this.nazev = nazev;
        this.popis = popis;
    }

    public int getCislo() {
        return cislo;
    }

    public String getNazev() {
        return nazev;
    }

    public String getPopis() {
        return popis;
    }
}
