/*
 * Encodes a gateway response as one byte for the type of the request it answers, followed by a
 * body whose layout depends on that type, and decodes it back. write and readUnchecked switch on
 * the same type and must keep each body's fields in the same order. Several types share one
 * layout: the plain and per-service forms of configuration, operations, operation detail and
 * invocation. checkSupported runs on both paths, so an instance built with supportsServices false
 * refuses every type whose needsServiceSupport is true. Status bodies go to two sub-serialisers,
 * and service details use the helpers of GatewayRequestSerialiser.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperation;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperationDetail;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationResponse;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceType;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesResponse;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceResponse;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItemSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayResponse}: one byte for the type of the
 * request answered, then the fields of the response of that type. This
 * format carries the responses to the requests that do not need service
 * support; {@link Protocol24GatewayResponseSerialiser} carries all of them.
 */
@Immutable
@CommandSerialiser(spec = "gateway-response", valueType = GatewayResponse.class)
public class GatewayResponseSerialiser extends AbstractSerialiser<GatewayResponse> {

    /**
     * Cached constants, indexed by the type byte. The wire value is the ordinal, so reordering or
     * inserting constants in GatewayRequestType changes the byte of every later type; for example,
     * ADD_SERVICE is ordinal 5.
     */
    private static final GatewayRequestType[] TYPES = GatewayRequestType.values();

    /**
     * theStatusSerialiser handles GET_STATUS bodies and theServiceStatusSerialiser handles
     * GET_SERVICE_STATUS bodies. The second one's createResponse override gives every response it
     * reads the type GET_SERVICE_STATUS.
     */
    private final GetStatusResponseSubSerialiser theStatusSerialiser;
    private final GetStatusResponseSubSerialiser theServiceStatusSerialiser;
    /**
     * Fixed at construction. The public constructor sets it false; only the protected constructor
     * can set it true, as Protocol24GatewayResponseSerialiser does. checkSupported reads it.
     */
    private final boolean supportsServices;

    /**
     * Constructor.
     *
     * @param statusItemSerialiser the status item serialiser
     */
    public GatewayResponseSerialiser(GatewayStatusItemSerialiser statusItemSerialiser) {
        // Defaults to the format without service support, which refuses responses of every type
        // from ADD_SERVICE through INVOKE_SERVICE_OPERATION.
        this(statusItemSerialiser, false);
    }

    /**
     * Constructor.
     *
     * @param statusItemSerialiser the status item serialiser
     * @param supportsServices true if the format carries the responses to
     *        the requests that need service support
     */
    protected GatewayResponseSerialiser(
        GatewayStatusItemSerialiser statusItemSerialiser,
        boolean supportsServices) {
        // Both status sub-serialisers share one item serialiser, so status items have the same
        // layout in both kinds of status response.
        theStatusSerialiser = new GetStatusResponseSubSerialiser(statusItemSerialiser);
        theServiceStatusSerialiser = new ServiceStatusResponseSubSerialiser(statusItemSerialiser);
        this.supportsServices = supportsServices;
    }

    /**
     * write and readUnchecked are final, so a subclass can change only the supportsServices flag
     * and not the layout.
     */
    @Override
    public final void write(OutputStream out, GatewayResponse response) throws IOException {
        final GatewayRequestType type = response.getType();
        // The check runs before the type byte is written, so an unsupported response leaves
        // nothing on the stream.
        checkSupported(type);
        // The ordinal fits in one byte; for example, GET_SERVICE_STATUS is ordinal 11 and is
        // written as 11.
        EncodedDataCodec.writeByte(out, (byte) type.ordinal());
        switch (type) {
        case GET_CONFIGURATION:
        case GET_SERVICE_CONFIGURATION:
            final GetConfigurationResponse configuration = (GetConfigurationResponse) response;
            EncodedDataCodec.writeString(out, configuration.getSchema());
            EncodedDataCodec.writeString(out, configuration.getConfiguration());
            break;
        case GET_STATUS:
            theStatusSerialiser.write(out, (GetStatusResponse) response);
            break;
        case GET_SERVICE_STATUS:
            theServiceStatusSerialiser.write(out, (GetStatusResponse) response);
            break;
        case GET_OPERATIONS:
        case GET_SERVICE_OPERATIONS:
            // Each operation is written by writeOperation, name first and then summary.
            EncodedDataCodec.writeCollection(
                out,
                GatewayResponseSerialiser::writeOperation,
                ((GetOperationsResponse) response).getOperations());
            break;
        case GET_OPERATION_DETAIL:
        case GET_SERVICE_OPERATION_DETAIL:
            // The description is written as a plain string, while both schemas go through
            // writeNullable, so either schema may be null.
            final Gateway.OperationDetail detail = ((GetOperationDetailResponse) response).getOperationDetail();
            EncodedDataCodec.writeString(out, detail.getDescription());
            EncodedDataCodec.writeNullable(out, EncodedDataCodec::writeString, detail.getInputSchema());
            EncodedDataCodec.writeNullable(out, EncodedDataCodec::writeString, detail.getOutputSchema());
            break;
        case INVOKE_OPERATION:
        case INVOKE_SERVICE_OPERATION:
            // The output may be null, so it is written with writeNullable and read back with
            // readNullable.
            EncodedDataCodec.writeNullable(
                out,
                EncodedDataCodec::writeString,
                ((InvokeOperationResponse) response).getOutput());
            break;
        case ADD_SERVICE:
            // Reuses the request serialiser's service-detail helper, so a service detail has the
            // same layout in requests and in responses.
            GatewayRequestSerialiser.writeServiceDetail(out, ((AddServiceResponse) response).getServiceDetail());
            break;
        case UPDATE_SERVICE:
            GatewayRequestSerialiser.writeServiceDetail(out, ((UpdateServiceResponse) response).getServiceDetail());
            break;
        case GET_SERVICE_TYPES:
            // Each service type is written as name, description, schema and then the shared-config
            // flag.
            EncodedDataCodec.writeCollection(
                out,
                GatewayResponseSerialiser::writeServiceType,
                ((GetServiceTypesResponse) response).getServiceTypes());
            break;
        case GET_SERVICES:
            EncodedDataCodec.writeCollection(
                out,
                GatewayRequestSerialiser::writeServiceDetail,
                ((GetServicesResponse) response).getServices());
            break;
        // REMOVE_SERVICE has no body, so the type byte alone is the response. The default case
        // also writes nothing after the type byte.
        case REMOVE_SERVICE:
        default:
            break;
        }
    }

    @Override
    protected final GatewayResponse readUnchecked(InputStream in) throws IOException {
        // The byte indexes TYPES by ordinal; for example, byte 4 gives INVOKE_OPERATION.
        final GatewayRequestType type = TYPES[EncodedDataCodec.readByte(in)];
        // Example: an instance without service support reads byte 5 and gets ADD_SERVICE, which
        // needs service support. It throws an IOException before reading any body.
        checkSupported(type);
        switch (type) {
        case GET_CONFIGURATION:
        case GET_SERVICE_CONFIGURATION:
            // Reading the schema into a local fixes the order as schema, then configuration, which
            // matches write. Passing the type on keeps GET_SERVICE_CONFIGURATION apart from
            // GET_CONFIGURATION.
            final String schema = EncodedDataCodec.readString(in);
            return new GetConfigurationResponse(type, schema, EncodedDataCodec.readString(in));
        case GET_STATUS:
            return theStatusSerialiser.read(in);
        case GET_SERVICE_STATUS:
            // The override in ServiceStatusResponseSubSerialiser gives the result the type
            // GET_SERVICE_STATUS.
            return theServiceStatusSerialiser.read(in);
        case GET_OPERATIONS:
        case GET_SERVICE_OPERATIONS:
            final List<Gateway.Operation> operations =
                EncodedDataCodec.readList(in, GatewayResponseSerialiser::readOperation);
            // The type read is passed on, so plain and per-service operation lists stay distinct
            // even though their layout is the same.
            return new GetOperationsResponse(type, operations);
        case GET_OPERATION_DETAIL:
        case GET_SERVICE_OPERATION_DETAIL:
            // The locals keep the reads in the order written: description, then input schema, then
            // output schema, which is read last as a constructor argument.
            final String description = EncodedDataCodec.readString(in);
            final String inputSchema = EncodedDataCodec.readNullable(in, EncodedDataCodec::readString);
            return new GetOperationDetailResponse(
                type,
                new GatewayOperationDetail(
                    description,
                    inputSchema,
                    EncodedDataCodec.readNullable(in, EncodedDataCodec::readString)));
        case INVOKE_OPERATION:
        case INVOKE_SERVICE_OPERATION:
            return new InvokeOperationResponse(
                type,
                EncodedDataCodec.readNullable(in, EncodedDataCodec::readString));
        case ADD_SERVICE:
            // AddServiceResponse and UpdateServiceResponse take no type argument, and each body is
            // only a service detail.
            return new AddServiceResponse(GatewayRequestSerialiser.readServiceDetail(in));
        case UPDATE_SERVICE:
            return new UpdateServiceResponse(GatewayRequestSerialiser.readServiceDetail(in));
        case REMOVE_SERVICE:
            // There is no body to read, so the shared instance is returned.
            return RemoveServiceResponse.REMOVE_SERVICE_RESPONSE;
        case GET_SERVICE_TYPES:
            return new GetServiceTypesResponse(
                EncodedDataCodec.readList(in, GatewayResponseSerialiser::readServiceType));
        case GET_SERVICES:
            return new GetServicesResponse(
                EncodedDataCodec.readList(in, GatewayRequestSerialiser::readServiceDetail));
        default:
            // Reached only for a constant that the switch does not list.
            throw new IOException("Unknown gateway request type " + type);
        }
    }

    private void checkSupported(GatewayRequestType type) throws IOException {
        // Types without the service-support need pass in both formats; the rest pass only when
        // supportsServices is true.
        if (type.needsServiceSupport() && !supportsServices) {
            throw new IOException("Gateway response type " + type + " is not supported by this format");
        }
    }

    private static void writeOperation(OutputStream out, Gateway.Operation operation) throws IOException {
        EncodedDataCodec.writeString(out, operation.getName());
        EncodedDataCodec.writeString(out, operation.getSummary());
    }

    /**
     * Reads the name before the summary, in the order writeOperation writes them.
     */
    private static Gateway.Operation readOperation(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        return new GatewayOperation(name, EncodedDataCodec.readString(in));
    }

    private static void writeServiceType(OutputStream out, Gateway.ServiceType serviceType) throws IOException {
        EncodedDataCodec.writeString(out, serviceType.getName());
        EncodedDataCodec.writeString(out, serviceType.getDescription());
        EncodedDataCodec.writeString(out, serviceType.getSchema());
        EncodedDataCodec.writeBoolean(out, serviceType.isSharedConfig());
    }

    private static Gateway.ServiceType readServiceType(InputStream in) throws IOException {
        // The locals keep the reads in the order writeServiceType writes: name, description,
        // schema, then flag.
        final String name = EncodedDataCodec.readString(in);
        final String description = EncodedDataCodec.readString(in);
        final String schema = EncodedDataCodec.readString(in);
        return new GatewayServiceType(name, description, schema, EncodedDataCodec.readBoolean(in));
    }

    /**
     * Reads a status response as the answer to a GET_SERVICE_STATUS request.
     */
    private static final class ServiceStatusResponseSubSerialiser extends GetStatusResponseSubSerialiser {

        ServiceStatusResponseSubSerialiser(GatewayStatusItemSerialiser statusItemSerialiser) {
            super(statusItemSerialiser);
        }

        /**
         * Every status response this sub-serialiser reads gets the type GET_SERVICE_STATUS,
         * whatever its items.
         */
        @Override
        protected GetStatusResponse createResponse(List<Gateway.StatusItem> items) {
            return new GetStatusResponse(GatewayRequestType.GET_SERVICE_STATUS, items);
        }
    }
}
