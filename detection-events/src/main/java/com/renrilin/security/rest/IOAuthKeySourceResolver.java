package com.renrilin.security.rest;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;

/**
 * Maps an asserted token issuer to the keys used to verify that token's signature.
 */
public interface IOAuthKeySourceResolver {

  /**
   * Resolve the key source location for the input issuer. This issuer will provide the means to verify that the oauth
   * bearer token is valid.
   * 
   * @param issuer
   *          The OAuth issuer as asserted on the bearer token.
   * @param jWSHeaderAlgorithm
   *          The signing algorithm from the token header.
   * @return
   *         The Source of keys to verify the token with.
   * @throws JOSEException
   *           When the key source cannot be resolved.
   * @throws OauthAuthenticationFailedException
   *           When the input issuer does not exist within trusted issuers.
   */
  JWSVerificationKeySelector<SecurityContext> getKeySelector(String issuer, JWSAlgorithm jWSHeaderAlgorithm)
      throws JOSEException, OauthAuthenticationFailedException;

}
