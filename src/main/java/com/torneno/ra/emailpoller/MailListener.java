package com.torneno.ra.emailpoller;

import javax.mail.Message;

/**
 * Implemented by users of EmailPollerRa.
 */
public interface MailListener {

  /**
   * This method is called by MailActivation.run() when there
   * is a new message in the watched mail folder.
   */
  void onMessage(Message msg);
}
