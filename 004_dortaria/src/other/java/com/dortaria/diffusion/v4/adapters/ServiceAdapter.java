/*
 * Picks the wire format for outgoing service requests, responses and errors from the peer's
 * protocol version, and routes incoming requests to per-service listeners. addService looks up the
 * serialisers for a service definition and stores a V4CommandServiceListener under the
 * definition's ID. handleRequest later finds that listener by the header's service ID, or answers
 * with a service-unsupported error. Peers at protocol 9 or later get messages from the
 * ServiceMessage factory methods, while older peers get a Protocol4ServiceMessage. Subclasses
 * supply sendMessage, the transport that all three send methods end in.
 */
package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.serialisers.SerialiserVersionLookup;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.diffusion.v4.services.V4CommandServiceListener;
import com.dortaria.diffusion.v4.services.V4ServiceContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;

/**
 * Adapter for V5 service handling of V4 messages
 *
 * @param <E>
 * @param <S>
 */
public abstract class ServiceAdapter<E extends S, S> {

    private static final Logger LOG =
        I18nLogger.getLogger(ServiceAdapter.class);

    private final SerialiserVersionLookup serialiserLookup;
    private final SerialisationContext serialisers;
    private final Serialiser<CommandError> errorSerialiser;
    /**
     * Keyed by service ID. Because it is a ConcurrentHashMap, putIfAbsent in addService is atomic,
     * so if two registrations race for one ID only the first listener is kept.
     */
    private final ConcurrentMap<Integer, ServiceAdapter.Listener<E>>
        serviceListeners = new ConcurrentHashMap<>();
    private final V4ServiceContext<E> serviceContext;

    /**
     * Constructor
     *
     * @param serialiserLookup
     * @param serialisers
     * @param serviceContext
     */
    protected ServiceAdapter(
        SerialiserVersionLookup serialiserLookup,
        SerialisationContext serialisers,
        V4ServiceContext<E> serviceContext) {
        super();
        this.serialiserLookup = serialiserLookup;
        this.serialisers = serialisers;
        this.serviceContext = serviceContext;
        // Fetched once here and shared by sendError and parseError, so errors are written and read
        // with the same serialiser instance.
        this.errorSerialiser = serialisers.serialiserFor(CommandError.class);
    }

    /**
     * @param recipient
     * @param protocolVersion
     * @param header
     * @param commandSerialiser
     * @param command
     */
    public final <C> void sendRequest(
        Sender recipient,
        ProtocolVersion protocolVersion,
        CommandHeader header,
        Serialiser<? super C> commandSerialiser,
        C command) {

        ServiceMessage message;
        // For a peer below protocol 9, the else branch builds a Protocol4ServiceMessage in REQUEST
        // mode. Its body is the service ID, the mode byte, the conversation ID and then the
        // serialised command, and the two V4 header bytes are written before it.
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_9_VERSION)) {
            message = ServiceMessage.createRequest(header, commandSerialiser, command);
        } else {
            message =
                new Protocol4ServiceMessage(
                    ServiceMessage.Mode.REQUEST,
                    header,
                    commandSerialiser,
                    command);
        }

        // The header is passed along with the message so that subclasses can use the service and
        // conversation IDs without parsing the message again.
        sendMessage(recipient, message, header);
    }

    /**
     * @param recipient
     * @param protocolVersion
     * @param header
     * @param commandSerialiser
     * @param command
     */
    public final <C> void sendResponse(
        Sender recipient,
        ProtocolVersion protocolVersion,
        CommandHeader header,
        Serialiser<? super C> commandSerialiser,
        C command) {

        ServiceMessage message;
        // Same version split as sendRequest, but it uses the response factory method or RESPONSE
        // mode, so the receiving side can tell replies from new requests.
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_9_VERSION)) {
            message = ServiceMessage.createResponse(header, commandSerialiser, command);
        } else {
            message =
                new Protocol4ServiceMessage(
                    ServiceMessage.Mode.RESPONSE,
                    header,
                    commandSerialiser,
                    command);
        }
        sendMessage(recipient, message, header);
    }

    /**
     * @param recipient
     * @param protocolVersion
     * @param header
     * @param error
     */
    public final void sendError(
        Sender recipient,
        ProtocolVersion protocolVersion,
        CommandHeader header,
        CommandError error) {

        // Logged before the message is built, so the error and recipient still appear in the log
        // if serialisation throws a ServiceException.
        LOG.debug("Sending error {} to {}", error, recipient);

        ServiceMessage message;
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_9_VERSION)) {
            // Errors always use the adapter's own errorSerialiser rather than a caller-supplied
            // one, in both protocol branches.
            message = ServiceMessage.createError(header, errorSerialiser, error);
        } else {
            message =
                new Protocol4ServiceMessage(
                    ServiceMessage.Mode.ERROR,
                    header,
                    errorSerialiser,
                    error);
        }
        sendMessage(recipient, message, header);
    }

    /**
     * @param recipient
     * @param message
     * @param header
     */
    protected abstract void sendMessage(Sender recipient, ServiceMessage message, CommandHeader header);

    /**
     * @param input
     * @return the error
     * @throws IOException
     */
    protected final CommandError parseError(InputStream input)
        throws IOException {

        // Reads a CommandError using the serialiser that sendError writes with. The stream must
        // already be positioned at the error body.
        return errorSerialiser.read(input);
    }

    /**
     * @param definition
     * @param service
     * @return true if the service was added.
     */
    public final <C, R> boolean addService(
        ServiceDefinition<C, R> definition,
        CommandService<C, R, S> service) {

        // Serialisers are chosen for a Java client at the current protocol version, not per peer.
        // In the pair, the first element is the command serialiser class and the second is the
        // response serialiser class.
        Pair<Class<? extends Serialiser<C>>, Class<? extends Serialiser<R>>>
            versioned = serialiserLookup
                .serialisersFor(
                    definition,
                    ClientSummary.ClientType.JAVA,
                    ProtocolVersion.CURRENT_VERSION.asByte());

        Serialiser<C> commandSerialiser =
            serialisers.getInstance(versioned.getFirst());
        Serialiser<R> responseSerialiser =
            serialisers.getInstance(versioned.getSecond());

        // If a listener already exists for this ID, the existing one stays in place and the newly
        // built listener is dropped. A second addService call for the same definition ID therefore
        // returns false and does not replace the first service.
        ServiceAdapter.Listener<E> previousListener =
            serviceListeners
                .putIfAbsent(
                    definition.getID(),
                    new V4CommandServiceListener<>(
                        service,
                        commandSerialiser,
                        responseSerialiser,
                        this,
                        serviceContext));

        return previousListener == null;
    }

    /**
     * @param source sender of the request.
     * @param header the command header
     * @param input the command content
     * @throws IOException
     */
    protected final void handleRequest(
        E source,
        CommandHeader header,
        InputStream input)
        throws IOException {

        // A null result means that no service was registered for this ID through addService.
        ServiceAdapter.Listener<E> serviceListener =
            serviceListeners.get(header.getServiceID());

        if(serviceListener != null) {
            serviceListener.onMessage(source, header, input);
        } else {
            // Unknown service IDs are not thrown back to the caller. Instead, an error reply is
            // sent to the source.
            sendErrorServiceUnsupported(source, header);
        }
    }

    /**
     * Handles an incoming V4 request, deserialises and dispatches to the
     * appropriate service implementation.
     *
     * @param source sender of the request
     * @param clientType
     * @param header the command header
     * @param input the command content
     * @throws IOException
     */
    protected final void handleRequest(
        E source,
        ClientSummary.ClientType clientType,
        CommandHeader header,
        InputStream input)
        throws IOException {

        // This variant first checks that serialisers exist for the service ID, the client type and
        // the source's protocol version byte. A registered service can therefore still be rejected
        // here when that client type or version has no serialisers, before any listener lookup
        // happens.
        if(serialiserLookup
            .hasSerialisersFor(
                header.getServiceID(),
                clientType,
                serviceContext.getProtocolVersion(source).asByte())) {

            // Once the check passes, dispatch goes through the three-argument overload, which can
            // still reply unsupported if no listener is registered.
            this.handleRequest(source, header, input);
        } else {
            sendErrorServiceUnsupported(source, header);
        }
    }

    /**
     * @param source sender of the request
     * @param header header of the request
     */
    private void sendErrorServiceUnsupported(
        final E source,
        final CommandHeader header) {

        // The reply goes to the recipient and protocol version that the service context resolves
        // for the source. An old-protocol source therefore receives a Protocol4ServiceMessage in
        // ERROR mode.
        final int serviceID = header.getServiceID();
        LOG.warn("COMMAND_ERROR_SERVICE_UNSUPPORTED", serviceID, source);
        // The error is a COMMUNICATION_FAILURE carrying the localised unsupported-service text,
        // with the service ID and the source as its arguments.
        sendError(
            serviceContext.getRecipient(source),
            serviceContext.getProtocolVersion(source),
            header,
            CommandError.create(
                CommandError.ErrorType.COMMUNICATION_FAILURE,
                I18nUtils.getText("COMMAND_ERROR_SERVICE_UNSUPPORTED"),
                serviceID,
                source));
    }

    /**
     * @param <T>
     */
    public interface Listener<T> {

        /**
         * @param source
         * @param header
         * @param input
         * @throws IOException
         */
        void onMessage(
            T source,
            CommandHeader header,
            InputStream input)
                throws IOException;
    }
}
