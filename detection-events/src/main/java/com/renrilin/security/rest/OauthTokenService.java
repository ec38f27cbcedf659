/*
 * Turns an HTTP Authorization header into verified JWT claims: processBearerAuthHeader checks for
 * a case-insensitive "Bearer " prefix, strips it, parses the rest as a signed JWT, reads its
 * issuer, gets a key selector for that issuer and the header's algorithm from the resolver, and
 * has a DefaultJWTProcessor verify the token. A wrong scheme, an unparsable token, a missing or
 * untrusted issuer and a failed verification all end as OauthAuthenticationFailedException.
 * getScopeClaims then reads the "scope" claim of verified claims into a set of strings.
 */
package com.renrilin.security.rest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.text.ParseException;
import java.util.Objects;

public final class OauthTokenService implements IOauthTokenService {
  private static final Logger log = LoggerFactory.getLogger(OauthTokenService.class);
  private static final String AUTH_METHOD = "Bearer ";
  private static final String SCOPE = "scope";
  private final IOAuthKeySourceResolver sourceResolver;

  @Inject
  OauthTokenService(final IOAuthKeySourceResolver sourceResolver) {
    this.sourceResolver = Objects.requireNonNull(sourceResolver);
  }
  
  @Override
  public JWTClaimsSet processBearerAuthHeader(final String authHeader) throws OauthAuthenticationFailedException {
    if (!isBearerAuthMethod(authHeader)) {
      throw new OauthAuthenticationFailedException("Failed to parse auth header.");
    }
    // Trims first because isBearerAuthMethod accepts leading and trailing whitespace; only the
    // prefix length is used, so any letter case works, e.g. "  bearer abc " becomes "bearer abc",
    // and substring(7) gives "abc".
    final String token = authHeader.trim().substring(AUTH_METHOD.length()).trim();
    return validateToken(token);
  }

  @Override
  public boolean isBearerAuthMethod(final String authHeader) {
    if (authHeader == null) {
      log.debug("No auth header provided.");
      return false;
    } else if (!authHeader.toLowerCase().trim().startsWith(AUTH_METHOD.toLowerCase())) {
      log.debug("Auth header type is not {}.", AUTH_METHOD);
      return false;
    }
    return true;
  }
  
  @Override
  public ImmutableSet<String> getScopeClaims(final JWTClaimsSet claims) {
    try {
      // A scope claim that is not a list of strings makes getStringListClaim throw ParseException,
      // which is handled below as no scopes.
      if (claims == null || claims.getStringListClaim(SCOPE) == null) {
        return ImmutableSet.of();
      }
      return ImmutableSet.copyOf(claims.getStringListClaim(SCOPE));
    } catch (ParseException e) {
      log.debug("Received a claims set with poorly formed scopes. Continuing with \"no scope claims\" asserted.");
      return ImmutableSet.of();
    }
  }
  
  private JWTClaimsSet validateToken(final String token) throws OauthAuthenticationFailedException {
    log.trace("Validating claims on JWE (OAuth bearer token).");
    try {
      final SignedJWT jwt = SignedJWT.parse(token);
      // The issuer is read from the still unverified claims only to choose which keys to verify
      // with; the signature is checked by process below.
      final String issuer = jwt.getJWTClaimsSet().getIssuer();
      if (issuer == null) {
        throw new OauthAuthenticationFailedException("No issuer on token. Required.");
      }

      final DefaultJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();
      // An untrusted issuer makes the resolver throw OauthAuthenticationFailedException, which
      // passes straight out of this method.
      jwtProcessor.setJWSKeySelector(sourceResolver.getKeySelector(issuer, jwt.getHeader().getAlgorithm()));
      
      // No security context is passed; process checks the signature with keys from the selector
      // and applies the processor's default claim checks, such as expiry.
      final JWTClaimsSet claims = jwtProcessor.process(jwt, null);
      log.trace("Verified token with the following claims: {}.", claims);
      return claims;
    } catch (ParseException e) {
      log.trace("Unable to parse token", e);
      throw new OauthAuthenticationFailedException("Unable to parse token.");
    } catch (JOSEException | BadJOSEException e) {
      log.infoWithDebugStack("Unable to verify token claims", e);
      throw new OauthAuthenticationFailedException("Unable to verify token claims.");
    }
  }
  
}
