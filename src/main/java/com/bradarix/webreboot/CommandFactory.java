/*
 * Builds Command objects whose text is a main.spi request path with a com={...} payload. The
 * letter after the brace selects the action, and the body joins the session, a slot number and
 * encoded fields. Nothing is sent here: WebReboot passes each Command to a CommandProcessor. The
 * factory holds the session taken at connect time and the WebReboot, which it reads back for
 * current server names when renaming.
 */
package com.bradarix.webreboot;

/**
 * A class that creates commands that are sent to the WebReboot.
 */
class CommandFactory {
  private static final int MAX_SERVERNAME_LENGTH = 16;

  /**
   * Session string embedded in every command; it is fixed for the factory's lifetime, so a new
   * session needs a new factory.
   */
  private final String session;
  private final WebReboot webreboot;

  public CommandFactory(String session, WebReboot webreboot) {
    this.session = session;
    this.webreboot = webreboot;
  }

  /**
   * Login is the one builder that places the session after the credentials. It masks the password
   * with USE_MASK, where the user-editing commands use SET_MASK.
   */
  public Command login(User user) {
    return new Command("main.spi?io7=0&com={l"
        + user.getNormalizedUsername()
        + user.getMaskedPassword(User.USE_MASK)
        + session
        + "}&io7=1", Command.LOGIN);
  }

  public Command logout() {
    return new Command("main.spi?io7=0&com={o"
        + session
        + "}&io7=1", Command.LOGOUT);
  }

  public Command modifyUser(User user, int slot) {
    return new Command("main.spi?io7=0&com={u"
        + session
        + slot
        + user.getNormalizedUsername()
        + user.getMaskedPassword(User.SET_MASK)
        + "}&io7=1", Command.MODIFY_USER);
  }

  public Command plainReboot(int slot) {
    return new Command("main.spi?io7=0&com={r"
        + session
        + slot
        + "}&io7=1", Command.REBOOT_SERVER);
  }

  public Command powerReboot(int slot) {
    return new Command("main.spi?io7=0&com={c"
        + session
        + slot
        + "}&io7=1", Command.POWER_TOGGLE_SERVER);
  }

  public Command powerOff(int slot) {
    return new Command("main.spi?io7=0&com={b"
        + session
        + slot
        + "}&io7=1", Command.POWER_TOGGLE_SERVER);
  }

  public Command powerOn(int slot) {
    return new Command("main.spi?io7=0&com={f"
        + session
        + slot
        + "}&io7=1", Command.POWER_TOGGLE_SERVER);
  }

  public Command renameServer(int slot, String serverName) {
    String base = "main.spi?io7=0&com={n"
        + session;

    StringBuffer sb;
    // Names travel in pairs: the command always carries the even slot and then both names of that
    // pair. For slot 3 it sends slot 2, the current srv2 name, then the new name; for slot 2 it
    // sends 2, the new name, then the current srv3 name.
    if (slot % 2 == 0) {
      String name = WebRebootConnection.normalizeText(serverName, 32);
      sb = new StringBuffer(base
          + slot
          + name);
      
      name = WebRebootConnection.normalizeText(
          webreboot.getServerName(WebReboot.SERVER_IDS[slot + 1]), 32);
      sb.append(name)
        .append("}&io7=1");
    } else {
      String name = WebRebootConnection.normalizeText(
          webreboot.getServerName(WebReboot.SERVER_IDS[slot - 1]), 32);
      sb = new StringBuffer(base
          + (slot - 1)
          + name);
      
      name = WebRebootConnection.normalizeText(serverName, 32);
      sb.append(name)
        .append("}&io7=1");
    }

    return new Command(sb.toString(), Command.MODIFY_SERVER);
  }

  public Command updateRebootTypes(String reboots) {
    return new Command("main.spi?io7=0&com={t"
        + session
        + reboots
        + "}&io7=1", Command.MODIFY_SERVER);
  }

  public Command changeIP(int ipOctet[]) {
    return new Command("main.spi?io7=0&com={i"
        + session
        + WebRebootConnection.generateHexStringRepresentation(ipOctet)
        + "}&io7=1", Command.MODIFY_IP);
  }

  public Command removeUser(int slot) {
    return new Command("main.spi?io7=0&com={d"
        + session
        + slot
        + "}&io7=1", Command.REMOVE_USER);
  }

  /**
   * The password is masked with SET_MASK, and a % separates the credentials from the two-digit
   * permission string.
   */
  public Command addUser(User user, int slot) {
    return new Command("main.spi?io7=0&com={a"
        + session
        + slot
        + user.getNormalizedUsername()
        + user.getMaskedPassword(User.SET_MASK)
        + "%"
        + user.getPermsString()
        + "}&io7=1", Command.ADD_USER);
  }

  public Command changePermissions(User user, int slot) {
    return new Command("main.spi?io7=0&com={p"
        + session
        + slot
        + "%"
        + user.getPermsString()
        + "}&io7=1", Command.MODIFY_USER);
  }
}
