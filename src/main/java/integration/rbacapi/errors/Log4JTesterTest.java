/*
 * Checks Log4JTester on a logger category of its own. Before each test, before() builds a tester
 * at INFO on that category and calls its before(), and only then logs an info event, a warn event
 * with an exception and a debug event; after() calls the tester's after(). The tests expect
 * assertLogged to throw AssertionError only for text that was not captured, and assertNotLogged to
 * throw only for text that was.
 */
package integration.rbacapi.errors;

import integration.rbacapi.errors.JWTDebugLoggingTest.Log4JTester;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.testng.Assert.expectThrows;

/**
 * The rules of Log4JTester that testJettyAuthLoggingBehavior rests on, on a category of its own.
 */
public class Log4JTesterTest {

    private static final String CATEGORY = "integration.rbacapi.errors.Log4JTesterTest";

    private final Logger logger = Logger.getLogger(CATEGORY);
    private Log4JTester tester;

    @BeforeMethod
    public void before() {
        tester = new Log4JTester(CATEGORY, Level.INFO);
        tester.before();
        logger.info("plain message");
        // The words "inner cause" appear only in the exception, not in the message, so the checks
        // for them pass only if the tester also matches the throwable's text.
        logger.warn("with a throwable", new IllegalStateException("inner cause"));
        // DEBUG is below the INFO level the tester was built with, which is why the last check
        // expects this event to be missing.
        logger.debug("below the level");
    }

    @AfterMethod
    public void after() {
        tester.after();
    }

    @Test
    public void assertLoggedMatchesMessagesAndStackTraces() {
        tester.assertLogged(containsString("plain message"));
        tester.assertLogged(containsString("inner cause"));
        expectThrows(AssertionError.class, () -> tester.assertLogged(containsString("never logged")));
    }

    @Test
    public void assertNotLoggedFailsOnlyOnCapturedMatches() {
        expectThrows(AssertionError.class, () -> tester.assertNotLogged(containsString("plain message")));
        expectThrows(AssertionError.class, () -> tester.assertNotLogged(containsString("inner cause")));
        tester.assertNotLogged(containsString("never logged"));
        // An event below the chosen level is not captured.
        tester.assertNotLogged(containsString("below the level"));
    }
}
