/*
 * A stand-in for the WebReboot unit, the network device that reboots and switches the power of up
 * to eight servers; the device is not to be had here. It answers the library's requests on
 * 127.0.0.1, keeps the unit's state in memory and prints each reboot, power and IP action. As the
 * unit takes a new IP at once, it leaves the request that changed the IP unanswered.
 * Start: java stubs/unit/WebRebootUnit.java [PORT [VERSION]] (port 0 takes a free port, version 3.1
 * by default; a 2.0 unit reports no version). It starts with the admin "admin", password "admin",
 * holding all servers, named "Server 0" to "Server 7", with the reboot types "rrrrpppp".
 */
package unit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebRebootUnit implements Runnable {
  // Equal to the masks of the library's User.
  private static final int[] SET_MASK = new int[32];
  private static final int[] USE_MASK = new int[32];
  private static final String LATIN1 = "ISO-8859-1";
  private static final String BLANK = pad("");

  /** Each reboot, power and IP action, as printed. */
  public final List actions = Collections.synchronizedList(new ArrayList());
  /** Requests that changed the IP: the unit has moved to its new address and never answers them. */
  private final List unanswered = Collections.synchronizedList(new ArrayList());

  private final ServerSocket server;
  private final String version;
  private final String[] servers = new String[8];
  private final boolean[] powered = new boolean[8];
  private final String[] users = new String[9];
  private final String[] passwords = new String[9];
  private final int[] perms = new int[9];
  private String rebootTypes = "rrrrpppp";
  private String session = null;
  private int userSlot = 0;
  private int updateCount = 0;

  public WebRebootUnit(int port, String version) throws IOException {
    this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    this.version = version;
    for (int i = 0; i < 9; i++) {
      users[i] = BLANK;
      passwords[i] = BLANK;
    }
    for (int i = 0; i < 8; i++) {
      servers[i] = pad("Server " + i);
      powered[i] = true;
    }
    users[0] = pad("admin");
    passwords[0] = pad("admin");
    perms[0] = 0xff;
    new Thread(this).start();
  }

  public static void main(String[] args) throws IOException {
    WebRebootUnit unit = new WebRebootUnit(args.length > 0 ? Integer.parseInt(args[0]) : 0,
        args.length > 1 ? args[1] : "3.1");
    System.out.println("WebReboot stand-in " + unit.version + " on 127.0.0.1:" + unit.getPort());
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public void close() throws IOException {
    server.close();
    for (int i = 0; i < unanswered.size(); i++) {
      ((Socket)unanswered.get(i)).close();
    }
  }

  public void run() {
    while (false == server.isClosed()) {
      try {
        Socket socket = server.accept();
        try {
          handle(socket);
        } finally {
          if (false == unanswered.contains(socket)) {
            socket.close();
          }
        }
      } catch (IOException e) {
      }
    }
  }

  private void handle(Socket socket) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), LATIN1));
    String[] request = String.valueOf(in.readLine()).split(" ");
    for (String line = in.readLine(); null != line && line.length() > 0; line = in.readLine()) {
    }
    String path = request.length > 1 ? request[1] : "";
    String status = "200 OK";
    String body = "";
    int com = path.indexOf("com=");
    if (path.equals("/params.htm")) {
      body = params();
    } else if (path.startsWith("/main.spi?") && com > 0) {
      int end = path.indexOf('&', com);
      try {
        command(decode(path.substring(com + 4, end < 0 ? path.length() : end)));
      } catch (RuntimeException e) {
        status = "400 Bad Request";
      }
      updateCount++;
      if (path.startsWith("{i", com + 4)) {
        unanswered.add(socket);
        return;
      }
    } else {
      status = "404 Not Found";
    }
    byte[] bytes = body.getBytes(LATIN1);
    OutputStream out = socket.getOutputStream();
    out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\nContent-Length: "
        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(LATIN1));
    out.write(bytes);
    out.flush();
  }

  private String params() {
    StringBuffer sb = new StringBuffer();
    if (false == version.equals("2.0")) {
      param(sb, "version", version);
    }
    param(sb, "updatecount", String.valueOf(updateCount));
    param(sb, "usercheck", null == session ? "    " : session.substring(0, 4));
    param(sb, "loggedin", null == session ? "0" : "1");
    param(sb, "userslot", String.valueOf(userSlot));
    param(sb, "rebtype", rebootTypes);
    for (int i = 0; i < 8; i++) {
      param(sb, "srv" + i, servers[i]);
    }
    for (int i = 0; i < 9; i++) {
      param(sb, "user" + i, users[i] + String.valueOf(1000 + perms[i]).substring(1));
    }
    return sb.toString();
  }

  private static void param(StringBuffer sb, String name, String value) {
    sb.append("<PARAM NAME=\"").append(name).append("\" VALUE=\"").append(value).append("\">\r\n");
  }

  /** Acts on one command, "{" X fields "}"; a command from any but the logged-in session is ignored. */
  private void command(String com) {
    char op = com.charAt(1);
    String rest = com.substring(2, com.length() - 1);
    if (op == 'l') {
      String id = rest.substring(64, 76);
      String password = unmask(rest.substring(32, 64), USE_MASK);
      if (null != session && false == session.equals(id)) {
        return;
      }
      for (int i = 0; i < 9; i++) {
        if (false == users[i].equals(BLANK) && users[i].equals(rest.substring(0, 32))
            && passwords[i].equals(password)) {
          session = id;
          userSlot = i;
        }
      }
      return;
    }
    if (null == session || false == rest.startsWith(session)) {
      return;
    }
    rest = rest.substring(12);
    if (op == 'o') {
      session = null;
      userSlot = 0;
    } else if (op == 't') {
      rebootTypes = rest.substring(0, 8);
    } else if (op == 'i') {
      action("ip " + (int)rest.charAt(0) + "." + (int)rest.charAt(1) + "." + (int)rest.charAt(2)
          + "." + (int)rest.charAt(3));
    } else {
      int slot = Integer.parseInt(rest.substring(0, 1));
      rest = rest.substring(1);
      if (op == 'u' || op == 'a') {
        String name = rest.substring(0, 32);
        passwords[slot] = unmask(rest.substring(32, 64), SET_MASK);
        users[slot] = name;
        if (op == 'a') {
          perms[slot] = rest.charAt(64);
        }
      } else if (op == 'p') {
        perms[slot] = rest.charAt(0);
      } else if (op == 'd') {
        users[slot] = BLANK;
        passwords[slot] = BLANK;
        perms[slot] = 0;
      } else if (op == 'n') {
        servers[slot] = rest.substring(0, 32);
        servers[slot + 1] = rest.substring(32, 64);
      } else if (op == 'r') {
        action("srv" + slot + " reboot");
      } else if (op == 'c') {
        action("srv" + slot + " power reboot");
      } else if (op == 'b' || op == 'f') {
        // Below 3.1 "b" toggles the power; from 3.1 on it switches it off.
        boolean toggles = new BigDecimal(version).compareTo(new BigDecimal("3.1")) < 0;
        powered[slot] = op == 'f' || (toggles && false == powered[slot]);
        action("srv" + slot + " power " + (powered[slot] ? "on" : "off"));
      } else {
        throw new IllegalArgumentException(com);
      }
    }
  }

  private void action(String line) {
    System.out.println(line);
    actions.add(line);
  }

  /** Undoes the password masking: XOR with the mask, then each pair of bytes swapped back. */
  private static String unmask(String masked, int[] mask) {
    char[] raw = new char[masked.length()];
    for (int i = 0; i < raw.length; i++) {
      raw[i ^ 1] = (char)(masked.charAt(i) ^ mask[i]);
    }
    return new String(raw);
  }

  /** Decodes '+' and %xx byte by byte, each byte one char. */
  private static String decode(String value) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '%') {
        sb.append((char)Integer.parseInt(value.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        sb.append(c == '+' ? ' ' : c);
      }
    }
    return sb.toString();
  }

  private static String pad(String text) {
    StringBuffer sb = new StringBuffer(text);
    while (sb.length() < 32) {
      sb.append(' ');
    }
    return sb.toString();
  }
}
