/*
 * Tests the mail-polling adapter end to end. A GreenMail server with SMTP, POP3, IMAP and their
 * SSL forms runs around an embedded container, which deploys the adapters and ten message-driven
 * beans, each bound to one mailbox or to a deliberately bad spec by its activation config. The
 * beans record the subjects they receive in a shared map keyed by their simple class name, and a
 * log appender collects the adapter's info messages. Tests send mail over SMTP, wait for
 * deliveries or log lines, then let extra polls pass to prove nothing comes twice. All tests share
 * one server and one container, so each uses its own mailbox or subjects.
 */
package com.torneno.ra.emailpoller;

import static com.torneno.ra.ContainerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.torneno.ra.ContainerRule;
import com.torneno.ra.LogCapture;
import com.torneno.suiteapi.common.exceptions.Retryable;

import java.io.IOException;
import java.security.Security;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.ApplicationException;
import javax.ejb.MessageDriven;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;

public class EmailPollerRaTest {

  static {
    // trust GreenMail's self-signed certificate, for pop3s and imaps
    Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
    // The keys follow conf.password.<ejbName>. "secret" matches every GreenMail user's password,
    // while "wrong" makes the login of wrongbean fail. They are set in a static block so that they
    // exist before the container starts any activation.
    System.setProperty("conf.password.mailbean", "secret");
    System.setProperty("conf.password.wrongbean", "wrong");
  }

  /**
   * Built at class loading, so its constructor attaches it to the root logger before the container
   * starts and it sees every message of the run.
   */
  static final LogCapture LOG = new LogCapture();

  /**
   * Subjects of the delivered messages, by bean.
   */
  static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();

  /**
   * Returns how often the bean received the subject, or 0 when that bean has received nothing yet.
   * For example, count(Pop3.class, "job") looks up the list stored under "Pop3".
   */
  static int count(Class<?> bean, String subject) {
    return Collections.frequency(RECEIVED.getOrDefault(bean.getSimpleName(), Collections.emptyList()), subject);
  }

  public static class Recorder implements MailListener {
    @Override
    public void onMessage(Message msg) {
      try {
        // getClass() gives the deployed subclass, so this one method files deliveries under
        // "Pop3", "Imap" and so on. Copy-on-write lists let polling threads append while the test
        // thread reads.
        RECEIVED.computeIfAbsent(getClass().getSimpleName(), bean -> new CopyOnWriteArrayList<>()).add(msg.getSubject());
      } catch (MessagingException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * With 200 ms polling, the 1500 ms of polls() covers about seven polls, so a second delivery of
   * the same message would show up.
   */
  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "pop3"),
      @ActivationConfigProperty(propertyName = "port", propertyValue = "3110"),
      @ActivationConfigProperty(propertyName = "userName", propertyValue = "pop3"),
      @ActivationConfigProperty(propertyName = "ejbName", propertyValue = "mailbean"),
      @ActivationConfigProperty(propertyName = "pollingInterval", propertyValue = "200"),
      @ActivationConfigProperty(propertyName = "flush", propertyValue = "true")})
  public static class Pop3 extends Recorder implements MailListener {}

  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "pop3s"),
      @ActivationConfigProperty(propertyName = "port", propertyValue = "3995"),
      @ActivationConfigProperty(propertyName = "userName", propertyValue = "pop3s"),
      @ActivationConfigProperty(propertyName = "ejbName", propertyValue = "mailbean"),
      @ActivationConfigProperty(propertyName = "pollingInterval", propertyValue = "200"),
      @ActivationConfigProperty(propertyName = "flush", propertyValue = "true")})
  public static class Pop3s extends Recorder implements MailListener {}

  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "imap"),
      @ActivationConfigProperty(propertyName = "port", propertyValue = "3143"),
      @ActivationConfigProperty(propertyName = "userName", propertyValue = "imap"),
      @ActivationConfigProperty(propertyName = "ejbName", propertyValue = "mailbean"),
      @ActivationConfigProperty(propertyName = "pollingInterval", propertyValue = "200")})
  public static class Imap extends Recorder implements MailListener {}

  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "imaps"),
      @ActivationConfigProperty(propertyName = "port", propertyValue = "3993"),
      @ActivationConfigProperty(propertyName = "userName", propertyValue = "imaps"),
      @ActivationConfigProperty(propertyName = "ejbName", propertyValue = "mailbean"),
      @ActivationConfigProperty(propertyName = "pollingInterval", propertyValue = "200")})
  public static class Imaps extends Recorder implements MailListener {}

  /**
   * Uses the same POP3 server as Pop3 but without flush, so the "keep" mailbox keeps its message
   * and may deliver it again. That is why the test asks for at least one delivery here.
   */
  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "pop3"),
      @ActivationConfigProperty(propertyName = "port", propertyValue = "3110"),
      @ActivationConfigProperty(propertyName = "userName", propertyValue = "keep"),
      @ActivationConfigProperty(propertyName = "ejbName", propertyValue = "mailbean"),
      @ActivationConfigProperty(propertyName = "pollingInterval", propertyValue = "200")})
  public static class Pop3Keep extends Recorder implements MailListener {}

  /**
   * An application exception, so that the container hands it on as it is.
   */
  @ApplicationException
  public static class RetryableFailure extends RuntimeException implements Retryable {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Reads the body, then fails the first delivery of "retry" with a Retryable failure and every
   * delivery of anything else with another failure.
   */
  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "imap"),
      @ActivationConfigProperty(propertyName = "port", propertyValue = "3143"),
      @ActivationConfigProperty(propertyName = "userName", propertyValue = "failing"),
      @ActivationConfigProperty(propertyName = "ejbName", propertyValue = "mailbean"),
      @ActivationConfigProperty(propertyName = "pollingInterval", propertyValue = "200"),
      @ActivationConfigProperty(propertyName = "unseen", propertyValue = "true")})
  public static class Failing extends Recorder implements MailListener {
    @Override
    public void onMessage(Message msg) {
      // Recording comes first, so failed deliveries are counted as well.
      super.onMessage(msg);
      String subject;
      try {
        // The body is read before the bean fails, so the failure comes after the content has been
        // fetched.
        msg.getContent();
        subject = msg.getSubject();
      } catch (IOException | MessagingException e) {
        throw new IllegalStateException(e);
      }
      // Any subject other than "retry" fails on every delivery with a non-retryable exception.
      if (!"retry".equals(subject)) {
        throw new IllegalStateException("fails");
      }
      // super.onMessage has already recorded this delivery, so the count is 1 on the first
      // delivery, which throws, and 2 on the redelivery, which returns normally.
      if (count(Failing.class, "retry") == 1) {
        throw new RetryableFailure();
      }
    }
  }

  /**
   * The server name is only a space, and the test expects the "not configured (mailServer)" log
   * line for it, so a blank value counts as missing.
   */
  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = " "),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "pop3")})
  public static class BlankServer extends Recorder implements MailListener {}

  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "")})
  public static class BlankProtocol extends Recorder implements MailListener {}

  /**
   * smtp sends mail but cannot be read from, and the test expects it to be logged as an invalid
   * store protocol.
   */
  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "smtp"),
      @ActivationConfigProperty(propertyName = "pollingInterval", propertyValue = "200")})
  public static class UnknownProtocol extends Recorder implements MailListener {}

  /**
   * The "wrong" user exists with the password "secret", but ejbName wrongbean resolves to the
   * password "wrong", so only the login fails.
   */
  @MessageDriven(activationConfig = {
      @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
      @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "pop3"),
      @ActivationConfigProperty(propertyName = "port", propertyValue = "3110"),
      @ActivationConfigProperty(propertyName = "userName", propertyValue = "wrong"),
      @ActivationConfigProperty(propertyName = "ejbName", propertyValue = "wrongbean"),
      @ActivationConfigProperty(propertyName = "pollingInterval", propertyValue = "200")})
  public static class WrongPassword extends Recorder implements MailListener {}

  static final GreenMailRule MAIL = new GreenMailRule(ServerSetupTest.ALL).withConfiguration(GreenMailConfiguration.aConfig()
      .withUser("pop3@localhost", "pop3", "secret").withUser("pop3s@localhost", "pop3s", "secret")
      .withUser("imap@localhost", "imap", "secret").withUser("imaps@localhost", "imaps", "secret")
      .withUser("keep@localhost", "keep", "secret").withUser("failing@localhost", "failing", "secret")
      .withUser("wrong@localhost", "wrong", "secret"));

  /**
   * MAIL is the outer rule, so the mail server is up before the container deploys the beans and
   * stays up until the container has closed.
   */
  @ClassRule
  public static final RuleChain CHAIN = RuleChain.outerRule(MAIL).around(new ContainerRule(Pop3.class, Pop3s.class, Imap.class,
      Imaps.class, Pop3Keep.class, Failing.class, BlankServer.class, BlankProtocol.class, UnknownProtocol.class, WrongPassword.class));

  static void send(String user, String subject) {
    // The body is "body of " plus the subject.
    GreenMailUtil.sendTextEmail(user + "@localhost", "sender@localhost", subject, "body of " + subject, ServerSetupTest.SMTP);
  }

  /**
   * Lets several polls go by.
   */
  static void polls() throws InterruptedException {
    Thread.sleep(1500);
  }

  static int inbox(String user) {
    try {
      // Reads the count straight from GreenMail's store rather than through a mail session, so it
      // reflects deletions as the server holds them.
      return MAIL.getManagers().getImapHostManager().getInbox(MAIL.getManagers().getUserManager().getUser(user)).getMessageCount();
    } catch (FolderException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void mailReachesTheBeanOfEachProtocolOnce() throws Exception {
    Class<?>[] beans = {Pop3.class, Imap.class, Pop3s.class, Imaps.class};
    for (Class<?> bean : beans) {
      // Lower-casing the simple class name gives the mailbox user, such as Pop3 to "pop3".
      send(bean.getSimpleName().toLowerCase(), "job");
    }
    // Waits for all four deliveries together, then polls() gives any repeat delivery time to
    // appear.
    await(() -> count(Pop3.class, "job") + count(Imap.class, "job") + count(Pop3s.class, "job") + count(Imaps.class, "job") == 4);
    polls();
    // pop3 with flush deletes the delivered message, imap marks it seen: neither comes again
    for (Class<?> bean : beans) {
      assertEquals(bean.getSimpleName(), 1, count(bean, "job"));
    }
  }

  @Test
  public void pop3DeletesDeliveredMailOnlyWithFlush() throws Exception {
    send("pop3", "flush");
    send("keep", "keep");
    await(() -> count(Pop3.class, "flush") == 1 && count(Pop3Keep.class, "keep") >= 1);
    // Deletion can happen after the delivery is recorded, so the test waits separately for the
    // inbox to empty.
    await(() -> inbox("pop3") == 0);
    assertEquals(0, inbox("pop3"));
    assertEquals(1, inbox("keep"));
  }

  @Test
  public void imapRedeliversOnlyARetryableFailureWithUnseen() throws Exception {
    send("failing", "retry");
    send("failing", "fail");
    // Waits until the retried message has been delivered a second time.
    await(() -> count(Failing.class, "retry") == 2);
    polls();
    assertEquals(2, count(Failing.class, "retry"));
    assertEquals(1, count(Failing.class, "fail"));
  }

  @Test
  public void unconfiguredOrUnknownSpecsDeliverNothingAndSayWhy() throws Exception {
    // UnknownProtocol polls every 200 ms, so one log line after several polls shows that the
    // problem is reported once rather than on every poll.
    await(() -> LOG.count("Invalid store protocol.") > 0);
    polls();
    assertEquals(1, LOG.count("Email listener not configured (mailServer)"));
    assertEquals(1, LOG.count("Email listener not configured (storeProtocol)"));
    assertEquals(1, LOG.count("Invalid store protocol."));
  }

  @Test
  public void aWrongPasswordIsLoggedOnceAndTheAdapterKeepsRunning() throws Exception {
    // After the failed login, the "after" mail must still reach Pop3, which shows the other
    // activations keep polling.
    await(() -> LOG.count("An error occurred while attempting to open the mailbox") > 0);
    polls();
    assertEquals(1, LOG.count("An error occurred while attempting to open the mailbox"));
    send("pop3", "after");
    await(() -> count(Pop3.class, "after") == 1);
    assertEquals(1, count(Pop3.class, "after"));
  }

  @Test(timeout = 10000)
  public void aReleasedWorkerEndsWhileNoMailboxIsWatched() throws Exception {
    NewMsgsWorker worker = new NewMsgsWorker(null);
    Thread thread = new Thread(worker);
    thread.start();
    // Release is called only once the worker thread is blocked waiting, so the test covers ending
    // a waiting worker. The ten-second timeout fails the test if join never returns.
    while (thread.getState() != Thread.State.WAITING) {
      Thread.sleep(10);
    }
    worker.release();
    thread.join();
  }
}
