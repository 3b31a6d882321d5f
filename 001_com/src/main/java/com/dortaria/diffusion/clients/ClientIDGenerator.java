package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.logs.Logs;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * The Class ClientIDGenerator. Generates IDs for clients using SHA1PRNG. In
 * case SHA1PRNG is not available it tries IBMSecureRandom and otherwise
 * defaults to a standard random number generator.
 */
public class ClientIDGenerator {

    private static final String RANDOM_ALGORITHM = "SHA1PRNG";
    private static final String RANDOM_ALGORITHM_ALT = "IBMSecureRandom";

    /** The singleton instance of this class. */
    private static volatile ClientIDGenerator theClientIDGenerator = null;

    /** The random number generator. */
    private Random theRandom;

    /** boolean set to true if using a weak random number generator. */
    boolean isWeakRandom;

    /**
     * Gets the only instance of this class.
     * 
     * @return the ClientIDGenerator
     */
    private static ClientIDGenerator instance() {
        // Created on the first ID request, at most once, under the class lock.
        if (theClientIDGenerator == null) {
            synchronized (ClientIDGenerator.class) {
                if (theClientIDGenerator == null) {
                    theClientIDGenerator = new ClientIDGenerator();
                }
            }
        }
        return theClientIDGenerator;
    }

    /**
     * Instantiates a new client id generator.
     */
    private ClientIDGenerator() {

        try {
            // Tries SHA1PRNG first, then IBMSecureRandom, and only then java.util.Random, which is
            // the one case that sets isWeakRandom.
            theRandom = SecureRandom.getInstance(RANDOM_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            try {
                // Use the IBM secure random
                theRandom = SecureRandom.getInstance(RANDOM_ALGORITHM_ALT);
                isWeakRandom = false;
            } catch (NoSuchAlgorithmException e_alt) {
                // Resort to using a standard random
                Logs
                    .getLogger()
                    .warning(
                        ClientIDGenerator.class.getSimpleName()
                            + ": Could not generate SecureRandom for client-id randomness",
                        e);
                theRandom = new Random();
                isWeakRandom = true;
            }

        }
    }

    /**
     * Generate a Client ID.
     * 
     * @param remoteHostName The host name of the connecting client.
     * @return the client id
     */
    public static String generateClientID(String remoteHostName) {
        // remoteHostName must not be null, because its hashCode is mixed into every ID.
        return instance().generateClientIDImpl(remoteHostName);
    }

    /**
     * Builds a client ID from the VM name and a random base36 value.
     * 
     * @param remoteHostName The host name of the connecting client.
     * @return the client id
     */
    private String generateClientIDImpl(String remoteHostName) {
        String id = null;
        long r = 0;
        while (id == null || id.length() == 0) {

            // Generate a 64-bit random number to form the basis of the
            // client ID
            if (isWeakRandom) {
                // Weak path: this object's hash, free memory and a 32-bit random value are mixed
                // and shifted into the upper 32 bits. The lower 32 bits then come only from the
                // time and host hash XORs below.
                r = ((Long.valueOf(hashCode()).longValue() ^ Runtime.getRuntime().freeMemory() ^ theRandom
                    .nextInt()) << 32);
            } else {
                r = theRandom.nextLong();
            }
            // XOR the random long with the current time (this serves to make it
            // really hard for two clients to trigger each other into generating
            // the same client ID)
            r ^= TimeService.getCurrentTimeMillis();
            // XOR again with the hashcode of the remote host name (so the the
            // client ID is entangled enough to make a collision on another
            // system very unlikely)
            r ^= remoteHostName.hashCode();

            if (r < 0) {
                // Negated so the base36 text carries no sign.
                r = -r; // Ensure is positive
            }

            // For example, r = 46655 gives "zzz". A 63-bit value needs at most 13 base36 digits.
            id = Long.toString(r, 36); // Encode into base36 to truncate the
                                       // identifier
        }
        // The result is the VM name, a hyphen and the base36 digits, such as "<vm name>-zzz".
        return DiffusionVM.INSTANCE.getVMName() + "-" + id;
    }

}
