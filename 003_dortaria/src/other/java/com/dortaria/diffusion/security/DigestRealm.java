/*
 * Guards one path prefix with HTTP digest authentication. getUnauthorizedHeader issues a challenge
 * carrying a fresh random nonce, and isValidUser later checks the client's reply against the
 * configured user's password. Each issued nonce is kept with the last nonce count accepted for it,
 * so a reply must name a known nonce and a strictly higher count. The nonce map is shared between
 * request threads and a background cleaner, and every access to it happens under the lock on this
 * realm.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmUserConfig;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigestRealm
{
  private static final Logger LOG = LoggerFactory.getLogger(DigestRealm.class);
  /**
   * Holds when a nonce was issued and the highest nonce count accepted for it, starting at 0.
   */
  private class Nonce
  {
    private long theNc;
    private long theCreationDate;
    /**
     * 86400000 ms is 24 hours, after which the cleaner drops the nonce.
     */
    private final long theNonceExpireTime = 86400000;

    public Nonce()
    {
      theNc = 0;
      theCreationDate = System.currentTimeMillis();
    }

    public boolean isExpired()
    {
      return ((System.currentTimeMillis() - theCreationDate) > theNonceExpireTime);
    }

    public void setNc(Long pNc)
    {
      theNc = pNc;
    }

    public Long getNc()
    {
      return theNc;
    }
  }

  private String theName;
  private String thePath;
  private HashMap<String, VirtualHostRealmUserConfig> theUserList;
  private MessageDigest theMessageDigest;
  private HashMap<String, Nonce> theNonceList;
  private final SecureRandom theRandom = new SecureRandom();
  /**
   * Passed to the scheduler as milliseconds, so the cleaner runs every 30 seconds.
   */
  private final long theNonceCleanerTaskTimeInHours = 30000;
  /** Most nonces held at once; the least recently used is dropped first. */
  private static final int MAX_NONCES = 10000;

  /**
   * @param pRealmSnap {@link VirtualHostRealmConfig}
   * @throws NoSuchAlgorithmException
   * @throws APIException
   */
  public DigestRealm(VirtualHostRealmConfig pRealmSnap) throws NoSuchAlgorithmException, APIException
  {
    // Access-ordered map: each get or put moves a nonce to the newest end, and once a put takes
    // the size past MAX_NONCES the least recently used nonce is evicted.
    theNonceList = new LinkedHashMap<String, Nonce>(16, 0.75f, true)
    {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Nonce> pEldest)
      {
        return size() > MAX_NONCES;
      }
    };
    // MessageDigest keeps state between calls; calculateMD5 is reached only from the synchronized
    // validateRquest, so one instance can be shared.
    theMessageDigest = MessageDigest.getInstance("MD5");
    theName = pRealmSnap.getName();
    thePath = pRealmSnap.getPath();
    theUserList = new HashMap<String, VirtualHostRealmUserConfig>();
    for (VirtualHostRealmUserConfig user : pRealmSnap.getUsers())
    {
      theUserList.put(user.getName(), user);
    }

    // Periodically drop expired nonces
    ThreadService.schedule(new RunnableTask()
    {
      @Override
      public void run()
      {
        synchronized (DigestRealm.this)
        {
          if (theNonceList != null)
          {
            Iterator<Nonce> it = theNonceList.values().iterator();
            while (it.hasNext())
            {
              if (it.next().isExpired())
              {
                it.remove();
              }
            }
          }
        }
      };
    }, 0, theNonceCleanerTaskTimeInHours, TimeUnit.MILLISECONDS, false);
  }

  /**
   * @param pParameters the digest parameters of the request
   * @return true if the user is known and the response is valid
   */
  public Boolean isValidUser(HTTPDigestParameters pParameters)
  {
    if (pParameters.isEmptyHeader() || !theUserList.containsKey(pParameters.getUser()))
    {
      return false;
    }

    return validateRquest(theUserList.get(pParameters.getUser()), pParameters);
  }

  /**
   * Builds the digest challenge header with a new nonce.
   */
  public synchronized String getUnauthorizedHeader()
  {
    StringBuilder builder = new StringBuilder(100);
    builder.append("Digest realm=\"").append(theName).append("\", ");
    builder.append("qop=\"auth\", ");
    builder.append("nonce=\"").append(generateNonce()).append("\"");

    return builder.toString();
  }

  private String generateNonce()
  {
    byte[] bytes = new byte[16];
    theRandom.nextBytes(bytes);
    // 128 random bits as hex; leading zeros are not kept, so a nonce may be shorter than 32
    // digits.
    String nonce = new BigInteger(1, bytes).toString(16);
    theNonceList.put(nonce, new Nonce());
    return nonce;
  }

  /**
   * Does the MD5 Hash of inputString.
   * 
   * @param pInputString
   * @return hash as 32 hex digits
   */
  private String calculateMD5(String pInputString) throws NoSuchAlgorithmException
  {
    theMessageDigest.reset();
    byte[] hash = theMessageDigest.digest(pInputString.getBytes());
    BigInteger bi = new BigInteger(1, hash);

    String result = bi.toString(16);
    // Restores leading zeros dropped by BigInteger, e.g. a hash beginning with byte 0x0a gives 31
    // digits and gets one 0 prepended.
    while (result.length() < 32)
    {
      result = "0" + result;
    }
    return result;
  }

  /**
   * @param pUser the configured user
   * @param pParameters the digest parameters of the request
   * @return true if the nonce is known, the count increased and the response matches
   */
  private synchronized Boolean validateRquest(VirtualHostRealmUserConfig pUser, HTTPDigestParameters pParameters)
  {
    try
    {
      // Rejects unknown or already cleaned nonces and any count not above the last accepted one:
      // with nc 00000001 on a new nonce, 1 > 0 passes, and replaying it fails since 1 <= 1. A null
      // or non-hex nc throws and ends in the catch below.
      if (!theNonceList.containsKey(pParameters.getNonce()) ||
          (Long.valueOf(pParameters.getNc(), 16) <= theNonceList.get(pParameters.getNonce()).getNc()))
      {
        return false;
      }

      // The count is recorded before the response is compared, so a reply with a wrong response
      // still uses up that count.
      theNonceList.get(pParameters.getNonce()).setNc(Long.valueOf(pParameters.getNc(), 16));

      StringBuilder aux = new StringBuilder(100);
      // HA1 uses the realm string sent by the client, not theName.
      aux.append(pParameters.getUser()).append(":").append(pParameters.getRealm()).append(":").append(
          pUser.getPassword());
      String hashA1 = calculateMD5(aux.toString());

      aux.delete(0, aux.length());
      aux.append(pParameters.getRequestMethod()).append(":").append(pParameters.getUri());
      String hashA2 = calculateMD5(aux.toString());

      aux.delete(0, aux.length());
      // Response digest for qop auth: MD5 of HA1, nonce, nc, cnonce, qop and HA2 joined by colons,
      // with nc as the client's original hex text.
      aux.append(hashA1).append(":").append(pParameters.getNonce()).append(":").append(pParameters.getNc()).append(
          ":").append(pParameters.getCnonce()).append(":").append(pParameters.getQuop()).append(":").append(hashA2);

      // Compared case-sensitively against lowercase hex, since toString(16) emits lowercase
      // digits.
      return calculateMD5(aux.toString()).equals(pParameters.getResponse());
    }
    catch (Throwable t)
    {
      if (LOG.isTraceEnabled())
      {
        LOG.trace("Invalid Digest Authentication response", t);
      }
    }

    return false;
  }

  public String getThePath()
  {
    return thePath;
  }

}
