package com.dortaria.diffusion.security;

import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;

import java.util.Collections;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigestAuthentication
{
  private static final Logger LOG = LoggerFactory.getLogger(DigestAuthentication.class);

  private TreeMap<String, DigestRealm> theDigestAuthentication;

  /**
   * @param pSnap the virtual host configuration holding the realms
   */
  public DigestAuthentication(VirtualHostConfig pSnap)
  {
    // Paths iterate in descending order, so the longest matching realm path answers first.
    theDigestAuthentication = new TreeMap<String, DigestRealm>(Collections.<String>reverseOrder());
    for (VirtualHostRealmConfig auxRealmSnap : pSnap.getRealms())
    {
      try
      {
        DigestRealm auxDigestRealm = new DigestRealm(auxRealmSnap);
        theDigestAuthentication.put(auxDigestRealm.getThePath(), auxDigestRealm);
      }
      catch (Throwable e)
      {
        LOG.error("Unable to create DigestRealm", e);
        throw new IllegalStateException("Unable to create DigestRealm", e);
      }
    }
  }

  /**
   * @param pParameters the digest parameters of the request
   * @return true if no realm covers the URI or the user is valid for it
   */
  public Boolean isAccessAllow(HTTPDigestParameters pParameters)
  {
    for (String path : theDigestAuthentication.keySet())
    {
      if (pParameters.getUri().startsWith(path))
      {
        return theDigestAuthentication.get(path).isValidUser(pParameters);
      }
    }

    return true;
  }

  /**
   * @return the challenge header of the realm covering the URI, or null
   */
  public String getUnauthorisedHeaders(String pUri)
  {
    for (String path : theDigestAuthentication.keySet())
    {
      if (pUri.startsWith(path))
      {
        return theDigestAuthentication.get(path).getUnauthorizedHeader();
      }
    }

    return null;
  }

  public Boolean isEmpty()
  {
    return theDigestAuthentication.isEmpty();
  }
}
