package com.torneno.ra.emailpoller;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class IMAPsMailFolder extends IMAPMailFolder {

  public IMAPsMailFolder(MailActivationSpec spec) {
    super(spec);
  }

  @Override
  protected Store openStore(Session session) throws NoSuchProviderException {
    // Same behavior as IMAP, but through the "imaps" store, which connects over SSL/TLS.
    return session.getStore("imaps");
  }
}
