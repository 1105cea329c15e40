/*
 * Carries one request for the WebReboot: the request path with its query string, plus an integer
 * type code from the constants below, which CommandProcessor checks to decide whether to wait for
 * an update.
 */
package com.bradarix.webreboot;

/**
 * An enum like class that represents a command sent to the WebReboot.
 */
class Command {
  public static final int LOGIN = 0;
  public static final int REBOOT_SERVER = 1;
  public static final int MODIFY_SERVER = 2;
  public static final int MODIFY_AUTH = 3;
  public static final int LOGOUT = 4;
  public static final int MODIFY_IP = 5;
  public static final int ADD_USER = 6;
  public static final int MODIFY_USER = 7;
  public static final int REMOVE_USER = 8;
  public static final int POWER_TOGGLE_SERVER = 9;

  public final String command;
  public final int type;

  public Command(String command, int type) {
    this.command = command;
    this.type = type;
  }
}
