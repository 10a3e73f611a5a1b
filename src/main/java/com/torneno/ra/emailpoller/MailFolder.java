package com.torneno.ra.emailpoller;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.PasswordConfiguration;
import com.torneno.suiteapi.common.ServiceLocator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;

/**
 * The protocol-specific behavior for getting messages from a mailbox, executed during each poll event.
 */
public abstract class MailFolder implements Iterator<Message> {

  private static final Logger log = Logger.getLogger(MailFolder.class);

  private Session session;
  private Store store;
  private Folder folder;

  private String mailServer;
  private String folderName;
  private String userName;
  private String password;
  private int port;
  private boolean debug;
  private boolean starttls;
  private boolean partialFetch;
  private Properties sessionProps;
  /**
   * Starts empty so hasNext is false before open or after a failed open.
   */
  private Message msgs[] = new Message[0];
  private int messagePosition;

  public MailFolder(MailActivationSpec spec) {
    this.mailServer = spec.getMailServer();
    this.folderName = spec.getMailFolder();
    this.userName = spec.getUserName();
    // The password is looked up once at construction, under the admin context, by ejbName. A blank
    // ejbName gives null.
    this.password = getPassword(spec.getEjbName());
    this.debug = spec.isDebug();
    this.starttls = spec.isStarttls();
    this.port = spec.getPort();
    this.partialFetch = spec.getPartialFetch();

    sessionProps = new Properties();
    // Flag values are written as "true" or "false" strings.
    sessionProps.setProperty("mail.transport.protocol", "smtp");
    sessionProps.setProperty("mail.smtp.host", mailServer);
    sessionProps.setProperty("mail.debug", debug + "");
    sessionProps.setProperty("mail.imap.partialfetch", partialFetch + "");
    sessionProps.setProperty("mail.imap.starttls.enable", starttls + "");
  }

  private String getPassword(String ejbName) {
    return executeAsAdmin(new Function<String,String>() {
      @Override
      public String apply(String anEjbName) {
        PasswordConfiguration pwdConfig = getPasswordConfiguration();
        if (Strings.isNullOrEmpty(anEjbName)) {
          log.error("The activation-config-property [ejbName] configured in ejb-jar.xml was empty. Receiving of email will not work until this is fixed.");
          return null;
        }
        return pwdConfig.getMailPollerPassword(anEjbName);
      }
    }, ejbName);
  }

  @VisibleForTesting //Want to test with a mock
  protected PasswordConfiguration getPasswordConfiguration() {
    return ApplicationContextHolder.getBean(PasswordConfiguration.class);
  }

  @VisibleForTesting
  protected <TInput, TResult> TResult executeAsAdmin(Function<TInput, TResult> operation, TInput input) {
    // Swaps in the admin security context and restores the original in finally, even when the
    // operation throws.
    SecurityContext origSpringSecCtx = SpringSecurityContextHelper.getSpringSecurityContext();
    try {
      SpringSecurityContextHelper.setSpringSecurityContextLazy(ServiceLocator.ADMIN_USERNAME);
      return operation.apply(input);
    } finally {
      SpringSecurityContextHelper.setSpringSecurityContext(origSpringSecCtx);
    }
  }

  public void open() throws MessagingException {
    // exists stays false on every early return or exception. The finally then closes the store and
    // clears the fields, so isOpen and hasNext are false.
    boolean exists = false;
    try {
      session = Session.getInstance(sessionProps);
      // Null session, store or folder returns without an exception. The caller then simply finds
      // no messages.
      if (session == null) {
        return;
      }

      session.setDebug(debug);
      store = openStore(session);
      if (store == null) {
        return;
      }

      // Port 0 means the protocol's default port.
      if (port == 0) {
        store.connect(mailServer, userName, password);
      } else {
        store.connect(mailServer, port, userName, password);
      }

      folder = store.getFolder(folderName);
      if (folder == null) {
        return;
      }

      exists = folder != null && folder.exists();
      if (!exists) {
        throw new MessagingException("Failed to find folder: " + folderName);
      }

      // Opened read-write because marking messages seen or unseen changes their flags.
      folder.open(Folder.READ_WRITE);

      // A snapshot taken once per open. Mail that arrives later waits for the next poll.
      msgs = getMessages(folder);
    } finally {
      if (!exists) {
        if (store != null) {
          log.debug("Closing store.");
          try {
            // A close failure during cleanup is ignored so the original exception propagates.
            store.close();
          } catch (MessagingException e) {
          }
          store = null;
        }

        folder = null;
        session = null;
      }
    }
  }

  protected abstract Store openStore(Session session) throws NoSuchProviderException;

  protected abstract void closeStore(boolean success, Store store, Folder folder) throws MessagingException;

  protected abstract Message[] getMessages(Folder folder) throws MessagingException;

  protected abstract void markMessageSeen(Message message) throws MessagingException;

  protected abstract void markMessageUnseen(Message message) throws MessagingException;

  public void close() throws MessagingException {
    close(true);
  }

  @Override
  public boolean hasNext() {
    return isOpen() && messagePosition < msgs.length;
  }

  public boolean isOpen() {
    return folder != null && folder.isOpen();
  }

  @Override
  public Message next() {
    return msgs[messagePosition++];
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * The success flag is passed to closeStore; IMAP uses it for the folder close.
   */
  protected void close(boolean success) throws MessagingException {
    closeStore(success, store, folder);
  }

  /**
   * Needs an exact lowercase protocol match. Anything else, including null, returns null, which
   * run treats as an invalid protocol.
   */
  public static MailFolder getInstance(MailActivationSpec mailActivationSpec) {
    String storeProtocol = mailActivationSpec.getStoreProtocol();

    if ("pop3".equals(storeProtocol)) {
      return new POP3MailFolder(mailActivationSpec);
    } else if ("imap".equals(storeProtocol)) {
      return new IMAPMailFolder(mailActivationSpec);
    } else if ("pop3s".equals(storeProtocol)) {
      return new POP3sMailFolder(mailActivationSpec);
    } else if ("imaps".equals(storeProtocol)) {
      return new IMAPsMailFolder(mailActivationSpec);
    }

    return null;
  }
}
