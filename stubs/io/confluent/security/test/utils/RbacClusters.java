// Stands in for the broker cluster and its metadata server (MDS): no broker, no Kerberos.
package io.confluent.security.test.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.sdk.LDAPException;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class RbacClusters {

    private static final Logger log = Logger.getLogger("io.confluent.common.security.jetty");
    /**
     * The role names are a fixed list in this stub, unlike the metadata server, which answers with
     * the names of the roles it has defined.
     */
    private static final String ROLE_NAMES = "[\"SystemAdmin\",\"ClusterAdmin\",\"UserAdmin\","
        + "\"SecurityAdmin\",\"Operator\",\"ResourceOwner\",\"DeveloperRead\",\"DeveloperWrite\","
        + "\"DeveloperManage\"]";

    /** Started only when the config asks for LDAP groups; null otherwise. */
    public final MiniKdcWithLdapService miniKdcWithLdapService;

    private final ExampleComLdapCrud ldap;
    private final boolean tokenAuth;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer metadataServer;

    public RbacClusters(Config config) throws IOException, LDAPException {
        Map<String, String> mds = config.metadataServerConfig;
        if (config.ldapGroups) {
            miniKdcWithLdapService = new MiniKdcWithLdapService();
            for (String user : config.users) {
                miniKdcWithLdapService.createPrincipal(user, user);
            }
            ldap = miniKdcWithLdapService.ldap;
        } else {
            miniKdcWithLdapService = null;
            ldap = new ExampleComLdapCrud(URI.create(mds.get("ldap.java.naming.provider.url")).getPort());
        }
        tokenAuth = Boolean.parseBoolean(mds.get("confluent.metadata.server.token.auth.enable"));
        URI listener = URI.create(mds.get("confluent.metadata.server.listeners"));
        metadataServer = HttpServer.create(
            new InetSocketAddress(listener.getHost(), listener.getPort()), 0);
        metadataServer.createContext("/security/1.0/", this::handle);
        metadataServer.start();
    }

    public int metadataServerPort() {
        return metadataServer.getAddress().getPort();
    }

    public void shutdown() {
        metadataServer.stop(0);
        if (miniKdcWithLdapService != null) {
            miniKdcWithLdapService.server.stop();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body = null;
        String path = exchange.getRequestURI().getPath();
        try {
            if (!authenticated(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.equals("/security/1.0/authenticate")) {
                // A token here is a random UUID kept in memory for the life of this object and
                // never expires, whatever expires_in says, unlike the metadata server, which
                // issues signed tokens that expire.
                String token = UUID.randomUUID().toString();
                issuedTokens.add(token);
                body = "{\"auth_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
            } else if (path.equals("/security/1.0/roleNames")) {
                body = ROLE_NAMES;
            } else {
                status = 404;
            }
        } catch (LDAPException e) {
            status = 500;
        }
        byte[] bytes = (body != null ? body : "{\"error_code\":" + status + "}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Logs the user name of a Basic login, never its password or header. */
    private boolean authenticated(String authorization) throws LDAPException {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            String token = authorization.substring("Bearer ".length());
            boolean accepted = tokenAuth && issuedTokens.contains(token);
            if (!accepted) {
                log.debug("Rejected bearer token " + token);
            }
            return accepted;
        }
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(
                    authorization.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                log.debug("Rejected malformed basic credentials");
                return false;
            }
            boolean accepted = credentials.length == 2 && ldap.authenticate(credentials[0], credentials[1]);
            log.debug((accepted ? "Accepted" : "Rejected") + " basic login of user " + credentials[0]);
            return accepted;
        }
        log.debug("Rejected request without supported credentials");
        return false;
    }

    public static class Config {

        private final Map<String, String> metadataServerConfig = new HashMap<>();
        private final List<String> users = new ArrayList<>();
        private boolean ldapGroups;

        /** The broker user and the other users get principals when LDAP groups are on. */
        public Config users(String brokerUser, List<String> userNames) {
            users.add(brokerUser);
            users.addAll(userNames);
            return this;
        }

        public Config withLdapGroups() {
            ldapGroups = true;
            return this;
        }

        public void overrideMetadataBrokerConfig(String name, String value) {
            metadataServerConfig.put(name, value);
        }
    }

    /** The KDC-with-LDAP service, reduced to its LDAP directory. */
    public static class MiniKdcWithLdapService {

        private final LdapServer server;
        private final ExampleComLdapCrud ldap;

        private MiniKdcWithLdapService() throws LDAPException {
            server = LdapServer.defaultServerNoUsers().start();
            ldap = new ExampleComLdapCrud(server.actualPort());
        }

        public void createPrincipal(String name, String password) throws LDAPException {
            ldap.createUser(name, password);
        }

        public void createGroup(String name, String[] members) throws LDAPException {
            ldap.createGroup(name, members);
        }

        public int ldapPort() {
            return server.actualPort();
        }
    }
}
