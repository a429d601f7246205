package utils;

import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;

public final class KafkaConfigTool {

    /**
     * A cluster whose broker user is {@code user} and whose metadata server authenticates against
     * the LDAP server at localhost:ldapPort, takes BASIC logins and issues tokens.
     */
    public static RbacClusters.Config ldapWithTokens(int ldapPort, String user) {
        RbacClusters.Config config = new RbacClusters.Config().users(user, Collections.emptyList());
        config.overrideMetadataBrokerConfig("ldap.java.naming.provider.url",
                                            "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
        config.overrideMetadataBrokerConfig("confluent.metadata.server.token.auth.enable", "true");
        config.overrideMetadataBrokerConfig("confluent.metadata.server.authentication.method", "BASIC");
        config.overrideMetadataBrokerConfig("confluent.metadata.server.listeners",
                                            MdsTestUtil.DEFAULT_HTTP_HOST + ":0");
        return config;
    }
}
