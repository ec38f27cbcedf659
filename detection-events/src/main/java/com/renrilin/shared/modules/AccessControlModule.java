/*
 * Binds OAuth token handling in a Guice private module: a Config built from three restart-only
 * properties is bound, the token service and remote key resolver are created eagerly, and only the
 * token service leaves the module.
 */
package com.renrilin.shared.modules;

import com.renrilin.security.rest.IOAuthKeySourceResolver;
import com.renrilin.security.rest.IOauthTokenService;
import com.renrilin.security.rest.OAuthRemoteKeyResolver;
import com.renrilin.security.rest.OAuthRemoteKeyResolver.Config;
import com.renrilin.security.rest.OauthTokenService;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringListProperty;
import com.renrilin.utils.properties.StringProperty;
import com.google.common.collect.ImmutableList;
import com.google.inject.PrivateModule;

public final class AccessControlModule extends PrivateModule {

    @PropertyContainer
    public static final class AccessControlProperties {
        @Property(name = "c42.sts.url", defaultValue = "", requiresRestart = true )
        @PropertyDescription("The base url for the STS service. This property is passed to the client.")
        public static final StringProperty STS_URL = StringProperty.create();

        @Property(name = "c42.trusted.token.issuers", defaultValue = "", requiresRestart = true )
        @PropertyDescription("A comma separate string of trusted token issuers.")
        static final StringListProperty TRUSTED_ISSUERS = StringListProperty.usingCommaDelimiter();

        @Property(name = "c42.is.sts.trusted.issuer", defaultValue = "true", requiresRestart = true)
        @PropertyDescription("Do we trust tokens issued from the c42.sts.url property?")
        static final BooleanProperty IS_STS_TRUSTED_ISSUER = BooleanProperty.create();

        static Config getOauthTokenServiceConfig(){
            // Property values are read once, when configure runs, and the issuer list is copied
            // into an ImmutableList, so the Config keeps whatever the properties held at injector
            // creation.
            return new Config(ImmutableList.copyOf(TRUSTED_ISSUERS.getValue()), IS_STS_TRUSTED_ISSUER.getValue(), STS_URL.getValue());
        }
    }

    @Override
    protected void configure() {
        bind(Config.class).toInstance(AccessControlProperties.getOauthTokenServiceConfig());
        // asEagerSingleton makes Guice build the service when the injector is created, so
        // construction failures show at startup instead of on first use.
        bind(IOauthTokenService.class).to(OauthTokenService.class).asEagerSingleton();
        bind(IOAuthKeySourceResolver.class).to(OAuthRemoteKeyResolver.class).asEagerSingleton();

        // Config and IOAuthKeySourceResolver stay private, yet bindings inside this module can
        // still be injected with them.
        expose(IOauthTokenService.class);

    }

}
