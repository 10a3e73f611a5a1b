/*
 * Logs each mail handed to the bean as one info line with its sender list and subject. The
 * activation config binds it to the mailbox "example" on a local POP3 server, read every 5000 ms
 * with flush on.
 */
package com.torneno.example;

import com.torneno.ra.emailpoller.MailListener;

import java.util.Arrays;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * A user's bean: polls the mailbox of the user "example" on this machine's POP3 server every five
 * seconds and logs each message's sender and subject.
 */
@MessageDriven(activationConfig = {
    @ActivationConfigProperty(propertyName = "mailServer", propertyValue = "localhost"),
    @ActivationConfigProperty(propertyName = "storeProtocol", propertyValue = "pop3"),
    @ActivationConfigProperty(propertyName = "port", propertyValue = "3110"),
    @ActivationConfigProperty(propertyName = "userName", propertyValue = "example"),
    @ActivationConfigProperty(propertyName = "ejbName", propertyValue = "ExampleMailBean"),
    @ActivationConfigProperty(propertyName = "pollingInterval", propertyValue = "5000"),
    @ActivationConfigProperty(propertyName = "flush", propertyValue = "true")})
public class ExampleMailBean implements MailListener {

  // One logger for the class, shared by all bean instances.
  private static final Logger LOG = Logger.getLogger(ExampleMailBean.class);

  @Override
  public void onMessage(Message msg) {
    try {
      // getFrom returns an array of addresses, so Arrays.toString renders it as a bracketed list,
      // such as "[a@b]", and prints "null" when the header is missing.
      LOG.info("Mail from " + Arrays.toString(msg.getFrom()) + ": " + msg.getSubject());
    } catch (MessagingException e) {
      // onMessage declares no checked exception, so a failure reading a header is wrapped in an
      // unchecked one and thrown to the caller.
      throw new IllegalStateException(e);
    }
  }
}
