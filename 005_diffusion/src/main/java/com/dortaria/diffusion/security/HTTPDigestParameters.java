/*
 * Gathers what a digest check needs from one request: the method, two forms of the URI, and the
 * username, realm, nonce, qop, nc, cnonce and response fields parsed from the Authorization
 * header. Each field is null when the header is missing or lacks that key, and DigestRealm decides
 * what a null means.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.http.InternalHTTPRequest;

public class HTTPDigestParameters {

    private static final String AUTHORIZATION = "authorization";
    private final String theUser;
    private final String theRealm;
    private final String theNonce;
    private final String theUri;
    private final String theRawUri;
    private final String theQuop;
    private final String theNc;
    private final String theCnonce;
    private final String theResponse;
    private final String theRequestMethod;


    public HTTPDigestParameters (InternalHTTPRequest request) {

        theRequestMethod = request.getMethod().toString();
        // This URI is matched against realm paths; the raw one, query and escapes included, as the
        // client sent and hashed it, is hashed into HA2. The client's uri field is not read.
        theUri = request.getURI().getSchemeAuthorityPath();
        theRawUri = request.getURI().getRawURI();

        // The header is looked up by its lower-case name. With no header, every digest field is
        // set to null.
        if (request.getHeader(AUTHORIZATION) != null) {
            HTTPAuthorizationHeaderParameters parameters = new HTTPAuthorizationHeaderParser(
                request.getHeader(AUTHORIZATION)).parse();

            // findValue ignores key case, so Username or USERNAME also match.
            theUser = parameters.findValue("username");
            theRealm = parameters.findValue("realm");
            theNonce = parameters.findValue("nonce");
            theQuop = parameters.findValue("qop");
            theNc = parameters.findValue("nc");
            theCnonce = parameters.findValue("cnonce");
            theResponse = parameters.findValue("response");
        } else {
            theUser = null;
            theRealm = null;
            theNonce = null;
            theQuop = null;
            theResponse = null;
            theNc = null;
            theCnonce = null;
        }
    }

    /**
     * Only the username decides this: a header with other fields but no username counts as empty
     * and fails in DigestRealm.isValidUser.
     */
    public boolean isEmptyHeader() {
        return theUser == null;
    }

    public String getUser() {
        return theUser;
    }

    public String getRealm() {
        return theRealm;
    }

    public String getNonce() {
        return theNonce;
    }

    public String getUri() {
        return theUri;
    }

    public String getRawUri() {
        return theRawUri;
    }

    public String getQuop() {
        return theQuop;
    }

    public String getNc() {
        return theNc;
    }

    public String getCnonce() {
        return theCnonce;
    }

    public String getResponse() {
        return theResponse;
    }

    public String getRequestMethod() {
        return theRequestMethod;
    }
}
