/*
 * After a successful login, redirects to the configured target URL. main.jsp is swapped for the
 * user's stored home page when that page ends in .jsp, and for mobile.jsp when the User-Agent and
 * Accept headers are detected as a mobile device.
 */
package cz.tortalin.zw.icant.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

import au.com.flyingkite.mobiledetect.UAgentInfo;

public class CanteenSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    @Override
    protected void handle(HttpServletRequest request,
                          HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        String targetUrl = determineTargetUrl(request, response);
        // The principal must be a CanteenUserDetails, or the cast throws ClassCastException; a
        // null home page leaves main.jsp in the target URL.
        String homePage = ((CanteenUserDetails)authentication.getPrincipal()).getUser().getHomePage();

        String userAgent = request.getHeader("User-Agent");
        String httpAccept = request.getHeader("Accept");
        UAgentInfo detector = new UAgentInfo(userAgent, httpAccept);
        if (homePage != null && homePage.endsWith(".jsp")) {
            //nastavení homePage
            targetUrl = StringUtils.replace(targetUrl, "main.jsp", homePage);
        }
        // Only a home page put in above (ending in ".jsp") is replaced; otherwise the main.jsp
        // replace still produces "/app/mobile.jsp".
        if (detector.detectMobileQuick()) {
            //přesměrování na mobile.jsp
            if (homePage != null && homePage.endsWith(".jsp")) {
                // For example, target ".../main.jsp" with home page "orders.jsp" became
                // ".../orders.jsp" above and now turns into ".../mobile.jsp".
                targetUrl = StringUtils.replace(targetUrl, homePage, "mobile.jsp");
            }
            //pro jistotu
            targetUrl = StringUtils.replace(targetUrl, "main.jsp", "mobile.jsp");
        }

        getRedirectStrategy().sendRedirect(request, response, targetUrl);
    }
}
