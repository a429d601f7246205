// Stands in for the LDAP test library's server: an in-memory UnboundID directory.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPException;

import java.net.InetAddress;

public class LdapServer {

    private final InMemoryDirectoryServer server;

    private LdapServer(InMemoryDirectoryServer server) {
        this.server = server;
    }

    /**
     * A directory under dc=example,dc=com with empty ou=users and ou=groups, on a free loopback
     * port once started.
     */
    public static LdapServer defaultServerNoUsers() throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // No schema, so that a group may be created before it has members.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "default", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dc=example,dc=com",
            new Attribute("objectClass", "domain"), new Attribute("dc", "example"));
        for (String unit : new String[]{"users", "groups"}) {
            server.add("ou=" + unit + ",dc=example,dc=com",
                new Attribute("objectClass", "organizationalUnit"), new Attribute("ou", unit));
        }
        return new LdapServer(server);
    }

    public LdapServer start() throws LDAPException {
        server.startListening();
        return this;
    }

    public int actualPort() {
        return server.getListenPort();
    }

    public void stop() {
        server.shutDown(true);
    }
}
