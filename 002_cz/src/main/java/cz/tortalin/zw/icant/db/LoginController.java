/*
 * Sets the current JSF view's locale from a code such as "cs" and returns the "success" outcome.
 */
package cz.tortalin.zw.icant.db;

import javax.faces.context.FacesContext;

import org.apache.commons.lang.LocaleUtils;

public class LoginController {
    public String saveLocaleAction(String locale) {
        FacesContext.getCurrentInstance().getViewRoot().setLocale(LocaleUtils.toLocale(locale));
        return "success";
    }
}
