import java.util.Iterator;

import com.bradarix.webreboot.WebReboot;

/**
 * Connects to a WebReboot unit, logs in, prints the servers this user may use with their names,
 * reboots one and logs out. Arguments: HOST PORT USER PASSWORD SERVERID.
 */
public class Example {
  public static void main(String[] args) {
    WebReboot webReboot = new WebReboot();
    webReboot.connect(args[0], args[1], "http");
    webReboot.login(args[2], args[3]);
    if (false == webReboot.isLoggedIn()) {
      System.out.println("Login refused.");
      return;
    }
    for (Iterator it = webReboot.getServerIDs(webReboot.getUserID()).iterator(); it.hasNext();) {
      String serverID = (String)it.next();
      System.out.println(serverID + ": " + webReboot.getServerName(serverID));
    }
    if (webReboot.isPlainRebootable(args[4])) {
      webReboot.plainReboot(args[4]);
    } else {
      webReboot.powerReboot(args[4]);
    }
    System.out.println("Rebooted " + args[4] + ".");
    webReboot.logout();
  }
}
