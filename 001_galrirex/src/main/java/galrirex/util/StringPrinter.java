package galrirex.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objekty této třídy slouží k tisku řetězců (String). Tiskne řetězce nebo celé 
 * odstavce řetězců (tj. list stringů) na tiskárnu zvolenou v tiskovém dialogu.
 * <br>Tiskne každý řádek zvlach - tj. (pokud není přítomen prázdný řádek oddělující odstavce),
 * vypadá to jako, kdyby tiskl všechno bez odstavců
 * 
 */
public class StringPrinter implements Printable {

  /**Seznam řetězců k tisku.*/
  private List <String> paragraphs = null;

  /**Seznam rozdělených - rozsekaných řádků k tisku. Naplní se při tisku
   * první stránky. Rozsekané odstavce pak předávám na tiskárnu.*/
  private List <TextLayout> lines = null;

  /**První řádky jednotlivých stránek při tisku*/
  private Map <Integer, Integer> firstLines = null;

//------------------------------------------------------------------------------
  /**Konstruktor objektu.
   * <br>Vytvoří objekt bez textů k tisku.
   */
  public StringPrinter() {
    this(new ArrayList<>());
  }

//------------------------------------------------------------------------------
  /**Konstruktor objektu.
   * <br>Vytvoří objekt s předanými texty k tisku.
   * @param paragraphs seznam řádků (odstavců) k tisku
   */ 
  public StringPrinter(List <String> paragraphs) {
    lines = new ArrayList<>();
    firstLines = new HashMap<>();
    // Page 0 always starts at line 0. The start of every later page is stored by the call for the
    // page before it.
    firstLines.put(0, 0);

    setParagraphs(paragraphs);
  }

//------------------------------------------------------------------------------
  /**Nastaví seznam řádků k tisku
   * @param paragraphs seznam řádků (odstavců) k tisku
   */ 
  public void setParagraphs(List <String> paragraphs) {
    // The list is kept by reference, so later changes made by the caller show up in the printout.
    // Null is replaced by an empty list, so addParagraph and print never see null.
    this.paragraphs = paragraphs;
    if (this.paragraphs == null)
      this.paragraphs = new ArrayList<>();
  }

//------------------------------------------------------------------------------
  /**Vrátí seznam řádků (odstavců) k tisku.
   * @return seznam řádků (odstavců) k tisku
   */ 
  protected List <String> getParagraphs() {
    return paragraphs;
  }

//------------------------------------------------------------------------------
  /**Přidá odstavec (řádek) k tisku. Pokud je odstavec null, odstavec přidán není
   * @param paragraph odstavec k tisku
   */
  public void addParagraph(String paragraph) {
    if (paragraph != null)
      paragraphs.add(paragraph);
  }

//------------------------------------------------------------------------------
  /**  Tisk právě daných textových řetězců
   * @throws PrinterException
   */
  public void print() throws PrinterException {
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setPrintable(this);
    // If the dialog is cancelled, nothing is printed.
    if (job.printDialog()) {
      job.print();
    }
  }

//------------------------------------------------------------------------------
  /**
   * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
   */
  public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
    // Posuneme počátek graphics na tisknutelnou oblast a připravíme systémový font
    Graphics2D g2d = (Graphics2D) g;
    g2d.translate(pf.getImageableX(), pf.getImageableY());
    Font systemFont = new Font("Monospaced", Font.PLAIN, 12);
    FontMetrics fm = g2d.getFontMetrics(systemFont);

    //Pro první stránku vytvoříme seznam řádků
    if (page == 0) {
      // Layouts are rebuilt only for page 0 and reused for later pages. An empty paragraph list
      // leaves no lines, so page 0 already returns NO_SUCH_PAGE.
      lines.clear();
      //Projede všechny řádky, které chceme vytisknout
      for (String paragraph:getParagraphs()){
        //Pokud je řádek prázdný, vložíme mezeru, abychom ho potom nurputili.
        if (paragraph.equals(""))
          paragraph = " ";
        //vytvoíme si jednoduchý attributovaný řetězec a nastavíme mu systémový font
        AttributedString attributed = new AttributedString(paragraph);
        // addAttribute rejects empty text, which is why empty paragraphs were replaced by a space.
        attributed.addAttribute(TextAttribute.FONT, systemFont);
        //Dále vytvoříme kontext pro vykreslování písma
        FontRenderContext frc = new FontRenderContext(null, true, true);

        //Pomocí objektu LineBreakMeasurer vytvoříme jednoduchým způsobem rozřezané řádky tak,
        //aby se vešly na šířku stránky.
        LineBreakMeasurer measurer = new LineBreakMeasurer(attributed.getIterator(), frc); // measurer is a LineBreakMeasurer

        //Řádky postupně přidáme do seznamu řádků pro tisk
        TextLayout layout;
        // Each paragraph is wrapped to the imageable width and always starts on a new line.
        while ((layout = measurer.nextLayout((float) pf.getImageableWidth())) != null) {
          lines.add(layout);
        }
      }
    }

    // The start line for this page comes from firstLines, which has an entry only after the
    // previous page was printed. Pages must therefore be requested in order from 0. A repeated
    // call for the same page reads and stores the same indices, so drawing a page twice gives the
    // same output.
    Point2D.Float pen = new Point2D.Float(0, 0);

    //Z hashmapy si načteme první řádek tištěné stránky.
    int lineIndex = firstLines.get(page);

    //Pokud jsme na konci, ukončíme tisk - aplikujeme konstantu NO_SUCH_PAGE -> viz. javadoc Printable
    if (lineIndex >= lines.size())
      return NO_SUCH_PAGE;

    //Text vložíme na zadanou velikost stránky
    while ((pen.y <= pf.getImageableHeight() - fm.getHeight()) && (lineIndex < lines.size())) {
      TextLayout layout = lines.get(lineIndex);

      // A line is started only while at least one font height remains below the pen, measured with
      // the same Monospaced 12 font. The pen moves down by the ascent first because draw takes the
      // baseline position. Descent and leading then bring it to the top of the next line.
      pen.y += layout.getAscent();
      layout.draw(g2d, pen.x, pen.y);
      pen.y += layout.getDescent();
      pen.y += layout.getLeading();

      lineIndex++;
    }

    //Do hashmapy uložíme první řádek další stránky - jako další první
    firstLines.put(page+1, lineIndex);

    return PAGE_EXISTS;
  }

}
