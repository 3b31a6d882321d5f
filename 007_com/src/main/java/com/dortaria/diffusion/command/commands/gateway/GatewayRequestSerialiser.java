/*
 * Encodes each kind of gateway request as one type byte, then the target service id for
 * service-specific types, then the fields that type carries. The writer and reader must keep the
 * same per-type field order, since nothing in the stream marks where fields begin. The static
 * helpers encode a service id as type then name, and a service detail as id, description and
 * nullable configuration. Request types without fields decode to shared constant instances.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvocationRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.OperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceId;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceStatusRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.InvokeServiceOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusRequest;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayRequest}: one byte for the request type, then
 * the fields of the request of that type. A service is written as its type
 * and name, and a service detail as its service, description and
 * configuration.
 */
@Immutable
@CommandSerialiser(spec = "gateway-request", valueType = GatewayRequest.class)
public final class GatewayRequestSerialiser extends AbstractSerialiser<GatewayRequest> {

    /**
     * These cached constants are indexed by the type byte. The byte is the ordinal, so adding or
     * reordering GatewayRequestType constants changes what every byte means.
     */
    private static final GatewayRequestType[] TYPES = GatewayRequestType.values();

    @Override
    public void write(OutputStream out, GatewayRequest request) throws IOException {
        final GatewayRequestType type = request.getType();
        // The type byte comes first because readUnchecked needs it to decide whether a service id
        // follows and which fields come after.
        EncodedDataCodec.writeByte(out, (byte) type.ordinal());
        // A request of any service-specific type must be a ServiceGatewayRequest, otherwise this
        // cast fails. Its service id is written before the type's own fields.
        if (type.isServiceSpecific()) {
            writeServiceId(out, ((ServiceGatewayRequest) request).getServiceId());
        }
        // Only types that carry fields beyond the type and service id have a case here; the rest
        // fall to default and write nothing more.
        switch (type) {
        // Both operation-detail types are OperationDetailRequests, so one case writes the
        // operation name for either. The service variant already has its service id written ahead
        // of it.
        case GET_OPERATION_DETAIL:
        case GET_SERVICE_OPERATION_DETAIL:
            EncodedDataCodec.writeString(out, ((OperationDetailRequest) request).getOperationName());
            break;
        // For example, INVOKE_SERVICE_OPERATION on service type "a", name "b", operation "op" with
        // no input is written as the type byte, "a", "b", "op", then the absent input through
        // writeNullable.
        case INVOKE_OPERATION:
        case INVOKE_SERVICE_OPERATION:
            EncodedDataCodec.writeString(out, ((InvocationRequest) request).getOperationName());
            EncodedDataCodec.writeNullable(out, EncodedDataCodec::writeString, ((InvocationRequest) request).getInput());
            break;
        case ADD_SERVICE:
            writeServiceDetail(out, ((AddServiceRequest) request).getServiceDetail());
            break;
        case UPDATE_SERVICE:
            writeServiceDetail(out, ((UpdateServiceRequest) request).getServiceDetail());
            break;
        case REMOVE_SERVICE:
            // REMOVE_SERVICE writes its service id here, and the REMOVE_SERVICE case of
            // readUnchecked reads one back at the same point.
            writeServiceId(out, ((RemoveServiceRequest) request).getServiceId());
            break;
        default:
            break;
        }
    }

    @Override
    protected GatewayRequest readUnchecked(InputStream in) throws IOException {
        // Reading follows the same order as writing: the type byte, then the service id only for
        // service-specific types. For other types serviceId stays null and no case uses it.
        final GatewayRequestType type = TYPES[EncodedDataCodec.readByte(in)];
        final Gateway.ServiceId serviceId = type.isServiceSpecific() ? readServiceId(in) : null;
        switch (type) {
        // Types without fields return shared constant instances instead of new objects.
        case GET_CONFIGURATION:
            return GetConfigurationRequest.GET_CONFIGURATION_REQUEST;
        case GET_STATUS:
            return GetStatusRequest.GET_STATUS_REQUEST;
        case GET_OPERATIONS:
            return GetOperationsRequest.GET_OPERATIONS_REQUEST;
        case GET_OPERATION_DETAIL:
            return new GetOperationDetailRequest(EncodedDataCodec.readString(in));
        case INVOKE_OPERATION:
            // The operation name is read into a local so that it is consumed before the nullable
            // input that follows it.
            final String operationName = EncodedDataCodec.readString(in);
            return new InvokeOperationRequest(
                operationName,
                EncodedDataCodec.readNullable(in, EncodedDataCodec::readString));
        case ADD_SERVICE:
            return new AddServiceRequest(readServiceDetail(in));
        case UPDATE_SERVICE:
            return new UpdateServiceRequest(readServiceDetail(in));
        case REMOVE_SERVICE:
            return new RemoveServiceRequest(readServiceId(in));
        case GET_SERVICE_TYPES:
            return GetServiceTypesRequest.GET_SERVICE_TYPES_REQUEST;
        case GET_SERVICES:
            return GetServicesRequest.GET_SERVICES_REQUEST;
        case GET_SERVICE_CONFIGURATION:
            return new GetServiceConfigurationRequest(serviceId);
        case GET_SERVICE_STATUS:
            return new GetServiceStatusRequest(serviceId);
        case GET_SERVICE_OPERATIONS:
            return new GetServiceOperationsRequest(serviceId);
        case GET_SERVICE_OPERATION_DETAIL:
            return new GetServiceOperationDetailRequest(serviceId, EncodedDataCodec.readString(in));
        case INVOKE_SERVICE_OPERATION:
            final String serviceOperationName = EncodedDataCodec.readString(in);
            return new InvokeServiceOperationRequest(
                serviceId,
                serviceOperationName,
                EncodedDataCodec.readNullable(in, EncodedDataCodec::readString));
        // A type with no decoding case fails with an IOException that names the type.
        default:
            throw new IOException("Unknown gateway request type " + type);
        }
    }

    /**
     * A service id is two strings, type then name, and readServiceId reads them in that order into
     * a GatewayServiceId.
     */
    static void writeServiceId(OutputStream out, Gateway.ServiceId serviceId) throws IOException {
        EncodedDataCodec.writeString(out, serviceId.getType());
        EncodedDataCodec.writeString(out, serviceId.getName());
    }

    static Gateway.ServiceId readServiceId(InputStream in) throws IOException {
        final String type = EncodedDataCodec.readString(in);
        return new GatewayServiceId(type, EncodedDataCodec.readString(in));
    }

    /**
     * A service detail is written as its service id, then the description, then the configuration,
     * which may be null.
     */
    static void writeServiceDetail(OutputStream out, Gateway.ServiceDetail detail) throws IOException {
        writeServiceId(out, detail.getId());
        EncodedDataCodec.writeString(out, detail.getDescription());
        EncodedDataCodec.writeNullable(out, EncodedDataCodec::writeString, detail.getConfiguration());
    }

    static Gateway.ServiceDetail readServiceDetail(InputStream in) throws IOException {
        // Locals hold the id and description so both are read before the nullable configuration,
        // matching writeServiceDetail.
        final Gateway.ServiceId serviceId = readServiceId(in);
        final String description = EncodedDataCodec.readString(in);
        return new GatewayServiceDetail(
            serviceId,
            description,
            EncodedDataCodec.readNullable(in, EncodedDataCodec::readString));
    }
}
