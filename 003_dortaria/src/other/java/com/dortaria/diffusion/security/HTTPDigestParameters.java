/*
 * Collects the request method and path plus the digest fields of the authorization header that
 * DigestRealm hashes and compares. Header fields are parsed only when the header is present;
 * otherwise they stay null.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.http.HTTPRequestImpl;

public class HTTPDigestParameters
{
  private String theUser;
  private String theRealm;
  private String theNonce;
  private String theUri;
  private String theQuop;
  private String theNc;
  private String theCnonce;
  private String theResponse;
  private String theRequestMethod;

  /**
   * @param pRequest the request whose authorization header is parsed
   */
  public HTTPDigestParameters(HTTPRequestImpl pRequest)
  {
    theRequestMethod = pRequest.getMethodName();
    // The path comes from the request itself, not from the header's uri field, so the digest is
    // checked against what was actually requested.
    theUri = pRequest.getURI().getPath();
    if (pRequest.getHeader("authorization") != null)
    {
      HTTPHeaderParser parser = new HTTPHeaderParser(pRequest.getHeader("authorization"));
      theUser = parser.findValue("username");
      theRealm = parser.findValue("realm");
      theNonce = parser.findValue("nonce");
      theQuop = parser.findValue("qop");
      theNc = parser.findValue("nc");
      theCnonce = parser.findValue("cnonce");
      theResponse = parser.findValue("response");
    }
  }

  public boolean isEmptyHeader()
  {
    // Only the username decides emptiness; other header fields may still be null.
    return theUser == null;
  }

  public String getUser()
  {
    return theUser;
  }

  public String getRealm()
  {
    return theRealm;
  }

  public String getNonce()
  {
    return theNonce;
  }

  public String getUri()
  {
    return theUri;
  }

  public String getQuop()
  {
    return theQuop;
  }

  public String getNc()
  {
    return theNc;
  }

  public String getCnonce()
  {
    return theCnonce;
  }

  public String getResponse()
  {
    return theResponse;
  }

  public String getRequestMethod()
  {
    return theRequestMethod;
  }

}
