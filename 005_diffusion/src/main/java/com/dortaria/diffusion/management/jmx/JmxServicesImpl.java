/*
 * Answers a JMX fetch request synchronously by serialising the matching MBeans to CBOR and putting
 * the bytes into a response keyed by this server's name. Serialisation failures become an
 * INVALID_DATA entry under the same key, and whenever the method returns, its future is already
 * complete.
 */
package com.dortaria.diffusion.management.jmx;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.management.MalformedObjectNameException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Command service handler.
 *
 */
@ThreadSafe
public class JmxServicesImpl implements JmxServices {
    private static final Logger LOG = I18nLogger.getLogger(JmxServices.class);

    private final ServerConfig serverConfig;
    private final JmxToCborSerialiser jmxSerialisationUtil;

    /**
     * Constructor.
     *
     * @param serverConfig
     */
    public JmxServicesImpl(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        // The public constructor builds its own serialiser; the package-private one takes a
        // serialiser supplied by the caller.
        this.jmxSerialisationUtil = new JmxToCborSerialiser(serverConfig);
    }

    JmxServicesImpl(ServerConfig serverConfig, JmxToCborSerialiser jmxSerialisationUtil) {
        this.serverConfig = serverConfig;
        this.jmxSerialisationUtil = jmxSerialisationUtil;
    }

    @Override
    public CompletableFuture<JmxFetchResponse> fetchJmxValues(
            Object session,
            JmxFetchRequest command) {
        JmxFetchResponse response = new JmxFetchResponse();
        String serverName = serverConfig.getServerName();
        try {
            IBytes ibytes = jmxSerialisationUtil.serialiseJmxBeans(command.getObjectNames());
            response.put(serverName, ibytes);
        } catch (MalformedObjectNameException e) {
            // A malformed pattern is reported only in the response, while an IOException is also
            // logged together with the request.
            response.put(serverName, ErrorReason.INVALID_DATA);
        } catch (IOException e) {
            response.put(serverName, ErrorReason.INVALID_DATA);
            LOG.error("Fatal error serialising MBeans matching {}", command, e);
        }
        return CompletableFuture.completedFuture(response);
    }
}
