package com.torneno.suite;

import com.torneno.common.config.AbstractConfiguration;

/**
 * Passwords keyed by the name of the bean that uses them, e.g. -Dconf.password.MyMailBean=secret.
 */
public class PasswordConfiguration extends AbstractConfiguration {
  public PasswordConfiguration() {
    super("conf.password");
  }

  public String getMailPollerPassword(String ejbName) {
    return getString(ejbName, null);
  }
}
