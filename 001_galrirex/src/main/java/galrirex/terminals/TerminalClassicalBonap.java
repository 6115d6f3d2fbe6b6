/*
 * Drives a graphical-display meal-ordering terminal. init builds a course symbol table from the
 * comma-separated configuration and sets the meal filter. decodeLastButtonTouched turns each
 * two-character button code into a recorded button number and updates the shared fields
 * requestedDayNumber, chodNumber and weekNumber. The filter button steps zvoleneJidlo through
 * switchZvoleneJidlo, which passes five on/off flags to init(String...). processMealButtons then
 * shows the new filter name on row 8, and refreshDisplayOrders redraws the week grid, the credit,
 * the week label and the user name.
 */
package galrirex.terminals;

import java.util.Calendar;
import java.util.StringTokenizer;

import galrirex.util.StringConvertor;

public class TerminalClassicalBonap extends TerminalClassical {

    private static final String terminalName = "Class.Graf.";
    
    /**
     * Filter states stepped through by switchZvoleneJidlo. In this class DEFAULT is only the
     * starting state, and BALENE has no case, so a press made in BALENE changes nothing.
     */
    protected enum MEALS { SNIDANE, OBEDY, VECERE, VSE, BALENE, DEFAULT };
    protected MEALS zvoleneJidlo;

    public TerminalClassicalBonap(int adr, int type,
            boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek,
            int id, int ra, String vol, String configuration) {
        super(adr, type, hasTerminalGraphicalDisplay, placeID, impliciteWeek,
              id, ra, vol, configuration);
    }

    @Override
    public void init() {
        super.init();

        zvoleneJidlo = MEALS.DEFAULT;

        // Each row is one course: column 0 holds the symbol and column 2 holds "enable" or
        // "disable"; column 1 is not set here. The defaults leave only "O" enabled until the
        // configuration overwrites them.
        chodSymbol = new String[maxSymbols][3];
        chodSymbol[0][0] = "S"; chodSymbol[0][2]= "disable";
        chodSymbol[1][0] = "O"; chodSymbol[1][2]= "enable";
        chodSymbol[2][0] = "V"; chodSymbol[2][2]= "disable";
        chodSymbol[3][0] = "Sd"; chodSymbol[3][2]= "disable";
        chodSymbol[4][0] = "So"; chodSymbol[4][2]= "disable";

        // Token i becomes the symbol of row i, so "S,O,X" replaces rows 0-2 and leaves rows 3-4 at
        // their defaults. An empty configuration keeps all five defaults.
        java.util.StringTokenizer tempStringTokenizer = new java.util.StringTokenizer(configuration);
        int i = 0;
        while(tempStringTokenizer.hasMoreTokens()){
            chodSymbol[i][0] = tempStringTokenizer.nextToken(",");
            // With a user present, a symbol is enabled only when existsCenik accepts it. Without a
            // user, every symbol except X (in any case) is enabled.
            if(getUser() != null)
                //pro existujiciho uzivatele: aktivni pouze, kdyz odpovidajici cenik existuje; 'x' je vzdy deaktivni
                chodSymbol[i][2]=(!chodSymbol[i][0].equalsIgnoreCase("X") && existsCenik(chodSymbol[i][0]))?"enable":"disable";
            else
                //pro neexistujiciho uzivatele: aktivni vsechny krome 'x', ktery je vzdy deaktivni
                chodSymbol[i][2]=(chodSymbol[i][0].equalsIgnoreCase("X")?"disable":"enable");
            i++;
        }
        
        //napevno nastavene vychozi aktivni jidla
        init("false", "true", "false", "false", "false");        
    }

    ////////////////////////////// pomocne metody /////////////////////////////////////////////////////////////
    @Override
    protected void refreshDisplayOrders(boolean lastLine){
        // currentDayOfWeek becomes Monday=1 through Sunday=7, so Calendar's Sunday (1) gives 7 and
        // Wednesday (4) gives 3.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int currentDayOfWeek;
        //Jak se menuje dny s CZ normou a s americkou normou?
        //CZ: mon=1...sun=7
        //US: sun=1...sat=7
        if(cal.get(java.util.Calendar.DAY_OF_WEEK)==1)//neděle
            currentDayOfWeek = 7;
        else
            currentDayOfWeek = cal.get(java.util.Calendar.DAY_OF_WEEK)-1;

        // Each composeDayOrders argument is that day's distance from today plus 7 per selected
        // week. On a Wednesday with weekNumber 0, Monday gets -2 and Friday gets 2; with
        // weekNumber 1 they get 5 and 9. Row 3 calls getUser().getId(), so a user must be present.
        getDisplay().setClear(true);
        getDisplay().setEXPositionBig(galrirex.util.StringConvertor.addWhiteSpacesTo16("Po "+composeDayOrders(1-currentDayOfWeek+7*weekNumber)+"Čt "+composeDayOrders(4-currentDayOfWeek+7*weekNumber)+""), 1);
        getDisplay().setEXPositionBig(galrirex.util.StringConvertor.addWhiteSpacesTo16("Út "+composeDayOrders(2-currentDayOfWeek+7*weekNumber)+"Pá "+composeDayOrders(5-currentDayOfWeek+7*weekNumber)+""), 2);
        getDisplay().setEXPositionBig(galrirex.util.StringConvertor.addWhiteSpacesTo16("St "+composeDayOrders(3-currentDayOfWeek+7*weekNumber)+""+galrirex.util.StringConvertor.addKredit(""+getCredit(getUser().getId())) + " Kč"), 3);

        //vybrany tyden
        getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getSelectedWeek(cal)), 7, true);

        //jméno uživatele
        if(lastLine)
           getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getUser().getName()), 8, true);
    }
    
    
    /**
     * The superclass result is returned unchanged. Only when the decoded button was the filter
     * button (61) does row 8 show the name that switchZvoleneJidlo stored as temp display text.
     */
    @Override
    protected int processMealButtons(int result, int interval, java.util.Calendar cal) {
        int res=super.processMealButtons(result, interval, cal);
        //po prepnuti jidla se na posledni radku zobrazi jeho nazev
        if(getLastButtonTouched() == 61)
            setDisplayLastLine(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()));
        
        return res;
    }
    
    @Override
    protected void setDisplayLastLine(String s){
        getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(s), 8, true);
        LOGGER.debug("*Display* dpos:8 " + getTempDisplayText());
    }
    
    @Override
    protected void setDisplayWeekLine(String s){
        getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(s), 7, true);
        LOGGER.debug("*Display* dpos:7 " + getTempDisplayText());
    }
    
    /**
     * The cycle runs DEFAULT → VSE → SNIDANE → OBEDY → VECERE → VSE. Each step sets the chosen
     * meal's flag position, while VSE sets the first four. It also stores the filter name for
     * processMealButtons to show.
     */
    protected void switchZvoleneJidlo(){
        switch(zvoleneJidlo){
            case DEFAULT:
                init("true", "true", "true", "true", "false");
                setTempDisplayText("Vše");
                zvoleneJidlo = MEALS.VSE;
                break;
            case VSE:
                init("true", "false", "false", "false", "false");
                setTempDisplayText("Snídaně");
                zvoleneJidlo = MEALS.SNIDANE;
                break;
            case SNIDANE:
                init("false", "true", "false", "false", "false");
                setTempDisplayText("Obědy");
                zvoleneJidlo = MEALS.OBEDY;
                break;
            case OBEDY:
                init("false", "false", "true", "false", "false");
                setTempDisplayText("Večeře");
                zvoleneJidlo = MEALS.VECERE;
                break;               
            case VECERE:
                init("true", "true", "true", "true", "false");
                setTempDisplayText("Vše");
                zvoleneJidlo = MEALS.VSE;
                break;
        }
    }
    
    
    /**
     * Maps a two-character button code to an internal button number. An unknown code leaves the
     * recorded number and all state unchanged.
     */
    @Override
    protected void decodeLastButtonTouched(String lastButtonTouched){
        LOGGER.debug("Posledni stisknute tlacitko: "+lastButtonTouched);
        //lastButtonTouched = 0 .. nic nezvoleno
        if(lastButtonTouched.equalsIgnoreCase("00"))
            setLastButtonTouched(0);
        else
            if(lastButtonTouched.equalsIgnoreCase("01")){
                // Buttons 1-5 and 11-15 both select days 1-5 with course 1; they differ only in
                // the recorded button number.
                setLastButtonTouched(1);
                requestedDayNumber = 1;
                chodNumber = 1;
            }
            else if(lastButtonTouched.equalsIgnoreCase("0a")){
                setLastButtonTouched(2);
                requestedDayNumber = 2;
                chodNumber = 1;
            }
            else if(lastButtonTouched.equalsIgnoreCase("1a")){
                setLastButtonTouched(3);
                requestedDayNumber = 3;
                chodNumber = 1;
            }
            else if(lastButtonTouched.equalsIgnoreCase("04")){
                setLastButtonTouched(4);
                requestedDayNumber = 4;
                chodNumber = 1;
            }
            else if(lastButtonTouched.equalsIgnoreCase("0d")){
                setLastButtonTouched(5);
                requestedDayNumber = 5;
                chodNumber = 1;
            } 
            else //vypnuti/zapnuti specialnich jidel
                if(lastButtonTouched.equalsIgnoreCase("1d"))
                {
                    switchZvoleneJidlo();//ovladame "isActive" jídel
                    
                   
                    // 61 tells processMealButtons to show the new filter name on row 8.
                    setLastButtonTouched(61);
                }                
                else if(lastButtonTouched.equalsIgnoreCase("02")){
                    setLastButtonTouched(11);
                    requestedDayNumber = 1;
                    chodNumber = 1;
                }
                else if(lastButtonTouched.equalsIgnoreCase("0b")){
                    setLastButtonTouched(12);
                    requestedDayNumber = 2;
                    chodNumber = 1;
                }
                else if(lastButtonTouched.equalsIgnoreCase("1b")){
                    setLastButtonTouched(13);
                    requestedDayNumber = 3;
                    chodNumber = 1;
                }
                else if(lastButtonTouched.equalsIgnoreCase("05")){
                    setLastButtonTouched(14);
                    requestedDayNumber = 4;
                    chodNumber = 1;
                }
                else if(lastButtonTouched.equalsIgnoreCase("0e")){
                    setLastButtonTouched(15);
                    requestedDayNumber = 5;
                    chodNumber = 1;
                }
                else if(lastButtonTouched.equalsIgnoreCase("1e")){
                    setLastButtonTouched(16);
                    // The week index wraps within 2 when impliciteWeek is below 10, otherwise
                    // within 4. With impliciteWeek 5, weekNumber goes 0 → 1 → 0.
                    weekNumber++;
                    if(impliciteWeek < 10)
                        weekNumber %= 2;
                    else
                        weekNumber %= 4;
                }
                else if(lastButtonTouched.equalsIgnoreCase("03"))//chody
                {
                    // Pressing the same course button again advances chodNumber while it is below
                    // getMaxChodNumber() and existsCenikByNumber(chodNumber+1) holds; otherwise it
                    // resets to 2. A first press, or a press after another button, also starts at
                    // 2. The check reads the previous button number, so setLastButtonTouched must
                    // run after it. With a maximum of 5, presses give 2, 3, 4, 5, 2.
                    requestedDayNumber = 1;
                    if(chodNumber>1 && getLastButtonTouched()==21 && chodNumber<getMaxChodNumber() && existsCenikByNumber(chodNumber+1))
                        chodNumber++;
                    else
                        chodNumber = 2;
                    setLastButtonTouched(21);
                }
                else if(lastButtonTouched.equalsIgnoreCase("0c"))
                {
                    requestedDayNumber = 2;
                    if(chodNumber>1 && getLastButtonTouched()==22 && chodNumber<getMaxChodNumber() && existsCenikByNumber(chodNumber+1))
                        chodNumber++;
                    else
                        chodNumber = 2;
                    setLastButtonTouched(22);
                }
                else if(lastButtonTouched.equalsIgnoreCase("1c"))
                {
                    requestedDayNumber = 3;
                    if(chodNumber>1 && getLastButtonTouched()==23  && chodNumber<getMaxChodNumber() && existsCenikByNumber(chodNumber+1))
                        chodNumber++;
                    else
                        chodNumber = 2;
                    setLastButtonTouched(23);
                }
                else if(lastButtonTouched.equalsIgnoreCase("06"))
                {
                    requestedDayNumber = 4;
                    if(chodNumber>1 && getLastButtonTouched()==24  && chodNumber<getMaxChodNumber() && existsCenikByNumber(chodNumber+1))
                        chodNumber++;
                    else
                        chodNumber = 2;
                    setLastButtonTouched(24);
                }
                else if(lastButtonTouched.equalsIgnoreCase("0f"))
                {
                    requestedDayNumber = 5;
                    if(chodNumber>1 && getLastButtonTouched()==25 && chodNumber<getMaxChodNumber() && existsCenikByNumber(chodNumber+1))
                        chodNumber++;
                    else
                        chodNumber = 2;
                    setLastButtonTouched(25);
                }
                else if(lastButtonTouched.equalsIgnoreCase("1f"))
                {
                    // Buttons 26 and 31-36 are only recorded; they change no day, course or week
                    // state.
                    setLastButtonTouched(26);
                }
                else if(lastButtonTouched.equalsIgnoreCase("2a"))
                    setLastButtonTouched(31);
                else if(lastButtonTouched.equalsIgnoreCase("2b"))
                    setLastButtonTouched(32);
                else if(lastButtonTouched.equalsIgnoreCase("2c"))
                    setLastButtonTouched(33);
                else if(lastButtonTouched.equalsIgnoreCase("2d"))
                    setLastButtonTouched(34);
                else if(lastButtonTouched.equalsIgnoreCase("2e"))
                    setLastButtonTouched(35);
                else if(lastButtonTouched.equalsIgnoreCase("2f"))
                    setLastButtonTouched(36);
    }

    @Override
    public String getTerminalName(){
        return terminalName;        
    }
}
