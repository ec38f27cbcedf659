package com.renrilin.security.rest;

import com.google.common.collect.ImmutableList;
import com.nimbusds.jose.JWSAlgorithm;
import org.junit.jupiter.api.Test;

import java.net.MalformedURLException;

import static org.junit.jupiter.api.Assertions.*;

class OAuthRemoteKeyResolverTest {

	@Test
	void malformedTrustedIssuerUrlIsRefusedWithTheMalformedUrlAsCause() {
		OAuthRemoteKeyResolver resolver = new OAuthRemoteKeyResolver(
				new OAuthRemoteKeyResolver.Config(ImmutableList.of("not a url"), false, ""));

		OauthAuthenticationFailedException e = assertThrows(OauthAuthenticationFailedException.class,
				() -> resolver.getKeySelector("not a url", JWSAlgorithm.RS256));

		assertInstanceOf(MalformedURLException.class, e.getCause());
	}
}
