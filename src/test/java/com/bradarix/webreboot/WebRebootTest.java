package com.bradarix.webreboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import unit.WebRebootUnit;

/**
 * Each job of WebReboot, run against the stand-in for the unit from stubs/.
 */
public class WebRebootTest {
  /**
   * Set by start or by a test directly and read by connect and stop; it stays null when a test
   * never creates one, which is why stop checks it.
   */
  private WebRebootUnit unit;

  private WebReboot start(String version) throws Exception {
    // Port 0 makes the socket take any free port; connect reads the real one back through getPort.
    unit = new WebRebootUnit(0, version);
    WebReboot webReboot = connect();
    webReboot.login("admin", "admin");
    return webReboot;
  }

  private WebReboot connect() {
    WebReboot webReboot = new WebReboot();
    webReboot.connect("127.0.0.1", String.valueOf(unit.getPort()), "http");
    return webReboot;
  }

  @After
  public void stop() throws Exception {
    if (null != unit) {
      unit.close();
    }
  }

  /**
   * A job that returns normally reaches fail, so a missing refusal fails the test; a refusal with
   * other wording fails on the message comparison.
   */
  private static void assertRefused(Runnable job, String message) {
    try {
      job.run();
      fail("expected: " + message);
    } catch (WebRebootException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void loginLogoutAndInUse() throws Exception {
    unit = new WebRebootUnit(0, "3.1");
    WebReboot webReboot = connect();
    assertFalse(webReboot.isLoggedIn());
    assertFalse(webReboot.isInUse());
    webReboot.login("admin", "wrong");
    assertFalse(webReboot.isLoggedIn());
    webReboot.login("admin", "admin");
    assertTrue(webReboot.isLoggedIn());
    // A fresh client that never logged in still reports the unit in use while the admin session is
    // open.
    assertTrue(connect().isInUse());
    webReboot.logout();
    assertFalse(webReboot.isLoggedIn());
    assertFalse(webReboot.isInUse());
  }

  @Test
  public void serversUsersAndVersion() throws Exception {
    WebReboot webReboot = start("3.1");
    assertTrue(webReboot.isAdmin());
    assertEquals("user0", webReboot.getUserID());
    assertEquals("admin", webReboot.getUserName("user0"));
    // With the admin as the only account, the list of user IDs is empty.
    assertEquals(new ArrayList(), webReboot.getUserIDs());
    // The admin starts holding all eight servers.
    assertEquals(Arrays.asList(WebReboot.SERVER_IDS), webReboot.getServerIDs("user0"));
    assertEquals("Server 3", webReboot.getServerName("srv3"));
    assertEquals("3.1", webReboot.getVersion());
    assertRefused(new Runnable() {
      public void run() {
        webReboot.getServerName("srv8");
      }
    }, "The supplied ID is not valid: srv8.");
  }

  @Test
  public void rebootTypesAndReboots() throws Exception {
    WebReboot webReboot = start("3.1");
    assertTrue(webReboot.isPlainRebootable("srv0"));
    assertFalse(webReboot.isPowerRebootable("srv0"));
    webReboot.setPowerRebootable("srv0");
    webReboot.setPlainRebootable("srv4");
    webReboot.setPlainAndPowerRebootable("srv5");
    // The unit starts with srv0 to srv3 plain-rebootable, so making srv0 power-only also removes
    // its plain reboot.
    assertFalse(webReboot.isPlainRebootable("srv0"));
    assertTrue(webReboot.isPowerRebootable("srv0"));
    assertTrue(webReboot.isPlainRebootable("srv4"));
    assertTrue(webReboot.isPlainRebootable("srv5") && webReboot.isPowerRebootable("srv5"));

    webReboot.reboot("srv1");
    webReboot.plainReboot("srv5");
    webReboot.powerReboot("srv6");
    // The unit records actions in order, and only a power reboot is logged with "power".
    assertEquals(Arrays.asList(new String[] {"srv1 reboot", "srv5 reboot", "srv6 power reboot"}),
        unit.actions);
    assertRefused(new Runnable() {
      public void run() {
        webReboot.plainReboot("srv6");
      }
    }, "The server specified by the supplied ID does not support a plain reboot: srv6.");
    assertRefused(new Runnable() {
      public void run() {
        webReboot.powerReboot("srv1");
      }
    }, "The server specified by the supplied ID does not support a power reboot: srv1.");
  }

  @Test
  public void powerOffOnAndToggle() throws Exception {
    WebReboot webReboot = start("3.1");
    webReboot.powerOn("srv2");
    webReboot.powerOff("srv2");
    webReboot.togglePower("srv2");
    // On a 3.1 unit the toggle after powerOff logs "off" again, because from 3.1 on the unit
    // switches the power off rather than flipping it.
    assertEquals(Arrays.asList(new String[] {"srv2 power on", "srv2 power off", "srv2 power off"}),
        unit.actions);
  }

  @Test
  public void olderUnit() throws Exception {
    // A 2.0 unit reports no version parameter, yet getVersion still gives "2.0", and the unit logs
    // its power reboot as a plain "srv6 reboot".
    WebReboot webReboot = start("2.0");
    assertEquals("2.0", webReboot.getVersion());
    webReboot.powerReboot("srv6");
    webReboot.powerOff("srv2");
    webReboot.powerOn("srv2");
    assertEquals(Arrays.asList(new String[] {"srv6 reboot", "srv2 power off", "srv2 power on"}),
        unit.actions);
    assertRefused(new Runnable() {
      public void run() {
        webReboot.setPlainAndPowerRebootable("srv0");
      }
    }, "The called method is invalid for your version of the WebReboot: 2.0.");
  }

  @Test
  public void renameServers() throws Exception {
    WebReboot webReboot = start("3.1");
    // Renaming srv2 and srv5 must leave their neighbours srv3 and srv4 unchanged, and the '>' in
    // "Mail>1" must survive the round trip.
    webReboot.renameServer("srv2", "Web");
    webReboot.renameServer("srv5", "Mail>1");
    assertEquals("Web", webReboot.getServerName("srv2"));
    assertEquals("Server 3", webReboot.getServerName("srv3"));
    assertEquals("Server 4", webReboot.getServerName("srv4"));
    assertEquals("Mail>1", webReboot.getServerName("srv5"));
  }

  @Test
  public void renameUserAndChangePassword() throws Exception {
    WebReboot webReboot = start("3.1");
    // Sets name and password together; the later changePassword replaces "secret", so only "other"
    // logs in.
    webReboot.renameUser("user0", "root", "secret");
    assertEquals("root", webReboot.getUserName("user0"));
    webReboot.changePassword("user0", "other");
    webReboot.logout();
    webReboot.login("root", "secret");
    assertFalse(webReboot.isLoggedIn());
    webReboot.login("root", "other");
    assertTrue(webReboot.isLoggedIn());
  }

  @Test
  public void addUserPermissionsAndRemove() throws Exception {
    WebReboot webReboot = start("3.1");
    String userID = webReboot.addUser("bob", "pw", Arrays.asList(new String[] {"srv1", "srv2"}));
    // Slot 0 holds the admin, so the first added user takes user1.
    assertEquals("user1", userID);
    assertEquals(Arrays.asList(new String[] {"user1"}), webReboot.getUserIDs());
    assertEquals("bob", webReboot.getUserName(userID));
    assertEquals(Arrays.asList(new String[] {"srv1", "srv2"}), webReboot.getServerIDs(userID));
    List perms = Arrays.asList(new String[] {"srv0", "srv7"});
    webReboot.changePermissions(userID, perms);
    assertEquals(perms, webReboot.getServerIDs(userID));
    webReboot.logout();

    final WebReboot bob = connect();
    bob.login("bob", "pw");
    assertFalse(bob.isAdmin());
    assertEquals(perms, bob.getServerIDs(bob.getUserID()));
    assertRefused(new Runnable() {
      public void run() {
        bob.getUserIDs();
      }
    }, "Logged on user does not have permission to complete this operation.");
    bob.logout();

    webReboot.login("admin", "admin");
    webReboot.removeUser(userID);
    assertEquals(new ArrayList(), webReboot.getUserIDs());

    // Eight more adds fill user1 to user8, all nine slots, so the next add is refused.
    for (int i = 1; i < 9; i++) {
      webReboot.addUser("user" + i, "pw", perms);
    }
    assertRefused(new Runnable() {
      public void run() {
        webReboot.addUser("eve", "pw", perms);
      }
    }, "Every user slot on the WebReboot is taken.");
  }

  @Test(timeout = 10000)
  public void changeIP() throws Exception {
    WebReboot webReboot = start("3.1");
    // The unit never answers this request, so changeIP must not wait for it.
    webReboot.changeIP("127.0.0.2");
    // changeIP has returned before the unit records the change, so the test polls, bounded by the
    // 10 second timeout.
    while (unit.actions.isEmpty()) {
      Thread.sleep(50);
    }
    assertEquals(Arrays.asList(new String[] {"ip 127.0.0.2"}), unit.actions);
  }

  @Test
  public void normalizeText() {
    // Short text is padded with '+' to the length and long text is cut; "a>b" becomes "a&gt;b",
    // six characters, URL-encoded, plus one pad.
    assertEquals("ab++", WebRebootConnection.normalizeText("ab", 4));
    assertEquals("abc", WebRebootConnection.normalizeText("abcdef", 3));
    assertEquals("a%26gt%3Bb+", WebRebootConnection.normalizeText("a>b", 7));
  }

  @Test
  public void generateHexStringRepresentation() {
    // Each int becomes % and two lowercase hex digits, and 256 wraps to 00.
    assertEquals("%0a%ff%00",
        WebRebootConnection.generateHexStringRepresentation(new int[] {10, 255, 256}));
  }
}
