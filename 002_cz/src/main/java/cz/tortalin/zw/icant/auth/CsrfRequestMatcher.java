/*
 * Matches the requests that are not exempt. Nothing matches when security.csrf.disabled is true;
 * otherwise every method the pattern rejects matches, so POST or PUT match while GET does not.
 */
package cz.tortalin.zw.icant.auth;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.web.util.matcher.RequestMatcher;

 public class CsrfRequestMatcher implements RequestMatcher {
    
    private Pattern allowedMethods = Pattern.compile("^(GET|TRACE|HEAD||OPTIONS)$");

    @Value("${security.csrf.disabled}")
    private boolean csrfDisabled;
    
    @Override
    public boolean matches(HttpServletRequest request) {
        if (csrfDisabled || allowedMethods.matcher(request.getMethod()).matches()) {
            return false;
        }
        return true;
    }
}
