/*
 * Wraps Spring Security's thread-bound holder, so the context it reads and sets belongs to the
 * calling thread.
 */
package com.torneno.security.auth;

import java.util.Collections;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Reads and sets the Spring Security context of the current thread.
 */
public final class SpringSecurityContextHelper {

  private SpringSecurityContextHelper() {}

  public static SecurityContext getSpringSecurityContext() {
    return SecurityContextHolder.getContext();
  }

  public static void setSpringSecurityContext(SecurityContext ctx) {
    SecurityContextHolder.setContext(ctx);
  }

  /**
   * Sets a context authenticated as the given user.
   */
  public static void setSpringSecurityContextLazy(String userName) {
    // A new context is filled and installed, rather than changing the current one, so a context
    // object handed out earlier keeps its own authentication.
    SecurityContext ctx = SecurityContextHolder.createEmptyContext();
    // The token is marked authenticated with null credentials and no authorities, so no password
    // is checked and the user gets no roles.
    ctx.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(userName, null, Collections.emptyList()));
    SecurityContextHolder.setContext(ctx);
  }
}
