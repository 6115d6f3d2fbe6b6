/*
 * Drives login requests through the Spring Security filter chain assembled from the three context
 * files, then checks three things: where each login redirects, which user and roles end up in the
 * session's security context, and which rows the logins write to the test database. setUp empties
 * the user, chip, family, statistics and message tables and seeds three users who share one bcrypt
 * hash, so every test starts from the same rows. The static helpers work as a set. request and
 * login build a request on a fresh session with a valid CSRF token, run pushes it through the
 * chain with the request bound to the thread, and signedIn and signedInRoles read the
 * authenticated principal back out of that session.
 */
package cz.tortalin.zw.icant.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.db.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The logins of security.xml through the Spring Security filter chain, against the test database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration(locations = {"classpath:applicationContext.xml", "classpath:security.xml", "classpath:webContext.xml"})
public class SecurityChainTest {

    // A phone user agent. Every login below that sends it is redirected to mobile.jsp, even for a
    // user whose home page is history.jsp.
    private static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148";
    // Encoded once when the class loads, with bcrypt strength 4, the lowest the encoder accepts,
    // so seeding stays fast; every seeded user stores this same hash of heslo123.
    private static final String HASH = new BCryptPasswordEncoder(4).encode("heslo123");

    // The filter bean defined by security.xml; every request in these tests passes through it and
    // nothing else.
    @Autowired
    private Filter springSecurityFilterChain;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private UserDao userDao;
    // Created in setUp from the same data source the DAOs use, so seeded rows and the rows the
    // chain writes are visible to both sides.
    private JdbcTemplate db;

    @Before
    public void setUp() {
        db = new JdbcTemplate(dataSource);
        // The statistics and message tables are emptied too, because tests count rows in them and
        // expect exactly what their own requests wrote.
        for (String table : new String[] {"tstravnicistat", "tstravnici", "tcipy", "ic_family_accounts", "rtr_statistics", "ic_messages", "ic_message_confirmation"}) {
            db.update("DELETE FROM " + table);
        }
        // novak (home page history.jsp, chip, evidence number) is linked to novakova, not to cizi
        user(1, "novak", "history.jsp", "0a1b2c3d", "E1");
        user(2, "novakova", null, null, null);
        user(3, "cizi", null, null, null);
        // The link runs from user 1 to user 2 only; user 3 stays unlinked, which
        // switchOnlyToLinkedFamilyAccount relies on to see the switch refused.
        db.update("INSERT INTO ic_family_accounts (stravnik1_id, stravnik2_id) VALUES (1, 2)");
    }

    // Writes one active, unlocked ROLE_USER account whose login doubles as the surname, plus a
    // validity record numbered 100 + id (101 for novak). A chip row keyed by the user id is added
    // only when a chip is given, and the record's Cip_Id points at it; otherwise Cip_Id stays
    // null.
    private void user(int id, String login, String homePage, String chip, String evCis) {
        db.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, StravnikLoginName, StravnikPassword, accountLocked, locale, homePage, role) "
                + "VALUES (?, 'Jan', ?, ?, ?, 0, 'cs', ?, 'ROLE_USER')", id, login, login, HASH, homePage);
        if (chip != null) {
            db.update("INSERT INTO tcipy (Cip_Id, CipKod, CipStav) VALUES (?, ?, 0)", id, chip);
        }
        db.update("INSERT INTO tstravnici (Stravnik_Id, Stravnici_Id, PlatnostOd, Cip_Id, EvCis) VALUES (?, ?, '2020-01-01', ?, ?)",
                id, 100 + id, chip == null ? null : id, evCis);
    }

    // The mock leaves the servlet path empty, so it is set to the same path as the URI for the
    // chain's path matching; the given session is attached so the chain can read and store state
    // in it.
    static MockHttpServletRequest request(String method, String path, MockHttpSession session) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        request.setServletPath(path);
        request.setSession(session);
        return request;
    }

    /** A login POST with the session's CSRF token. */
    static MockHttpServletRequest login(String path, String user, String password, String userAgent) {
        // Each login gets its own new session, so no authentication or token from an earlier
        // request carries over.
        MockHttpServletRequest request = request("POST", path, new MockHttpSession());
        // The token is saved in the session where the CSRF filter looks for it and echoed as a
        // request parameter. Without both, the chain answers 403, as postWithoutCsrfTokenIsRefused
        // shows.
        HttpSessionCsrfTokenRepository tokens = new HttpSessionCsrfTokenRepository();
        CsrfToken token = tokens.generateToken(request);
        tokens.saveToken(token, request, null);
        request.addParameter(token.getParameterName(), token.getToken());
        // For the chip and evidence-number logins these same two parameters carry the chip code or
        // evidence number and a fixed marker word instead of a password.
        request.addParameter("j_username", user);
        request.addParameter("j_password", password);
        request.addHeader("User-Agent", userAgent);
        return request;
    }

    private MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
        return run(springSecurityFilterChain, request);
    }

    /** The request through the filter chain, with the request attributes the listeners read. */
    static MockHttpServletResponse run(Filter chain, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Bound before the chain runs because the listeners read the current request from the
        // thread. It is reset in finally so that a failing request leaves nothing bound for the
        // next test.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            // A bare MockFilterChain ends the request after the security filters, so the response
            // holds only the redirect or status those filters set.
            chain.doFilter(request, response, new MockFilterChain());
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        return response;
    }

    /** The canteen user id signed in to the request's session. */
    static int signedIn(MockHttpServletRequest request) {
        // Reads the context that the chain's repository stored in the session. If no login
        // succeeded the attribute is null and this throws, which fails the test.
        SecurityContext context = (SecurityContext) request.getSession().getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        return ((CanteenUserDetails) context.getAuthentication().getPrincipal()).getUser().getId();
    }

    /** The roles signed in to the request's session. */
    static Object signedInRoles(MockHttpServletRequest request) {
        SecurityContext context = (SecurityContext) request.getSession().getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        // Turned into a set of role names so it compares equal to Collections.singleton regardless
        // of the authorities' list type or order.
        return AuthorityUtils.authorityListToSet(context.getAuthentication().getAuthorities());
    }

    private MockHttpSession loggedIn(String user) throws Exception {
        // Logs in with a desktop agent; the returned session is the one the authenticated user now
        // lives in, for a follow-up request.
        MockHttpServletRequest request = login("/j_spring_security_check", user, "heslo123", "curl");
        run(request);
        // Taken from the request after the chain ran rather than from the session passed in, so it
        // is whatever session the request holds once the login is done.
        return (MockHttpSession) request.getSession(false);
    }

    @Test
    public void passwordLoginGoesToHomePageOrMobileAndIsAudited() throws Exception {
        // novak's home page history.jsp becomes the redirect, and the successful login leaves
        // exactly one type 7 row in rtr_statistics for user 1.
        assertEquals("/faces/history.jsp", run(login("/j_spring_security_check", "novak", "heslo123", "curl")).getRedirectedUrl());
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM rtr_statistics WHERE stravnik_id = 1 AND type = 7"));
        // With the phone agent, both novak, who has a home page, and cizi, who has none, land on
        // mobile.jsp.
        assertEquals("/faces/mobile.jsp", run(login("/j_spring_security_check", "novak", "heslo123", PHONE)).getRedirectedUrl());
        assertEquals("/faces/mobile.jsp", run(login("/j_spring_security_check", "cizi", "heslo123", PHONE)).getRedirectedUrl());
    }

    /** With bcrypt configured a stored SHA-256 hash is checked as a hash (the hash itself does not log in); a plain password still logs in. */
    @Test
    public void storedShaHashIsNoPassword() throws Exception {
        // The unsalted SHA-256 hex of the same password is stored for user 1, while user 3 gets
        // the password stored as plain text.
        String sha = new ShaPasswordEncoder(256).encodePassword("heslo123", null);
        db.update("UPDATE tstravnicistat SET StravnikPassword = ? WHERE Stravnik_Id = 1", sha);
        db.update("UPDATE tstravnicistat SET StravnikPassword = 'heslo123' WHERE Stravnik_Id = 3");
        // Sending the stored hash string itself as the password is refused.
        assertEquals("/faces/login.xhtml?error=1", run(login("/j_spring_security_check", "novak", sha, "curl")).getRedirectedUrl());
        assertEquals("/faces/history.jsp", run(login("/j_spring_security_check", "novak", "heslo123", "curl")).getRedirectedUrl());
        // cizi has no home page, so a desktop login falls back to main.jsp.
        assertEquals("/faces/main.jsp", run(login("/j_spring_security_check", "cizi", "heslo123", "curl")).getRedirectedUrl());
    }

    @Test
    public void wrongPasswordIsRefusedAndReachesTheFailListener() throws Exception {
        final List<String> logged = new ArrayList<String>();
        // Collects the rendered text of every event logged to AuthenticationFailListener's logger.
        // No layout is needed because only getRenderedMessage is read.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }
            @Override
            public void close() {
            }
            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // Attached only around the single failing request and removed in finally, so later tests'
        // failures don't land in this list.
        Logger.getLogger(AuthenticationFailListener.class).addAppender(appender);
        try {
            assertEquals("/faces/login.xhtml?error=1", run(login("/j_spring_security_check", "novak", "spatne", "curl")).getRedirectedUrl());
        } finally {
            Logger.getLogger(AuthenticationFailListener.class).removeAppender(appender);
        }
        // Exactly one event for one bad attempt, and its text contains the attempted username.
        assertEquals(1, logged.size());
        assertTrue(logged.get(0), logged.get(0).contains("novak"));
    }

    @Test
    public void chipAndEvidenceNumberLogins() throws Exception {
        // The chip code and the evidence number E1 both resolve to novak, so both redirect to his
        // home page; an unknown chip code is refused like a wrong password.
        assertEquals("/faces/history.jsp", run(login("/j_spring_chip_check", "0a1b2c3d", "chipLogin", "curl")).getRedirectedUrl());
        assertEquals("/faces/history.jsp", run(login("/j_spring_connected_check", "E1", "connectedLogin", "curl")).getRedirectedUrl());
        assertEquals("/faces/login.xhtml?error=1", run(login("/j_spring_chip_check", "ffffffff", "chipLogin", "curl")).getRedirectedUrl());
    }

    /** dvorak has an expired record with a higher role, read first, and a valid one: only the valid record's role. */
    @Test
    public void onlyTheValidRecordsRoleIsGranted() throws Exception {
        // Two accounts share the login dvorak: id 4 with ROLE_ADMIN and id 5 with ROLE_USER;
        // neither has a home page, hence main.jsp below.
        for (int id = 4; id <= 5; id++) {
            db.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, StravnikLoginName, StravnikPassword, accountLocked, locale, role) "
                    + "VALUES (?, 'Jan', 'Dvořák', 'dvorak', ?, 0, 'cs', ?)", id, HASH, id == 4 ? "ROLE_ADMIN" : "ROLE_USER");
        }
        db.update("INSERT INTO tcipy (Cip_Id, CipKod, CipStav) VALUES (4, '0f0f0f0f', 0)");
        // Record 205 for id 4 was valid only from 2000 to 2001, so it has expired. Record 105 for
        // id 5 runs open-ended from 2020. Both use chip 4, so the chip login meets the same two
        // candidates as the password login.
        db.update("INSERT INTO tstravnici (Stravnik_Id, Stravnici_Id, PlatnostOd, PlatnostDo, Cip_Id) VALUES (4, 205, '2000-01-01', '2001-01-01', 4), (5, 105, '2020-01-01', NULL, 4)");
        for (String[] login : new String[][] {{"/j_spring_security_check", "dvorak", "heslo123"}, {"/j_spring_chip_check", "0f0f0f0f", "chipLogin"}}) {
            MockHttpServletRequest request = login(login[0], login[1], login[2], "curl");
            assertEquals("/faces/main.jsp", run(request).getRedirectedUrl());
            // Both routes must pick account 5; the login path is the assertion message, so a
            // failure names the route.
            assertEquals(5, signedIn(request));
            assertEquals(login[0], Collections.singleton("ROLE_USER"), signedInRoles(request));
        }
    }

    @Test
    public void switchOnlyToLinkedFamilyAccount() throws Exception {
        // A GET on the switch URL, made on the session novak just authenticated, with the target
        // login in j_username.
        MockHttpServletRequest request = request("GET", "/j_spring_security_switch_user", loggedIn("novak"));
        request.addParameter("j_username", "novakova");
        assertEquals("/faces/main.jsp", run(request).getRedirectedUrl());
        assertEquals(2, signedIn(request));
        // Switching also writes a type 7 statistics row, this time for the target user 2.
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM rtr_statistics WHERE stravnik_id = 2 AND type = 7"));

        // A fresh novak login is needed, because the first session now holds novakova after the
        // switch.
        request = request("GET", "/j_spring_security_switch_user", loggedIn("novak"));
        request.addParameter("j_username", "cizi");
        // cizi is not linked to novak, so the switch is refused with a switchError redirect
        // instead of an exception.
        assertEquals("/faces/main.jsp?switchError=1", run(request).getRedirectedUrl());
    }

    /** A blocking message that novakova confirmed is still unconfirmed for novak. */
    @Test
    public void blockingMessageConfirmedByAnotherDinerIsNotConfirmed() {
        // A message shown since yesterday with requiresConfirmation 2; the only confirmation row
        // belongs to user 2.
        db.update("INSERT INTO ic_messages (message_id, message, messageType, showFrom, requiresConfirmation) VALUES (1, 'Nový řád', 1, NOW() - INTERVAL 1 DAY, 2)");
        db.update("INSERT INTO ic_message_confirmation (stravnik_id, message_id, date) VALUES (2, 1, NOW())");
        // User 1 with record 101 asks for blocking messages; user 2's confirmation must not count
        // for him.
        List<Message> messages = userDao.getBlockingMessages(userDao.getUserById(1, 101));
        assertEquals(1, messages.size());
        assertFalse(messages.get(0).isConfirmed());
    }

    @Test
    public void postWithoutCsrfTokenIsRefused() throws Exception {
        // The login parameters are correct but no token is sent, so the chain refuses with 403
        // before any authentication.
        MockHttpServletRequest request = request("POST", "/j_spring_security_check", new MockHttpSession());
        request.addParameter("j_username", "novak");
        request.addParameter("j_password", "heslo123");
        assertEquals(403, run(request).getStatus());
    }
}
