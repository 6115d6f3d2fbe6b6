/*
 * Starts an in-memory LDAP directory and a KeyShield server on free ports before the Spring
 * context loads, points the LDAP, AD and KeyShield settings at them, and then sends requests
 * through the real security filter chain. Each test starts from a database holding one user whose
 * stored password differs from the directory password, so a successful form login can only come
 * from the directory. The KeyShield server knows exactly one address, which lets the tests tell a
 * recognised client from an unknown one.
 */
package cz.tortalin.zw.icant.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldInvalidApiKeyException;
import stubs.keyshield.KeyShieldServer;
import stubs.ldap.LdapServer;

/**
 * LDAP, Active Directory and KeyShield SSO logins of security.xml, switched on, against the
 * stand-ins (stubs.ldap, stubs.keyshield) and the test database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration(locations = {"classpath:applicationContext.xml", "classpath:security.xml", "classpath:webContext.xml"},
        initializers = DirectoryAndSsoLoginTest.Settings.class)
@DirtiesContext
public class DirectoryAndSsoLoginTest {

    // These are static because Settings reads them while the context is built, which happens after
    // startStandIns has run.
    private static InMemoryDirectoryServer directory;
    private static KeyShieldServer keyShield;
    private static int keyShieldPort;

    /** Switches the three logins on, at the stand-ins' ports. */
    public static class Settings implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            // addFirst puts these values ahead of every other property source, so the enabled
            // flags and URLs override the defaults.
            Map<String, Object> settings = new HashMap<String, Object>();
            settings.put("ldap.enabled", "true");
            settings.put("ad.enabled", "true");
            settings.put("keyshield.enabled", "true");
            // Port 0 was passed at start, so the port actually listened on is read back here.
            settings.put("ldap.url", "ldap://localhost:" + directory.getListenPort() + "/dc=canteen,dc=local");
            settings.put("ad.url", "ldap://localhost:" + directory.getListenPort() + "/");
            settings.put("keyshield.url", "http://localhost:" + keyShieldPort);
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        }
    }

    // The chain and providers come from a context that is closed after this class because of
    // @DirtiesContext, so the switched-on settings do not leak into other test classes.
    @Autowired
    private Filter springSecurityFilterChain;
    @Autowired
    private AuthenticationProvider adAuthenticationProvider;
    @Autowired
    private DataSource dataSource;
    private JdbcTemplate db;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Both servers bind to a port the system picks, and both must be running before Settings
        // runs.
        directory = LdapServer.start(0, null);
        // The server accepts only this key and maps one address to one user; at any other address
        // nobody is signed in.
        keyShield = new KeyShieldServer("canteen-key", Collections.singletonMap("127.0.0.1", "novak"));
        keyShieldPort = keyShield.start(0);
    }

    @AfterClass
    public static void stopStandIns() {
        directory.shutDown(true);
        keyShield.stop();
    }

    @Before
    public void setUp() {
        db = new JdbcTemplate(dataSource);
        // Emptied before each test so that counts, such as the statistics row checked below, start
        // from zero.
        for (String table : new String[] {"tstravnicistat", "tstravnici", "rtr_statistics"}) {
            db.update("DELETE FROM " + table);
        }
        // novak's database password is not his directory password (adresar1)
        db.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, StravnikLoginName, StravnikPassword, accountLocked, locale, role) "
                + "VALUES (1, 'Jan', 'Novák', 'novak', ?, 0, 'cs', 'ROLE_USER')", new BCryptPasswordEncoder(4).encode("jine"));
        db.update("INSERT INTO tstravnici (Stravnik_Id, Stravnici_Id, PlatnostOd) VALUES (1, 101, '2020-01-01')");
    }

    private MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
        return SecurityChainTest.run(springSecurityFilterChain, request);
    }

    private MockHttpServletRequest login(String user, String password) {
        MockHttpServletRequest request = SecurityChainTest.login("/j_spring_security_check", user, password, "curl");
        // nobody is signed in to KeyShield at this address
        request.setRemoteAddr("127.0.0.5");
        return request;
    }

    private MockHttpServletRequest page(String remoteAddr) {
        MockHttpServletRequest request = SecurityChainTest.request("GET", "/faces/main.jsp", new MockHttpSession());
        request.setRemoteAddr(remoteAddr);
        return request;
    }

    @Test
    public void ldapAndAdLoginsMapToTheCanteenUser() throws Exception {
        MockHttpServletRequest request = login("novak", "adresar1");
        // A redirect to the main page is the success case.
        assertEquals("/faces/main.jsp", run(request).getRedirectedUrl());
        assertEquals(1, SecurityChainTest.signedIn(request));
        assertEquals("/faces/login.xhtml?error=1", run(login("novak", "spatne")).getRedirectedUrl());

        // The AD provider is called directly, outside the chain, and its principal must carry the
        // database user with id 1.
        CanteenUserDetails ad = (CanteenUserDetails) adAuthenticationProvider.authenticate(
                new UsernamePasswordAuthenticationToken("novak", "adresar1")).getPrincipal();
        assertEquals(1, ad.getUser().getId());
    }

    @Test
    public void keyshieldSignsInTheUserAtAKnownAddressOnly() throws Exception {
        MockHttpServletRequest request = page("127.0.0.1");
        // No redirect means the filter signed the request in and the page was served without the
        // login form.
        assertNull(run(request).getRedirectedUrl());
        assertEquals(1, SecurityChainTest.signedIn(request));
        // Exactly one statistics row for the user shows that the SSO login was recorded once.
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM rtr_statistics WHERE stravnik_id = 1"));

        // An address KeyShield does not know yields no principal, so the chain redirects to the
        // login page.
        assertEquals("http://localhost/faces/login.xhtml", run(page("127.0.0.9")).getRedirectedUrl());
    }

    /** The static lookup closes the HTTP client it builds: repeated calls leave no open connections behind. */
    @Test
    @SuppressWarnings("deprecation")
    public void staticLookupReleasesItsClient() throws Exception {
        File descriptors = new File("/proc/self/fd");
        // Counts this process's open file descriptors through the Linux proc directory before the
        // loop.
        int before = descriptors.list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals("novak", KShieldClient.getUserByIP("http://localhost:" + keyShieldPort, "canteen-key", "127.0.0.1", null).getUsername());
        }
        Thread.sleep(200);
        int opened = descriptors.list().length - before;
        // Allowing fewer than 10 new descriptors after 20 lookups gives some slack but still
        // catches one leaked connection per call.
        assertTrue("open descriptors: " + opened, opened < 10);
    }

    @Test
    public void sendClientMessageReachesKeyShield() throws Exception {
        new KShieldClient("http://localhost:" + keyShieldPort, "canteen-key", null).sendClientMessage("icant", "novak", "Oběd objednán");
        // The server records each message it receives, and the last one must contain the sent
        // text.
        assertTrue(keyShield.getMessages().get(keyShield.getMessages().size() - 1).contains("Oběd objednán"));
        try {
            // A key the server does not accept must surface as the specific invalid-key exception,
            // not as the base client exception.
            new KShieldClient("http://localhost:" + keyShieldPort, "spatny", null).sendClientMessage("icant", "novak", "x");
            fail();
        } catch (KShieldInvalidApiKeyException expected) {
            // 403
        }
    }
}
