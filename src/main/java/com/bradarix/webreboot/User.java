/*
 * Models one account slot: a username, a permission bitmask and an optional password, turned into
 * the fixed-width text fields the command factory embeds. Passwords are padded to 32 bytes, their
 * byte pairs are swapped, each byte is XORed with a per-position mask, and the result is
 * hex-encoded. createUser turns a 32-space line into null, which marks an empty slot.
 */
package com.bradarix.webreboot;

import java.io.UnsupportedEncodingException;

/**
 * An object-oriented repesentation of a user on the WebReboot.
 */
class User {
  private static final int USER_LENGTH = 16;
  private final String username;
  private final int perms;
  private String password;
  private static final int PASSWORD_LENGTH = 16;
  // XOR masks, one entry per password byte.
  public static final int[] SET_MASK = new int[32];
  public static final int[] USE_MASK = new int[32];
      
  public User(String username, String password) {
    this(username, password, 0x00);
  }
  
  public User(String username, String password, int perms) {
    this.username = username;
    this.password = password;
    this.perms = perms;
  }
  
  /**
   * Requires a non-null password, because createUser leaves it unset until setPassword is called.
   * Bytes beyond 32 are dropped, shorter passwords are padded with value 32, and mask needs at
   * least 32 entries.
   */
  public String getMaskedPassword(int[] mask) {
    try {
      int rawPassword[] = new int[PASSWORD_LENGTH * 2];
      
      byte[] bpwd = password.getBytes(WebRebootConnection.ENCODING);
      for (int i = 0; i < rawPassword.length; i++) {
        if (i < bpwd.length) {
          rawPassword[i] = bpwd[i];
        } else {
          rawPassword[i] = 32;
        }
      }
      
      // Swaps each adjacent pair, so bytes a,b,c,d become b,a,d,c.
      for (int i = 0; i < rawPassword.length; i += 2) {
        int tmp = rawPassword[i + 1];
        rawPassword[i + 1] = rawPassword[i];
        rawPassword[i]     = tmp;
      }
      
      for (int i = 0; i < rawPassword.length; i++) {
        rawPassword[i] = rawPassword[i] ^ mask[i];
      }
      
      return WebRebootConnection.generateHexStringRepresentation(rawPassword);
    } catch (UnsupportedEncodingException e) {
      throw new WebRebootException(WebRebootException.ENCODING_ERROR, e);
    }
  }
  
  public void setPassword(String password) {
    this.password = password;
  }
  
  public String getNormalizedUsername() {
    return WebRebootConnection.normalizeText(username, USER_LENGTH * 2);
  }
  
  public String getUsername() {
    return username;
  }
  
  /**
   * Pads to two hex digits: perms 5 gives 05 and 0x1F gives 1f. Values above 0xFF give more
   * digits.
   */
  public String getPermsString() {
    String permsString = Integer.toHexString(perms);
    if (permsString.length() == 1) {
      permsString = "0" + permsString;
    }
    
    return permsString;
  }
  
  public static User createUser(String line, int perms) {
    if (!line.equals("                                ")) {
      return new User(line.trim(), null, perms);
    } else {
      return null;
    }      
  }

  public int getPerms() {
    return perms;
  }
}
