/*
 * Integration tests that start RBAC clusters backed by a MiniKDC LDAP service and seed them with
 * two principals and one group. They then run a command-line LDAP tool against that service's port
 * to check listing, authentication, creation and deletion of users and groups. setUp builds the
 * clusters once for the class and stores the MDS HTTP port and the LDAP port in static fields that
 * every test reads. tearDown shuts the clusters down. The last test creates a user through the CLI
 * and then calls the MDS REST API as that user with basic credentials.
 */
package integration.rbacapi.configuration;

import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

import utils.MdsTestUtil;

import static io.confluent.testing.ldap.cli.util.CliExecutionUtil.runCli;
import static org.awaitility.Awaitility.given;
import static org.hamcrest.core.StringContains.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@Test(groups = "classParallelTests")
public class MiniKdcCrudTest {

    private static final String BROKER_USER = "kafka";

    private static RbacClusters rbacClusters;
    private static int actualMdsPort;
    private static String ldapPort;

    @BeforeClass
    public static void setUp() throws Exception {

        RbacClusters.Config rbacConfig =
            new RbacClusters.Config()
                .users(BROKER_USER, Collections.emptyList())
                .withLdapGroups();
        // Token auth is turned off and BASIC is chosen so that MDS checks plain username/password
        // HTTP calls, which newUserCanMakeRbacHttpCalls relies on.
        rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.token.auth.enable", "false");
        rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.authentication.method", "BASIC");
        // Port 0 lets the listener bind any free port, so the real port must be looked up after
        // the clusters start.
        rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.listeners",
                                                MdsTestUtil.DEFAULT_HTTP_HOST + ":0");
        rbacConfig.overrideMetadataBrokerConfig(
            "confluent.metadata.server.advertised.listeners",
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":0");

        rbacClusters = new RbacClusters(rbacConfig);

        // Must follow the constructor on the line above, because only then is the bound port
        // known.
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

        //tag::Create miniKDC configs[]
        rbacClusters.miniKdcWithLdapService.createPrincipal("alice", "alice");
        rbacClusters.miniKdcWithLdapService.createPrincipal("bob", "bob");
        // canReadExisting expects this group, alice and bob in the CLI listings.
        rbacClusters.miniKdcWithLdapService.createGroup("group1", new String[]{"alice", "bob"});
        // Kept as a String because it is passed straight into the CLI argument arrays.
        ldapPort = Integer.toString(rbacClusters.miniKdcWithLdapService.ldapPort());
        //end::Create miniKDC configs[]
    }

    @AfterClass
    public static void tearDown() {
        rbacClusters.shutdown();
    }

    //tag::Write test to demonstrate CRUD behaviour[]
    @Test
    public void canReadExisting() {
        assertThat(
            runCli(new String[]{"--port", ldapPort, "users"}),
            containsString("alice"));
        assertThat(
            runCli(new String[]{"--port", ldapPort, "users"}),
            containsString("bob"));
        assertThat(
            runCli(new String[]{"--port", ldapPort, "groups"}),
            containsString("group1"));
        assertThat(
            runCli(new String[]{"--port", ldapPort, "user", "alice", "authenticate"}), containsString("Authenticated"));
    }

    @Test
    public void canAddRemoveNew() {
        //tag::canAddRemoveNew[]
        runCli(new String[]{"--port", ldapPort, "user", "carol", "create"});
        runCli(new String[]{"--port", ldapPort, "group", "group2", "create"});
        assertThat(runCli(new String[]{"--port", ldapPort, "users"}), containsString("carol"));
        assertThat(runCli(new String[]{"--port", ldapPort, "groups"}), containsString("group2"));

        assertThat(
            runCli(new String[]{"--port", ldapPort, "user", "carol", "authenticate"}), containsString("Authenticated"));

        assertThat(
            runCli(new String[]{"--port", ldapPort, "user", "carol", "delete"}), containsString("Deleted"));
        // After the delete, carol's authentication must now report failure, which shows the entry
        // is really gone.
        assertThat(
            runCli(new String[]{"--port", ldapPort, "user", "carol", "authenticate"}),
            containsString("Failed to authenticate"));

        assertThat(
            runCli(new String[]{"--port", ldapPort, "group", "group2", "delete"}), containsString("Deleted"));

        // A plain contains check with assertFalse is used because this is a negative check rather
        // than a matcher match.
        String listUsersResult = runCli(new String[]{"--port", ldapPort, "users"});
        assertFalse("carol should not be a user anymore", listUsersResult.contains("carol"));

        String listGroupsResult = runCli(new String[]{"--port", ldapPort, "groups"});

        assertFalse("group2 should not exist anymore", listGroupsResult.contains("group2"));

        //end::canAddRemoveNew[]
    }

    @Test
    public void newUserCanMakeRbacHttpCalls() throws Exception {
        //tag::newUserCanMakeRbacHttpCalls[]
        runCli(new String[]{"--port", ldapPort, "user", "dave", "create"});

        RbacRestApi rbacRestApi =
                RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "dave", "dave");

        // MDS may not accept connections yet, so ConnectException is ignored and the call is
        // retried for up to 60 seconds until it returns 200.
        given()
            .ignoreException(ConnectException.class)
            .await()
            .atMost(60, TimeUnit.SECONDS).untilAsserted(
                () ->  assertEquals("User can call MDS and get a happy response code",
                    200, rbacRestApi.getRoleNames().execute().code()));

        // A new Call is needed because a Retrofit Call can be executed only once; the calls inside
        // the await above are separate.
        Call<List<String>> call = rbacRestApi.getRoleNames();
        Response<List<String>> response = call.execute();
        assertEquals(200, response.code());
        List<String> roleNames = response.body();
        assertNotNull(roleNames);
        assertTrue(roleNames.size() > 3);
        //end::newUserCanMakeRbacHttpCalls[]
    }
    //end::Write test to demonstrate CRUD behaviour[]
}
