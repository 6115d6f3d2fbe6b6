/*
 * Links the signed-in user's account to a family member's account once the user proves they know
 * that member's credentials. The action sends the entered name and password through the custom
 * authentication manager. On success it passes both user ids to PasswordService.joinAccounts.
 * Every outcome becomes a user-facing text that is added as a faces message and also returned.
 * Both credential fields are always cleared afterwards.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.auth.register.PasswordService;
import cz.tortalin.zw.icant.functions.AuditFunction;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

public class JoinAccountsService {

    private static final Log logger = LogFactory.getLog(JoinAccountsService.class);

    /**
     * Filled lazily by getUser from the security context and then kept for as long as this object
     * lives.
     */
    private CanteenUser user;
    /**
     * Bound from the form through the setters and reset to empty after each attempt.
     */
    private String joinUserName;
    private String joinPassword;
    @Autowired
    @Qualifier("customAuthenticationManager")
    AuthenticationManager authenticationManager;
    @Autowired
    private AuditFunction auditFunction;
    @Autowired
    private PasswordService passwordService;

    private void clean() {
        joinUserName = "";
        joinPassword = "";
    }

    public String joinFamilyAccountAction() {
        String result = "";
        try {
            // A full authentication checks the credentials and account status. It throws instead
            // of returning when they fail, so the join below runs only for valid credentials.
            Authentication authentication = authenticationManager
                    .authenticate(new UsernamePasswordAuthenticationToken(joinUserName, joinPassword));
            CanteenUser joinUser = ((CanteenUserDetails) authentication.getPrincipal()).getUser();
            passwordService.joinAccounts(getUser().getId(), joinUser.getId());
            result = "Váš účet " + getUser().getName() + " byl úspěšně propojen s účtem " + joinUser.getName();
        } catch (AccountStatusException ex) {
            result = "Přihlášení na jiného člena rodiny se nezdařilo. Účet není aktivní.";
            logger.info("Přihlášení na jiného člena rodiny se nezdařilo. Účet není aktivní.");
        } catch (AuthenticationException ex) {
            result = "Přihlášení na jiného člena rodiny se nezdařilo. Zadali jste nesprávné přihlašovací údaje.";
            logger.info("Přihlášení na jiného člena rodiny se nezdařilo. Nesprávné přihlašovací údaje.");

        } catch (Exception ex) {
            result = "Přihlášení na jiného člena rodiny se nezdařilo. Nebylo možné spojit účty.";
            logger.info("Přihlášení na jiného člena rodiny se nezdařilo. Nebylo možné spojit účty.", ex);
        }
        // The message is attached to the component id passwordSetting:errorMessage, so the page
        // must contain a component with that id.
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(result));
        // Runs on every path, so typed credentials never stay in the bean after an attempt.
        clean();
        return result;

    }

    /**
     * Requires an authenticated CanteenUserDetails principal on first call. Later calls return the
     * cached user even if the context has changed.
     */
    private CanteenUser getUser() {
        if (this.user == null) {
            CanteenUserDetails userPrincipal = (CanteenUserDetails) SecurityContextHolder
                    .getContext().getAuthentication().getPrincipal();
            this.user = userPrincipal.getUser();
        }
        return this.user;
    }

    public String getJoinUserName() {
        return joinUserName;
    }

    public void setJoinUserName(String joinUserName) {
        this.joinUserName = joinUserName;
    }

    public String getJoinPassword() {
        return joinPassword;
    }

    public void setJoinPassword(String joinPassword) {
        this.joinPassword = joinPassword;
    }

}
