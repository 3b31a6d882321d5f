package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP request for a server to process.
 * <p>
 * This is a tidied up view of the request which only includes the bare
 * essentials for application logic.
 *
 */
public final class HTTPRequestImpl implements HTTPRequest {

    private final InternalHTTPRequest internalRequest;
    private final Map<String, String> theHeadersMap;
    private final Map<String, String> theParametersMap;

    private static String decodeHeader(String fieldName, String v) throws ParseHTTPException {
        // fieldName is already lower case. Only cookie and referer values are percent-decoded.
        if (fieldName.startsWith("cookie") || fieldName.startsWith("referer")) {
            return URIDecoder.percentDecode(v);
        }
        else {
            return v;
        }
    }

    /**
     * Create a new HTTPRequestImpl
     * @param request the internal request
     * @throws ParseHTTPException malformed internal request
     */
    public HTTPRequestImpl(InternalHTTPRequest request) throws ParseHTTPException {
        internalRequest = request;

        // Iterator of headers - we can copy request headers into a header map
        // for future use
        //
        HTTPHeaders headers = internalRequest.getHeaders();
        Map<String, String> headersMap = new HashMap<>(headers.getNumberOfHeaders());
        // rethrow lets the checked ParseHTTPException thrown while decoding escape the lambda.
        headers.forEach(LambdaCheckedExceptionWorkarounds.rethrow((k, v) -> {
            String fieldName = k.toLowerCase();
            // Names are lower-cased, so headers that differ only in case overwrite each other and
            // the later one wins.
            headersMap.put(fieldName, decodeHeader(fieldName, v));
        }));
        theHeadersMap = headersMap;

        // Make a parameters map containing all the parameters added. We
        // flatten duplicates with a comma.
        //
        InternalURI uri = internalRequest.getURI();
        Map<String, String> parametersMap = new HashMap<>(uri.getNumberOfParameters());
        uri.forEachParameter(LambdaCheckedExceptionWorkarounds.rethrow((k, v) -> {
            // Keys are decoded and then lower-cased, so getParameter only matches lower-case
            // names.
            String key = URIDecoder.percentDecode(k).toLowerCase();
            String value = URIDecoder.percentDecode(v);

            // Repeated parameters are joined in arrival order, so a=1&a=2 gives "1,2".
            parametersMap.merge(
                key,
                value,
                (o1, n) -> o1 + "," + n
            );
        }));
        theParametersMap = parametersMap;
    }

    @Override
    public void close() {
        internalRequest.getNetworkChannel().close();
    }

    @Override
    public String getMethodName() {
        return internalRequest.getMethod().toString();
    }

    @Override
    public String getURL() {
        return internalRequest.getURI().getRawURI();
    }

    @Override
    public String getPath() {
        // Drops the query string, so "/a/b?x=1" gives "/a/b".
        return getURL().split("\\?")[0];
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the map itself, not a copy, so changes made by callers are seen by later calls.
        return theHeadersMap;
    }

    @Override
    public String getHeader(String name) {
        // Reads from the internal request, not from theHeadersMap built in the constructor.
        return internalRequest.getHeader(name);
    }

    @Override
    public String getParameter(String parameter) {
        // No lower-casing is done here, so the name must already be lower case to match.
        return theParametersMap.get(parameter);
    }

    @Override
    public void writeResponse(ByteBuffer buffer) throws APIException {
        try {
            internalRequest.writeResponse(buffer);
        }
        catch (IOException e) {
            throw new APIException("Unable to write HTTP response", e);
        }
    }

    @Override
    public String getRemoteAddress() {
        return internalRequest.getRemoteAddress();
    }

    @Override
    public byte[] getContent() {
        return internalRequest.getBody();
    }

    @Override
    public long getTimestamp() {
        return internalRequest.getTimestamp();
    }

    @Override
    public String toString() {
        return internalRequest.toString();
    }
}
