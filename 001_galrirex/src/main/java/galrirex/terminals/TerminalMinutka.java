/*
 * Drives a meal-issuing terminal that reacts to two kinds of input passed to doAction: a touch on
 * the attached display, which selects a meal button, and a chip read. A chip read either checks
 * and issues the diner's existing order or, when a button is selected, validates the diner and
 * creates or updates an order for today. The selected button is kept in inherited state between
 * calls, so a display touch must come before the chip read that orders the chosen meal. Each
 * rejection that calls decodeLastButtonTouched("00") sends the next read back to the
 * check-and-issue path. Successful issues and orders print receipts to a device file, with the
 * day's takings computed by getDayMoney.
 */
package galrirex.terminals;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import galrirex.database.SQLParam;
import galrirex.termutils.Display;
import galrirex.termutils.MealOrder;
import galrirex.util.StringConvertor;

public class TerminalMinutka extends TerminalBaseButton implements TerminalCommonInterface{

    /**
     * Copied from the constructor's orderType. When true, orderSpecifiedMinutes records the meal
     * as issued at the moment it is ordered, with the issued count and issue dates set; when false
     * it only inserts or leaves the order.
     */
    private final boolean noOutputType;
    
    private final static String terminalName = "Minutka";
    
    
    /**
     * Fills inherited fields from the arguments: ra becomes resetLockedTerminalAfter, vol the
     * volume and orderType the noOutputType flag, and no answer is expected yet.
     */
    public TerminalMinutka(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,int id, int ra, String vol, boolean orderType) {
        
        super();        
        this.setHasAnswer(false);
        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;        
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;       
        this.noOutputType = orderType;   
        // doAction and nullData call getMealOrder() and getDisplay() without null checks, so both
        // objects are created here before any input arrives.
        this.setMealOrder(new MealOrder(0, 0));
        this.setDisplay(new Display());
        this.setVolume(vol);
    }  
    
    @Override
    public void nullData(){
        // Clears the per-read state between transactions; the meal order object is kept and only
        // its status is zeroed. Any exception is logged and not rethrown, so callers never see a
        // failure from this method.
        try {
            this.setHasAnswer(false);
            this.setChipCode(null);
            this.setStrReader(null);
            this.setTempDisplayText(null);
            this.setMealId(0);
            this.setUser(null);
            this.getMealOrder().setStatus(0);
            this.getDisplay().nullDisplay();
        }
        catch(Exception e) {
            LOGGER.error("Chyba nulovani dat terminalu");
        }
    }
    
    @Override
    public int doAction(byte[] byteBuffer) {
        
        //Test prithomnosti a aktivity..      
        int primaryCheck = basePrimaryCheck(byteBuffer);
        // Any result other than 1 from the presence and activity check goes straight back to the
        // caller.
        if(primaryCheck != 1){
            return primaryCheck;
        }
        
        //Odeslani zprav bez ohledu na hlasitost
        int messageResult = sendMessesIgnoreVolume();
        // Pending messages are sent first; a -2 result ends processing only for display input, so
        // a chip read still carries on.
        if (( messageResult == -2) && isSignalFromDisplay()) return messageResult;
        
        //Vychozi zvuk, jednotlive vetve ho mohou prepsat
        setMealBeep(BEEP_SHORT);
        
        //pokud je signal z displeje
        if (isSignalFromDisplay()){
            // The first two characters of the chip code carry the button code; for example "0b"
            // selects button 12.
            decodeLastButtonTouched(this.getChipCode().substring(0, 2));                
            if(this.getLastButtonTouched() == 0){
                this.getDisplay().nullDisplay();
            }
            else{
                // A non-zero button looks up its meal, which fills the temporary display text;
                // that text is padded to 14 columns and shown at position 3 with a fixed
                // three-character suffix.
                getMealOnButton();
                this.getDisplay().nullDisplay();
                this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo14(this.getTempDisplayText()) + '\u0010' + '0' + '1' ,3 );                  
            }
            // Display input always ends here with -2, whatever button was pressed.
            return -2;
        }
        
        //pokud je signal ze cteske
        else if(isSignalFromReader()){
            
            // These further checks apply only to chip reads; any result other than 1 is returned
            // unchanged.
            int extendedCheck = extendedPrimaryCheck();
            if(extendedCheck != 1) return extendedCheck;
            
            // No selection (0) or button 100 ("7a") makes the read a pickup: the diner's existing
            // order is looked up and its status picks the message, beep and return value.
            if (this.getLastButtonTouched() == 0 || this.getLastButtonTouched() == 100){

                hasUserOrdered(this.getChipID());  
                switch(this.getMealOrder().getStatus()){

                // -99 is the only status that returns -1; the other rejections below return 0.
                case -99:
                    setSegment((byte) 29);
                    LOGGER.info(this.getTerminalID()  + " *Min* StrID: " + this.getUser().getId() + " || Syst. chyba");
                    this.setTempDisplayText("Syst. chyba");
                    this.setMealBeep(BEEP_LONG);  
                    this.setInformationDisplay();
                    return -1;

                case ORDER_NOT_ALLOWED:                                                     //jinej terminal
                    this.setSegment((byte) 11);
                    LOGGER.info(this.getTerminalID()  + " *Min* StrID: " + this.getUser().getId() + " || Jiny terminal"); 
                    this.setTempDisplayText("Jiný terminál");
                    this.setMealBeep(BEEP_LONG);
                    this.setInformationDisplay();
                    return 0;   

                case ORDER_EXPENDED:                                                        //Jidlo uz bylo vydano
                    this.setSegment((byte) 15);
                    LOGGER.info(this.getTerminalID()  + " *Min* StrID: " + this.getUser().getId() + " || Uz vydano"); 
                    this.setTempDisplayText("Už vydáno");
                    this.setMealBeep(BEEP_LONG);
                    this.setInformationDisplay();
                    // Also shows the name of the meal already issued, padded to 16 columns, at
                    // display position 1.
                    this.getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(this.getMealOrder().getMealName()), 1);
                    return 0;                       

                case -1:                                                                    //neobjednano
                    this.setSegment((byte) 0);
                    LOGGER.info(this.getTerminalID()  + " *Min* StrID: " + this.getUser().getId() + " || NEOBJEDNANO");
                    this.setTempDisplayText("NEOBJEDNÁNO");
                    this.setMealBeep(BEEP_LONG);
                    this.setInformationDisplay();
                    return 0;

                default:
                    // A positive status means an order is waiting to be issued: it is requested by
                    // its order number and then a receipt is printed.
                    if(this.getMealOrder().getStatus() > 0){                                 //jidlo nebylo vydano
                        setInformationDisplay();
                        this.requestMeal(this.getMealOrder().getOrderNumber());
                        // this.printer is used as a copy count, so 0 prints nothing and 2 prints
                        // two receipts. Each copy reopens printerDevice. A failure, including a
                        // SQLException from getDayMoney, is logged, and the loop goes on with the
                        // next copy.
                        for(int i=0; i < this.printer; i++){
                            LOGGER.debug(this.getTerminalID() + " Zahajuji tisk účtenky na terminálu");  
                            PrintStream ps = null;
                            try{
                                FileOutputStream os = new FileOutputStream(this.printerDevice);
                                ps = new PrintStream(os); 
                                ps.println("-----------------");
                                Calendar cal = Calendar.getInstance();
                                DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                                // Time fields are not zero-padded, so 9:05:03 prints as 9:5:3; the
                                // date uses the default locale's full format before conversion by
                                // internationalToEnglish.
                                ps.println(StringConvertor.internationalToEnglish(df.format(cal.getTime()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)));
                                ps.println(StringConvertor.internationalToEnglish(this.getUser().getName() + " " + this.getUser().getId()));
                                ps.println(StringConvertor.internationalToEnglish(this.getTempDisplayText() + " 1 ks"));          
                                // getDayMoney runs its query once per copy, so each receipt shows
                                // the total at the moment it is printed.
                                ps.println("Denni suma: " + this.getDayMoney() + " Kc");
                                ps.println(". ");
                                ps.println(". ");
                                ps.println(". ");
                                ps.println(". ");
                                ps.println(". ");
                                ps.println(". ");
                                ps.close();
                            } 
                            catch(Exception e){  LOGGER.error("Nebylo mozne tisknout", e);}
                            finally{ if(ps != null) ps.close(); }
                        }
                        return 1;
                    }
                    else{
                        // Any remaining status that is not above 0 only refreshes the display and
                        // still reports 1.
                        setInformationDisplay();
                        return 1;
                    }                
                }                  
            }
            else{
                //je vybrano nektere jidlo
                
                if (this.getMealId() != 0){                                                             //je vybran chod
                    
                    // -3 is reported as no credit and any other value except 1 as not a diner.
                    // Both rejections clear the button selection, so the next read is treated as a
                    // pickup.
                    int checkCredit = checkCredit(1, 0, this.getMealId());
                    if (checkCredit == -3){
                        this.setSegment((byte) 0);
                        LOGGER.info(this.getTerminalID()  + " *Min* StrID: " + this.getUser().getId() + " || Neni kredit");
                        this.setTempDisplayText("Není kredit");
                        this.setMealBeep(BEEP_LONG);
                        this.setInformationDisplay();
                        this.decodeLastButtonTouched("00");
                        return 0;
                    }
                    if (checkCredit != 1){
                        this.setSegment((byte) 0);
                        LOGGER.info(this.getTerminalID()  + " *Min* StrID: " + this.getUser().getId() + " || Neni stravnik");
                        this.setTempDisplayText("Není strávník");
                        this.setMealBeep(BEEP_LONG);
                        this.setInformationDisplay();
                        this.decodeLastButtonTouched("00");
                        return 0;
                    }
                    // The menu check runs only when enabled in gs. This rejection and a failed
                    // getMealOnButton return -2 but keep the selected button, unlike the other
                    // rejections here.
                    if (gs.isCheckJidelnicek() && isSpecifiedJidelnicek(0, this.getMealId(), false) == -1){
                        LOGGER.info(this.getTerminalID()  + " *Obj* StrID: " + this.getUser().getId() + " || Neni jidelnicek");
                        this.setTempDisplayText("Není jídelníček");
                        this.setSegment((byte) 0);
                        this.setMealBeep(BEEP_LONG);
                        this.setInformationDisplay();
                        return -2;
                    }
                    // Reloads the meal of the selected button, which also refreshes the temporary
                    // display text that later goes on the receipt.
                    if (getMealOnButton() != 1){
                        return -2;
                    }
                    if (isMealForUserForbidden(this.getMealId())){
                        LOGGER.info(this.getTerminalID()  + " *Obj* StrID: " + this.getUser().getId() + " || Zakazany chod");
                        this.setTempDisplayText("Zakázaný chod");
                        this.setSegment((byte) 0);
                        this.setMealBeep(BEEP_LONG);
                        this.setInformationDisplay();
                        this.decodeLastButtonTouched("00");
                        return -2;
                    }
                    // A repeat order of the same meal is refused only for users limited to one
                    // portion per meal who are not hromadny.
                    if (hasUserTypeOrdered(0, this.getMealId()) && this.getUser().isOnlyOneMessPerMeal() && !this.getUser().isHromadny()){
                        LOGGER.info(this.getTerminalID()  + " *Obj* StrID: " + this.getUser().getId() + " || Jiz objednano");
                        this.setTempDisplayText("Již objednáno");
                        this.setSegment((byte) 35);
                        this.setMealBeep(BEEP_LONG);
                        this.setInformationDisplay();
                        this.decodeLastButtonTouched("00");
                        return -2;
                    }
                    // Refuses once the ordered count reaches the limit; for example, with a limit
                    // of 50 and 50 already ordered, the 51st is refused.
                    if (getOrderedMessesCount(0, this.getMealId()) >= getMaxMesses(0, this.getMealId())){
                        this.setSegment((byte) 0);
                        LOGGER.info(this.getTerminalID()  + " *Min* StrID: " + this.getUser().getId() + " || Vycerpan limit");
                        this.setTempDisplayText("Vyčerpán limit");
                        this.setMealBeep(BEEP_LONG);
                        this.setInformationDisplay();
                        this.decodeLastButtonTouched("00");
                        return 0;
                    }
                    
                    // Orders for today (interval 0). On success orderSpecifiedMinutes has already
                    // redrawn the display and cleared the selection.
                    int ret = orderSpecifiedMinutes(0, this.getChipID(), this.getMealId());
                    for(int i=0; ret == 1 && i < this.printer; i++){
                        LOGGER.debug(this.getTerminalID() + " Zahajuji tisk účtenky na terminálu");
                        
                        PrintStream ps = null;
                        try{
                            FileOutputStream os = new FileOutputStream(this.printerDevice);
                            ps = new PrintStream(os);                 
                            ps.println("-----------------");
                            Calendar cal = Calendar.getInstance();
                            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                            ps.println(StringConvertor.internationalToEnglish(df.format(cal.getTime()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)));
                            ps.println(StringConvertor.internationalToEnglish(this.getUser().getName() + " " + this.getUser().getId()));
                            ps.println(StringConvertor.internationalToEnglish(this.getTempDisplayText() + " 1 ks"));                 
                            ps.println("Denni suma: " + this.getDayMoney() + " Kc");
                            ps.println(". ");
                            ps.println(". ");
                            ps.println(". ");
                            ps.println(". ");
                            ps.println(". ");
                            ps.println(". ");
                            ps.close();                            
                        }
                        catch(Exception e){
                            LOGGER.error("Nebylo mozne tisknout", e);
                        }
                        finally{
                            if(ps != null) ps.close();
                        }
                    }
                    // Returns the ordering result. The receipts above are printed only when the
                    // order succeeded.
                    return ret;
                }
                else{                                                                                   //neni vybran chod
                    
                    // A chip read with a button other than 0 or 100 but no meal id asks the diner
                    // to choose a course.
                    this.setSegment((byte) 0);
                    LOGGER.info(this.getTerminalID()  + " *Obj* StrID: " + this.getUser().getId() + " || Nevybrano jidlo");
                    this.setTempDisplayText("Zvolte chod");
                    this.setMealBeep(BEEP_LONG);
                    this.setInformationDisplay();
                    return 0;                    
                }                
            }            
        }  
        
        // Input that is neither from the display nor from the reader is reported as success.
        return 1;    
    }
    
        
    /**
     * Maps a two-character button code, case-insensitively, to a button number and for some
     * buttons a display segment. Digits 1–6 give buttons 1–6, letters a–f after '0' give 11–16 and
     * after '1' give 21–26; for example "1B" gives button 22 with segment 8. Codes 04–06, 0d–0f
     * and 1d–1f set no segment, so the previous one stays; "7a" gives 100, and an unknown code
     * changes nothing.
     */
    private void decodeLastButtonTouched(String lastButtonTouched){
        
        if(lastButtonTouched.equalsIgnoreCase("00")){
            this.setLastButtonTouched(0);
            setSegment((byte) 16);
        }        
        if(lastButtonTouched.equalsIgnoreCase("01")){
            this.setLastButtonTouched(1);
            setSegment((byte) 1);
        }
        if(lastButtonTouched.equalsIgnoreCase("02")){
            this.setLastButtonTouched(2);
            setSegment((byte) 2);
        }
        if(lastButtonTouched.equalsIgnoreCase("03")){
            this.setLastButtonTouched(3);
            setSegment((byte) 3);
        }
        if(lastButtonTouched.equalsIgnoreCase("04")){
            this.setLastButtonTouched(4);
        }
        if(lastButtonTouched.equalsIgnoreCase("05")){
            this.setLastButtonTouched(5);
        }
        if(lastButtonTouched.equalsIgnoreCase("06")){
            this.setLastButtonTouched(6);
        }
        if(lastButtonTouched.equalsIgnoreCase("0a")){
            this.setLastButtonTouched(11);
            setSegment((byte) 4);
        }
        if(lastButtonTouched.equalsIgnoreCase("0b")){
            this.setLastButtonTouched(12);
            setSegment((byte) 5);
        }
        if(lastButtonTouched.equalsIgnoreCase("0c")){
            this.setLastButtonTouched(13);
            setSegment((byte) 6);
        }
        if(lastButtonTouched.equalsIgnoreCase("0d")){
            this.setLastButtonTouched(14);
        }
        if(lastButtonTouched.equalsIgnoreCase("0e")){
            this.setLastButtonTouched(15);
        }
        if(lastButtonTouched.equalsIgnoreCase("0f")){
            this.setLastButtonTouched(16);
        }
        if(lastButtonTouched.equalsIgnoreCase("1a")){
            this.setLastButtonTouched(21);
            setSegment((byte) 7);
        }
        if(lastButtonTouched.equalsIgnoreCase("1b")){
            this.setLastButtonTouched(22);
            setSegment((byte) 8);
        }
        if(lastButtonTouched.equalsIgnoreCase("1c")){
            this.setLastButtonTouched(23);
            setSegment((byte) 9);
        }
        if(lastButtonTouched.equalsIgnoreCase("1d")){
            this.setLastButtonTouched(24);
        }
        if(lastButtonTouched.equalsIgnoreCase("1e")){
            this.setLastButtonTouched(25);
        }
        if(lastButtonTouched.equalsIgnoreCase("1f")){
            this.setLastButtonTouched(26);
        }
        if(lastButtonTouched.equalsIgnoreCase("7a")){
            this.setLastButtonTouched(100);
        }        
        
        // Only clears the local parameter; the caller's string is not affected.
        lastButtonTouched = null;
    }
        
    /**
     * Writes the order for the current user on the date interval days after today, so interval 0
     * from doAction means today. It then recalculates prices for that interval, and the statement
     * is closed in finally whatever the outcome.
     */
    private int orderSpecifiedMinutes(int interval, int chipCode, int mealid){
        
        //Vraci 1 pokud je vse v poradku, -1 pokud se nepodarilo prepocitat ceny, -99 pri chybe SQL
        
        Statement stm = dbmanager.getStatement();
        
        try {      
            
            // The result selects the branch: above 1 it is an existing order id, below -1 the
            // negated id of an order, and -1 means no order yet. Other values, and the first two
            // cases when noOutputType is false, write nothing here, though prices are still
            // recalculated.
            int hasUserSpecifiedOrdered = this.hasUserSpecifiedOrdered(interval, mealid);
                      
            if(hasUserSpecifiedOrdered > 1 && this.noOutputType) {
                
                LOGGER.info(this.getTerminalID() + " Stravnik: " + this.getUser().getId() + " jiz ma objednavku " + interval + " dni dopredu.");
                // Marks one more piece issued. IFNULL keeps the first issue date and time from the
                // earliest issue, while the last issue fields move to now.
                String updateExistingRow = "UPDATE tobjednavky SET VydanoKusu=VydanoKusu+1, VydejPrvniDatum = IFNULL(VydejPrvniDatum, CURDATE()), vydejPrvniCas = IFNULL(vydejPrvniCas, CURTIME())," +
                        "VydejPosledniDatum = CURDATE(), vydejPosledniCas = CURTIME(), VydanoZdroj = 4 WHERE Objednavka_Id=" + hasUserSpecifiedOrdered;
                stm.executeUpdate(updateExistingRow);                
                
            }
            if(hasUserSpecifiedOrdered < -1 && this.noOutputType && !this.getUser().isOnlyOneMessPerMeal()){
                
                LOGGER.info(this.getTerminalID() + " Stravnik jiz ma objednavku " + interval + " dni dopredu.");
                // Only for users allowed more than one portion: both Kusu and VydanoKusu grow by
                // one, so 1 and 1 become 2 and 2, on the order whose id is the negated result.
                String updateExistingRow = "UPDATE tobjednavky, tchody SET VydanoKusu=VydanoKusu+1, Kusu=Kusu+1, VydejPrvniDatum = IFNULL(VydejPrvniDatum, CURDATE()), vydejPrvniCas = IFNULL(vydejPrvniCas, CURTIME())," +
                        "VydejPosledniDatum = CURDATE(), vydejPosledniCas = CURTIME(), VydanoZdroj = 4 WHERE tchody.Chod_Id = tobjednavky.Chod_Id AND Objednavka_Id=" + (-hasUserSpecifiedOrdered);
                stm.executeUpdate(updateExistingRow); 
            }         
            
            if(hasUserSpecifiedOrdered == -1){
                
                LOGGER.info(this.getTerminalID() + " Stravnik: " + this.getUser().getId() + " jeste nema na nasledujici den.");               
                
                // The three parameters bind in this order to the three ? placeholders (diner,
                // place, meal), so their order must match the SQL.
                List<SQLParam> params = new ArrayList<>();
                params.add(new SQLParam("Stravnik_Id", "" + this.getUser().getId(), "int"));
                params.add(new SQLParam("Vydejna_Id", "" + this.getPlaceID(), "int"));
                params.add(new SQLParam("Chod_Id", "" + mealid, "int"));
                
                LOGGER.info(this.getTerminalID() + " Objednavam " + interval + " dni dopredu ChodId:" + mealid + ".");
                
                // With noOutputType the new row is created already issued, with VydanoKusu 1 and
                // all issue dates and times set to now; otherwise it holds only the order. Both
                // forms set Jidelna_Id to 0 and ZdrojObj_Id to 4, and the interval is put into the
                // SQL text.
                if(noOutputType) dbmanager.doPreparedStatement("INSERT into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, ZdrojObj_Id, DatumObj, VydanoKusu,"
                    + " VydejPrvniDatum, VydejPosledniDatum, VydejPrvniCas, VydejPosledniCas, VydanoZdroj) VALUES (?,0,?,DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY),"
                    + "?,1,CURTIME(),4,CURDATE(), 1,CURDATE(),CURDATE(),CURTIME(),CURTIME(), 4)", params);
                    
                else dbmanager.doPreparedStatement("INSERT into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, ZdrojObj_Id, DatumObj) VALUES (?,0,?,DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY),"
                    + "?,1,CURTIME(),4,CURDATE())", params);
                    
                                   
                params.clear();
            }
            // Prices are recalculated even when no row was written above.
            if (this.rewritePrices(interval)){
                this.setInformationDisplay();
                this.decodeLastButtonTouched("00");
                
                return 1;                
            }
            else {                
                return -1;
            }

        } 
        catch(SQLException ex){
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",ex);
            return -99;
        } 
        finally {
            try{ stm.close(); } catch( SQLException e ) {  }
        }  
    }    
    
    /**
     * Sums issued pieces times the price cena1vcetnedph over today's orders at this place. It
     * counts only diners and prices valid today, single-piece price rows and orders with platne of
     * at least 0; for example two pieces at 45 and one at 60 give 150.
     */
    private double getDayMoney() throws SQLException{
    
        ResultSet rs = null; 
        double day_money = 0;
        Statement stm = dbmanager.getStatement();

        String getDayMoney = "select sum(ifnull(tobj.vydanokusu,0) * tcen.cena1vcetnedph) as celkem from tcenik as tcen left join tstravnici as ts on (ts.kategorie_id = tcen.kategorie_id)"
        + " left join tobjednavky as tobj on (ts.stravnik_id = tobj.stravnik_id) and (tcen.chod_id = tobj.chod_id) left join tchody as tch on (tch.chod_id = tobj.chod_id)"
        + " where  (tobj.datum = CURDATE()) and (((tobj.datum <=ts.platnostdo) or (ts.platnostdo is null) or (ts.platnostdo = \"0000-00-00\") )"
        + " and (tobj.datum >=ts.platnostod)) and ((tcen.platnostcenyod <= tobj.datum) and  ((tcen.platnostcenydo >= tobj.datum) or (tcen.platnostcenydo is null ))) and"
        + " (tcen.pocetkusu = 1) and tobj.platne >= 0 and tobj.vydejna_id = " + this.getPlaceID();

        try{

            rs = stm.executeQuery(getDayMoney);
            if(rs.next()){
                // A NULL sum, as when no rows match, gives 0, while a result with no row at all
                // raises SQLException.
                if(rs.getObject("celkem") != null) day_money = rs.getDouble("celkem");
                else day_money = 0;
            }
            else throw new SQLException("Nepodarilo se vypocitat denni sumu.");
        } finally {
            // The result set is closed quietly, but a failure when closing the statement reaches
            // the caller.
            try { if (rs != null) rs.close(); } catch (SQLException ex) {  }
            getDayMoney = null;
            stm.close();

        }
        return day_money;
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
