/*
 * Gives a JWS verification key selector for a token's issuer, but only if that issuer is in a
 * trusted list built once at construction from Config: the listed issuers plus, when enabled and
 * non-empty, the STS URL. For a trusted issuer, a RemoteJWKSet aimed at the issuer's
 * /.well-known/jwks.json is made on first request and cached in a map, so later requests for that
 * issuer reuse it. Untrusted issuers and issuer strings that fail to parse as URLs both end as
 * OauthAuthenticationFailedException.
 */
package com.renrilin.security.rest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OAuthRemoteKeyResolver implements IOAuthKeySourceResolver {
  private static final Logger log = LoggerFactory.getLogger(OAuthRemoteKeyResolver.class);
  /**
   * Resolved against the issuer URL with new URL(base, spec); because it starts with "/", it
   * replaces the issuer's whole path, so an issuer whose path is /tenant yields host plus
   * /.well-known/jwks.json with /tenant dropped.
   */
  final static String WELL_KNOWN_REMOTE_KEY_SUFFIX = "/.well-known/jwks.json";
  /**
   * Filled lazily on first use of an issuer; guarded by this resolver's lock in getRemoteJWKSource.
   */
  private final Map<String, RemoteJWKSet<SecurityContext>> remoteIssuerJWKSetMap;
  /**
   * Filled only in the constructor and only read afterwards; matching is exact string equality.
   */
  private final List<String> trustedIssuers;
  
  public static final class Config {
    private final ImmutableList<String> trustedIssuers;
    /**
     * When true, the STS URL is added as a trusted issuer, provided it is neither null nor empty.
     */
    private final boolean isStsTrustedIssuer;
    private final String stsUrl;
    
    public Config(final ImmutableList<String> trustedIssuers, final boolean isStsTrustedIssuer, final String stsUrl) {
      this.stsUrl = stsUrl;
      // The issuer list must be non-null, while stsUrl may be null and is checked only when STS
      // trust is enabled.
      this.trustedIssuers = Objects.requireNonNull(trustedIssuers);
      this.isStsTrustedIssuer = isStsTrustedIssuer;
    }
    
    ImmutableList<String> getTrustedIssuers() {
      return trustedIssuers;
    }
    
    boolean isStsTrustedIssuer() {
      return isStsTrustedIssuer;
    }
    
    String getStsUrl() {
      return stsUrl;
    }
  }
  
  @Inject
  OAuthRemoteKeyResolver(final Config config) {
    Objects.requireNonNull(config);
    remoteIssuerJWKSetMap = new HashMap<>();
    trustedIssuers = new ArrayList<>();
    // Runs after both collections exist, since registerTrustedIssuers adds to the list.
    registerTrustedIssuers(config);
  }
  
  @Override
  public JWSVerificationKeySelector<SecurityContext> getKeySelector(final String issuer,
                                                                    final JWSAlgorithm jwsAlgorithm)
      throws OauthAuthenticationFailedException {
    // The trust check comes before any URL parsing, so an untrusted issuer never adds an entry to
    // the cache.
    if (!isTrustedIssuer(issuer)) {
      throw new OauthAuthenticationFailedException("Issuer is not trusted " + issuer);
    }
    try {
      // A new selector is built on each call, but the RemoteJWKSet inside it is the cached one
      // shared by all callers for that issuer.
      return new JWSVerificationKeySelector<>(jwsAlgorithm, getRemoteJWKSource(issuer));
    } catch (MalformedURLException e) {
      log.trace("Unable to parse token. Issuer URL invalid", e);
      throw new OauthAuthenticationFailedException("Issuer URL invalid " + issuer, e);
    }
  }
  
  /**
   * Synchronized because the HashMap is not thread-safe and the check-then-put must be atomic;
   * otherwise two threads could each build a set for the same issuer. A malformed issuer throws
   * before the put, so it is never cached and fails the same way on each call.
   */
  private synchronized RemoteJWKSet<SecurityContext> getRemoteJWKSource(final String issuer) throws MalformedURLException {
    if (!remoteIssuerJWKSetMap.containsKey(issuer)) {
      final URL issuerUrl = new URL(new URL(issuer), WELL_KNOWN_REMOTE_KEY_SUFFIX);
      remoteIssuerJWKSetMap.put(issuer, new RemoteJWKSet<SecurityContext>(issuerUrl));
      log.info("Registering issuer: {} with url: '{}'.", issuer, issuerUrl);
    } else {
      log.trace("Issuer {} is already registered.", issuer);
    }
    return remoteIssuerJWKSetMap.get(issuer);
  }
  
  private Boolean isTrustedIssuer(final String issuer) {
    if (trustedIssuers.contains(issuer)) {
      log.trace("As of now, we trust the following token issuer: {}.", issuer);
      return true;
    } else {
      log.trace("As of now, we do NOT trust the following token issuer: {}.", issuer);
      return false;
    }
  }
  
  private void registerTrustedIssuers(final Config config) {
    trustedIssuers.addAll(config.getTrustedIssuers());
    if (config.isStsTrustedIssuer()) {
      final String stsUrlProperty = config.getStsUrl();
      // With a null or empty STS URL only a warning is logged, and just the listed issuers stay
      // trusted.
      if (stsUrlProperty != null && !stsUrlProperty.equals("")) {
        trustedIssuers.add(stsUrlProperty);
      } else {
        log.warn("Configured to trust tokens issued from STS, but no sts URL is configured.");
      }
    }
  }
  
  /**
   * Package-private counts, of cached issuers and of trusted entries, for checking state from
   * within the package.
   */
  int getRemoteIssuerMapSize() {
    return remoteIssuerJWKSetMap.size();
  }
  
  int getTrustedIssuersSize() {
    return trustedIssuers.size();
  }
  
}
