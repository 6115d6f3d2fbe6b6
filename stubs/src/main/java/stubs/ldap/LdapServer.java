/*
 * Reads every entry from the given LDIF file, or from the bundled users.ldif, and builds an
 * UnboundID in-memory directory whose base DN is the first entry's DN, listening only on the
 * loopback address. The interceptor gets its server reference after the server is constructed but
 * before startListening, so no bind can reach it without one. A bind name with an '@' after its
 * first character and no '=' is rewritten to the DN of the entry with that userPrincipalName, and
 * every bind result is printed.
 */
package stubs.ldap;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

/**
 * Stands in for the LDAP directory and the Active Directory server that icant (002_cz) logs users
 * in against: an UnboundID in-memory directory on localhost, loaded from an LDIF whose first entry
 * is the base (default: users.ldif beside this class, base dc=canteen,dc=local). Besides binds by
 * DN (the LDAP provider's uid={0},ou=people) it accepts the user@domain bind of the Active
 * Directory provider: the entry with that userPrincipalName is bound with the given password.
 * <p>Start: {@code java -cp 'stubs/target/stubs-1.0.jar:stubs/target/lib/*' stubs.ldap.LdapServer 10389 [file.ldif]}
 */
public class LdapServer {

    /** Starts the directory on the port (0: any free one) with the LDIF file, or users.ldif when null. */
    public static InMemoryDirectoryServer start(int port, String ldifFile) throws Exception {
        LDIFReader reader = ldifFile != null ? new LDIFReader(ldifFile)
                : new LDIFReader(LdapServer.class.getResourceAsStream("users.ldif"));
        List<Entry> entries = new ArrayList<Entry>();
        for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
            entries.add(entry);
        }
        reader.close();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(entries.get(0).getParsedDN());
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), port, null));
        // userPrincipalName, sAMAccountName and objectClass user are not in the standard schema
        config.setSchema(null);
        UpnBindInterceptor interceptor = new UpnBindInterceptor();
        config.addInMemoryOperationInterceptor(interceptor);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        interceptor.server = server;
        server.addEntries(entries);
        server.startListening();
        return server;
    }

    /** Binds as user@domain go to the entry with that userPrincipalName; every bind is printed. */
    static class UpnBindInterceptor extends InMemoryOperationInterceptor {

        private InMemoryDirectoryServer server;

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            if (name.indexOf('@') > 0 && name.indexOf('=') < 0) {
                SearchResultEntry entry = server.searchForEntry(server.getBaseDNs().get(0).toString(),
                        SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", name));
                if (entry == null) {
                    System.out.println("bind " + name + " -> no such userPrincipalName");
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "Unknown user " + name);
                }
                System.out.println("bind " + name + " as " + entry.getDN());
                request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(),
                        bind.getControls()));
            }
        }

        @Override
        public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
            System.out.println("bind " + result.getRequest().getBindDN() + " -> " + result.getResult().getResultCode());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        InMemoryDirectoryServer server = start(port, args.length > 1 ? args[1] : null);
        System.out.println("LDAP/AD stand-in at ldap://localhost:" + server.getListenPort() + "/"
                + server.getBaseDNs().get(0) + ", " + server.countEntries() + " entries");
    }
}
