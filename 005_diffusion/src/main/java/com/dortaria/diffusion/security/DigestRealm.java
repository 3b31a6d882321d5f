/*
 * Checks HTTP digest credentials (qop=auth, MD5) for one realm and issues the nonces that clients
 * must answer. getUnauthorizedHeader creates and stores a fresh nonce in its challenge.
 * isValidUser then looks up the user and passes the request to validateRequest, which needs that
 * nonce to still be held and an increasing nc before it recomputes the expected response. The
 * nonce map and the single MessageDigest are shared state, so each path that touches them holds
 * the realm's lock, the cleaner task included.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmUserConfig;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One digest realm: its users by name, the nonces it has issued with the highest nc accepted for
 * each (at most MAX_NONCES, the least recently used dropped first), and a background task that
 * drops expired nonces.
 */
public final class DigestRealm {

    private final String theName;
    private final String thePath;
    private final Map<String, VirtualHostRealmUserConfig> theUserList;
    private final MessageDigest theMessageDigest;
    private final Map<String, Nonce> theNonceList;
    private final SecureRandom theRandom = new SecureRandom();
    private final static long NONCE_CLEANER_TASK_TIME = 30_000;
    private final static int NONCE_BYTES = 16;
    static final int MAX_NONCES = 10_000;

    public DigestRealm(VirtualHostRealmConfig realmConfig, ScheduledExecutorService backgroundThreadPool)
        throws NoSuchAlgorithmException {
        // Access order (third argument true) moves a nonce to the tail on get. removeEldestEntry
        // then evicts the head once a put pushes the size past MAX_NONCES, so the 10,001st nonce
        // evicts the least recently used one.
        theNonceList = new LinkedHashMap<String, Nonce>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Nonce> eldest) {
                return size() > MAX_NONCES;
            }
        };
        // A MessageDigest is not thread safe; this one is used only by calculateMD5, which runs
        // under the realm lock.
        theMessageDigest = MessageDigest.getInstance("MD5");
        theName = realmConfig.getName();
        thePath = realmConfig.getPath();
        // The user map is read-only after construction, so isValidUser reads it without the lock.
        // A repeated user name keeps the last entry.
        theUserList = new HashMap<>();
        for (VirtualHostRealmUserConfig user : realmConfig.getUsers()) {
            theUserList.put(user.getName(), user);
        }

        // Every 30 s, nonces older than a day are removed. The task locks the realm because the
        // nonce map is a plain LinkedHashMap shared with the synchronized methods.
        backgroundThreadPool.scheduleWithFixedDelay(
            () -> {
                synchronized (this) {
                    theNonceList.values().removeIf(Nonce::isExpired);
                }
            },
            0, NONCE_CLEANER_TASK_TIME, TimeUnit.MILLISECONDS);
    }

    public Boolean isValidUser(HTTPDigestParameters parameters) {
        // A header without a username counts as empty. It fails here, as does an unknown user,
        // before any nonce or hash work.
        if (parameters.isEmptyHeader() || !theUserList.containsKey(parameters.getUser())) {
            return false;
        }

        return validateRequest(theUserList.get(parameters.getUser()), parameters);
    }

    public synchronized String getUnauthorizedHeader() {
        final StringBuilder builder = new StringBuilder(100);
        builder.append("Digest realm=\"").append(theName).append("\", qop=\"auth\", nonce=\"")
            .append(generateNonce()).append('"');
        return builder.toString();
    }

    private String generateNonce() {
        String nonceString;
        // BigInteger.toString(16) drops leading zeros, so a nonce has at most 32 hex digits and
        // may be shorter. A value that is already held is drawn again, so each live nonce maps to
        // its own Nonce record, which starts at nc 0.
        do {
            final byte[] nonce = new byte[NONCE_BYTES];
            theRandom.nextBytes(nonce);
            nonceString = new BigInteger(1, nonce).toString(16);
        } while (theNonceList.containsKey(nonceString));
        theNonceList.put(nonceString, new Nonce());
        return nonceString;
    }

    private String calculateMD5(String value) {
        theMessageDigest.reset();
        byte[] hash = theMessageDigest.digest(CharsetUtils.stringToBytesUTF8(value));

        BigInteger bi = new BigInteger(1, hash);
        String result = bi.toString(16);

        // Pad with leading zeros to two hex digits per byte
        while (result.length() < hash.length * 2) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * A request passes only with a nonce this realm still holds and an nc strictly above the last
     * accepted one. nc is parsed in hexadecimal, as clients send it; a null or non-hexadecimal nc
     * is rejected.
     */
    private synchronized boolean validateRequest(VirtualHostRealmUserConfig user, HTTPDigestParameters parameters) {
        if (theNonceList.containsKey(parameters.getNonce())) {

            final long nc;
            try {
                nc = Long.parseLong(parameters.getNc(), 16);
            } catch (NumberFormatException e) {
                return false;
            }
            // Example: with a stored nc of 0, nc "00000001" parses to 1 and passes, while sending
            // it again gives 1 > 1, which is false. The nc is stored before the response is
            // checked, so a request with a wrong response still uses up that count.
            if (nc > theNonceList.get(parameters.getNonce()).getNc()) {
                theNonceList.get(parameters.getNonce()).setNc(nc);

                final StringBuilder aux = new StringBuilder(100);

                // HA1 = MD5(username:realm:password), using the realm value the client sent.
                aux.append(parameters.getUser()).append(':')
                    .append(parameters.getRealm()).append(':')
                    .append(user.getPassword());
                String hashA1 = calculateMD5(aux.toString());


                aux.delete(0, aux.length());

                aux.append(parameters.getRequestMethod()).append(':')
                    .append(parameters.getRawUri());
                String hashA2 = calculateMD5(aux.toString());

                aux.delete(0, aux.length());

                // Expected response = MD5(HA1:nonce:nc:cnonce:qop:HA2), with nc as the client sent
                // it, leading zeros included. A null field is appended as the text "null".
                aux.append(hashA1).append(':')
                    .append(parameters.getNonce()).append(':')
                    .append(parameters.getNc()).append(':')
                    .append(parameters.getCnonce()).append(':')
                    .append(parameters.getQuop()).append(':')
                    .append(hashA2);


                return calculateMD5(aux.toString()).equals(parameters.getResponse());
            }
        }
        return false;
    }

    public String getThePath() {
        return thePath;
    }

    private static class Nonce {
        private long theNc;
        private final long theCreationDate;
        private static final long NONCE_EXPIRE_TIME = 86_400_000L;

        Nonce() {
            theNc = 0;
            theCreationDate = SystemTime.currentTimeMillis();
        }

        boolean isExpired() {
            // A nonce expires once it is more than 86,400,000 ms (24 hours) old, and the cleaner
            // removes it on its next run.
            return SystemTime.currentTimeMillis() - theCreationDate > NONCE_EXPIRE_TIME;
        }

        void setNc(Long value) {
            theNc = value;
        }

        Long getNc() {
            return theNc;
        }
    }
}
