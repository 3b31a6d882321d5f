package com.dortaria.diffusion.client.internal.streams;

import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.datatype.DataType;

import net.jcip.annotations.Immutable;

/**
 * A request stream set on a path, with the class its requests are read as and the data type its
 * responses are written with.
 *
 * @param <T> the request type
 * @param <R> the response type
 */
@Immutable
public final class RequestStreamParameters<T, R> {

    private final Class<? extends T> requestType;
    private final DataType<? super R> responseDataType;
    private final Messaging.RequestStream<T, R> requestStream;

    /**
     * Constructor.
     *
     * @param requestType the class the requests are read as
     * @param responseDataType the data type the responses are written with
     * @param requestStream the stream
     */
    public RequestStreamParameters(
        Class<? extends T> requestType,
        DataType<? super R> responseDataType,
        Messaging.RequestStream<T, R> requestStream) {
        this.requestType = requestType;
        this.responseDataType = responseDataType;
        this.requestStream = requestStream;
    }

    public Class<? extends T> getRequestType() {
        return requestType;
    }

    public DataType<? super R> getResponseDataType() {
        return responseDataType;
    }

    public Messaging.RequestStream<T, R> getRequestStream() {
        return requestStream;
    }
}
