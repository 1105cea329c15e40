/*
 * Sends one command over the WebReboot's connection. Unless the command is an IP change, it then
 * blocks until the device's updatecount parameter differs from its value before sending, reloading
 * parameters every 250 ms. If the wait runs out, the session is logged out.
 */
package com.bradarix.webreboot;

/**
 * A class that processes commands sent to the WebReboot.
 */
class CommandProcessor {
  private static final int TIMEOUT_LENGTH = 16000;
  private static final int POLL_INTERVAL = 250;

  private final WebReboot webReboot;
  private final Command command;

  public CommandProcessor(WebReboot webReboot, Command command) {
    this.webReboot = webReboot;
    this.command = command;
  }

  public void process() {
    boolean waitForUpdate = true;
    if (command.type == Command.MODIFY_IP) {
      waitForUpdate = false;
    }

    webReboot.getConnection().sendCommand(command, waitForUpdate);
    
    if (waitForUpdate) {
      waitForResponse();
    }
  }

  private void waitForResponse() {
    try {
      int polls = 0;
      int iupdatecount = Integer.valueOf(
          webReboot.getConnection().getParameter("updatecount"));

      // Give the WebReboot a little time to process the request.
      Thread.sleep(POLL_INTERVAL * 2);
      
      int updatecount;
      // Each pass compares the count from the previous reload. With a 16000 ms limit and 250 ms
      // steps, the loop stops after about 64 passes.
      do {
        updatecount = Integer.valueOf(
            webReboot.getConnection().getParameter("updatecount"));
        
        Thread.sleep(POLL_INTERVAL);
        
        webReboot.getConnection().loadParameters();
      } while (updatecount == iupdatecount && (polls++ * POLL_INTERVAL) < TIMEOUT_LENGTH);
      
      if (polls * POLL_INTERVAL >= TIMEOUT_LENGTH) {
        webReboot.logout();
      }
    } catch (InterruptedException e) {
    }
  }
}
