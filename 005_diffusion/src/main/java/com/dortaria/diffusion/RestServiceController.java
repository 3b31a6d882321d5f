/*
 * Registers the REST components in a PicoContainer during server setup. configureRestServices adds
 * a shared Jackson ObjectMapper and the client context, then reads the ServerConfig already held
 * by the container. For each web server that has a REST service config, it builds one
 * RestClientManager. For each HTTP service whose URL pattern matches gateway control or login, it
 * registers that group's services and hands them to a static mapper. The gateway path also needs a
 * RESTRegistry to be in the container before this runs.
 */
package com.dortaria.diffusion;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.internal.config.InternalRestApiType;
import com.dortaria.diffusion.api.internal.config.RestServiceConfigImpl;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.server.v4.RESTRegistry;
import com.dortaria.diffusion.rest.GatewayClientKeyMixin;
import com.dortaria.diffusion.rest.LoginRestServiceMapper;
import com.dortaria.diffusion.rest.LoginService;
import com.dortaria.diffusion.rest.LogoutService;
import com.dortaria.diffusion.rest.RestClientContextImpl;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.RestClientManagerImpl;
import com.dortaria.diffusion.rest.gateway.GatewayClientRequestRestService;
import com.dortaria.diffusion.rest.gateway.GatewayRestServiceMapper;
import com.dortaria.diffusion.rest.gateway.GetClientOperationDetailsService;
import com.dortaria.diffusion.rest.gateway.GetGatewayClientDetailsRestService;
import com.dortaria.diffusion.rest.gateway.GetServiceOperationDetailsService;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Controller for setting up the REST service infrastructure.
 */
@Immutable
public final class RestServiceController {

    /**
     * Only static methods are used, so no instances are made.
     */
    private RestServiceController() {
    }

    /**
     * Configures the rest services for every {@link HTTPServiceConfig}.
     * @param container container to add components to.
     */
    public static void configureRestServices(MutablePicoContainer container) {
        // The mixin applies GatewayClientKeyMixin's Jackson annotations to GatewayClientKey
        // without changing that class. JavaTimeModule adds java.time support. Turning off
        // WRITE_DATES_AS_TIMESTAMPS makes dates serialize as ISO-8601 strings rather than numbers.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.addMixIn(GatewayClientKey.class, GatewayClientKeyMixin.class);
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Added as an instance, so components that take an ObjectMapper receive this configured
        // one.
        container.addComponent(objectMapper);
        // Added as a class, so the container constructs it. It is fetched below for every web
        // server's RestClientManager.
        container.addComponent(RestClientContextImpl.class);

        // Get the server config to extract the rest endpoints and create a rest manager per web server.
        ServerConfig serverConfig = container.getComponent(ServerConfig.class);

        List<WebServerConfig> webServers = serverConfig.getWebServers();

        webServers.forEach((webServerConfig) -> {
            // The cast requires a RestServiceConfigImpl, since the code below reads its token
            // timeout and HTTP service list. A null config means the web server has no REST
            // service, and it is skipped.
            RestServiceConfigImpl restServiceConfigImpl = (RestServiceConfigImpl) webServerConfig.getRestServiceConfig();

            if (restServiceConfigImpl == null) {
                return;
            }

            // One manager per web server; that server's gateway and login services all receive
            // this same instance.
            RestClientManager restClientManager =
                new RestClientManagerImpl(container.getComponent(RestClientContextImpl.class),
                    restServiceConfigImpl.getSessionTokenTimeoutInMs());

            // The two checks are independent, so an HTTP service matching neither pattern
            // registers nothing.
            restServiceConfigImpl.getHttpServiceConfigs().forEach(httpServiceConfig -> {

                // If gateway related rest component, configure.
                if (InternalRestApiType.GATEWAY_CONTROL.getUrlPattern().equals(httpServiceConfig.getUrlPattern())) {
                    configureGatewayRestServices(container, restClientManager);
                }
                if (InternalRestApiType.LOGIN.getUrlPattern().equals(httpServiceConfig.getUrlPattern())) {
                    configureLoginRestServices(container, restClientManager);
                }
            });

        });
    }

    /**
     * Creates all the {@code GatewayRestServices} and initializes the {@link GatewayRestServiceMapper}.
     *
     * @param container container to add components to.
     * @param restClientManager rest client manager.
     */
    private static void configureGatewayRestServices(MutablePicoContainer container, RestClientManager restClientManager) {

        // The service implementations are looked up by their REST registry view
        RESTRegistry serviceImplementations =
            container.getComponent(RESTRegistry.class);

        // Each service is registered under a string key with three kinds of constructor argument:
        // the fixed manager, a DEFAULT parameter that the container resolves, and a fixed registry
        // entry. Only the details service gets the GATEWAY_CLIENT_DETAILS entry; the other three
        // all get GATEWAY_CLIENT_REQUEST. Chaining works because addComponent returns the
        // container.
        container.addComponent(
            "GatewayClientRequestRestService",
            GatewayClientRequestRestService.class,
            new ConstantParameter(restClientManager),
            ComponentParameter.DEFAULT,
            new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST)))
            .addComponent("GatewayClientDetailsRestService",
                GetGatewayClientDetailsRestService.class,
                new ConstantParameter(restClientManager),
                ComponentParameter.DEFAULT,
                new ConstantParameter(
                    serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_DETAILS)))
            .addComponent(
                "GatewayClientOperationDetailsService",
                GetClientOperationDetailsService.class,
                new ConstantParameter(restClientManager),
                ComponentParameter.DEFAULT,
                new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST)))
            .addComponent(
                "GetServiceOperationDetailsService",
                GetServiceOperationDetailsService.class,
                new ConstantParameter(restClientManager),
                ComponentParameter.DEFAULT,
                new ConstantParameter(serviceImplementations.get(RESTRegistry.RESTName.GATEWAY_CLIENT_REQUEST)));

        // Looks each service up by type, not by its string key, which makes the container
        // instantiate it. The mapper is initialized statically, so it keeps whichever instances it
        // receives.
        GatewayRestServiceMapper.initialize(
            container.getComponent(GatewayClientRequestRestService.class),
            container.getComponent(GetClientOperationDetailsService.class),
            container.getComponent(GetServiceOperationDetailsService.class),
            container.getComponent(GetGatewayClientDetailsRestService.class));
    }

    /**
     * Creates all the {@code LoginRestService}'s and initializes the {@link LoginRestServiceMapper}.
     *
     * @param container container to add components to.
     * @param restClientManager rest client manager.
     */
    private static void configureLoginRestServices(MutablePicoContainer container, RestClientManager restClientManager) {

        // LoginService takes the manager plus one container-resolved argument. LogoutService takes
        // only the manager.
        container.addComponent(
            "LoginService",
            LoginService.class,
            new ConstantParameter(restClientManager),
            ComponentParameter.DEFAULT)
            .addComponent(
                "LogoutService",
                LogoutService.class,
                new ConstantParameter(restClientManager));

        // Fetches both services by type and passes them to the static login mapper.
        LoginRestServiceMapper.initialize(
            container.getComponent(LoginService.class),
            container.getComponent(LogoutService.class));
    }

}
