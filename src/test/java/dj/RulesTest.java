/*
 * Checks three plain rules with no server or window: which version strings count as updates, when
 * the idle watchdog fires, and what clearing customer info removes.
 */
package dj;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules behind the update check, the idle watchdog and Clear Customer Info. */
public class RulesTest {

    @Test
    public void onlyAStrictlyNewerVersionIsAnUpdate() {
	// Strictly newer by numeric parts: a shorter string like 1.2 can still be newer, while equal,
	// older or unparsable strings are not.
	assertTrue(Version.isNewVersionAvailable("1.1.11"));
	assertTrue(Version.isNewVersionAvailable("1.2"));
	assertTrue(Version.isNewVersionAvailable("2.0.0"));
	assertFalse(Version.isNewVersionAvailable("1.1.10"));
	assertFalse(Version.isNewVersionAvailable("1.1"));
	assertFalse(Version.isNewVersionAvailable("1.0.99"));
	assertFalse(Version.isNewVersionAvailable("0.9.20"));
	assertFalse(Version.isNewVersionAvailable("garbage"));
    }

    @Test
    public void idleWatchdogFiresOnlyAfterTheTimeout() {
	// Ten minutes in ms. With the second argument 1, the boundary is exactly 60 seconds idle,
	// inclusive; with 0 it does not fire even after 600 seconds.
	long now = 10 * 60 * 1000L;
	assertFalse(WatchDogJFrame.isIdleTooLong(0, 0, now));
	assertFalse(WatchDogJFrame.isIdleTooLong(now - 60 * 1000L + 1, 1, now));
	assertTrue(WatchDogJFrame.isIdleTooLong(now - 60 * 1000L, 1, now));
    }

    @Test
    public void clearCustomerInfoForgetsEveryCustomerIdList() {
	// Both the current list and the older screener key are set, so the null result shows the clear
	// removes each.
	ConfigurationDialog.setCustomerIdList("file:///tmp/a.conf,acme");
	java.util.prefs.Preferences.userNodeForPackage(ConfigurationDialog.class)
	    .put("SCREENER_CUSTOMER_ID_LIST", "old");
	ConfigurationDialog.clearCustomerInfo();
	assertNull(ConfigurationDialog.getCustomerIdList());
    }
}
