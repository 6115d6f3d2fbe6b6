/*
 * Runs a meal-ordering terminal that turns chip reads into a chosen day, a chosen meal with a
 * piece count, and order or cancel requests against a SQL database. doAction handles each read. A
 * user chip from reader "81" logs a user in or out. Button chips from reader "01" are decoded by
 * decodeLastButtonTouched into a button number, counted when repeated, and applied by
 * setObjednavkaTerminal to the shared fields dayOfWeek, dayIncrement and messIncrement. From those
 * fields doAction works out how many days ahead the order falls and fills the display rows. On the
 * cancel (16) or order (26) button it runs limit, credit and meal-relation checks before changing
 * orders, and nullData resets the selection after logout.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import galrirex.comm.OrderLimit;
import galrirex.termutils.Display;
import galrirex.termutils.Relation;
import galrirex.termutils.TerminalData;
import galrirex.util.StringConvertor;

/**
 * A selection is built up over several doAction calls, so the fields below persist between reads
 * until nullData runs.
 */
public class TerminalObjednavka extends TerminalBaseObjednavka implements TerminalCommonInterface {
	
	private static final String terminalName = "Objednavka";
	/**
	 * Copied into terminalType by the constructor; doAction has extra branches for terminalType 6
	 * and 7, so with 5 neither of them runs.
	 */
	private static final int TERMINAL_TYPE = 5;

	/**
	 * How many times in a row the same button chip was read, starting at 0; doAction resets it to
	 * 0 when a different button follows.
	 */
	protected int numberOfButtonTouched;
	/**
	 * Chosen day, 1 = Monday to 7 = Sunday, and 0 while no day has been chosen.
	 */
	protected int dayOfWeek = 0;
	/**
	 * Raw repeat count of the day button; getDayIncrement turns it into whole weeks ahead.
	 */
	protected int dayIncrement = 0;
	/**
	 * Raw repeat count of the meal button; getMessIncrement adds 1, so the first press means one
	 * piece.
	 */
	protected int messIncrement = 0;
	
        /**
         * Set true in doAction once an order has been stored successfully.
         */
        protected boolean print;

	/**
	 * Target date of the current selection, recomputed on every button read and passed to the
	 * OrderLimit time checks.
	 */
	protected Date datumObjednavky;

	/**
	 * Starts with no answer, a fresh Display and the current time as the order date; ra is kept as
	 * resetLockedTerminalAfter and vol goes to setVolume.
	 */
	public TerminalObjednavka(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {

		setHasAnswer(false);
		this.adress = adr;
		this.type = type;
		this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
		this.placeID = placeID;
		this.terminal_id = id;
		resetLockedTerminalAfter = ra;
		setDisplay( new Display() );
		setVolume(vol);
		datumObjednavky = new Date();
		terminalType = TERMINAL_TYPE;

	}

	/**
	 * Clears the user, both chip values, the display and all selection counters so the next user
	 * starts from "choose a day"; an exception during the reset is only logged, not rethrown.
	 */
	public void nullData(){
				try {
					setHasAnswer(false);
					setChipCode(null);
					setStrReader(null);
					setTempDisplayText(null);
					setMealId(0);
					setChipReadedForObjednavkaTerminal(null);
					getDisplay().nullDisplay();
					dayOfWeek = 0;
					dayIncrement = 0;
					setMessIncrement(0);
					numberOfButtonTouched = 0;
					setUser(null);
					datumObjednavky = new Date();

				} catch (Exception e) {
					LOGGER.error("Chyba nulovani dat terminalu");
				}

	}
        
        /**
         * Returns false here, so the special-chip branch of the order button in doAction does not
         * run for this class unless the method is overridden.
         */
        public boolean isSpecialChip(){
            return false;
        }
        
        /**
         * Empty here; doAction calls it only when isSpecialChip returns true on a type 7 terminal.
         */
        public void doSpecialChipAction(){}
        
        /**
         * Empty here; doAction calls it with the previous button number instead of the normal
         * repeat counting when terminalType is 6.
         */
        public void countMoreMealsButton(int lbt){}

	/**
	 * Returns 1 on success, -2 when a read is refused or needs more input, or the failing code
	 * from the primary or extended check. Button reads act only after a user chip is stored. Each
	 * button read recomputes the target day and the display before any cancel or order is
	 * attempted.
	 */
	public int doAction(byte[] byteBuffer) {

		int pchk = basePrimaryCheck(byteBuffer);

		// Pokud je basePrimaryCheck jiny, nez 1, tady to teda nemuze. Return :).
		if (pchk != 1)
			return pchk;

		// Defaultni zasilkova obsluha bez ohledu na objemu zprav.
		int smess = sendMessesIgnoreVolume();
		// A -2 from sending stops a button read here, before the button is decoded or counted.
		if (smess == -2 && getStrReader().compareTo("01") == 0)
			return smess;

		// Zpracovani cipu tlacitek.
		if (getStrReader().compareTo("01") == 0) {
			// The first two characters of the chip code identify the button; "00" logs out and
			// clears the whole selection.
			if (getChipCode().substring(0, 2).compareTo("00") == 0) {
				nullData();
				getDisplay().setLogout(true);
				return -2;
			}
			
			// Tlacitko 06 (vikend) je povolene jen pri zapnutych vikendech.
			if((getChipCode().substring(0, 2).compareTo("06") == 0) && !gs.isWeekends()){
				// Returning before the button is decoded leaves the current selection and repeat
				// count unchanged.
				return -2;
		    }

			// Uzivatel jeste nepriložil svuj cip.
			if (getChipReadedForObjednavkaTerminal() == null) {
				// Without a logged-in user, a button is not recorded and row 6 asks for the user
				// chip.
				getDisplay().setClear(true);
				getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Priložte čip!"), 6);
				return -2;
			}

			or: {

				// The previous button number is saved before decoding the new one so a repeat can
				// be detected. Example: Monday read twice gives numberOfButtonTouched 1, while
				// Monday followed by meal button 11 resets it to 0.
				int lbt = getLastButtonTouched();
				decodeLastButtonTouched(getChipCode().substring(0, 2));

				/* ZACATEK: Poradi zmacknutych tlacitek, kontrola. */

                                // Pro komunikujici objednavac funkce navic.
                                if(terminalType == 6){
                                    countMoreMealsButton(lbt);
                                } else if (getLastButtonTouched() == lbt) {
					incrementNumberOfButtonTouched();
				} else {
					setNumberOfButtonTouched(0);
				}

				/* KONEC: Poradi zmacknutych tlacitek, kontrola. */

				/* ZACATEK: Vypis na display, zobrazuje se po kazdem priklozeni cipu. */

				// Zvolene jidlo a pocet kusu, mimo tlacitka ruseni a objednani.
				if (setObjednavkaTerminal() > 0 && getDayOfWeek() != 0 && getLastButtonTouched() != 16 && getLastButtonTouched() != 26) {
					getMealOnButton();
					// Adds the piece count to the text, e.g. ":2ks" after two reads in a row of
					// the same meal button.
					setTempDisplayText(getTempDisplayText() + ":" + getMessIncrement() + "ks");
					// Pokud je zvoleno jidlo, vypis sumu.
					if (getMealId() != 0) {
						getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(sumMealPriceString(this.getMessIncrement(), 0, getMealId()) + " Kč"), 7);
					}
				} else if (getDayOfWeek() == 0)
					setTempDisplayText("Zvolte den");
				else if (getLastButtonTouched() != 16 && getLastButtonTouched() != 26) {
					setTempDisplayText("Zvolte jídlo");
				}
				Calendar cal;

				try {

					cal = Calendar.getInstance();

					int currentDayOfWeek;

					// Calendar numbers Sunday as 1; this maps it to Monday = 1 through Sunday = 7
					// so it can be compared with dayOfWeek.
					if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
						currentDayOfWeek = 7;
					} else {
						currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
					}

					int interval;

					// interval is the number of days from today to the chosen weekday, plus whole
					// weeks from getDayIncrement. Example: today Wednesday (3), Monday (1) read
					// once gives 7 - 3 + 1 = 5, next Monday; read twice gives 12. Friday (5) on a
					// Wednesday gives 2, and today's own weekday gives 0.
					if (getDayOfWeek() < currentDayOfWeek) {
						cal.add(Calendar.DAY_OF_WEEK, 7 - currentDayOfWeek + getDayOfWeek() + (7 * getDayIncrement()));
						interval = 7 - currentDayOfWeek + getDayOfWeek() + (7 * getDayIncrement());
					} else {
						cal.add(Calendar.DAY_OF_WEEK, getDayOfWeek() - currentDayOfWeek + (7 * getDayIncrement()));
						interval = getDayOfWeek() - currentDayOfWeek + (7 * getDayIncrement());
					}

					// Cena za zvoleny den.
					if (setObjednavkaTerminal() > 0 && getDayOfWeek() != 0 && getMealId() != 0)
						getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(sumMealPriceString(this.getMessIncrement(), interval, getMealId()) + " Kč"), 7);

					// Vypise objednavky uzivatele na zvoleny den, jen po stisku tlacitka dne.
					if (getUser() != null && hasUserSpecifiedOrdered(interval, -1) != -1 && getLastButtonTouched() < 10) {
						String temp = getUserOrderes(interval);
						if (temp != null && temp.length() > 16) {
							// A listing longer than 16 characters is split at the first ';' found
							// from index 11. The part before it becomes the main text, and the
							// rest, without its final ';', goes to row 7.
							setTempDisplayText(temp.substring(0, temp.indexOf(";", 11)));

							try {
								// Zbytek retezce jde na dalsi radek, chyby se ignoruji.
								getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(temp.substring(temp.indexOf(";", 11) + 1, temp.length() - 1)), 7);
							} catch (Exception e) {
							}
						} else {
							setTempDisplayText(temp);
						}
					}

					// Vypise objednavaci radek.
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

					// Row 3 shows the weekday name and the short locale date of the target day;
					// row 4 shows the place name and the week-of-year number.
					getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16((TerminalData.getWeekDayName(getDayOfWeek()) + " " + df.format(cal.getTime()))), 3);

					// This stored target date is what the cancel and order limit checks below
					// compare against.
					datumObjednavky = cal.getTime();

					getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getPlaceName() + "  *" + cal.get(Calendar.WEEK_OF_YEAR) + "*"), 4);

					/* KONEC: Vypis na display, zobrazuje se po kazdem priklozeni cipu. */

					// Kdyz jsme zmacknul ruseni... ZACATEK 

					setInformationDisplayNM(true);

					// Cancel button. It needs a chosen day and meal, then passes the time limit,
					// then the relation handling, and then the cancel itself. Each refusal beeps
					// long and returns -2.
					if (getLastButtonTouched() == 16)
					{
						if (getDayOfWeek() == 0) {
							LOGGER.info(this.getTerminalID() + " *Rus* StrId:" + getUser().getId() + " pri ruseni nevybral den a pokusil se zrusit");
							setTempDisplayText("Nevybrán den");
							setMealBeep(BEEP_LONG);
							setInformationDisplayNM(true);
							return -2;
						}
						if (getMealId() == 0) {
							LOGGER.info(this.getTerminalID() + " *Rus* StrId:" + getUser().getId() + " pri ruseni nevybral jidlo a pokusil se zrusit");
							setTempDisplayText("Nevybráno jídlo");
							setMealBeep(BEEP_LONG);
							setInformationDisplayNM(true);
							return -2;
						}

						/* ZJISTI SETTINGS DANEHO JIDLA PRO TENTO CAS */
						
						OrderLimit limit = getLimit(getMealId(), getPlaceID(), interval);
						
						// A missing OrderLimit is treated the same as a passed cancel deadline, so
						// the cancel is refused.
						if (limit == null || limit.isLimitTimeCancelExceeded(datumObjednavky, gs.isWeekends())){
							LOGGER.info(this.getTerminalID() + " *Rus* StrID: " + getUser().getId() + " || Po limitu");
							setTempDisplayText("Po limitu");
							setMealBeep(BEEP_LONG);
							setInformationDisplayNM(false);
							return -2;
						}	
						
						/* NASLEDUJICI CAST: AUTOZRUSENI KOMBINOVANYCH JIDEL */

						if (gs.isUseRelations()){
							// Each relation of the meal sets relChod when the meal is that
							// relation's dependent course. Otherwise the meal counts as the main
							// course, and auto records whether the dependent course would exceed
							// what stays covered after this cancel.
							List relations = getMealRelations(getMealId(), getPlaceID(), interval);
							Iterator i = relations.iterator();
							Relation tempRelation = null;
							boolean relChod = false;									
							boolean mainChod = false;
							boolean auto = false;
							int subPocetHlavnich = 0;
							int countZavislost = 0;

							while (i.hasNext()){
								tempRelation = (Relation)i.next();
								if (tempRelation.getRelationChod() == getMealId())
									relChod = true;
								else {		
									// Example: pocetZavisly 2, pocetHlavni 1, count 2, one piece
									// cancelled and nothing subtracted yet gives 2 > 2 - 1, so
									// auto becomes true.
									if(tempRelation.getPocetZavisly() - subPocetHlavnich > tempRelation.getPocetHlavni() * tempRelation.getCount() - getMessIncrement())
										auto = true;
									else
										auto = false;

									// The capacity of each main relation already handled is
									// subtracted in the next comparison; auto keeps only the
									// result for the last such relation.
									subPocetHlavnich += tempRelation.getPocetHlavni() * tempRelation.getCount();
									
									mainChod = true;						
								}
								countZavislost++;
							}

							// A meal with no relations at all is treated as a main course, so it
							// passes the dependent-course refusal below.
							if (countZavislost == 0)
								mainChod = true;
							
							if (relChod == false && mainChod == false) {
								LOGGER.info(this.getTerminalID() + " *Rus* StrID: " + getUser().getId() + " || Zavisly chod");
								setTempDisplayText("Závisly chod");
								setMealBeep(BEEP_LONG);
								setInformationDisplayNM(true);
								return -2;
							} 										
							else if (mainChod && auto) {
								// Auto-cancel uses the relation the loop read last and cancels the
								// same number of pieces of its dependent course before the meal
								// itself is cancelled.
								if (cancelSpecifiedDay(interval, tempRelation.getRelationChod(), getMessIncrement()) == -1){
									LOGGER.info(this.getTerminalID() + " *Rus* StrID: " + getUser().getId() + " || Nelze zrusit");
									setTempDisplayText("Nelze zrušit");
									setMealBeep(BEEP_LONG);
									setInformationDisplayNM(true);
									return -2;												
								}
							} 
							i = null;
							relations.clear();	
							relations = null;
						}

						// The chosen meal is cancelled only after the relation step has passed or
						// was skipped.
						if (cancelSpecifiedDay(interval, getMealId(), getMessIncrement()) == -1) {
							LOGGER.info(this.getTerminalID() + " *Rus* StrID: " + getUser().getId() + " || Nelze zrusit");
							setTempDisplayText("Nelze zrušit");
							setMealBeep(BEEP_LONG);
							setInformationDisplayNM(true);
							return -2;
						}

						LOGGER.info(this.getTerminalID() + " ***ZRUSENO*** dni:" + interval + " | ChdId:" + getMealId());						
						setTempDisplayText("Zrušeno " + getMessIncrement() + "ks");
						setInformationDisplayNM(true);
					}

					/* KONEC: Kdyz jsme zmacknul ruseni.*/

					// Kdyz jsme zmacknul objednavani... ZACATEK

					if (getLastButtonTouched() != 26)
						break or;

					// Only the order button (26) reaches this point. Every other button, including
					// a successful cancel, has already left the labelled block, and doAction
					// returns 1.
					if (getDayOfWeek() == 0) {
                                            if(getUser() != null){
						LOGGER.info(this.getTerminalID() + " *Obj* StrId:" + getUser().getId() + " pri objednavani nevybral den a pokusil se objednat");
                                            }
						setTempDisplayText("Nevybrán den");
						setMealBeep(BEEP_LONG);
						setInformationDisplayNM(true);
						return -2;
					}

					if (getMealId() == 0) {
						// With no meal chosen, a type 7 terminal can treat a special chip as its
						// own action and return 1 instead of refusing.
						if(this.terminalType == 7 && getLastButtonTouched() == 26 && isSpecialChip()){											
							doSpecialChipAction();
							setInformationDisplayNM(true);
							return 1;
						} else {
							LOGGER.info(this.getTerminalID() + " *Obj* StrId:" + getUser().getId() + " pri objednavani nevybral jidlo a pokusil se objednat");
							setTempDisplayText("Nevybráno jídlo");
							setMealBeep(BEEP_LONG);
							setInformationDisplayNM(true);
							return -2;
						}
					}

					// Users limited to one piece per meal, unless hromadny, are refused when the
					// meal is already ordered for that day, and also when more than one piece is
					// requested.
					if (hasUserTypeOrdered(interval, getMealId()) && getUser().isOnlyOneMessPerMeal() && !getUser().isHromadny()) {
						LOGGER.info(this.getTerminalID() + " *Obj* StrID: " + getUser().getId() + " || Jiz objednano");
						setTempDisplayText("Již objednáno");
						setMealBeep(BEEP_LONG);
						setInformationDisplayNM(true);
						return -2;
					}

					if (getMessIncrement() > 1 && getUser().isOnlyOneMessPerMeal() && !getUser().isHromadny()) {
						LOGGER.info(this.getTerminalID() + " *Obj* StrID: " + getUser().getId() + " || Mnoho kusu");
						setTempDisplayText("Mnoho kusu");
						setMealBeep(BEEP_LONG);
						setInformationDisplayNM(true);
						return -2;
					}

					// The menu check and the piece maximum below apply only while
					// gs.isCheckJidelnicek() is on.
					if (isSpecifiedJidelnicek(interval, getMealId(), true) == -1 && gs.isCheckJidelnicek()) {
						LOGGER.info(this.getTerminalID() + " *Obj* StrID: " + getUser().getId() + " || Neni jidelnicek");
						setTempDisplayText("Není jídelníček");
						setMealBeep(BEEP_LONG);
						setInformationDisplayNM(true);
						return -2;
					}

					// Example: 48 pieces already ordered, a maximum of 50 and 3 requested gives 51
					// > 50, so the order is refused.
					if (getOrderedMessesCount(interval, getMealId()) + getMessIncrement() > getMaxMesses(interval, getMealId()) && gs.isCheckJidelnicek()) {
						LOGGER.info(this.getTerminalID() + " *Obj* StrID: " + getUser().getId() + " || Vycerpan limit");
						setTempDisplayText("Vyčerpán limit");
						setMealBeep(BEEP_LONG);
						setInformationDisplayNM(true);
						return -2;
					}

					/* ZJISTI SETTINGS DANEHO JIDLA PRO TENTO CAS */
					
					OrderLimit limit = getLimit(getMealId(), getPlaceID(), interval);
					
					// A missing OrderLimit is treated as a passed order deadline.
					if (limit == null || limit.isLimitTimeOrderExceeded(datumObjednavky, gs.isWeekends())) {
						setTempDisplayText("Po limitu");
						setMealBeep(BEEP_LONG);
						setInformationDisplayNM(true);
						return -2;
					}					
					

					/* NASLEDUJICI CAST: KREDIT POTOM AUTOOBJEDNANI KOMBINOVANYCH JIDEL */

					if (checkCredit(getMessIncrement(), interval, getMealId()) == -3) {
						setTempDisplayText("Není kredit");
						setMealBeep(BEEP_LONG);
						setInformationDisplayNM(true);
						return -2;
					}
					
					// Relations decide whether a dependent course may be ordered and whether
					// ordering a main course also orders its dependent course.
					if (gs.isUseRelations()){
						List relations = getMealRelations(getMealId(), getPlaceID(), interval);
						Iterator i = relations.iterator();
						Relation tempRelation = null;
						boolean relChod = false;
						boolean mainChod = false;
						boolean auto = false;
						int subPocetHlavnich = 0;
						int countZavislost = 0;
						while (i.hasNext()) {
							tempRelation = (Relation)i.next();
							// Pokud je jidlo zavislym chodem.
							if (tempRelation.getRelationChod() == getMealId()) {
								// Pokud je mozne pridat.
								if (tempRelation.getPocetZavisly() + getMessIncrement() - subPocetHlavnich <= tempRelation.getPocetHlavni() * tempRelation.getCount())
									relChod = true;
								// Each relation's capacity is subtracted in the next comparison,
								// so several relations for the same dependent course are checked
								// one after another.
								subPocetHlavnich += tempRelation.getPocetHlavni() * tempRelation.getCount();
							}
							// Pokud jsme pripojovali hlavni.
							if (tempRelation.getMainChod() == getMealId()) {
								// auto comes from the relation flag; if several relations name the
								// meal as main, any one with the flag set turns it on.
								if (tempRelation.getAuto())
									auto = true;
								mainChod = true;
							}
							countZavislost++;
						}

						// A meal without relations counts as a main course; a meal that is neither
						// an allowed dependent course nor a main course is refused.
						if (countZavislost == 0) mainChod = true;													
						if (relChod == false && mainChod == false) {
							setTempDisplayText("Závislý chod");
							setMealBeep(BEEP_LONG);
							setInformationDisplayNM(true);
							return -2;
						} else if (mainChod && auto) {
							// The auto-ordered dependent course is the one from the relation read
							// last. It gets its own credit check and is ordered with the same
							// piece count before the main meal.
							if (checkCredit(getMessIncrement(), interval, tempRelation.getRelationChod()) == -3) {
								LOGGER.info(this.getTerminalID() + " *Obj* StrID: " + getUser().getId() + " || Neni kredit");
								setTempDisplayText("Není kredit");
								setMealBeep(BEEP_LONG);
								setInformationDisplayNM(true);
								return -2;
							}
							if (orderSpecifiedDay(interval, tempRelation.getRelationChod(), getMessIncrement()) == -1) {
								LOGGER.info(this.getTerminalID() + " *Obj* StrID: " + getUser().getId() + " || Nelze objednat");
								setTempDisplayText("Nelze objednat");
								setMealBeep(BEEP_LONG);
								setInformationDisplayNM(false);
								return -2;
							}
						}
						i = null;
						relations.clear();
						relations = null;
					}
					// The chosen meal is ordered last; on success print is set and the block ends,
					// so doAction returns 1.
					if (orderSpecifiedDay(interval, getMealId(), getMessIncrement()) != -1) {
						LOGGER.info(this.getTerminalID() + " ***OBJEDNANO*** dni:" + interval + " | ChdId:" + getMealId() + " | kusu:" + getMessIncrement());
						setTempDisplayText("Objednáno " + getMessIncrement() + "ks");
						setInformationDisplayNM(true);
                                                print = true;
					} else {
						LOGGER.info(this.getTerminalID() + " *Obj* StrID: " + getUser().getId() + " || Nelze objednat");
						setTempDisplayText("Nelze objednat");
						setMealBeep(BEEP_LONG);
						setInformationDisplayNM(false);
						return -2;
					}

					// Kdyz jsme zmacknul objednavani... KONEC  				
				} finally {
					cal = null;
				}
			}
		} else if (getStrReader().compareTo("81") == 0) {

			// User chip reader: a failed extended check is reported through extendedCheckFailed
			// and its code is returned.
			int echk = extendedPrimaryCheck();
			if (echk != 1) {
				extendedCheckFailed(echk);
				return echk;
			}

			// Cip uzivatele: odhlaseni, pokud uz je prihlasen, jinak prihlaseni.
			if (getChipReadedForObjednavkaTerminal() != null) {
				setChipReadedForObjednavkaTerminal(null);
				// Decoding "00" sets the last button to 0, so the next user's first button is not
				// counted as a repeat.
				decodeLastButtonTouched("00");
				nullData();

				LOGGER.info(this.getTerminalID() + " ***KONEC OBJEDNAVANI***");
				setTempDisplayText("Uživatel odhlášen");
				getDisplay().setLogout(true);
				return 1;
			}

			// Login stores the chip so button reads are accepted, and reads the user's id to load
			// their credit.
			setChipReadedForObjednavkaTerminal(getChipCode());
			getCredit(getUser().getId());
			setTempDisplayText("Zvolte den");
	    		
                        setInformationDisplayNM(true);
	  
			}
		

		// Reached after day and meal buttons, a completed cancel or order, a login, and any other
		// reader code.
		return 1;
	}

	/**
	 * Repeat counter used by doAction: incremented when the same button is read again and reset to
	 * 0 when a different one follows.
	 */
	@Override
	protected void incrementNumberOfButtonTouched() {
		numberOfButtonTouched++;
	}

	@Override
	protected void setNumberOfButtonTouched(int num) {
		numberOfButtonTouched = num;
	}

	@Override
	public int getNumberOfButtonTouched() {
		return numberOfButtonTouched;
	}

	protected void setDayOfWeek(int day) {
		dayOfWeek = day;
	}

	protected int getDayOfWeek() {
		return dayOfWeek;
	}

	/**
	 * Example: messIncrement 0 means 1 piece, and 2 means 3 pieces.
	 */
	protected int getMessIncrement() {
		// Zacina na 1, ne na 0.
		return messIncrement + 1;
	}

	/**
	 * Maps a two-character button code, ignoring case, to a button number. "00"–"07" become 0–7,
	 * "0a"–"0f" become 11–16, "1a"–"1f" become 21–26, "2a"–"2f" become 31–36, and "7a" becomes
	 * 100. Any other code leaves the last button unchanged, so doAction then counts it as a repeat
	 * of the previous button.
	 */
	public void decodeLastButtonTouched(String lastButtonTouched) {

		if (lastButtonTouched.equalsIgnoreCase("00"))
			setLastButtonTouched(0);

		if (lastButtonTouched.equalsIgnoreCase("01"))
			setLastButtonTouched(1);
		if (lastButtonTouched.equalsIgnoreCase("02"))
			setLastButtonTouched(2);
		if (lastButtonTouched.equalsIgnoreCase("03"))
			setLastButtonTouched(3);
		if (lastButtonTouched.equalsIgnoreCase("04"))
			setLastButtonTouched(4);
		if (lastButtonTouched.equalsIgnoreCase("05"))
			setLastButtonTouched(5);
		if (lastButtonTouched.equalsIgnoreCase("06"))
			setLastButtonTouched(6);
		if (lastButtonTouched.equalsIgnoreCase("07"))
			setLastButtonTouched(7);

		if (lastButtonTouched.equalsIgnoreCase("0a"))
			setLastButtonTouched(11);
		if (lastButtonTouched.equalsIgnoreCase("0b"))
			setLastButtonTouched(12);
		if (lastButtonTouched.equalsIgnoreCase("0c"))
			setLastButtonTouched(13);
		if (lastButtonTouched.equalsIgnoreCase("0d"))
			setLastButtonTouched(14);
		if (lastButtonTouched.equalsIgnoreCase("0e"))
			setLastButtonTouched(15);
		if (lastButtonTouched.equalsIgnoreCase("0f"))
			setLastButtonTouched(16);

		if (lastButtonTouched.equalsIgnoreCase("1a"))
			setLastButtonTouched(21);
		if (lastButtonTouched.equalsIgnoreCase("1b"))
			setLastButtonTouched(22);
		if (lastButtonTouched.equalsIgnoreCase("1c"))
			setLastButtonTouched(23);
		if (lastButtonTouched.equalsIgnoreCase("1d"))
			setLastButtonTouched(24);
		if (lastButtonTouched.equalsIgnoreCase("1e"))
			setLastButtonTouched(25);
		if (lastButtonTouched.equalsIgnoreCase("1f"))
			setLastButtonTouched(26);

		if (lastButtonTouched.equalsIgnoreCase("2a"))
			setLastButtonTouched(31);
		if (lastButtonTouched.equalsIgnoreCase("2b"))
			setLastButtonTouched(32);
		if (lastButtonTouched.equalsIgnoreCase("2c"))
			setLastButtonTouched(33);
		if (lastButtonTouched.equalsIgnoreCase("2d"))
			setLastButtonTouched(34);
		if (lastButtonTouched.equalsIgnoreCase("2e"))
			setLastButtonTouched(35);
		if (lastButtonTouched.equalsIgnoreCase("2f"))
			setLastButtonTouched(36);

		if (lastButtonTouched.equalsIgnoreCase("7a"))
			setLastButtonTouched(100);


		// Only clears the local parameter; the caller's string is unaffected.
		lastButtonTouched = null;

	}

	/**
	 * Weekday buttons: the repeat count is the number of weeks ahead.
	 */
	protected int getDayIncrement() {
		if ((getDayOfWeek() >= 1) && (getDayOfWeek() <= 5))
			return dayIncrement;

		// Vikendove tlacitko prepina sobotu a nedeli, proto se pocet stisku deli dvema.
		if ((getDayOfWeek() >= 6) && (getDayOfWeek() <= 7))
			return dayIncrement / 2;

		// No day chosen means no weeks are added.
		return 0;
	}

	/**
	 * Applies the last button to the selection. Day buttons return 0, meal, cancel and order
	 * buttons return their number, and anything else returns -2; doAction relies on this to tell
	 * meal buttons apart.
	 */
	protected int setObjednavkaTerminal() {

		switch (getLastButtonTouched()) {
		// DNY V TYDNU:
		case 1:
			setDayOfWeek(1);
			dayIncrement = getNumberOfButtonTouched();
			break;
		case 2:
			setDayOfWeek(2);
			dayIncrement = getNumberOfButtonTouched();
			break;
		case 3:
			setDayOfWeek(3);
			dayIncrement = getNumberOfButtonTouched();
			break;
		case 4:
			setDayOfWeek(4);
			dayIncrement = getNumberOfButtonTouched();
			break;
		case 5:
			setDayOfWeek(5);
			dayIncrement = getNumberOfButtonTouched();
			break;
			// VIKEND:
		case 6:
			dayIncrement = getNumberOfButtonTouched();

			// Even repeat counts select Saturday and odd ones Sunday, so each extra read of button
			// 06 moves between the two weekend days.
			if (getNumberOfButtonTouched() % 2 == 0)
				setDayOfWeek(6);

			if (getNumberOfButtonTouched() % 2 == 1)
				setDayOfWeek(7);

			break;
			// JIDLA:
		case 11:
			// Meal buttons set the piece count from the repeat count and keep the day unchanged.
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 12:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 13:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 14:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 15:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

			// Tlacitko ruseni.
		case 16:
			// Cancel and order leave the day and piece count as they are, so they act on the
			// current selection.
			return getLastButtonTouched();

		case 21:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 22:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 23:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 24:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 25:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

			// Tlacitko objednani.
		case 26:
			return getLastButtonTouched();

		case 31:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 32:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 33:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 34:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 35:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 36:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		// Numbers 111–225 are handled like the other meal buttons, although
		// decodeLastButtonTouched in this class produces no number above 100.
		case 111:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 112:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 113:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 114:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 115:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 121:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 122:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 123:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 124:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 125:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 211:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 212:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 213:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 214:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 215:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 221:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 222:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 223:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 224:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		case 225:
			setMessIncrement(getNumberOfButtonTouched());
			return getLastButtonTouched();

		default:
			// Includes button 7 and button 100, which decodeLastButtonTouched can produce.
			return -2;

		}

		// Reached only by the day buttons, which break out of the switch.
		return 0;
	}

	/* Zjisti vsechny objednavky uzivatele pro zvoleny den. */
	protected String getUserOrderes(int interval) {

		// Builds a ';'-terminated list of the user's valid orders for this place on the date
		// interval days from today. It returns "" when there are none and null on an SQL error.
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();

		try {
			// Sets the connection character set to UTF-8 before the query reads text columns.
			stm.execute("SET NAMES 'utf8'");

			// The date condition uses the same day offset that doAction computes, and platne >= 0
			// leaves out rows with negative validity.
			String sql = "select * from tobjednavky,tchody WHERE Stravnik_Id = "
				+ this.getUser().getId() + " AND Vydejna_Id = "
				+ this.getPlaceID()
				+ " AND Datum = DATE_ADD(CURDATE(), INTERVAL "
				+ interval
				+ " DAY) AND tchody.chod_id=tobjednavky.chod_id and tobjednavky.platne >= 0";

			rs = stm.executeQuery(sql);

			// Rows are counted by scrolling to the end and rewinding, so the Statement from
			// dbmanager must produce a scrollable ResultSet.
			rs.beforeFirst();
			int pocetZaznamu = 0;
			while(rs.next())
				pocetZaznamu++;
			rs.beforeFirst();
			String result = "";

			while (rs.next()) {
				// Example: a single order of 2 pieces gives "<chodtxt> 2ks;", and with several
				// orders each one is "<ZkratkaChodu>:2;". An order whose issued pieces have
				// reached Kusu shows "*Vy*" instead of a count.
				if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
					if(pocetZaznamu <= 1)
						result += "" + StringConvertor.latin1ToUTF(rs.getString("chodtxt")) + " " + rs.getInt("Kusu") + "ks;";
					else
						result += "" + rs.getString("ZkratkaChodu") + ":" + rs.getInt("Kusu") + ";";
				}
				else {
					if(pocetZaznamu <= 1)
						result += "" + StringConvertor.latin1ToUTF(rs.getString("chodtxt")) + " *Vy*;";
					else
						result += "" + rs.getString("ZkratkaChodu") + ":*Vy*;";
				}
			}

			return result;

		} catch (SQLException ex) {
			LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
			return null;
		} finally {
			// Close failures are ignored so they cannot replace the returned value.
			try {
				if (rs != null)
					rs.close();
			} catch (java.sql.SQLException e) {

			}
			try {
				stm.close();
			} catch (java.sql.SQLException e) {

			}
		}

	}

	/**
	 * Returns the place's VydejnaTxt for display row 4, or "" when the place is not found or the
	 * query fails.
	 */
	protected String getPlaceName() {

		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();

		try {
			rs = stm.executeQuery("SELECT * FROM tvydejny WHERE Vydejna_Id = "
					+ getPlaceID() + "");

			rs.beforeFirst();

			if (rs.next()) {
				return rs.getString("VydejnaTxt");
			} else {
				LOGGER.error("Nebyla nalezena vydejna id: " + getPlaceID());
				return "";
			}
		} catch (SQLException ex) {
			LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
			return "";
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (java.sql.SQLException e) {

			}
			try {
				stm.close();
			} catch (java.sql.SQLException e) {

			}
		}		

	}

	/**
	 * Summarises the user's orders on one line: S is the total pieces over valid orders, and B is
	 * the pieces not yet issued for dates after today. It returns null on an SQL error.
	 */
	protected String getSummedOrders() {
		Statement stm = dbmanager.getStatement();
		ResultSet rs = null;
		// S = objednano celkem, B = kolik jeste bude
		try {
			String ret = "S: ";
			rs = stm.executeQuery("SELECT SUM(Kusu) as PocetObjednavekCelkem FROM tobjednavky WHERE stravnik_id="+getUser().getId()+" and platne >= 0 GROUP BY stravnik_id");
			if(rs.next()) {
				// A NULL sum is shown as 0, as is a missing row.
				if(rs.getString("PocetObjednavekCelkem")==null){ret+="0* ";} else {ret+=rs.getString("PocetObjednavekCelkem")+"* ";}
				rs.close();
			} else {
				ret+="0* ";
			}
			ret += "B: ";
			// Running a second query on the same Statement is why the first ResultSet is closed
			// just before it.
			rs = stm.executeQuery("SELECT SUM((Kusu-VydanoKusu)) as PocetObjednavekBude FROM tobjednavky WHERE stravnik_id="+getUser().getId()+" AND VydanoKusu<Kusu AND datum>CURDATE() GROUP BY stravnik_id");
			if(rs.next()) {
				if(rs.getString("PocetObjednavekBude")==null){ret+="0* ";} else {ret+=rs.getString("PocetObjednavekBude")+"* ";}
				rs.close();
			} else {
				ret+="0* ";
			}
			// Example: 12 pieces in total and 3 still to come gives "S: 12* B: 3* " before
			// padding.
			return StringConvertor.addWhiteSpacesTo16(ret);
		} catch (SQLException e) {
			LOGGER.error("Nepodarilo se sumarizovat objednavky",e);
			return null;
		} finally {
			if(rs != null) {
				try{rs.close();}catch(Exception e){}
			}
			try{stm.close();}catch(SQLException e){}
		}
	}

	/**
	 * Stores the raw repeat count; getMessIncrement adds 1 when it is read.
	 */
	public void setMessIncrement(int messIncrement) {
		this.messIncrement = messIncrement;
	}

	public String getTerminalName(){
		return terminalName;
	}

}
