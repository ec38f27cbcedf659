/*
 * Checks two behaviours of OAuthRemoteKeyResolver built from a Config holding a trusted issuer
 * list. A trusted issuer that is not a valid URL is refused, with the URL parse failure kept as
 * the cause. First lookups for one issuer that race each other all receive the same key source,
 * and only one map entry is created.
 */
package com.renrilin.security.rest;

import com.google.common.collect.ImmutableList;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;
import org.junit.jupiter.api.Test;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

	@Test
	void concurrentFirstCallsForAnIssuerShareOneKeySet() throws Exception {
		String issuer = "http://127.0.0.1:1";
		// All eight tasks wait on the barrier, so their first calls to getKeySelector start
		// together; repeating this over 200 fresh resolvers gives the race many chances to show.
		int threads = 8;
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		try {
			for (int round = 0; round < 200; round++) {
				OAuthRemoteKeyResolver resolver = new OAuthRemoteKeyResolver(
						new OAuthRemoteKeyResolver.Config(ImmutableList.of(issuer), false, ""));
				CyclicBarrier gate = new CyclicBarrier(threads);
				List<Future<JWKSource<SecurityContext>>> sources = new ArrayList<>();
				for (int i = 0; i < threads; i++) {
					sources.add(pool.submit(() -> {
						gate.await();
						return resolver.getKeySelector(issuer, JWSAlgorithm.RS256).getJWKSource();
					}));
				}
				JWKSource<SecurityContext> first = sources.get(0).get();
				for (Future<JWKSource<SecurityContext>> source : sources) {
					assertSame(first, source.get(), "round " + round);
				}
				// One entry after eight concurrent calls shows that none of them stored a second
				// key set for the same issuer.
				assertEquals(1, resolver.getRemoteIssuerMapSize());
			}
		} finally {
			pool.shutdownNow();
		}
	}
}
