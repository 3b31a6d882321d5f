package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * The response to a message: the {@link DataType} and IBytes representing
 * it.
 *
 */
@Immutable
public final class MessagingResponse {

    private final DataType<?> responseDataType;
    private final IBytes response;

    /**
     * Constructor.
     *
     * @param dataType the type of the response
     * @param response the response
     */
    public MessagingResponse(DataType<?> dataType, IBytes response) {
        this.responseDataType = dataType;
        this.response = response;
    }

    /**
     * @return the response's data type
     */
    public DataType<?> getDataType() {
        return responseDataType;
    }

    /**
     * @return the response
     */
    public IBytes getResponse() {
        return response;
    }

    @Override
    public int hashCode() {
        return 31 * responseDataType.hashCode() + response.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MessagingResponse)) {
            return false;
        }
        final MessagingResponse other = (MessagingResponse) o;
        return responseDataType == other.responseDataType
            && response.equals(other.response);
    }

    @Override
    public String toString() {
        return "MessagingResponse [DataType=" + responseDataType.getTypeName() +
            ", Length=" + response.length() + "]";
    }
}
