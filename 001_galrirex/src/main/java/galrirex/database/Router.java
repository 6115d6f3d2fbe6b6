/*
 * Builds the terminal objects for one running instance from the rtr_terminals table.
 * getTerminalAdresses reads the rows whose instanceNumber matches the value given to the
 * constructor, in address order. It maps each row's numeric Type to a concrete terminal class,
 * passing it the row's address, type, display flag, place and ID. Some types also get the row's
 * mode or configuration. Every terminal except TerminalFake also receives the resetAfter and
 * volume values held by the Router. Each call takes its own Statement from the DBManager and
 * closes it before returning.
 */
package galrirex.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import galrirex.terminals.TerminalClassical;
import galrirex.terminals.TerminalClassicalAlternativeMask;
import galrirex.terminals.TerminalClassicalBonap;
import galrirex.terminals.TerminalClassicalBonapIna;
import galrirex.terminals.TerminalClassicalBonapKoyo;
import galrirex.terminals.TerminalClassicalBonapMundiBupak;
import galrirex.terminals.TerminalClassicalMeals;
import galrirex.terminals.TerminalClassicalServery;
import galrirex.terminals.TerminalClassicalSpecial;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.terminals.TerminalDochazkaMarkTime;
import galrirex.terminals.TerminalFake;
import galrirex.terminals.TerminalInformacni;
import galrirex.terminals.TerminalInformacniNoLimit;
import galrirex.terminals.TerminalInformacniNoLimitPrivate;
import galrirex.terminals.TerminalInformacniPrivate;
import galrirex.terminals.TerminalMinutka;
import galrirex.terminals.TerminalMinutkaPrivate;
import galrirex.terminals.TerminalObjednavka;
import galrirex.terminals.TerminalObjednavkaMoreMesses;
import galrirex.terminals.TerminalObjednavkaPrinter;
import galrirex.terminals.TerminalOrbisPristupAreal;
import galrirex.terminals.TerminalOrbisPristupKlub;
import galrirex.terminals.TerminalOrbisPristupOrganizatori;
import galrirex.terminals.TerminalOrbisStrip2Chip;
import galrirex.terminals.TerminalPevi;
import galrirex.terminals.TerminalVydej;
import galrirex.terminals.TerminalVydejPrint;
import galrirex.terminals.TerminalVydejPrintNextDay;
import galrirex.terminals.TerminalVydejPrivate;

/**
 * Ma na starost vytvareni terminalu.
 */
public class Router
{
	/**
	 * Shared by all Router instances; records each terminal as it is added and any SQL error
	 * raised while reading the table.
	 */
	static Logger logger = Logger.getLogger(Router.class);
	/**
	 * Supplies the Statement for the query; the Router closes only that Statement, never the
	 * manager itself.
	 */
	private DBManager dbmanager;
	/**
	 * Matched against the instanceNumber column, so rows belonging to other instance numbers are
	 * never turned into terminals.
	 */
	private int instanceNumber;
	/**
	 * Passed unchanged to every terminal constructor except TerminalFake, which takes no
	 * arguments.
	 */
	private int resetAfter;
	/**
	 * Like resetAfter, handed as is to each constructed terminal except TerminalFake.
	 */
	private String volume;
	
	/**
	 * Only stores its arguments; the database is first used in getTerminalAdresses, not here.
	 */
	public Router(DBManager db, int instanceNumber, int ra, String vol)
	{
		dbmanager=db;
		this.instanceNumber=instanceNumber;
		resetAfter=ra;
		volume=vol;
	}

	
	
	/**
	 * Vraci pole terminalu, ktere si ziska zpracovanim dat z tabulky rtr_terminals.
	 * @return -pole terminalu ktere existuji v databazi
	 */
	public List<TerminalCommonInterface> getTerminalAdresses()
	{
		String configuration;
		// Every return path hands back this list, never null, so callers get an empty or partial
		// list when something goes wrong.
		List <TerminalCommonInterface>terminals = new ArrayList<>();
		Statement stm=dbmanager.getStatement();
		ResultSet rs =null;
		try 
		{
			// Without a database connection getStatement returns null, having logged the error.
			if (stm==null) return terminals;
			// The ORDER BY makes the returned list follow ascending address order; JDBC column
			// labels are case-insensitive, so "Adress" here and "adress" in the getters name the
			// same column.
			rs=stm.executeQuery("SELECT * FROM rtr_terminals WHERE instanceNumber = "+instanceNumber+" ORDER BY Adress");
			rs.beforeFirst();
			while(rs.next())
			{
				configuration="S,Sd,O,So,V";
				// Logging happens before the switch, so a row whose Type has no case is still
				// logged but then silently skipped: nothing is added and no error is raised.
				logger.info("Pridavam terminal s adresou: "+rs.getString("adress")+" - typ "+rs.getInt("Type"));
				// The Type is read again inside each case and passed to the constructor. For
				// example, a row with Type 21 becomes a TerminalClassicalServery that also
				// receives the row's Mode and configuration.
				switch(rs.getInt("Type"))
                {
                    // Type 0 ignores all other columns of the row; the fake terminal is built with
                    // no address, place or ID.
                    case 0: terminals.add(new TerminalFake()); break;
                    // Types 1 and 13 build the same class; only the Type value handed to the
                    // constructor differs.
                    case 1: terminals.add(new TerminalVydej(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    // A row of types 2, 21–26, 241 or 242 with a null configuration gets the
                    // default "S,Sd,O,So,V", set again for every row.
                    case 2: if (rs.getString("configuration")!=null) configuration=rs.getString("configuration");
                    		terminals.add(new TerminalClassical(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration)); break;
                    case 3: terminals.add(new TerminalInformacni(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    // The configuration column is read as a boolean only when it is not SQL NULL,
                    // using the driver's getBoolean conversion; a NULL value leaves the order type
                    // at true.
                    case 4: boolean orderType=true;
                    		if (rs.getString("configuration")!=null) orderType=rs.getBoolean("configuration");
                    		terminals.add(new TerminalMinutka(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume, orderType)); break;
                    case 5: terminals.add(new TerminalObjednavka(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    case 6: terminals.add(new TerminalObjednavkaMoreMesses(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    case 7: terminals.add(new TerminalObjednavkaPrinter(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    case 11: terminals.add(new TerminalVydejPrint(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    case 12: terminals.add(new TerminalVydejPrivate(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    // Same class and arguments as type 1, apart from the Type value passed
                    // through.
                    case 13: terminals.add(new TerminalVydej(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    case 14: terminals.add(new TerminalVydejPrintNextDay(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    case 21: if (rs.getString("configuration")!=null) configuration=rs.getString("configuration");
                    		terminals.add(new TerminalClassicalServery(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration)); break;
                    case 22: if (rs.getString("configuration")!=null) configuration=rs.getString("configuration");
                    		terminals.add(new TerminalClassicalAlternativeMask(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration)); break;
                    case 23: if (rs.getString("configuration")!=null) configuration=rs.getString("configuration");
                    		terminals.add(new TerminalClassicalMeals(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration)); break;
                    case 24: if (rs.getString("configuration")!=null) configuration=rs.getString("configuration");
                    		terminals.add(new TerminalClassicalBonap(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration)); break;
                    case 25: if (rs.getString("configuration")!=null) configuration=rs.getString("configuration");
                    		terminals.add(new TerminalClassicalSpecial(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration)); break;
                    case 26: if (rs.getString("configuration")!=null) configuration=rs.getString("configuration");
                    		terminals.add(new TerminalClassicalBonapMundiBupak(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration)); break;
                    case 31: terminals.add(new TerminalInformacniNoLimit(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;	
					case 32: terminals.add(new TerminalInformacniPrivate(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
					// Mirrors type 4 for the private variant: a NULL configuration gives true,
					// otherwise the column's boolean value is used.
					case 41: boolean orderTypePrivate=true;
                		if (rs.getString("configuration")!=null) orderTypePrivate=rs.getBoolean("configuration");
                		terminals.add(new TerminalMinutkaPrivate(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume, orderTypePrivate)); break;
					// Attendance terminal built with the common argument set and no Mode or
					// configuration.
					case 100: terminals.add(new TerminalDochazkaMarkTime(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
                    case 241: if (rs.getString("configuration")!=null) configuration=rs.getString("configuration");
                    		terminals.add(new TerminalClassicalBonapIna(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration)); break;
                    case 242: if (rs.getString("configuration")!=null) configuration=rs.getString("configuration");
                    		terminals.add(new TerminalClassicalBonapKoyo(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration)); break;
					// The private no-limit information terminal takes the same arguments as types
					// 3, 31 and 32.
					case 311: terminals.add(new TerminalInformacniNoLimitPrivate(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume)); break;
					// Types 1024 to 1053 receive the row's Mode like the classical terminals but
					// get no configuration string.
					case 1024: terminals.add(new TerminalPevi(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume)); break;
					case 1050: terminals.add(new TerminalOrbisPristupAreal(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume)); break;
					case 1051: terminals.add(new TerminalOrbisPristupOrganizatori(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume)); break;
					case 1052: terminals.add(new TerminalOrbisPristupKlub(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume)); break;
					case 1053: terminals.add(new TerminalOrbisStrip2Chip(rs.getInt("adress"),rs.getInt("Type"),rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume)); break;
                }
	        }
			// Closes the result set only on the normal path; on an exception the finally block's
			// Statement close takes care of it.
			rs.close();
	        return terminals;
		}
			catch(SQLException ex)
	        {
				logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
				// Returns the terminals built before the failure, so a read error on the third row
				// still yields the first two terminals.
				return terminals;
	        }
	        finally
	        {
	            rs = null;
	            // Under JDBC, closing a Statement also closes its current ResultSet; an error from
	            // close is swallowed so the list already chosen for return still reaches the
	            // caller.
	            if (stm!=null) try{stm.close();}catch(SQLException e){}
	        		stm = null;
	        }
	}
}
