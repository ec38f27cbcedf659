/*
 * Checked failure for OAuth checks; its constructors are package-private, so only this package
 * creates it.
 */
package com.renrilin.security.rest;

public class OauthAuthenticationFailedException extends Exception {
  
  OauthAuthenticationFailedException(final String msg) {
    super(msg);
  }
  
  OauthAuthenticationFailedException(final String msg, final Throwable t) {
    super(msg, t);
  }
  
}
