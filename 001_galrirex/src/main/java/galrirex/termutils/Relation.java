/*
 * Immutable value for one rtr_relace row: the main course id, the dependent course id, whether the
 * dependent is ordered automatically, how many dependents go with one main, and the portions of
 * each already ordered. It holds data only and computes nothing.
 */
package galrirex.termutils;

/**
 * Relace chodu z rtr_relace: hlavni a zavisly chod, automaticke objednani zavisleho, pocet
 * zavislych na jeden hlavni a uz objednane porce obou chodu.
 */
public class Relation {

    private final int mainChod;
    private final int relationChod;
    private final boolean auto;
    private final int count;
    private final int pocetHlavni;
    private final int pocetZavisly;

    public Relation(int mainChod, int relationChod, boolean auto, int count, int pocetHlavni, int pocetZavisly) {
        this.mainChod = mainChod;
        this.relationChod = relationChod;
        this.auto = auto;
        this.count = count;
        this.pocetHlavni = pocetHlavni;
        this.pocetZavisly = pocetZavisly;
    }

    public int getMainChod() {
        return mainChod;
    }

    public int getRelationChod() {
        return relationChod;
    }

    public boolean getAuto() {
        return auto;
    }

    public int getCount() {
        return count;
    }

    public int getPocetHlavni() {
        return pocetHlavni;
    }

    public int getPocetZavisly() {
        return pocetZavisly;
    }
}
