/*
 * Runs IOauthTokenService, wired by AccessControlModule through Guice, against a real JWKS
 * endpoint served by a local HTTP server, and checks which bearer tokens it accepts. The module
 * reads its trusted issuers and STS settings from system properties when an injector is built.
 * Each test therefore sets the properties before creating the service, and they are cleared
 * afterwards because system properties are shared by the whole JVM. Tokens are minted by token()
 * with either the served key or a freshly generated one.
 */
package com.renrilin.shared.modules;

import com.renrilin.security.rest.IOauthTokenService;
import com.renrilin.security.rest.OauthAuthenticationFailedException;
import com.google.inject.Guice;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class AccessControlModuleTest {

	private static final String TRUSTED_ISSUERS = "c42.trusted.token.issuers";
	private static final String STS_URL = "c42.sts.url";
	private static final String IS_STS_TRUSTED = "c42.is.sts.trusted.issuer";

	private static HttpServer server;
	private static String issuer;
	private static RSAKey servedKey;
	private IOauthTokenService service;

	@BeforeAll
	static void startJwksServer() throws Exception {
		// The key ID "k1" goes into each token header, and the refused-signature test reuses it so
		// that only the key material differs.
		servedKey = new RSAKeyGenerator(2048).keyID("k1").generate();
		byte[] jwks = new JWKSet(servedKey.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, and the issuer URL is then built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/.well-known/jwks.json", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, jwks.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(jwks);
			}
		});
		server.start();
		issuer = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopJwksServer() {
		server.stop(0);
	}

	@BeforeEach
	void setUp() {
		// The space after the comma and the unrelated first entry check that the local issuer is
		// still found inside a list.
		System.setProperty(TRUSTED_ISSUERS, "https://other.example.com, " + issuer);
		service = Guice.createInjector(new AccessControlModule()).getInstance(IOauthTokenService.class);
	}

	@AfterEach
	void clearProperties() {
		System.clearProperty(TRUSTED_ISSUERS);
		System.clearProperty(STS_URL);
		System.clearProperty(IS_STS_TRUSTED);
	}

	@Test
	void tokenSignedWithServedKeyOfTrustedIssuerIsAcceptedWithItsScopes() throws Exception {
		JWTClaimsSet claims = service.processBearerAuthHeader("Bearer " + token(servedKey, issuer));

		assertEquals(issuer, claims.getIssuer());
		assertEquals("agent-7", claims.getSubject());
		assertEquals(Set.of("security.read", "security.write"), service.getScopeClaims(claims));
	}

	@Test
	void headerWithLeadingWhitespaceIsAccepted() throws Exception {
		assertEquals("agent-7", service.processBearerAuthHeader("  Bearer " + token(servedKey, issuer)).getSubject());
	}

	@Test
	void untrustedIssuerWrongSignatureAndOtherSchemeAreRefused() throws Exception {
		RSAKey otherKey = new RSAKeyGenerator(2048).keyID("k1").generate();

		// The issuer at port 1 is not in the trusted list.
		assertThrows(OauthAuthenticationFailedException.class,
				() -> service.processBearerAuthHeader("Bearer " + token(servedKey, "http://127.0.0.1:1")));
		// Same key ID but a different key, so the signature check fails.
		assertThrows(OauthAuthenticationFailedException.class,
				() -> service.processBearerAuthHeader("Bearer " + token(otherKey, issuer)));
		// Only the Bearer scheme is accepted.
		assertThrows(OauthAuthenticationFailedException.class,
				() -> service.processBearerAuthHeader("Basic " + token(servedKey, issuer)));
		assertThrows(OauthAuthenticationFailedException.class, () -> service.processBearerAuthHeader("Bearer not-a-jwt"));
	}

	@Test
	void stsUrlIsTrustedOnlyWhenThePropertySaysSo() throws Exception {
		// An empty trusted list leaves the STS URL as the only way the local issuer can be
		// trusted.
		System.setProperty(TRUSTED_ISSUERS, "");
		System.setProperty(STS_URL, issuer);
		IOauthTokenService stsTrusted = Guice.createInjector(new AccessControlModule()).getInstance(IOauthTokenService.class);
		// This is set only after the first service is built, since the property is read at
		// injector creation; while it is unset, the STS URL is trusted.
		System.setProperty(IS_STS_TRUSTED, "false");
		IOauthTokenService stsNotTrusted = Guice.createInjector(new AccessControlModule()).getInstance(IOauthTokenService.class);
		String header = "Bearer " + token(servedKey, issuer);

		assertEquals(issuer, stsTrusted.processBearerAuthHeader(header).getIssuer());
		assertThrows(OauthAuthenticationFailedException.class, () -> stsNotTrusted.processBearerAuthHeader(header));
	}

	/**
	 * Signs with RS256 using the given key and its key ID; the scope claim is a list, which
	 * getScopeClaims returns as a set.
	 */
	private static String token(RSAKey key, String iss) throws Exception {
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(iss).subject("agent-7")
				.claim("scope", List.of("security.read", "security.write")).build();
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}
}
