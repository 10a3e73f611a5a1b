package com.torneno.ra.emailpoller;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

public class IMAPMailFolder extends MailFolder {

  public IMAPMailFolder(MailActivationSpec spec) {
    super(spec);
  }

  @Override
  protected Message[] getMessages(Folder folder) throws MessagingException {
    // Searches only messages without the SEEN flag, so marking a message seen keeps later polls
    // from fetching it again.
    FlagTerm ft = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
    return folder.search(ft);
  }

  @Override
  protected Store openStore(Session session) throws NoSuchProviderException {
    return session.getStore("imap");
  }

  @Override
  protected void markMessageSeen(Message message) throws MessagingException {
    message.setFlag(Flags.Flag.SEEN, true);
  }

  @Override
  protected void markMessageUnseen(Message message) throws MessagingException {
    message.setFlag(Flags.Flag.SEEN, false);
  }

  @Override
  protected void closeStore(boolean success, Store store, Folder folder) throws MessagingException {
    try {
      // An IllegalStateException from a folder closed in the meantime is ignored. The store is
      // closed in the finally even when folder close throws.
      if (folder != null && folder.isOpen()) {
        try {
          folder.close(success);
        }
        catch (IllegalStateException e) {}
      }
    }
    finally {
      if (store != null && store.isConnected()) {
        store.close();
      }
    }
  }
}
