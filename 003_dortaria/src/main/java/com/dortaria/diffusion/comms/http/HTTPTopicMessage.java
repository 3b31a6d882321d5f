package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.message.ExternalMessage;
import com.dortaria.diffusion.message.MessageHeaderTransformer;
import com.dortaria.diffusion.webserver.services.clientservice.ClientHTTPRequestHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Message built from an HTTP request. The topic header is required, the ack id and user headers
 * are optional, and a missing body becomes an empty array.
 */
public final class HTTPTopicMessage implements ExternalMessage {
    private final byte theMessageType;
    private final String[] theHeaders;
    private byte[] theData;
    private int theOriginalMessageSize;

    public HTTPTopicMessage(byte messageType, HTTPRequestImpl request)
        throws DiffusionException {

        theMessageType = messageType;

        List<String> headerList = new ArrayList<String>();

        String aTopic = ClientHTTPRequestHelper.getTopics(request).toString();

        if (aTopic == null) {
            throw new DiffusionException("HTTP message from client " +
                                         ClientHTTPRequestHelper.getClientID(
                                             request) +
                                         " has no topic (t) header");
        } else {
            headerList.add(aTopic);
            // Running size counts the character length of each header plus the byte length of the
            // data.
            theOriginalMessageSize += aTopic.length();
        }

        String aAckID = ClientHTTPRequestHelper.getAckID(request);

        if (aAckID != null) {
            headerList.add(aAckID);
            theOriginalMessageSize += aAckID.length();
        }

        // User headers come after the topic and the optional ack id, so the topic is always at
        // index 0 of the headers.
        headerList.addAll(ClientHTTPRequestHelper.getUserHeaderList(request));

        theHeaders = headerList.toArray(new String[0]);

        for (int i = aAckID != null ? 2 : 1; i < theHeaders.length; i++) {
            theOriginalMessageSize += theHeaders[i].length();
        }

        theData = ClientHTTPRequestHelper.getDataBytes(request);

        // A POST whose body is exactly the single byte 'x' is treated as having no data, as is a
        // null body. Getters therefore never return null data.
        if (theData == null || (theData.length == 1 && theData[0] == 'x' &&
            request.isPost())) {
            theData = new byte[0];
        }

        theOriginalMessageSize += theData.length;
    }

    /**
     * Get the type of the message.
     * 
     * @return type of the message.
     */
    public byte getMessageType() {
        return theMessageType;
    }

    /**
     * Get the headers for the message.
     * 
     * @return headers for the message.
     */
    public String[] getHeaders() {
        return theHeaders;
    }

    /**
     * Get the data part of the message.
     * 
     * @return data part of the message.
     */
    public byte[] getData() {
        return theData;
    }

    /**
     * Get the message header transformer for transforming the headers of this
     * message.
     * 
     * @return the message header transformer for transforming the headers of
     *         this message.
     */
    public MessageHeaderTransformer getHeaderTransformer() {
        // No header transformer is supplied for HTTP messages, so callers get null.
        return null;
    }

    public int getOriginalMessageSize() {
        return theOriginalMessageSize;
    }
}
