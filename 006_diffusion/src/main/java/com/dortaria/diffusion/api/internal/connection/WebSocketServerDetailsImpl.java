/*
 * Holds the WebSocket connection target: a URL string or URL is turned into a URI whose host and
 * port go to the base class and whose scheme decides whether the connection is secure. The URI is
 * kept for getURI and toString, and the origin falls back to an http origin built from host and
 * port unless one is set.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.connection.TransportProtocol;

import java.net.URI;
import java.net.URL;

public final class WebSocketServerDetailsImpl extends ServerDetailsImpl {

    private URI theURI;
    private boolean thisIsSecure = false;
    private String theOrigin = null;

    public WebSocketServerDetailsImpl() {
        super(TransportProtocol.WS);
        try {
            setURL("ws://localhost:8080/diffusion");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public WebSocketServerDetailsImpl(String aURL) throws APIException {
        super(TransportProtocol.WS);
        setURL(aURL);
    }

    public WebSocketServerDetailsImpl(URL aURL) throws APIException {
        super(TransportProtocol.WS);
        setURL(aURL);
    }

    @Override
    public boolean isWebSocket() {
        return true;
    }

    public void setURL(String aURL) throws APIException {
        try {
            URI myURI = new URI(aURL);
            if (myURI.getPath().length() == 0) {
                myURI = new URI(aURL + "/diffusion");
            }
            setURI(myURI);
        } catch (Exception ex) {
            // Parse errors, and any runtime failure inside setURI, come out as an APIException
            // carrying the original message.
            throw new APIException(ex.getLocalizedMessage());
        }
    }

    public void setURL(URL aURL) throws APIException {
        try {
            setURI(aURL.toURI());
        } catch (Exception ex) {
            throw new APIException(ex.getLocalizedMessage());
        }
    }

    private void setURI(URI aURI) {
        setHostInternal(aURI.getHost());
        // URI.getPort gives -1 when the URL names no port.
        setPortInternal(aURI.getPort());
        // The comparison ignores case, so WSS counts as secure, while ws or any other scheme does
        // not.
        thisIsSecure = aURI.getScheme().toLowerCase().equals("wss");
        theURI = aURI;
    }

    public void setOrigin(String anOrigin) {
        theOrigin = anOrigin;
    }

    public String getOrigin() {
        if (theOrigin == null) {
            return "http://" + getHost() + ":" + getPort();
        }
        return theOrigin;
    }

    public URI getURI() {
        return theURI;
    }

    @Override
    public boolean isSecureConnection() {
        return thisIsSecure;
    }

    @Override
    public String toString() {
        return getProtocol() + " - " + theURI.toASCIIString();
    }

}
