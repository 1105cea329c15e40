/*
 * Public entry point for controlling a WebReboot. connect creates a connection and a command
 * factory; login and the other operations first validate the caller, then build a Command and hand
 * it to a new CommandProcessor. Device state is read from the connection's parameters by name:
 * user lines, server names and the rebtype string. Users occupy slots user0 to user8 and servers
 * srv0 to srv7, and a user's permission byte has bit i set for access to srv i. Slot 0 is treated
 * as the administrator.
 */
package com.bradarix.webreboot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This is the central class that represents the WebReboot. It provides all the methods necessary
 * to control the WebReboot.
 */
public class WebReboot {
  /**
   * The array index is both the slot number sent to the device and the bit position in a user's
   * permission byte.
   */
  static final String SERVER_IDS[] = new String[] {"srv0", "srv1", "srv2", "srv3",
      "srv4", "srv5", "srv6", "srv7"};
  private static final String USER_IDS[] = new String[] {"user0", "user1", "user2",
    "user3", "user4", "user5", "user6", "user7", "user8"};

  private WebRebootConnection conn;
  private CommandFactory factory;

  /**
   * Throws NOT_CONNECTED_ERROR until connect has run, so every check that reads parameters fails
   * the same way.
   */
  WebRebootConnection getConnection() {
    if (null != conn) {
      return conn;
    } else {
      throw new WebRebootException(WebRebootException.NOT_CONNECTED_ERROR);
    }
  }

  private CommandFactory getFactory() {
    if (null != factory) {
      return factory;
    } else {
      throw new WebRebootException(WebRebootException.NOT_CONNECTED_ERROR);
    }
  }

  /**
   * Each command gets a fresh processor. The send finishes, including any wait for the device
   * update, before this returns.
   */
  private void sendCommand(Command command) {
    CommandProcessor processor = new CommandProcessor(this, command);
    processor.process();
  }

  private void checkPermissions() {
    if (false == isAdmin()) {
      throw new WebRebootException(
          WebRebootException.INVALID_ACCESS_ERROR);
    }
  }

  /**
   * Allows only servers granted by the current user's permission bits, so even an administrator is
   * limited to the servers it has been granted.
   */
  private void checkValidServerID(String serverID) {
    if (false == getServerIDs(getUserID()).contains(serverID)) {
      throw new WebRebootException(WebRebootException.INVALID_ID_ERROR, serverID);
    }
  }

  /**
   * The caller's own ID always passes. Any other ID needs an administrator and a non-empty slot
   * among user1 to user8, so user0 can be targeted only by itself.
   */
  private void checkValidUserID(String userID) {
    if (getUserID().equals(userID)) {
      return;
    }

    if (false == isAdmin()) {
      throw new WebRebootException(
          WebRebootException.INVALID_ID_ERROR, userID);
    }

    if (false == getUserIDs().contains(userID)) {
      throw new WebRebootException(WebRebootException.INVALID_ID_ERROR, userID);
    }
  }

  private void checkLoggedIn() {
    if (false == isLoggedIn()) {
      throw new WebRebootException(
          WebRebootException.NOT_LOGGED_IN_ERROR);
    }
  }

  /**
   * Clearing first means a failing constructor leaves the object disconnected rather than holding
   * the old connection. The factory takes the session the new connection reports.
   */
  public void connect(String hostname, String port, String protocol) {
    disconnect();
    conn = new WebRebootConnection(hostname, port, protocol);
    factory = new CommandFactory(getConnection().getSession(), this);
  }

  void disconnect() {
    conn = null;
    factory = null;
  }

  public boolean isLoggedIn() {
    return getConnection().isLoggedIn();
  }
  
  public boolean isInUse() {
    return getConnection().isInUse();
  }

  public boolean isAdmin() {
    checkLoggedIn();
    // Administrator status comes solely from the logged-in slot being 0.
    return getConnection().getUserSlot() == 0;
  }

  boolean isConnected() {
    return conn != null;
  }

  public void login(String username, String password) {
    User user = new User(username, password);
    sendCommand(getFactory().login(user));
  }

  /**
   * Sending only when logged in skips the logout command once the session has ended.
   * CommandProcessor also calls this after a timeout.
   */
  public void logout() {
    if (isLoggedIn()) {
      sendCommand(getFactory().logout());
    }
  }
  
  /**
   * Example: perms 0x09 yields srv0 and srv3.
   */
  public List getServerIDs(String userID) {
    checkLoggedIn();
    checkValidUserID(userID);
    User user = getUser(userID);
    List ids = new ArrayList();

    for (int i = 0; i < SERVER_IDS.length; i++) {
      String id = SERVER_IDS[i];
      if ((user.getPerms() & (0x01 << i)) != 0) {
        ids.add(id);
      }
    }

    return ids;
  }

  /**
   * Starts at index 1, so the administrator's user0 is never listed. Slots whose name part is 32
   * spaces are skipped.
   */
  public List getUserIDs() {
    checkLoggedIn();
    checkPermissions();
    List ids = new ArrayList();

    for (int i = 1; i < USER_IDS.length; i++) {
      String userLine = getConnection().getParameter(USER_IDS[i]);
      // The last three characters of a user line are parsed as a decimal permission value, and the
      // rest is the name field.
      if (null != User.createUser(userLine.substring(0, userLine.length() - 3),
          Integer.valueOf(userLine.substring(
              userLine.length() - 3, userLine.length())).byteValue())) {
        ids.add(USER_IDS[i]);
      }
    }

    return ids;
  }

  public boolean isPlainRebootable(String serverID) {
    checkLoggedIn();
    checkValidServerID(serverID);
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    String reboots = getConnection().getParameter("rebtype");
    // rebtype holds one character per server slot; 'r' and 'b' count as plain-rebootable, while
    // 'p' and 'b' count as power-rebootable.
    if (reboots.charAt(serverSlot) == 'r' || reboots.charAt(serverSlot) == 'b') {
      return true;
    } else {
      return false;
    }
  }

  public void setPlainRebootable(String serverID) {
    checkLoggedIn();
    checkPermissions();
    checkValidServerID(serverID);
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    String reboots = getConnection().getParameter("rebtype");
    // Replaces only this slot's character and sends the whole string back. For rebtype rrpp and
    // slot 2, the result is rrrp.
    reboots = reboots.substring(0, serverSlot) + "r"
        + reboots.substring(serverSlot + 1, reboots.length());
    sendCommand(getFactory().updateRebootTypes(reboots));    
  }

  public void setPowerRebootable(String serverID) {
    checkLoggedIn();
    checkPermissions();
    checkValidServerID(serverID);
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    String reboots = getConnection().getParameter("rebtype");
    reboots = reboots.substring(0, serverSlot) + "p"
        + reboots.substring(serverSlot + 1, reboots.length());
    sendCommand(getFactory().updateRebootTypes(reboots));    
  }

  public void setPlainAndPowerRebootable(String serverID) {
    checkLoggedIn();
    checkPermissions();
    checkValidServerID(serverID);
    // The both-types setting b is refused below version 3.0 with INVALID_METHOD_CALL.
    if (getProcessedVersion().compareTo(WebRebootConnection.WEBREBOOT_3_0_VERSION) < 0) {
      throw new WebRebootException(
          WebRebootException.INVALID_METHOD_CALL, getVersion());
    }
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    String reboots = getConnection().getParameter("rebtype");
    reboots = reboots.substring(0, serverSlot) + "b"
        + reboots.substring(serverSlot + 1, reboots.length());
    sendCommand(getFactory().updateRebootTypes(reboots));    
  }

  public boolean isPowerRebootable(String serverID) {
    checkLoggedIn();
    checkValidServerID(serverID);
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    String reboots = getConnection().getParameter("rebtype");
    if (reboots.charAt(serverSlot) == 'p' || reboots.charAt(serverSlot) == 'b') {
      return true;
    } else {
      return false;
    }
  }

  public String getServerName(String serverID) {
    checkLoggedIn();
    checkValidServerID(serverID);
    String rawName = getConnection().getParameter(serverID);
    return rawName != null ? rawName.trim() : null;
  }

  public String getUserName(String userID) {
    checkLoggedIn();
    checkValidUserID(userID);
    User user = getUser(userID);
    return user == null ? null : user.getUsername();
  }

  public void changePassword(String userID, String password) {
    checkLoggedIn();
    checkValidUserID(userID);
    int userSlot = Arrays.asList(USER_IDS).indexOf(userID);
    // The stored user is reused, so the name field stays unchanged and only the password is
    // replaced.
    User user = getUser(userID);
    user.setPassword(password);
    sendCommand(getFactory().modifyUser(user, userSlot));
  }

  private User getUser(String userID) {
    int userSlot = Arrays.asList(USER_IDS).indexOf(userID);
    String userLine = getConnection().getParameter(USER_IDS[userSlot]);
    // byteValue turns 200 into -56, whose low eight bits are still those of 200, and getServerIDs
    // tests only bits 0 to 7. Returns null for an empty slot and does no permission check of its
    // own.
    return User.createUser(userLine.substring(0,
        userLine.length() - 3), Integer.valueOf(userLine.substring(
            userLine.length() - 3, userLine.length())).byteValue());
  }

  public void reboot(String serverID) {
    checkLoggedIn();
    checkValidServerID(serverID);    
    // From version 3.0 on, reboot requires the slot to be plain-rebootable; older versions send
    // the plain reboot without that check.
    if (getProcessedVersion().compareTo(WebRebootConnection.WEBREBOOT_3_0_VERSION) >= 0) {
      if (false == isPlainRebootable(serverID)) {
        throw new WebRebootException(WebRebootException.INVALID_PLAIN_REBOOT, serverID);
      }      
    }
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    sendCommand(getFactory().plainReboot(serverSlot));
  }

  public void plainReboot(String serverID) {
    checkLoggedIn();
    checkValidServerID(serverID);    
    if (false == isPlainRebootable(serverID)) {
      throw new WebRebootException(WebRebootException.INVALID_PLAIN_REBOOT, serverID);
    }    
    // Below 3.0 this falls back to reboot, which sends the plain reboot command.
    if (getProcessedVersion().compareTo(WebRebootConnection.WEBREBOOT_3_0_VERSION) < 0) {
      reboot(serverID);
      return;  
    }
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    sendCommand(getFactory().plainReboot(serverSlot));
  }

  public void powerReboot(String serverID) {
    checkLoggedIn();
    checkValidServerID(serverID);
    if (false == isPowerRebootable(serverID)) {
      throw new WebRebootException(WebRebootException.INVALID_POWER_REBOOT, serverID);
    }    
    // Below 3.0 a power reboot is also sent as the plain reboot command through reboot.
    if (getProcessedVersion().compareTo(WebRebootConnection.WEBREBOOT_3_0_VERSION) < 0) {
      reboot(serverID);
      return;  
    }    
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    sendCommand(getFactory().powerReboot(serverSlot));
  }

  public void togglePower(String serverID) {
    powerOff(serverID);
  }
  
  public void powerOff(String serverID) {
    checkLoggedIn();
    checkValidServerID(serverID);
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    sendCommand(getFactory().powerOff(serverSlot));
  }

  public void powerOn(String serverID) {
    checkLoggedIn();
    checkValidServerID(serverID);
    // Devices before 3.1 get togglePower, which sends the power-off command.
    if (getProcessedVersion().compareTo(WebRebootConnection.WEBREBOOT_3_1_VERSION) < 0) {
      togglePower(serverID);
    } else {
      int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
      sendCommand(getFactory().powerOn(serverSlot));
    }
  }
  
  public void renameServer(String serverID, String name) {
    checkLoggedIn();
    checkPermissions();
    checkValidServerID(serverID);
    int serverSlot = Arrays.asList(SERVER_IDS).indexOf(serverID);
    sendCommand(getFactory().renameServer(serverSlot, name));
  }

  public void renameUser(String userID, String username, String password) {
    checkLoggedIn();
    checkPermissions();
    checkValidUserID(userID);
    int userSlot = Arrays.asList(USER_IDS).indexOf(userID);
    // A new User with the given name and password overwrites the slot's name and password;
    // permissions are not part of this command.
    User user = new User(username, password);
    sendCommand(getFactory().modifyUser(user, userSlot));
  }

  public void changeIP(String ip) {
    checkLoggedIn();
    checkPermissions();
    // Only the first four dot-separated parts are parsed, and extra parts are ignored. Fewer than
    // four parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
    // NumberFormatException.
    String octet[] = ip.split("\\.");
    int ipOctet[] = new int[4];
    for (int i = 0; i < 4; i++) {
      ipOctet[i] = Integer.parseInt(octet[i]);
    }
    sendCommand(getFactory().changeIP(ipOctet));
  }

  public String addUser(String username, String password, List serverIDs) {
    checkLoggedIn();
    checkPermissions();
    for (Iterator it = serverIDs.iterator(); it.hasNext();) {
      String serverID = (String)it.next();
      checkValidServerID(serverID);
    }

    // Each listed server sets its bit, so srv0 and srv3 give 0x09.
    int perms = 0x00;
    for (int i = 0; i < SERVER_IDS.length; i++) {
      if (serverIDs.contains(SERVER_IDS[i])) {
        perms |= (0x01 << i);
      }
    }

    User user = User.createUser(username, perms);
    user.setPassword(password);
    
    int userSlot = -1;
    // Takes the first slot whose line is empty, scanning from user0.
    for (int i = 0; i < USER_IDS.length; i++) {
      if (null == getUser(USER_IDS[i])) {
        userSlot = i;
        break;
      }
    }
    if (-1 == userSlot) {
      throw new WebRebootException(WebRebootException.NO_FREE_USER_SLOT_ERROR);
    }

    sendCommand(getFactory().addUser(user, userSlot));
    // Returns the chosen slot ID, for example user2 when user0 and user1 are taken.
    return USER_IDS[userSlot];
  }

  public void removeUser(String userID) {
    checkLoggedIn();
    checkPermissions();
    checkValidUserID(userID);
    int userSlot = Arrays.asList(USER_IDS).indexOf(userID);
    sendCommand(getFactory().removeUser(userSlot));
  }

  public void changePermissions(String userID, List serverIDs) {
    checkLoggedIn();
    checkPermissions();
    checkValidUserID(userID);
    for (Iterator it = serverIDs.iterator(); it.hasNext();) {
      String serverID = (String)it.next();
      checkValidServerID(serverID);
    }

    int userSlot = Arrays.asList(USER_IDS).indexOf(userID);

    int perms = 0x00;
    for (int i = 0; i < SERVER_IDS.length; i++) {
      if (serverIDs.contains(SERVER_IDS[i])) {
        perms |= (0x01 << i);
      }
    }
    User user = User.createUser(USER_IDS[userSlot], perms);

    sendCommand(getFactory().changePermissions(user, userSlot));
  }
  
  public String getUserID() {
    checkLoggedIn();
    return USER_IDS[getConnection().getUserSlot()];
  }
  
  /**
   * Version strings compare numerically and ignore scale, so 3.10 equals 3.1 and 3.2 exceeds 3.10.
   */
  private BigDecimal getProcessedVersion() {
    return new BigDecimal(getVersion());
  }
  
  public String getVersion() {
    return conn.getVersion();
  }
}
