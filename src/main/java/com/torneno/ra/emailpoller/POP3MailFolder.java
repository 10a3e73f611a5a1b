/*
 * Specializes MailFolder for POP3: it opens a pop3 store, reads every message in the folder, and
 * marks a message seen by setting its DELETED flag. Whether those flags become real deletions is
 * decided when closeStore closes the folder.
 */
package com.torneno.ra.emailpoller;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class POP3MailFolder extends MailFolder {
  private boolean flush; // flush messages to delete earlier on server.

  public POP3MailFolder(MailActivationSpec spec) {
    super(spec);
    this.flush = spec.isFlush();
  }

  @Override
  protected Message[] getMessages(Folder folder) throws MessagingException {
    return folder.getMessages();
  }

  @Override
  protected Store openStore(Session session) throws NoSuchProviderException {
    return session.getStore("pop3");
  }

  @Override
  protected void markMessageSeen(Message message) throws MessagingException {
    message.setFlag(Flags.Flag.DELETED, true);
  }

  @Override
  protected void markMessageUnseen(Message message) throws MessagingException {
    message.setFlag(Flags.Flag.DELETED, false);
  }

  @Override
  protected void closeStore(boolean success, Store store, Folder folder) throws MessagingException {
    try {
      // Expunges only when the poll succeeded and flush is set; with success true and flush false,
      // close(false) leaves flagged messages on the server.
      if (folder != null && folder.isOpen()) {
        try {
          // In the case of POP3, the server needs to persist the deletes.
          folder.close(success && flush);
        } catch (IllegalStateException ex) {
          // Could have been closed already
        }
      }
    } finally {
      // Runs in finally, so the store is closed even when closing the folder throws.
      if (store != null && store.isConnected()) {
        store.close();
      }
    }
  }
}
