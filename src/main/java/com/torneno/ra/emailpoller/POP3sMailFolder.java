/*
 * Uses the same POP3 polling as its parent, but opens the store through the SSL pop3s provider.
 */
package com.torneno.ra.emailpoller;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class POP3sMailFolder extends POP3MailFolder {
  public POP3sMailFolder(MailActivationSpec spec) {
    super(spec);
  }

  @Override
  protected Store openStore(Session session) throws NoSuchProviderException {
    return session.getStore("pop3s");
  }
}
