package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.connection.TransportProtocol;

import java.net.URI;
import java.net.URL;

/**
 * Implementation of the ServerDetails interface for connecting to a Server
 * over HTTP.
 */
public final class HTTPServerDetailsImpl extends ServerDetailsImpl {

    /**
     * The URI of the target server.
     */
    private URI theURI = null;

    /**
     * Whether the connection is secure.
     */
    private boolean thisIsSecure = false;

    /**
     * Default constructor. This defaults the URL to point to:
     * http://localhost:8080/diffusion/
     */
    public HTTPServerDetailsImpl() {
        super(TransportProtocol.HTTP);
        try {
            // The fixed URL is expected to parse. If it did not, the error is only printed and
            // theURI stays null.
            setURL("http://localhost:8080/diffusion/");
        } catch (Exception ex) {
            // We should never get here.
            ex.printStackTrace();
        }
    }

    /**
     * Constructor from a URL object.
     * 
     * @param url The server endpoint url.
     * @throws APIException If the URL cannot be set.
     */
    public HTTPServerDetailsImpl(URL url) throws APIException {
        super(TransportProtocol.HTTP);
        setURL(url);
    }

    /**
     * Constructor from a URL string.
     * 
     * @param urlSpec The server endpoint url.
     * @throws APIException If the URL cannot be parsed or set.
     */
    public HTTPServerDetailsImpl(String urlSpec) throws APIException {
        super(TransportProtocol.HTTP);
        setURL(urlSpec);
    }

    @Override
    public boolean isHTTP() {
        return true;
    }

    /**
     * Set the server host information from a URL string.
     * 
     * @param urlSpec The server endpoint url.
     * @throws APIException If the URL cannot be parsed or set.
     */
    public void setURL(String urlSpec) throws APIException {
        if (urlSpec == null) {
            throw new APIException("Null URL");
        }
        URL url = null;
        try {
            // A malformed spec is reported as an APIException carrying the parser's message.
            url = new URL(urlSpec);
        } catch (Exception ex) {
            throw new APIException("Unable to parse URL - " + ex.getLocalizedMessage());
        }
        setURL(url);
    }

    /**
     * Set the server host information from a URL object.
     * 
     * @param url The server endpoint url.
     * @throws APIException If a URL cannot be constructed.
     */
    public void setURL(URL url) throws APIException {
        if (url == null) {
            throw new APIException("Null URL");
        }

        URL aURL = url;

        try {
            // The scheme is lower-cased so that "HTTPS" is also recognised as secure.
            String protocol = aURL.getProtocol().toLowerCase();
            thisIsSecure = protocol.equals("https");
            if (aURL.getFile().length() == 0) {
                aURL = new URL(aURL, "/diffusion/"); 
            } else if (!aURL.getFile().endsWith("/diffusion/")) {
                aURL = new URL(aURL, aURL.getFile() + "/diffusion/");
            }
            theURI = aURL.toURI();
            setHostInternal(theURI.getHost());
            // getPort returns -1 when the URL gives no port, and in that case port 443 is used for
            // secure connections and 80 otherwise.
            if (theURI.getPort() == -1) {
                setPortInternal(thisIsSecure ? 443 : 80);
            } else {
                setPortInternal(theURI.getPort());
            }
        } catch (Exception ex) {
            // Any failure while resolving, converting to a URI or setting host and port is wrapped
            // as an APIException.
            throw new APIException("Unable to set URL", ex);
        }
    }

    /**
     * Get the server's URI.
     * 
     * @return The server's URI.
     */
    public URI getURI() {
        return theURI;
    }

    @Override
    public boolean isSecureConnection() {
        return thisIsSecure;
    }

    @Override
    public String toString() {
        // theURI is null only if the default constructor's URL failed to parse.
        return getProtocol() + " - " + theURI.toASCIIString();
    }
}
