package com.torneno.ra.emailpoller;

import java.io.Serializable;

import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * Activation spec of a MailListener endpoint: the mailbox it polls, filled by the container from the
 * bean's activation config. Equality stays identity, since EmailPollerRa keys its activations by the
 * spec.
 */
public class MailActivationSpec implements ActivationSpec, Serializable {
  private static final long serialVersionUID = 1L;

  private ResourceAdapter resourceAdapter;

  private String mailServer;
  /**
   * One of pop3, pop3s, imap and imaps.
   */
  private String storeProtocol;
  private String mailFolder = "INBOX";
  private String userName;
  /**
   * The key of the mailbox password in the password configuration.
   */
  private String ejbName;
  /**
   * 0 means the protocol's default port.
   */
  private int port;
  private long pollingInterval = 60000;
  private boolean debug;
  private boolean starttls;
  private boolean partialFetch;
  private boolean flush;
  private boolean unseen;

  public String getMailServer() {
    return mailServer;
  }

  public void setMailServer(String mailServer) {
    this.mailServer = mailServer;
  }

  public String getStoreProtocol() {
    return storeProtocol;
  }

  public void setStoreProtocol(String storeProtocol) {
    this.storeProtocol = storeProtocol;
  }

  public String getMailFolder() {
    return mailFolder;
  }

  public void setMailFolder(String mailFolder) {
    this.mailFolder = mailFolder;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getEjbName() {
    return ejbName;
  }

  public void setEjbName(String ejbName) {
    this.ejbName = ejbName;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public long getPollingInterval() {
    return pollingInterval;
  }

  public void setPollingInterval(long pollingInterval) {
    this.pollingInterval = pollingInterval;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public boolean isStarttls() {
    return starttls;
  }

  public void setStarttls(boolean starttls) {
    this.starttls = starttls;
  }

  public boolean getPartialFetch() {
    return partialFetch;
  }

  public void setPartialFetch(boolean partialFetch) {
    this.partialFetch = partialFetch;
  }

  public boolean isFlush() {
    return flush;
  }

  public void setFlush(boolean flush) {
    this.flush = flush;
  }

  public boolean isUnseen() {
    return unseen;
  }

  public void setUnseen(boolean unseen) {
    this.unseen = unseen;
  }

  /**
   * A one-line text for log lines, without the password.
   */
  public String toSummary() {
    return storeProtocol + "://" + userName + "@" + mailServer + ":" + port + "/" + mailFolder;
  }

  /**
   * Accepts everything: EmailPollerRa.endpointActivation itself skips a spec without server or
   * protocol.
   */
  @Override
  public void validate() throws InvalidPropertyException {
  }

  @Override
  public ResourceAdapter getResourceAdapter() {
    return resourceAdapter;
  }

  @Override
  public void setResourceAdapter(ResourceAdapter resourceAdapter) {
    this.resourceAdapter = resourceAdapter;
  }
}
