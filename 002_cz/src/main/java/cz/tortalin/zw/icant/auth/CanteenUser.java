/*
 * Holds canteen-specific state on top of the inherited user: unread messages, last login, allergen
 * display settings, notification flags, a credit amount and a variable symbol. The allergen
 * display mode and the notification flags come from the inherited preference map. The mode is read
 * lazily on first use. The flags are copied only when loadNotifications is called. Boolean
 * predicates turn the inherited special-rule code into named checks, and getAlergenClass combines
 * the display mode with per-allergen flags to pick a style class name.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.mailing.MailingTemplate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galrirex.user.User;

public class CanteenUser extends User {
    
    private static final int SPEC_JEN_DVA_DRUHY = 91;
    
    private int unreadedMessages;
  
    private Date lastLoginTime;
    
    //nastavení pro Notifications
    public enum Notification {
        /**
         * Each key is a mailing template name, and the same string is used both as the preference
         * key and as the key of the notifications map.
         */
        NO_ORDER(MailingTemplate.NO_ORDERS.getTemplateName()),
        KREDIT_SEND(MailingTemplate.KREDIT_SEND.getTemplateName()),
        HISTORY_REPORT(MailingTemplate.HISTORY_REPORT.getTemplateName());
        
        private final String key;
        
        private Notification(String key) {
            this.key=key;
        }

        public String getKey() {
            return key;
        }
    }
    
    /**
     * Cache for getShowAlergens; null means the preference has not been read yet.
     */
    private Integer showAlergens=null;
    /**
     * Flags indexed by allergen id. getAlergenClass reads them in modes 3 to 5, so those modes
     * need this list set and long enough for every id passed in.
     */
    private List<Boolean> alergens;
    /**
     * Filled by loadNotifications. getNotifications hands out this same map, so callers share it
     * and can change it.
     */
    private Map<String,Boolean> notifications=new HashMap<String,Boolean>();
    private BigDecimal kreditSend;
    private String variableSymbol;
    
    private long random;
    
    public CanteenUser(int userId,long random){
        setId(userId);
        this.random=random;
    }
    
    public long getRandom() {
        return random;
    }

    public int getUnreadedMessages() {
        return unreadedMessages;
    }

    public void setUnreadedMessages(int unreadedMessages) {
        this.unreadedMessages = unreadedMessages;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public List<Boolean> getAlergens() {
        return alergens;
    }

    public void setAlergens(List alergens) {
        this.alergens = alergens;
    }
  
    public int getShowAlergens() {
        // The first call parses the showAlergen preference, which must be a String of digits or
        // the cast or parseInt throws; without the key the mode is 2. The value is then cached, so
        // later preference changes are ignored unless setShowAlergens overwrites it.
        if(showAlergens==null){
            if(getPreferences().containsKey("showAlergen")){
                showAlergens=Integer.parseInt((String) getPreferences().get("showAlergen"));
            }else{
                showAlergens=2;
            }
        }  
        return showAlergens;
    }

    public void setShowAlergens(int showAlergens) {
        this.showAlergens = showAlergens;
    }
    
    /**
     * Each rule predicate compares the inherited rule code with one fixed value, so at most one of
     * them is true for a given user.
     */
    public boolean isSpecNemoznostOdhlasek() {
        return (9==getSpecialniPravidlo());
    }
    
    public boolean isSpecJenJednoJidloAll() {
        return (2==getSpecialniPravidlo());
    }
    
    public boolean isSpecCelyDen() {
        return (8==getSpecialniPravidlo());
    }
    
    public boolean isSpecJenJednoJidloDenne() {
        return (1==getSpecialniPravidlo());
    }
    
    public boolean isSpecPevneObjednavky() {
        return (7==getSpecialniPravidlo());
    }
    
    public boolean isSpecJenDvaDruhy() {
        return (SPEC_JEN_DVA_DRUHY==getSpecialniPravidlo());
    }

    @Override
    public boolean isOnlyOneMessPerMeal() {
        // Widens the inherited check with rule codes 91 and 9. For example, a rule code of 9 makes
        // this true even when the inherited check is false.
        return  super.isOnlyOneMessPerMeal() || isSpecJenDvaDruhy() || isSpecNemoznostOdhlasek();
    }
    
    
    /**
     * Modes 1 and 2 ignore the flags. Modes 3 to 5 call alergens.get(id), so a null list, an id
     * out of range or a null entry throws. For example, mode 4 gives textGrey for a flagged
     * allergen and none otherwise. Unknown modes fall through to textGrey.
     */
    public String getAlergenClass(int id) {
        switch(getShowAlergens()) {
            case 1: //none
                return "none";
            case 2: //highliht
                return "textGrey";
            case 3: //selected
                if(alergens.get(id))
                    return "important";
                else
                    return "textGrey";
            case 4: //unselected
                if(alergens.get(id))
                    return "textGrey";
                else
                    return "none";
            case 5: //unselected & selected
                if(alergens.get(id))
                    return "important";
                else
                    return "none";
        }
            
        return "textGrey";
    }
    
    public String getInfoForDebug(){
        return " strID:"+getId()+" | Stravnik:"+getLastName()+" "+getFirstName()+
                " Kredit:"+getZustatekKreditu()+
                " Vydejna:"+getVydejnaName()+" "+getTimeStamp();
    }
    
    /**
     * Boolean.valueOf turns "true" in any letter case into true and anything else into false. A
     * missing key leaves any existing map entry as it was, so a repeated call does not clear old
     * values.
     */
    public void loadNotifications(){
        if(getPreferences().containsKey(Notification.NO_ORDER.getKey()))
            notifications.put(Notification.NO_ORDER.getKey(), Boolean.valueOf(getPreferences().get(Notification.NO_ORDER.getKey()).toString()));
        if(getPreferences().containsKey(Notification.KREDIT_SEND.getKey()))
            notifications.put(Notification.KREDIT_SEND.getKey(), Boolean.valueOf(getPreferences().get(Notification.KREDIT_SEND.getKey()).toString()));
        if(getPreferences().containsKey(Notification.HISTORY_REPORT.getKey()))
            notifications.put(Notification.HISTORY_REPORT.getKey(), Boolean.valueOf(getPreferences().get(Notification.HISTORY_REPORT.getKey()).toString()));
    }

    public Map<String, Boolean> getNotifications() {
        return notifications;
    }

    public BigDecimal getKreditSend() {
        return kreditSend;
    }

    public void setKreditSend(BigDecimal kreditSend) {
        this.kreditSend = kreditSend;
    }

    public String getVariableSymbol() {
        return variableSymbol;
    }

    public void setVariableSymbol(String variableSymbol) {
        this.variableSymbol = variableSymbol;
    }
   
}
