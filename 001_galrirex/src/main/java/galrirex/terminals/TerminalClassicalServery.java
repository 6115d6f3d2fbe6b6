/*
 * Drives a meal-ordering terminal by turning each incoming reader message into changes on
 * tobjednavky and a redrawn display. In doAction, a chip message ("81") stores the chip and draws
 * the user's orders, or logs out on a second read. A button message ("01") is decoded by
 * decodeLastButtonTouched into a button number that selects a day, week, course variant or pickup
 * place, and is then dispatched to checkOrder, cancelLocal or switchVydejna. These share mutable
 * fields: requestedDayNumber and weekNumber, from which getTimeInterval derives the day offset
 * used in every query, plus composeCalendar, chodSymbol, chodNumber, chodId and vydejnaId. init
 * must have run before any button message, because it creates chodSymbol and composeCalendar.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

import galrirex.comm.OrderLimit;
import galrirex.database.SQLParam;
import galrirex.termutils.Display;
import galrirex.user.Vydejna;
import galrirex.util.StringConvertor;

/**
 * Button numbers follow row*10 + column. Rows 1, 2 and 3 belong to the slots at chodSymbol rows 0,
 * 3 and 6, and columns 1 to 6 are cancel, variant A, variant B, variant C, pickup place and the
 * extra key. 0 is logout and 1 to 6 are the day keys.
 */
public class TerminalClassicalServery extends TerminalBaseObjednavka {

	private static final String TERMINAL_NAME = "Policie";
	/**
	 * Four slots of three positions each, starting at 0, 3, 6 and 9; composeDayOrders writes one
	 * character per position, so its string is 12 characters long.
	 */
	private static int MAX_SYMBOLS = 12;
	/**
	 * Pickup place currently chosen. 0 means none, and then getPlaceID falls back to placeID. init
	 * copies it from the user, and the place keys and switchVydejna change it.
	 */
	private int vydejnaId;
	/**
	 * Course id set by decodeLastButtonTouched on the same variant key press that makes doAction
	 * call checkOrder. It keeps its value across presses, and nullData does not clear it.
	 */
	private int chodId;
	/**
	 * Holds the selected weekday. init resets it to now, and the day keys set its DAY_OF_WEEK,
	 * which refreshDisplayOrders reads to name the three shown days. It stays null until init
	 * first runs.
	 */
	Calendar composeCalendar;

	/**
	 * Configured week setting. Its last digit is the starting week, and a value of 10 or more
	 * makes the next-week key cycle through four weeks instead of two. Example: 12 starts at week
	 * 2 with a four-week cycle.
	 */
	protected int impliciteWeek = 0;
	/**
	 * Week offset from the current week, 0 for this week; getTimeInterval adds seven days per
	 * unit.
	 */
	protected int weekNumber = impliciteWeek;
	/**
	 * Selected weekday numbered Monday 1 to Sunday 7, unlike Calendar's Sunday 1 to Saturday 7.
	 */
	protected int requestedDayNumber;
	/**
	 * Only rows 0, 3, 6 and 9 are filled; the rows between stay null. Column 0 is the terminal
	 * symbol, column 1 a "true"/"false" flag and column 2 "enable"/"disable". Column 3 is the
	 * pickup place abbreviation (ZkrV), null until composeDayOrders or switchVydejna fills it.
	 */
	protected String[][] chodSymbol;
	/**
	 * Variant number (CisloChodu) chosen per slot in column 0. It is 0 until a variant key is
	 * pressed, and init recreates the array, resetting every slot to 0.
	 */
	protected int[][] chodNumber;
	protected String configuration;
	/**
	 * Tracks the Saturday/Sunday toggle of key 06: 1 after Sunday was chosen, 0 otherwise.
	 */
	protected int numberOfButtonTouched = 0;

	/**
	 * The constructor does not call init, so chodSymbol and composeCalendar stay null until init
	 * or nullData runs. weekNumber takes the last digit of impliciteWeek; for example, 13 gives
	 * week 3.
	 */
	public TerminalClassicalServery(int adr, int type,
			boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id, int ra, String vol,
			String configuration) {
		super();
		setHasAnswer(false);
		adress = adr;
		this.type = type;
		this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
		this.placeID = placeID;
		terminal_id = id;
		resetLockedTerminalAfter = ra;
		this.impliciteWeek = impliciteWeek;
		this.weekNumber = impliciteWeek % 10;
		this.configuration = configuration;
		setDisplay(new Display());
		setVolume(vol);

		// Starts at today's weekday, so before any day key the shown day is today.
		requestedDayNumber = computeRequestedDayNumber();
	}

	/**
	 * Funkce vymaze vsechna data, vraci system do "defaultniho" stavu. Odhlasi
	 * uzivatele, vycisti displej atd.
	 */
	public void nullData() {
		// Every step runs inside one try, so an exception stops the reset part way and is only
		// logged. The user is cleared before init runs, so init takes its branch without a user
		// and enables every symbol except X without checking prices.
		try {
			setHasAnswer(false);
			setChipCode(null); // variable for storage of chipCode
			setStrReader(null);
			setTempDisplayText(null);

			setMealId(0);
			setUser(null);
			vydejnaId = 0;
			setChipReadedForObjednavkaTerminal(null);
			getDisplay().nullDisplay();

			// Returns to the configured starting week and clears the Saturday/Sunday toggle of key
			// 06.
			weekNumber = impliciteWeek % 10;
			numberOfButtonTouched = 0;

			init();
			requestedDayNumber = computeRequestedDayNumber();

		} catch (Exception e) {
			LOGGER.error("Chyba nulovani dat terminalu", e);
		}
	}

	/**
	 * Nastavi symboly chodu a jejich povoleni podle konfigurace terminalu a
	 * prihlaseneho stravnika.
	 */
	@Override
	public void init() {
		// Without a user, vydejnaId keeps its value, which is 0 after nullData.
		if (this.getUser() != null)
			vydejnaId = this.getUser().getVydejna();

		// New arrays on each call drop the place abbreviations and variant numbers of the previous
		// session, so each chip login starts from the defaults.
		chodSymbol = new String[MAX_SYMBOLS][4];
		chodNumber = new int[MAX_SYMBOLS][1];
		/*
		 * chodSymbol a chodNumber se vztahuji k tomu, kterou moznost
		 * pouzivame pro donastaveni aktualniho chodu toho daneho symbolu.
		 */

		chodSymbol[0][0] = "S";
		chodSymbol[3][0] = "O";
		chodSymbol[6][0] = "V";
		chodSymbol[9][0] = "X";

		// These defaults, with only the O slot enabled, stay for every slot the configuration
		// string does not reach.
		chodSymbol[0][2] = "disable";
		chodSymbol[3][2] = "enable";
		chodSymbol[6][2] = "disable";
		chodSymbol[9][2] = "disable";

		chodNumber[0][0] = 0;
		chodNumber[3][0] = 0;
		chodNumber[6][0] = 0;
		chodNumber[9][0] = 0;

		// Nastaveni zobrazovanych symbolu z nastaveni terminalu.
		StringTokenizer tempStringTokenizer = new StringTokenizer(
				configuration);

		// The first nextToken(",") switches the tokenizer's delimiter to a comma for all later
		// calls, so tokens are split on commas and any spaces stay inside them. Each token fills
		// the next slot: "S,O,X" sets slots 0, 3 and 6 and leaves slot 9 at its default X. Tokens
		// beyond the fourth are ignored.
		for (int i = 0; tempStringTokenizer.hasMoreTokens()
				&& i < MAX_SYMBOLS; i += 3) {
			chodSymbol[i][0] = tempStringTokenizer.nextToken(",");
			if (this.getUser() != null) {

				// With a user, X and any symbol for which existsCenik returns false are disabled.
				// Disabled slots are drawn blank by composeDayOrders, and their cancel, order and
				// place keys return -2 in doAction.
				chodSymbol[i][2] = (chodSymbol[i][0].equalsIgnoreCase("X") || !existsCenik(chodSymbol[i][0])) ? "disable"
						: "enable";
			} else {
				// tady budto neni uzivatel, nebo cip
				chodSymbol[i][2] = chodSymbol[i][0].equalsIgnoreCase("X") ? "disable"
						: "enable";
			}

		}

		// All four flags are set to "true" here, so after init column 1 never blocks a key.
		init("true", "true", "true", "true");
		// Reset to now, so each init brings the selected weekday back to today.
		composeCalendar = Calendar.getInstance();
        // Without weekend service, a Saturday or Sunday start moves to Monday (+2 or +1 days).
        // That Monday lies in the next week, so week 0 (this week) becomes week 1.
        if(!gs.isWeekends()){
	        if(composeCalendar.get(Calendar.DAY_OF_WEEK) == 7){
	        	composeCalendar.add(Calendar.DAY_OF_WEEK, 2);
	        	requestedDayNumber = 1;
	        	if (weekNumber == 0) weekNumber = 1;
	        }else if(composeCalendar.get(Calendar.DAY_OF_WEEK) == 1){
	        	composeCalendar.add(Calendar.DAY_OF_WEEK, 1);
	        	requestedDayNumber = 1;
	        	if (weekNumber == 0) weekNumber = 1;
	        }
        }

	}

	/**
	 * Writes the column-1 flags of the four slots in order; chodSymbol must already exist.
	 */
	private void init(String sn, String sd, String ob, String so) {
		this.chodSymbol[0][1] = sn;
		this.chodSymbol[3][1] = sd;
		this.chodSymbol[6][1] = ob;
		this.chodSymbol[9][1] = so;
	}

	/**
	 * Zpracuje zpravu z terminalu: stisk tlacitka (01) nebo prilozeni cipu
	 * (81) a vykresli stravnikovi displej s vysledkem.
	 * 
	 * @return 1 pri uspesnem zpracovani, -2 pokud akce neprobehla nebo se ma
	 *         uzivatel odhlasit, jinak navratovy kod kontroly
	 */
	public int doAction(byte b[]) {

		// Any result of basePrimaryCheck other than 1 is passed straight back, before the message
		// type is looked at.
		int pchk = basePrimaryCheck(b);
		if (pchk != 1)
			return pchk;

		// poslani zpravy popisujici vsechny hodnoty na displeji
		int smess = sendMessesIgnoreVolume();
		// A -2 from sendMessesIgnoreVolume ends only button messages; a chip message goes on.
		if (smess == -2 && getStrReader().compareTo("01") == 0)
			return smess;

		if (getStrReader().compareTo("01") == 0) {
			try {
				// For button messages, the first two characters of the chip code carry the key
				// code, e.g. "1c" becomes button 23. A NoSuchButton from decoding returns -2.
				decodeLastButtonTouched(getChipCode().substring(0, 2));
			} catch (NoSuchButton ex) {
				return -2;
			}

			if (getLastButtonTouched() == 0) {
				nullData();
				getDisplay().setLogout(true);
				return -2;
			}

			// Every other key needs a chip to have been read first; without one, the display is
			// cleared and only a prompt is shown on row 6.
			if (getChipReadedForObjednavkaTerminal() == null) {
				getDisplay().setClear(true);
				getDisplay().setEXPosition(
						StringConvertor.addWhiteSpacesTo16("Prilozte cip!"), 6);
				return -2;
			}

			// Day keys only prepare row 8 text with the selected date and current credit. They
			// match no branch below and reach the final else, which redraws and shows that text.
			// Example: on Wednesday, key 05 in week 0 gives an interval of 5 - 3 = 2, so Friday's
			// date.
			if (getLastButtonTouched() >= 1 && getLastButtonTouched() <= 6) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_WEEK, getTimeInterval());
				SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.");
				String formatedDate = formatter.format(cal.getTime());
				setTempDisplayText(StringConvertor
						.addWhiteSpacesTo16(formatedDate
								+ " "
								+ StringConvertor.addKredit(""+getCredit(getUser().getId()))
								+ "Kc"));
			} // zmena vydejny

			// Place keys 15, 25 and 35 cycle the slot's pickup place only when the user has no
			// fixed place. With a fixed place, they fall into the final else and just redraw.
			if (getLastButtonTouched() == 15 && !getUser().isFixVydejna()) { // stisknuta
																				// vydejna
																				// u
																				// S
				if ("true".equalsIgnoreCase(chodSymbol[0][1])
						&& "enable".equalsIgnoreCase(chodSymbol[0][2]))
					return switchVydejna(
							0,
							getAllowedVydejnaForSymbol(chodSymbol[0][0],
									chodNumber[0][0]));
				else
					return -2;
			} else if (getLastButtonTouched() == 25 && !getUser().isFixVydejna()) { // stisknuta
																					// vydejna
																					// u
																					// O
				if ("true".equalsIgnoreCase(chodSymbol[3][1])
						&& "enable".equalsIgnoreCase(chodSymbol[3][2]))
					return switchVydejna(
							3,
							getAllowedVydejnaForSymbol(chodSymbol[3][0],
									chodNumber[3][0]));
				else
					return -2;
			} else if (getLastButtonTouched() == 35 && !getUser().isFixVydejna()) { // stisknuta
																					// vydejna
																					// u
																					// V
				if ("true".equalsIgnoreCase(chodSymbol[6][1])
						&& "enable".equalsIgnoreCase(chodSymbol[6][2]))
					return switchVydejna(
							6,
							getAllowedVydejnaForSymbol(chodSymbol[6][0],
									chodNumber[6][0]));
				else
					return -2;
			} // zmena vydejny
			// Computed once from the day and week chosen by earlier keys, and shared by the cancel
			// and order branches below.
			int interval = getTimeInterval();
			// Cancel keys 11, 21 and 31 cancel the slot's order for the selected day, with the
			// limit taken for the place in the slot's column 3.
			if (getLastButtonTouched() == 11) {
				if ("true".equalsIgnoreCase(chodSymbol[0][1])
						&& "enable".equalsIgnoreCase(chodSymbol[0][2]))
					return cancelLocal(chodSymbol[0][0], interval,
							getVydejnaId(chodSymbol[0][3]));
				else
					return -2;
			} else if (getLastButtonTouched() == 21) {
				if ("true".equalsIgnoreCase(chodSymbol[3][1])
						&& "enable".equalsIgnoreCase(chodSymbol[3][2]))
					return cancelLocal(chodSymbol[3][0], interval,
							getVydejnaId(chodSymbol[3][3]));
				else
					return -2;
			} else if (getLastButtonTouched() == 31) {
				if ("true".equalsIgnoreCase(chodSymbol[6][1])
						&& "enable".equalsIgnoreCase(chodSymbol[6][2]))
					return cancelLocal(chodSymbol[6][0], interval,
							getVydejnaId(chodSymbol[6][3]));
				else
					return -2;
			} /* konec zruseni */else if (getLastButtonTouched() > 11
					&& getLastButtonTouched() < 15) {
				if ("true".equalsIgnoreCase(chodSymbol[0][1])
						&& "enable".equalsIgnoreCase(chodSymbol[0][2]))
					return checkOrder(chodSymbol[0][0], interval,
							getVydejnaId(chodSymbol[0][3]));
				else
					return -2;
			} else if (getLastButtonTouched() > 21 && getLastButtonTouched() < 25) {
				if ("true".equalsIgnoreCase(chodSymbol[3][1])
						&& "enable".equalsIgnoreCase(chodSymbol[3][2]))
					return checkOrder(chodSymbol[3][0], interval,
							getVydejnaId(chodSymbol[3][3]));
				else
					return -2;
			} else if (getLastButtonTouched() > 31 && getLastButtonTouched() < 35) {
				if ("true".equalsIgnoreCase(chodSymbol[6][1])
						&& "enable".equalsIgnoreCase(chodSymbol[6][2]))
					return checkOrder(chodSymbol[6][0], interval,
							getVydejnaId(chodSymbol[6][3]));
				else
					return -2;
			} /* konec objednani */else {
				// All other buttons, such as the day keys, next week (16), 26 and 36, redraw the
				// three days and show the prepared row 8 text.
				refreshDisplayOrders(false);

				if (getTempDisplayText() != null) {
					getDisplay().setEXPosition(
							StringConvertor
									.addWhiteSpacesTo16(getTempDisplayText()),
							8);
				}

			} // konec kazdeho ostatniho zmacknuti, ktere neni vyse v else

		} // konec cipu, 01

		// A button message does not enter here because its reader code is "01"; it falls through
		// to return 1.
		if (getStrReader().compareTo("81") == 0) {
			// A failed extended check is reported through extendedCheckFailed, and its code is
			// returned.
			int echk = extendedPrimaryCheck();
			if (echk != 1) {
				extendedCheckFailed(echk);
				return echk;
			}

			// A second chip read while a chip is stored logs the user out; decoding "00" makes the
			// last button 0 before the reset.
			if (getChipReadedForObjednavkaTerminal() != null) {
				// nastaveno, znamena to ze chci odhlasit uzivatele
				setChipReadedForObjednavkaTerminal(null);
				try {
					decodeLastButtonTouched("00");
				} catch (NoSuchButton ex) {
					return -2;
				}
				nullData();
				this.setTempDisplayText("Uzivatel odhlasen");
				getDisplay().setLogout(true);
				return 1;

			}

			// The chip is stored before init, so later button messages pass the chip check.
			// refreshDisplayOrders(true) also writes the user name on row 8.
			setChipReadedForObjednavkaTerminal(getChipCode());
			init();
			refreshDisplayOrders(true);

		}

		return 1;

	}

	/**
	 * Gives the day offset from today that every query uses with DATE_ADD(CURDATE(), INTERVAL n
	 * DAY). Calendar's Sunday 1 to Saturday 7 is first mapped to Monday 1 to Sunday 7. Example: on
	 * Thursday (4), Tuesday (2) in week 1 gives 2 - 4 + 7 = 5, while Monday in week 0 gives -3, a
	 * past day.
	 */
	private int getTimeInterval() {
		int interval = 0;
		Calendar cal = Calendar.getInstance();

		int currentDayOfWeek;
		if (cal.get(Calendar.DAY_OF_WEEK) == 1)
			currentDayOfWeek = 7;
		else
			currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

		interval = requestedDayNumber - currentDayOfWeek + weekNumber * 7;

		return interval;
	}

	/**
	 * Sets the row 8 text for the week: fixed words for weeks 0 and 1, otherwise the day of month
	 * and month number of weekCalendar, which the caller moves to the selected day.
	 */
	protected void refreshWeeks(Calendar weekCalendar) {

		if (weekNumber == 0)
			setTempDisplayText("Tento tyden");
		else if (weekNumber == 1)
			setTempDisplayText("Pristi tyden");
		else
			// tady by mohlo byt weekNumber >= 2
			setTempDisplayText("Tyden " + weekCalendar.get(Calendar.DAY_OF_MONTH)
							+ ". " + (weekCalendar.get(Calendar.MONTH) + 1)
							+ ". ");

	}

	/**
	 * Each of the first four checks only sets result to -2 and the row 8 text, and later checks
	 * still run, so the last failing check's message is shown. Example: with no menu and the time
	 * limit passed, "Po limitu" is shown. Cancelling the old order, the credit check and the
	 * insert run only while result is still 0.
	 */
	protected int checkOrder(String symbolChodu, int interval, int vydejna) {
		int result = 0;
		LOGGER.debug("Kontroluji jidelnicky");
		if (gs.isCheckJidelnicek()) {
			if (isSpecifiedJidelnicek(interval, chodId, true) == -1) {
				this.setTempDisplayText("Neni jidelnicek");
				result = -2;
			}
		}
		LOGGER.debug("Kontroluji limity");
		// The count limit check is gated by the same isCheckJidelnicek setting as the menu check.
		// With 50 of 50 ordered, the order is refused.
		if (gs.isCheckJidelnicek()) {
			if (getOrderedMessesCount(interval, chodId) >= getMaxMesses(interval, chodId)) {
				this.setTempDisplayText("Vycerpan limit");
				result = -2;
			}
		}
		
		LOGGER.debug("Kontroluji casy");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_WEEK, interval);
		// A missing limit for this course and place is treated the same as a passed time limit.
		OrderLimit limit = getLimit(chodId, vydejna, interval);
		if (limit == null) {
			this.setTempDisplayText("Po limitu");
			result = -2;
		} else if (limit.isLimitTimeOrderExceeded(cal.getTime(), gs.isWeekends())) {
			this.setTempDisplayText("Po limitu");
			result = -2;
		}

		// A zeroed row (Kusu 0) for this symbol at getPlaceID blocks the order without changing
		// the row 8 text.
		if (isForbidenOrder(interval, symbolChodu)) {
			// mel by to byt velice vzacny stav... platna==0, aktivita=1
			LOGGER.debug("Snaha o zruseni hvezdicky, nebude povoleno.");
			result = -2;
		}

		LOGGER.debug("Odhlasuji predchozi objednavky");
		// dej pryc predchozi objednavku
		if (result == 0) {
			// The existing order for this symbol is removed before credit is checked, so when
			// credit then fails the day is left without it. An existing order that cannot be
			// cancelled (issued, past the limit or an SQL error) stops the new order.
			int predchozi = hasUserOrderedWithoutVydejna(interval, symbolChodu, -1);
			// cancelLocal runs even when there is no previous order. Its failure is then ignored
			// because predchozi is -1, and its row 8 text is replaced by the later credit or order
			// message.
			int zruseni = cancelLocal(symbolChodu, interval, vydejna);
			if (predchozi != -1 && (zruseni == -2 || zruseni == -99)) {
				result = -2;
			}
		}

		LOGGER.debug("Kontroluji kredit");
		// tady resim kredit
		if (result == 0) {
			// checkCredit is asked about one piece of chodId; only its -3 result counts as missing
			// credit.
			if (checkCredit(1, interval, chodId) == -3) {
				this.setTempDisplayText("Neni kredit");
				result = -2;
			}
		}
		LOGGER.debug("Zapisuji objednavky");
		// tady je skutecna zadost o obed
		if (result == 0) {
			// The result becomes makeOrder's code: 1, -1 when rewritePrices fails, or -99 on an
			// SQL error. Row 8 then shows the new credit.
			result = makeOrder(interval, chodId, vydejna);
			setTempDisplayText(StringConvertor.addKredit(""+getCredit(getUser().getId())) + " Kc");
		}

		// The three days are redrawn on every outcome, so the display follows the database after
		// any change.
		refreshDisplayOrders(false);
		getDisplay().setEXPosition(
				StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 8);

		return result;
	}

    /**
     * Cancels the user's order for the symbol on the day interval days ahead. The limit is looked
     * up for the first course with that symbol, any variant, at the given place; a missing or
     * passed cancel limit refuses with "Po limitu". Only a positive id from
     * hasUserOrderedWithoutVydejna, an order not fully issued, is deleted. No order, or an issued
     * one, gives "Nelze zrusit" and a long beep. Returns -2 when refused, otherwise deleteOrder's
     * code.
     */
    private int cancelLocal(String symbol, int interval, int vydejna) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_WEEK, interval);

		int result = 0;
		OrderLimit limit = getLimit(getMealId(symbol, -1), vydejna, interval);
		if(limit == null || limit.isLimitTimeCancelExceeded(cal.getTime(), gs.isWeekends())){
			setTempDisplayText("Po limitu");
			result = -2;
		}else{
			int orderId = hasUserOrderedWithoutVydejna(interval, symbol, -1);
			if (orderId > 0) {
				LOGGER.info(this.getTerminalID()
						+ " ***ZRUSENO*** dni:" + interval
						+ " | ChdId:" + getMealId());

				result = deleteOrder(interval, orderId);
				setTempDisplayText(StringConvertor.addKredit(""+getCredit(getUser().getId()))+ " Kc");
	
			} else {
				LOGGER.info(this.getTerminalID() + " *Rus* StrID: "
						+ getUser().getId() + " || Nelze zrusit");
				setTempDisplayText("Nelze zrusit");
				this.setMealBeep(BEEP_LONG);
				result = -2;
			}
		}
		// Row 8 is written before the redraw; refreshDisplayOrders(false) leaves row 8 alone.
		getDisplay().setEXPosition(
				StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 8);
		refreshDisplayOrders(false);
		return result;
	}
	
	
	/**
	 * Deletes the order row only if it is for the given day, valid, not issued and has pieces.
	 * When no row matches, it still recalculates prices and returns 1. Returns -1 when
	 * rewritePrices fails and -99 on an SQL error.
	 */
	private int deleteOrder(int interval, int orderId){
        
        
        ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		try {
			stm.executeUpdate("DELETE FROM tobjednavky WHERE objednavka_id = " + orderId + " "
					+ " AND datum = DATE_ADD(CURDATE(), INTERVAL "
					+ interval
					+ " DAY) AND platne >= 0 AND VydanoKusu = 0 AND kusu > 0");

			

			if(!rewritePrices(interval)){
				return -1;
			}
			
			return 1;
		} catch (SQLException ex) {
			LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
			return -99;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException | NullPointerException ex) {

			}

			try {
				stm.close();
			} catch (SQLException | NullPointerException ex) {

			}
		}
	
	
	}
	
	
	
	
	/**
	 * Inserts one piece for the user, place and course on the day interval days ahead, with
	 * Jidelna_Id 0 and order source 4, then recalculates prices. When the insert meets an existing
	 * unique key, that row's Kusu is set to 1 instead of a row being added. Returns 1, -1 when
	 * rewritePrices fails, or -99 on an SQL error.
	 */
	private int makeOrder(int interval, int chodId, int vydejna){
		Statement stm = dbmanager.getStatement();
		try {
			LOGGER.info(this.getTerminalID()
					+ " Stravnik jeste nema na nasledujici den.");

			List<SQLParam> params = new ArrayList<SQLParam>();
			params.add(new SQLParam("Stravnik_Id", ""
					+ getUser().getId(),"int"));
			params.add(new SQLParam("Vydejna_Id", ""
					+ vydejna,"int"));
			params.add(new SQLParam("Chod_Id", ""
					+ chodId,"int"));
			
			
			dbmanager
					.doPreparedStatement(
							"INSERT into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, ZdrojObj_Id, DatumObj) "
								+ "VALUES (?,0,?,DATE_ADD(CURDATE(), INTERVAL "
									+ interval
									+ " DAY),?,1,CURTIME(),4,CURDATE()) ON DUPLICATE KEY UPDATE kusu=1", params);


			params.clear();
			params = null;

			LOGGER.debug("Prepocitavam kusy");
			if(rewritePrices(interval)){
				return 1;
			}
			
			return -1;

		} catch (SQLException ex) {
			LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",
					ex);
			return -99;
		} finally {

			try {
				stm.close();
			} catch (SQLException ex) {

			}
		}
		
	}
	
	/**
	 * Draws the selected day on row 3 and the next two days on rows 6 and 7, each as a weekday
	 * name and the string from composeDayOrders. Names come from composeCalendar's DAY_OF_WEEK
	 * through getWeekIncrement, which without weekend service moves Saturday and Sunday on by two
	 * days and adds the same two days to the offset. Example: Friday (6) without weekends gives
	 * "Pa" at interval, then "Po" at interval + 3 and "Ut" at interval + 4.
	 */
	protected void refreshDisplayOrders(boolean lastLine) {

		// Only row 3 passes true, so the slots' place abbreviations follow the orders of the
		// selected day.
		getDisplay().setEXPosition(
				StringConvertor.addWhiteSpacesTo16(
						getDayName(getWeekIncrement(composeCalendar.get(Calendar.DAY_OF_WEEK), true))
						+ ": "
						+ composeDayOrders(getTimeInterval()
								+ getWeekIncrement(composeCalendar.get(Calendar.DAY_OF_WEEK), false), true)),
				3);
		getDisplay().setEXPosition(
				StringConvertor.addWhiteSpacesTo16(getDayName(getWeekIncrement(composeCalendar.get(Calendar.DAY_OF_WEEK)+1, true))
						+ ": "
						+ composeDayOrders(1
								+ getTimeInterval()
								+ getWeekIncrement(composeCalendar.get(Calendar.DAY_OF_WEEK)+1, false), false)),
				6);

		getDisplay().setEXPosition(
				StringConvertor.addWhiteSpacesTo16(getDayName(getWeekIncrement(composeCalendar.get(Calendar.DAY_OF_WEEK)+2, true))
						+ ": "
						+ composeDayOrders(2
								+ getTimeInterval()
								+ getWeekIncrement(composeCalendar.get(Calendar.DAY_OF_WEEK)+2, false), false)),
				7);

		// The name is written only on chip login; other callers keep row 8 for their own message.
		if (lastLine)
			getDisplay()
					.setEXPosition(
							StringConvertor.addWhiteSpacesTo16(StringConvertor
									.internationalToEnglish(this.getUser()
											.getName())), 8);

	}

	/**
	 * day is a Calendar weekday that may run past 7 (8 is the next Sunday), and 0, 1, 7 and 8 are
	 * weekend days. Without weekend service, such a day returns day + 2, or just 2 when
	 * alsoIncrement is false; otherwise it returns the day or 0. Example: 7 gives 9, Monday's
	 * index.
	 */
	private int getWeekIncrement(int day, boolean alsoIncrement) {
		if (day == 0 || day == 1 || day == 7 || day == 8) {
			if (!gs.isWeekends()) return (alsoIncrement) ? day + 2 : 2;
			else return alsoIncrement ? day + 0 : 0; 
		}
		return alsoIncrement ? day + 0 : 0;
	}

	/**
	 * The index follows Calendar's weekday numbers extended past a week: 1 and 8 are Sunday, 2 and
	 * 9 Monday, up to 11 for Wednesday, and 0 and 7 Saturday. Any other index gives "XX".
	 */
	private static String getDayName(int day){
		switch(day){
		case 0: return "So";
		case 1: return "Ne";
		case 2: return "Po";
		case 3: return "Ut";
		case 4: return "St";
		case 5: return "Ct";
		case 6: return "Pa";
		case 7: return "So";
		case 8: return "Ne";
		case 9: return "Po";
		case 10: return "Ut";
		case 11: return "St";
		}
		return "XX";
	}

	/**
	 * True when the user has a valid row for that day, place getPlaceID() and symbol whose Kusu is
	 * 0. An SQL error gives false, so the order is not blocked.
	 */
	private boolean isForbidenOrder(int interval, String symbol) {
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		try {
			rs = stm.executeQuery("SELECT CisloChodu, SymbolTerminalu, VybranySymbol, VydanoKusu FROM tobjednavky "
					+ "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
					+ "WHERE stravnik_id=" + getUser().getId()
					+ " AND datum = DATE_ADD(CURDATE(), INTERVAL "
					+ interval
					+ " DAY)"
					+ " AND vydejna_id = "
					+ getPlaceID()
					+ " AND Kusu = 0"
					+ " AND Platne >= 0"
					+ " AND SymbolTerminalu = '"
					+ symbol
					+ "'"
					+ " ORDER BY PoradiChodu, CisloChodu");

			rs.beforeFirst();

			if (rs.next()) {
				return true;
			}
			return false;

		} catch (SQLException ex) {
			LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",
					ex);
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.close(); /* Close ResultSet */
				}
			} catch (SQLException ex) {

			}

			try {
				stm.close(); /* Close Statement */
			} catch (SQLException ex) {

			}
		}
	}

	/**
	 * Builds three characters per slot for one day: a state character, the place initial and a
	 * space. Enabled slots with an allowed place start as '0' plus the place initial, others as
	 * blanks. Order rows then set '*' for Kusu 0, the chosen symbol when issued, or the variant
	 * number otherwise. Example: an O order for variant 2 at place "B", not yet issued, gives "2B
	 * " at positions 3 to 5. Returns null on an SQL error.
	 */
	protected String composeDayOrders(int interval, boolean setVydejna) {
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();

		char ret[] = new char[MAX_SYMBOLS];
		for (int i = 0; i < MAX_SYMBOLS; i += 3) {
			if ("enable".equals(this.chodSymbol[i][2])) {
				List<Vydejna> vydejny = getAllowedVydejnaForSymbol(
						chodSymbol[i][0], -1);
				if (vydejny.size() > 0) {
					ret[i] = '0';
					// When no place was chosen, the first allowed place becomes the slot's
					// default, so later getVydejnaId calls for this slot have an abbreviation.
					if (chodSymbol[i][3] == null)
						chodSymbol[i][3] = vydejny.get(0).getVydejnaZkratka();
					ret[i + 1] = chodSymbol[i][3].charAt(0);
					ret[i + 2] = ' ';
				} else {
					ret[i] = ' ';
					ret[i + 1] = ' ';
					ret[i + 2] = ' ';
				}

			} else {
				ret[i] = ' ';
				ret[i + 1] = ' ';
				ret[i + 2] = ' ';
			}

		}

		try {
			rs = stm.executeQuery("SELECT Kusu, CisloChodu, SymbolTerminalu, VybranySymbol, VydanoKusu, ZkrV "
					+ "FROM tobjednavky "
					+ "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
					+ "LEFT JOIN tvydejny ON tobjednavky.vydejna_id = tvydejny.vydejna_id "
					+ "WHERE stravnik_id="
					+ getUser().getId()
					+ " AND datum = DATE_ADD(CURDATE(), INTERVAL " + interval
					+ " DAY)" + " AND Platne >= 0"
					+ " ORDER BY PoradiChodu, CisloChodu");

			rs.beforeFirst();

			// Rows come sorted by PoradiChodu and CisloChodu, so for one symbol the last row wins. A
			// course without symbol matches no slot, and a missing chosen symbol or course number
			// leaves the state character as it is.
			while (rs.next()) {
				for (int i = 0; i < MAX_SYMBOLS; i += 3) {
					if (this.chodSymbol[i][0].equalsIgnoreCase(
							rs.getString("SymbolTerminalu"))) {
						if (rs.getInt("Kusu") == 0) {
							ret[i] = '*';
							ret[i + 1] = rs.getString("ZkrV").charAt(0);
						} else {
							if (rs.getInt("VydanoKusu") > 0) {
								if (!StringUtils.isEmpty(rs.getString("VybranySymbol")))
									ret[i] = rs.getString("VybranySymbol")
											.charAt(0);
								ret[i + 1] = rs.getString("ZkrV").charAt(0);
							} else {
								if (!StringUtils.isEmpty(rs.getString("CisloChodu")))
									ret[i] = rs.getString("CisloChodu").charAt(0);
								ret[i + 1] = rs.getString("ZkrV").charAt(0);
							}
							// With setVydejna, the ordered row's place replaces the slot's chosen
							// place.
							if (setVydejna)
								chodSymbol[i][3] = rs.getString("ZkrV");

						}
					}

				}

			}
			return new String(ret);

		} catch (SQLException ex) {
			LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",
					ex);
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close(); /* Close ResultSet */
				}
			} catch (SQLException ex) {

			}

			try {
				stm.close(); /* Close Statement */
			} catch (SQLException ex) {

			}
		}
	}

	
	/**
	 * Lists the distinct pickup places whose templates are valid today, for the user's category or
	 * no category, and for the symbol; a chod above 0 also restricts the variant number. The query
	 * has no ORDER BY, so the list order, which composeDayOrders and switchVydejna use for the
	 * first and next place, is whatever the database returns. Empty when nothing matches, null on
	 * an SQL error.
	 */
	private List<Vydejna> getAllowedVydejnaForSymbol(String symbol, int chod){
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		List<Vydejna> vydejny = new ArrayList<Vydejna>();

		try {
			String sql = "SELECT DISTINCT vydejna_id, ZkrV, vydejnaTxt FROM rtr_sablony "
					+ "JOIN tvydejny ON rtr_sablony.id_misto = tvydejny.vydejna_id "
					+ "JOIN tchody ON rtr_sablony.variant = tchody.chod_id "
					+ "WHERE (id_kategorie is null OR id_kategorie = 0 OR id_kategorie = "
					+ this.getUser().getKategorie() + ")"
					+ " AND platiOd <= CURDATE() AND (platiDo >= CURDATE() or platiDo is null) ";
			if(chod > 0)
				sql += "AND CisloChodu = "+ chod +" ";
			sql += " AND SymbolTerminalu = '"+symbol+"'";
			rs = stm.executeQuery(sql);
			rs.beforeFirst();

			while (rs.next()) {
				vydejny.add(new Vydejna(rs.getInt("vydejna_Id"), rs.getString("ZkrV"), rs.getString("VydejnaTxt")));
			}
			return vydejny;
		} catch (SQLException ex) {
			LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",
					ex);
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close(); /* Close ResultSet */
				}
			} catch (SQLException ex) {

			}

			try {
				stm.close(); /* Close Statement */
			} catch (SQLException ex) {

			}
		}

	}
	

	/**
	 * return: -1 - neexistuje
	 *         -objednavkaId - je objednano, ale vyzvednuto
	 *          objednavkaId - je objednano a lze tam vyzvednout
	 */
	protected int hasUserOrderedWithoutVydejna(int interval, String symbol, int number) {

		
		// Only the first matching row counts, and the place is not part of the query. Example:
		// Kusu 1 with VydanoKusu 0 gives the id, while Kusu 1 with VydanoKusu 1, or Kusu 0, gives
		// the negated id. An SQL error returns -1, the same as a missing order.
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		try {
			String sql = "select * from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id WHERE Stravnik_Id = "
					+ getUser().getId()
					+ " AND Datum = DATE_ADD(CURDATE(), INTERVAL "
					+ interval
					+ " DAY) AND platne >= 0 AND symbolTerminalu = '" + symbol + "' ";
			// A number above 0 restricts the variant; every caller here passes -1.
			if(number > 0)
				sql += " AND cisloChodu = "+number;
			
			rs = stm.executeQuery(sql);

			
			if (!rs.next()) {
				LOGGER.info(this.getTerminalID() + " Stravnik StrId:"
						+ getUser().getId() + " nema objednavku na vydejne VydId:" 
						+ vydejnaId + " " 
						+ interval + " dni dopredu");
				return -1;
			} else {
				if(rs.getInt("Kusu") > rs.getInt("VydanoKusu")){
					return rs.getInt("Objednavka_Id");
				} else {
					return -rs.getInt("Objednavka_Id");
				}
			}

		} catch (SQLException ex) {
			LOGGER.error(this.getTerminalID()
					+ "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
			return -1;
		} finally {
			try {
				if (rs != null) {
					rs.close(); /* Close ResultSet */
				}
			} catch (SQLException ex) {

			}

			try {
				stm.close(); /* Close Statement */
			} catch (SQLException ex) {

			}
		}
	}

	/**
	 * Moves to the place after vydejnaId in vydejny, wrapping to the first when vydejnaId is last
	 * or absent, and stores its abbreviation in the slot's column 3. Example: with places 3, 5 and
	 * 7, vydejnaId 5 gives 7, while 7 or 9 give 3. An empty list changes nothing.
	 */
	private int switchVydejna(int poradiNastaveniChodu, List<Vydejna> vydejny) {
		String vydejnaName = "";

		boolean seted = false;
		for (int i = 0; i < vydejny.size(); i++) {
			if ((vydejny.get(i).getVydejnaId() == vydejnaId)
					&& vydejny.size() > (i + 1)) {
				vydejnaId = vydejny.get(i + 1).getVydejnaId();
				vydejnaName = vydejny.get(i + 1).getVydejnaName();
				chodSymbol[poradiNastaveniChodu][3] = vydejny.get(i + 1).getVydejnaZkratka() ;
				seted = true;
				break;
			}
		}
		if (!seted && vydejny.size() > 0) {
			vydejnaId = vydejny.get(0).getVydejnaId();
			vydejnaName = vydejny.get(0).getVydejnaName();
			chodSymbol[poradiNastaveniChodu][3] = vydejny.get(0).getVydejnaZkratka() ;
		}


		int result = 0;
		Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_WEEK, getTimeInterval());
        
		// The limit is checked for the new place. When it has passed, vydejnaId and column 3 still
		// hold the new place, while the existing order keeps its old one.
		OrderLimit limit = getLimit(getMealId( chodSymbol[poradiNastaveniChodu][0], -1), vydejnaId, getTimeInterval());
		if(limit == null || limit.isLimitTimeOrderExceeded(cal.getTime(), gs.isWeekends())){
			setTempDisplayText("Po limitu");
			result = -2;
		}else{
			// An order not fully issued has its place moved by an UPDATE. With no order, only the
			// new name is shown and the choice waits in column 3 for the next order. An issued
			// order shows "Nelze zmenit", and result stays 0 in both of these cases.
			int objednavkaId = this.hasUserOrderedWithoutVydejna(getTimeInterval(), chodSymbol[poradiNastaveniChodu][0], -1);
			if (objednavkaId > 0) {
				Statement stm = dbmanager.getStatement();
				try {
					String sql = "UPDATE tobjednavky set Vydejna_Id = "
							+ vydejnaId + " WHERE Objednavka_id = "
							+ objednavkaId;
	
					stm.execute(sql);
					setTempDisplayText(StringConvertor
							.internationalToEnglish(vydejnaName));
					result =  1;
				} catch (SQLException ex) {
					LOGGER.error(
							"Chyba v SQL dotazu. Prosim overte jeho spravnost.",
							ex);
					result =  -99;
				} finally {
	
					try {
						stm.close();
					} catch (SQLException ex) {
	
					}
				}
			} else {
	
				if (objednavkaId == -1) {
					setTempDisplayText(StringConvertor
							.internationalToEnglish(vydejnaName));
				} else {
					setTempDisplayText("Nelze zmenit");
	
				}
			}
		}
		refreshDisplayOrders(false);
		getDisplay().setEXPosition(
				StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 8);
		return result;

	}

	
	
	/**
	 * Maps the two-character key code to a button number and applies its effect on the selected
	 * day, week, variant, course id or place. The first character is the row (0, 1, 2 for the
	 * slots at chodSymbol rows 0, 3, 6) and the second the column, with "00" to "06" as logout and
	 * day keys. A code matching no branch leaves the last button unchanged. NoSuchButton is thrown
	 * when a variant has no limit at the slot's place, leaving chodNumber and chodId as they were.
	 */
	protected void decodeLastButtonTouched(String lastButtonTouched)
			throws NoSuchButton {
		if (lastButtonTouched.equalsIgnoreCase("00"))
			setLastButtonTouched(0);

		// Day keys set requestedDayNumber (Monday 1) and composeCalendar's DAY_OF_WEEK (Calendar's
		// Monday 2) to the same weekday.
		if (lastButtonTouched.equalsIgnoreCase("01")){
			setLastButtonTouched(1);
            requestedDayNumber = 1;
            composeCalendar.set(Calendar.DAY_OF_WEEK, 2);
		}
		if (lastButtonTouched.equalsIgnoreCase("02")){ 
			setLastButtonTouched(2);
            requestedDayNumber = 2;
            composeCalendar.set(Calendar.DAY_OF_WEEK, 3);
		}
		if (lastButtonTouched.equalsIgnoreCase("03")){
			setLastButtonTouched(3);
            requestedDayNumber = 3;
            composeCalendar.set(Calendar.DAY_OF_WEEK, 4);
		}
		if (lastButtonTouched.equalsIgnoreCase("04")){
			setLastButtonTouched(4);
            requestedDayNumber = 4;
            composeCalendar.set(Calendar.DAY_OF_WEEK, 5);
		}
		if (lastButtonTouched.equalsIgnoreCase("05")){
			setLastButtonTouched(5);
            requestedDayNumber = 5;
            composeCalendar.set(Calendar.DAY_OF_WEEK, 6);
		}
		// Only selects a day when weekends are enabled; otherwise code 06 changes no day and only
		// becomes the last button, so no earlier order or cancel is repeated. The first press
		// selects Saturday. Pressing it again right after selects Sunday, and a third press
		// selects Saturday again, toggled by numberOfButtonTouched.
		if (lastButtonTouched.equalsIgnoreCase("06")) {
			if (gs.isWeekends()){
                if(getLastButtonTouched() == 6 && numberOfButtonTouched == 0){
                    requestedDayNumber = 7;
                    composeCalendar.set(Calendar.DAY_OF_WEEK, 1);
                    numberOfButtonTouched = 1;

                }else{
                    requestedDayNumber = 6;
                    composeCalendar.set(Calendar.DAY_OF_WEEK, 7);
                    numberOfButtonTouched = 0;
                }
            }
            setLastButtonTouched(6);
		}

		if (lastButtonTouched.equalsIgnoreCase("0a")) { // stisknuta SKIP
														// vydransko
			setLastButtonTouched(11);
		}
		// For the A and B keys of rows 0 and 2, the button number is set before the limit check,
		// so it stays even when NoSuchButton is thrown; row 1 sets it after the check.
		if (lastButtonTouched.equalsIgnoreCase("0b")) { // stisknuta dieta A
			setLastButtonTouched(12);
			if (getLimit(getMealId(chodSymbol[0][0], 1), getVydejnaId(chodSymbol[0][3]), getTimeInterval()) == null){
				LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
				throw new NoSuchButton();
			}
			chodNumber[0][0] = 1;
			chodId = getMealId(chodSymbol[0][0], chodNumber[0][0]);
		}
		if (lastButtonTouched.equalsIgnoreCase("0c")) { // stisknuta dieta B
			setLastButtonTouched(13);
			if (getLimit(getMealId(chodSymbol[0][0], 2), getVydejnaId(chodSymbol[0][3]), getTimeInterval()) == null){
				LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
				throw new NoSuchButton();
			}
			chodNumber[0][0] = 2;
			chodId = getMealId(chodSymbol[0][0], chodNumber[0][0]);
		}
		if (lastButtonTouched.equalsIgnoreCase("0d")) { // stisknuta dieta C
			// A repeated C key steps to the next variant: pressing "0d" three times gives 3, then
			// 4, then 5, and it stops with NoSuchButton once the next variant has no limit. After
			// any other key, it starts again at 3.
			if (chodNumber[0][0] > 1 && getLastButtonTouched() == 14) {
				if (getLimit(getMealId(chodSymbol[0][0], chodNumber[0][0]+1), getVydejnaId(chodSymbol[0][3]), getTimeInterval()) == null){
					LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
					throw new NoSuchButton();
				}
				chodNumber[0][0]++;
				chodId = getMealId(chodSymbol[0][0], chodNumber[0][0]);

			} else {
				if (getLimit(getMealId(chodSymbol[0][0], 3), getVydejnaId(chodSymbol[0][3]), getTimeInterval()) == null){
					LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
					throw new NoSuchButton();
				}
				chodNumber[0][0] = 3;
				chodId = getMealId(chodSymbol[0][0], chodNumber[0][0]);
			}
			setLastButtonTouched(14);
		}
		if (lastButtonTouched.equalsIgnoreCase("0e")) { // stisknuta vydejna S
			setLastButtonTouched(15);
			// Place keys take the place from the slot's abbreviation, or the user's fixed place;
			// switchVydejna then looks for it in the allowed list.
			vydejnaId = getVydejnaId(chodSymbol[0][3]);
		}
		if (lastButtonTouched.equalsIgnoreCase("0f")) { // stisknuta next week
			setLastButtonTouched(16);
			// Next week cycles weekNumber through 0 and 1 when impliciteWeek is below 10, or
			// through 0 to 3 otherwise; for example, 3 becomes 4 % 4 = 0. The weekday stays, so
			// the interval grows by seven per step until it wraps.
			weekNumber++;
			if (impliciteWeek < 10)
				weekNumber = weekNumber % 2;
			else
				weekNumber = weekNumber % 4;
			Calendar cal;
			cal = Calendar.getInstance();

			// The calendar is moved to the selected day, so weeks 2 and 3 show that day's date.
			cal.add(Calendar.DAY_OF_WEEK, getTimeInterval());
			this.refreshWeeks(cal);
		}
		if (lastButtonTouched.equalsIgnoreCase("1a")) { // stisknuta SKIP
														// vydransko
			setLastButtonTouched(21);
		}
		if (lastButtonTouched.equalsIgnoreCase("1b")) { // stisknuta dieta A
			if (getLimit(getMealId(chodSymbol[3][0], 1), getVydejnaId(chodSymbol[3][3]), getTimeInterval()) == null){
				LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
				throw new NoSuchButton();
			}
			chodNumber[3][0] = 1;
			chodId = getMealId(chodSymbol[3][0], chodNumber[3][0]);
			setLastButtonTouched(22);

		}
		if (lastButtonTouched.equalsIgnoreCase("1c")) { // stisknuta dieta B
			if (getLimit(getMealId(chodSymbol[3][0], 2), getVydejnaId(chodSymbol[3][3]), getTimeInterval()) == null){
				LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
				throw new NoSuchButton();
			}
			chodNumber[3][0] = 2;
			chodId = getMealId(chodSymbol[3][0], chodNumber[3][0]);
			setLastButtonTouched(23);
		}
		if (lastButtonTouched.equalsIgnoreCase("1d")) { // stisknuta dieta C
			if (chodNumber[3][0] > 1 && getLastButtonTouched() == 24) {
				if (getLimit(getMealId(chodSymbol[3][0], chodNumber[3][0]+1), getVydejnaId(chodSymbol[3][3]), getTimeInterval()) == null){
					LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
					throw new NoSuchButton();
				}
				chodNumber[3][0]++;
				chodId = getMealId(chodSymbol[3][0], chodNumber[3][0]);

			} else {
				if (getLimit(getMealId(chodSymbol[3][0], 3), getVydejnaId(chodSymbol[3][3]), getTimeInterval()) == null){
					LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
					throw new NoSuchButton();
				}
				chodNumber[3][0] = 3;
				chodId = getMealId(chodSymbol[3][0], chodNumber[3][0]);
			}
			setLastButtonTouched(24);
		}
		if (lastButtonTouched.equalsIgnoreCase("1e")) { // stisknuta vydejna 
			setLastButtonTouched(25);
			vydejnaId = getVydejnaId(chodSymbol[3][3]);
		}
		if (lastButtonTouched.equalsIgnoreCase("1f")) { // stisknuta next
														// next
			setLastButtonTouched(26);
		}
		if (lastButtonTouched.equalsIgnoreCase("2a")) { // stisknuta SKIP
														// vydransko
			setLastButtonTouched(31);
		}
		if (lastButtonTouched.equalsIgnoreCase("2b")) { // stisknuta dieta A
			setLastButtonTouched(32);
			if (getLimit(getMealId(chodSymbol[6][0], 1), getVydejnaId(chodSymbol[6][3]), getTimeInterval()) == null){
				LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
				throw new NoSuchButton();
			}
			chodNumber[6][0] = 1;
			chodId = getMealId(chodSymbol[6][0], chodNumber[6][0]);
		}
		if (lastButtonTouched.equalsIgnoreCase("2c")) { // stisknuta dieta B
			setLastButtonTouched(33);
			if (getLimit(getMealId(chodSymbol[6][0], 2), getVydejnaId(chodSymbol[6][3]), getTimeInterval()) == null){
				LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
				throw new NoSuchButton();
			}
			chodNumber[6][0] = 2;
			chodId = getMealId(chodSymbol[6][0], chodNumber[6][0]);
		}
		if (lastButtonTouched.equalsIgnoreCase("2d")) { // stisknuta dieta C
			if (chodNumber[6][0] > 1 && getLastButtonTouched() == 34) {
				
				if (getLimit(getMealId(chodSymbol[6][0], chodNumber[6][0]+1), getVydejnaId(chodSymbol[6][3]), getTimeInterval()) == null){
					LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
					throw new NoSuchButton();
				}
				chodNumber[6][0]++;
				chodId = getMealId(chodSymbol[6][0], chodNumber[6][0]);

			} else {
				if (getLimit(getMealId(chodSymbol[6][0], 3), getVydejnaId(chodSymbol[6][3]), getTimeInterval()) == null){
					LOGGER.warn("Na tlacitku neni nastaveny zadny chod");
					throw new NoSuchButton();
				}
				chodNumber[6][0] = 3;
				chodId = getMealId(chodSymbol[6][0], chodNumber[6][0]);
			}
			setLastButtonTouched(34);
		}
		if (lastButtonTouched.equalsIgnoreCase("2e")) { // stisknuta vydejna 2
			setLastButtonTouched(35);
			vydejnaId = getVydejnaId(chodSymbol[6][3]);
		}
		if (lastButtonTouched.equalsIgnoreCase("2f")) { // stisknuta next
														// next
			setLastButtonTouched(36);
		}
	}

	public String getTerminalName() {
		return TERMINAL_NAME;
	}

	/**
	 * Any nonzero vydejnaId, including -1 from getVydejnaId, overrides the configured placeID.
	 */
	@Override
	public int getPlaceID() {
		if (vydejnaId == 0)
			return this.placeID;
		else
			return vydejnaId;
	}

	/**
	 * Vraci cislo aktualniho dne v tydnu, pondeli = 1 az nedele = 7.
	 */
	private int computeRequestedDayNumber() {
		Calendar cal = Calendar.getInstance();

		int currentDayOfWeek;
		if (cal.get(Calendar.DAY_OF_WEEK) == 1)
			currentDayOfWeek = 7;
		else
			currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

		return currentDayOfWeek;
	}
	
	/**
	 * Returns the first chod_id with the symbol, restricted to variant chodNumber when that is 0
	 * or more, or -1 when none matches or on an SQL error. With -1, any variant may match, and
	 * with no ORDER BY the database decides which.
	 */
	public int getMealId(String symbol, int chodNumber){
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		try {
			String sql = "SELECT chod_id FROM tchody WHERE SymbolTerminalu = '"
					+ symbol + "' ";
			if(chodNumber > -1)
				sql+= "AND CisloChodu = "+ chodNumber +" ";
			
			rs = stm.executeQuery(sql);
			rs.beforeFirst();

			if (rs.next()) {
				return rs.getInt("chod_id");
			}
		} catch (SQLException ex) {
			LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",
					ex);
		} finally {
			try {
				if (rs != null) {
					rs.close(); /* Close ResultSet */
				}
			} catch (SQLException ex) {

			}

			try {
				stm.close(); /* Close Statement */
			} catch (SQLException ex) {

			}
		}
		return -1;
	}

	/**
	 * A user with a fixed place and a positive place id always gets that place, whatever the
	 * abbreviation. Otherwise the id is looked up by the abbreviation ZkrV, giving -1 when none
	 * matches or on an SQL error.
	 */
	public int  getVydejnaId(String symbol){
		if(getUser() != null && getUser().isFixVydejna() && getUser().getVydejna() > 0){
			return getUser().getVydejna();
		}
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		try {
			String sql = "SELECT vydejna_id FROM tvydejny WHERE ZkrV = '"
					+ symbol + "'";
			rs = stm.executeQuery(sql);
			rs.beforeFirst();

			if (rs.next()) {
				return rs.getInt("vydejna_id");
			}
		} catch (SQLException ex) {
			LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",
					ex);
		} finally {
			try {
				if (rs != null) {
					rs.close(); /* Close ResultSet */
				}
			} catch (SQLException ex) {

			}

			try {
				stm.close(); /* Close Statement */
			} catch (SQLException ex) {

			}
		}
		return -1;
	}
}
