/*
 * Holds one vydejna record: a numeric id, a short code and a full name. All three are given at
 * construction and each can be replaced through its setter.
 */
package galrirex.user;

public class Vydejna {

  private int vydejnaId;
  private String vydejnaZkratka;
  private String vydejnaName;

  /**
   * There is no no-argument constructor, so every instance must be given all three values when it
   * is created.
   */
  public Vydejna(int vydejnaId, String vydejnaZkratka, String vydejnaName) {
    this.vydejnaId = vydejnaId;
    this.vydejnaZkratka = vydejnaZkratka;
    this.vydejnaName = vydejnaName;
  }

  public int getVydejnaId() {
    return vydejnaId;
  }

  public void setVydejnaId(int vydejnaId) {
    this.vydejnaId = vydejnaId;
  }

  public String getVydejnaZkratka() {
    return vydejnaZkratka;
  }

  public void setVydejnaZkratka(String vydejnaZkratka) {
    this.vydejnaZkratka = vydejnaZkratka;
  }

  public String getVydejnaName() {
    return vydejnaName;
  }

  public void setVydejnaName(String vydejnaName) {
    this.vydejnaName = vydejnaName;
  }
  
}
