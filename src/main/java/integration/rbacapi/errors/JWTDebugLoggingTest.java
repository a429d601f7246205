/*
 * Integration test checking what MDS's Jetty security code logs: a rejected bearer token must show
 * up in debug logs, and a successful basic-auth password must not. A Log4J appender stores every
 * event of the Jetty logger category at DEBUG in a list. setUp starts an LDAP server with the
 * single user "mds", builds RBAC clusters for LDAP with tokens, looks up the MDS port and attaches
 * the appender. tearDown detaches the appender and stops the servers.
 */
package integration.rbacapi.errors;

import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.hamcrest.Matcher;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.testng.Assert.fail;

@Test(groups = "classParallelTests")
public class JWTDebugLoggingTest {

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private static int actualMdsPort;

  /**
   * Call before() before the logging under test and after() to detach; after() sets the level to
   * ERROR instead of restoring the earlier one.
   */
  public static class Log4JTester {

    private TestAppender appender;
    private Logger logger;
    private final String loggerCategory;
    private final Level logLevel;

    public Log4JTester(String loggerCategory, Level logLevel) {
      this.loggerCategory = loggerCategory;
      this.logLevel = logLevel;
    }

    /**
     * A new appender is made on every call, so events from an earlier before/after cycle are not
     * seen.
     */
    public void before() {
      appender = new TestAppender();
      logger = Logger.getLogger(loggerCategory);
      logger.setLevel(logLevel);
      logger.addAppender(appender);
    }

    public void after() {
      logger.setLevel(Level.ERROR);
      logger.removeAppender(appender);
    }

    /**
     * Passes on the first event whose message or any stack-trace line matches; fails if none does,
     * including when no events were captured.
     */
    public void assertLogged(Matcher<String> matcher) {
      for (LoggingEvent event : appender.events) {
        if (matcher.matches(event.getMessage())) {
          return;
        }

        // Throwable information is present only for events that were logged with an exception.
        if (event.getThrowableInformation() != null
            && event.getThrowableInformation().getThrowableStrRep() != null) {
          for (String throwLine: event.getThrowableInformation().getThrowableStrRep()) {
            if (matcher.matches(throwLine)) {
              return;
            }
          }
        }
      }
      fail("No event matches " + matcher);
    }

    /**
     * The reverse of assertLogged: fails on the first match and passes when nothing was captured.
     */
    public void assertNotLogged(Matcher<String> matcher) {
      for (LoggingEvent event : appender.events) {
        if (matcher.matches(event.getMessage())) {
          fail("Found the string " + matcher);
        }

        if (event.getThrowableInformation() != null
            && event.getThrowableInformation().getThrowableStrRep() != null) {
          for (String throwLine: event.getThrowableInformation().getThrowableStrRep()) {
            if (matcher.matches(throwLine)) {
              fail("Found the string " + matcher);
            }
          }
        }
      }
    }

    private static class TestAppender extends AppenderSkeleton {
      List<LoggingEvent> events =  new ArrayList<>();

      protected void append(LoggingEvent event) {
        events.add(event);
      }

      public void close() {
      }

      /**
       * Events are stored raw and never formatted, so no layout is needed.
       */
      public boolean requiresLayout() {
        return false;
      }
    }
  }

  /**
   * The same value creates the LDAP user, is sent as the basic-auth password, and is the string
   * that must not appear in the logs.
   */
  private String TEST_PASSWORD = "SEKRIT_MDS_PASSWORD";
  private Log4JTester jettyLogTester = new Log4JTester(
      "io.confluent.common.security.jetty", Level.DEBUG);

  @BeforeClass
  public void setUp() throws Throwable {
    this.ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // The user must exist before the clusters are built with the "mds" login below.
    ldapCrud.createUser("mds", TEST_PASSWORD);

    RbacClusters.Config config =
      KafkaConfigTool.ldapWithTokens(actualLdapPort, "mds");
    this.rbacClusters = new RbacClusters(config);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(this.rbacClusters);
    // The appender is attached only after the clusters have started, so startup logging is not
    // captured.
    jettyLogTester.before();
  }

  @AfterClass
  public void tearDown() {
    jettyLogTester.after();
    this.ldapServer.stop();
    this.rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testJettyAuthLoggingBehavior()
      throws IOException {
    Response res = Request.Get(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST
            + ":" + actualMdsPort + "/security/1.0/authenticate")
        .addHeader("accept","application/json")
        .addHeader("Authorization", "Bearer BOGUS_JWT_TOKEN")
        .execute();

    int httpStatus = res.returnResponse().getStatusLine().getStatusCode();
    assertThat(httpStatus, is(401));
    // The rejected token must appear in some captured message or stack-trace line.
    jettyLogTester.assertLogged(containsString("BOGUS_JWT_TOKEN"));

    String basicAuthStr = "mds:" + TEST_PASSWORD;
    basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());
    Response res1 = Request.Get(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST
            + ":" + actualMdsPort + "/security/1.0/authenticate")
        .addHeader("accept","application/json")
        .addHeader("Authorization", "Basic " + basicAuthStr)
        .execute();

    int httpStatus1 = res1.returnResponse().getStatusLine().getStatusCode();
    assertThat(httpStatus1, is(200));
    // Covers every event captured since setUp, including those from the first request.
    jettyLogTester.assertNotLogged(containsString(TEST_PASSWORD));
  }
}
