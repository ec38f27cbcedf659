package com.renrilin.security.rest;

import com.google.common.collect.ImmutableSet;
import com.nimbusds.jwt.JWTClaimsSet;

/**
 * Turns an Authorization header into verified JWT claims and reads the scopes from them.
 */
public interface IOauthTokenService {
  
  /**
   * Process and verify an http Authorization header.
   * 
   * @param authHeader
   *          Value of the Authorization header.
   * @return
   *         The token claims, once validated.
   * @throws OauthAuthenticationFailedException
   *           When verification fails.
   */
  JWTClaimsSet processBearerAuthHeader(String authHeader) throws OauthAuthenticationFailedException;
  
  /**
   * Evaluate the auth header and determine if we are processing a Bearer OAuth token.
   * 
   * @param authHeader
   *          Value of the auth header.
   * @return
   *         True, if the auth header value resolves to a OAuth bearer token.
   */
  boolean isBearerAuthMethod(String authHeader);
  
  /**
   * Get the scope claims.
   * 
   * @param claims
   *          Token claims to parse scopes from.
   * @return
   *         Set of scopes as asserted on the claims.
   */
  ImmutableSet<String> getScopeClaims(JWTClaimsSet claims);
  
}
