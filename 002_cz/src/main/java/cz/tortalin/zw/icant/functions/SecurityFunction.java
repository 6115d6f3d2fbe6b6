/*
 * Gives request code the logged-in canteen user from the Spring Security context and the first
 * orderable date, computed from the injected CanteenSetting.
 */
package cz.tortalin.zw.icant.functions;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.db.CanteenSetting;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityFunction {

	@Autowired
	private CanteenSetting globalSetting;

	public CanteenUser getUser() {
		// Needs an authenticated request whose principal is a CanteenUserDetails; otherwise the
		// cast or a null authentication throws.
		return ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
	}
	
	/**
	 * Adds the configured day offset to today in the default time zone and formats the result as
	 * yyyy-MM-dd.
	 */
	public String getInitialDateIncrement(){
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    Calendar c = Calendar.getInstance();                        
	    if (getGlobalSetting().isWeekends()){
	    	c.add(Calendar.DATE, getGlobalSetting().getInitialDateIncrement());
	    }else{
	    	// Without weekends, a weekend result moves to Monday: Friday plus 1 lands on Saturday,
	    	// then plus 2 gives Monday.
	    	c.add(Calendar.DATE, getGlobalSetting().getInitialDateIncrement());
	    	// den pripadajici na vikend se posune na pondeli
    		switch (c.get(Calendar.DAY_OF_WEEK)) {
    		case Calendar.SUNDAY : {
    			c.add(Calendar.DATE, 1);
    			 break;
    	  	}
    	  	case Calendar.SATURDAY : {
    	  		c.add(Calendar.DATE, 2); 
    		    break;
    		}
    	  	default:
    		    break;
    	}
	    }
	    return formatter.format(c.getTime());
	}	
	
	public CanteenSetting getGlobalSetting() {
		return globalSetting;
	}

	public void setGlobalSetting(CanteenSetting globalSetting) {
		this.globalSetting = globalSetting;
	}
}
