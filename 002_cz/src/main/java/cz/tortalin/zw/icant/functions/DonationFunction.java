/*
 * Recomputes how each of one user's orders on one date splits into subsidised pieces (KusuC1) and
 * full-price pieces (KusuC2). One query joins orders with price list, diner, category and course
 * rows, ordered by course priority. A loop walks the rows in that order, drawing down a per-day
 * allowance (category pocetdot) and a per-course-type allowance (PocetKusuDo), and writes each
 * split back with its own UPDATE, so earlier rows use up the allowance first.
 */
package cz.tortalin.zw.icant.functions;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class DonationFunction extends JdbcDaoSupport  {

	// prepocte nove kusy v databazi
	public boolean rewritePrices(int userID, Object date) {
		int tmDat=-1, tmTyp=-1, mxKusuTyp=0, mxKusuDot=0, pocDot=0, pocDotTyp=0, kusu=0, 
		resultKusuC1=0, resultKusuC2=0;
		String sql = "SELECT TObj.objednavka_id, TObj.Kusu, TCen.dotchod, "
				+ " TS.stravnik_id, extract(day from datum) as Day,tkategorie.pocetdot, "
				+ " TCh.TypChodu, TCen.PocetKusuDo, TCh.ChodTxt, TObj.Kusu, TObj.KusuC1, "
				+ " TObj.KusuC2, TCen.Cena1VcetneDPH, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) AS Celkem"
				+ " FROM tcenik AS TCen "
				+ " LEFT JOIN tobjednavky AS TObj "
				+ " ON (TObj.Stravnik_Id = ?) AND (TCen.Chod_Id = TObj.Chod_Id)"
				+ " LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) AND (TCen.PocetKusu = 1)" 
				+ " and ((TCen.PlatnostCenyOd <= TObj.Datum) and " 
				+ "  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null )))" 
				+ " and (TS.stravnik_id = ?)"
				+ " LEFT JOIN tkategorie " 
				+ " on TS.kategorie_id = tkategorie.kategorie_id"
				+ " LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id)" 
				+ " WHERE  (TObj.Datum = ?) AND TObj.Kusu > 0 AND TObj.platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo)" 
				+ " OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) "
				+ "AND (TObj.Datum >=TS.PlatnostOd))"
				+ "GROUP BY TObj.Datum, TS.Kategorie_Id, TCh.Chod_id,TS.Stravnik_Id, TObj.vydejna_id, TObj.objednavka_id, TCen.dotchod, TCen.PocetKusuDo, TCen.Cena1VcetneDPH "
				+ "ORDER BY TS.Stravnik_Id, TObj.Datum, TCh.PrioritaC12, TObj.objednavka_id, TCh.TypChodu";
		
		// The user id fills both stravnik placeholders and the date is bound as its toString()
		// text.
		List<Map<String, Object>> orders = this.getJdbcTemplate().queryForList(sql, new Object[] {userID, userID, date.toString()});
	    int dat=0, typ=0,objednavka_id=0;
		for (Map order : orders)          {
        	// Rows arrive as case-insensitive maps, so keys like pocetDot match the pocetdot
        	// column.
        	dat=(Integer)order.get("Day");
        	typ=(Integer)order.get("TypChodu");
        	kusu=(Integer)order.get("Kusu");
        	// A new day resets both allowances from this row's limits.
        	if (tmDat!=dat){
        		mxKusuDot=Integer.parseInt(order.get("pocetDot").toString());
        		mxKusuTyp=Integer.parseInt(order.get("pocetKusuDo").toString());
        		pocDot=mxKusuDot;
        		pocDotTyp=mxKusuTyp;
        		tmTyp=typ;
        		tmDat=dat;
        	}
    		// A new course type restarts only the type allowance; the day allowance keeps counting
    		// down.
    		if (tmTyp!=typ){
    			pocDotTyp=Integer.parseInt(order.get("pocetKusuDo").toString());
    			tmTyp=typ;
    		}
        	// Subsidised course within the day allowance, e.g. pocDot 2, pocDotTyp 1, kusu 2 gives
        	// C1 1, C2 1, pocDotTyp 0, then pocDot 1.
        	if  (((Boolean) order.get("DotChod")) && kusu<=pocDot){
        		// Both type limits at zero means no subsidy for this type.
        		if (pocDotTyp==0 && mxKusuTyp==0){
        			resultKusuC1=0;
        			resultKusuC2=kusu;
        		}
        		else {
        			if (kusu<=pocDotTyp){
        				resultKusuC1=kusu;
        				resultKusuC2=0;
        				pocDotTyp=pocDotTyp-kusu;}
        			else {
        				if (kusu>pocDotTyp){
        					resultKusuC1=pocDotTyp;
        					resultKusuC2=kusu-pocDotTyp;
        					pocDotTyp=0;
        				}
        			}                			
        		
        		}
        		pocDot=pocDot-resultKusuC1;
        	}
        	else if (((Boolean) order.get("DotChod"))){
        		if (pocDot==0 && mxKusuDot==0){
        			resultKusuC1=0;
        			resultKusuC2=kusu;
        		}
        		else {
        			if (pocDotTyp>pocDot){
	        			resultKusuC1=pocDot;
	        			resultKusuC2=kusu-pocDot;
        			}
        			else 
        			{
        				resultKusuC1=pocDotTyp;
        				resultKusuC2=kusu-pocDotTyp;
        			}
        			pocDot=0;
        		}
        	}
        	else
        	{
    			resultKusuC1=0;
    			resultKusuC2=kusu;
        	}
        			
			objednavka_id=Integer.parseInt(order.get("objednavka_id").toString());
			getJdbcTemplate().execute("UPDATE tobjednavky SET KusuC1 = "+resultKusuC1+", "	+ "KusuC2 = "+resultKusuC2+" WHERE objednavka_id ="+ objednavka_id);
        }
        // The only return is true; SQL or cast failures surface as exceptions.
        return true;
	}
}
