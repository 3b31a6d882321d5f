package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.DiffusionVM;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Client ID generation.
 */
public final class ClientIDGenerator {

  /**
   * Source of randomness for client IDs.
   */
  private static Random theRandom = new SecureRandom();

  /**
   * Private constructor.
   */
  private ClientIDGenerator() {
  }

  /**
   * Generate a new session ID.
   *
   * @param remoteHostName
   *          host from which the request came.
   * @return the new session id.
   */
  public static String generateClientID(String remoteHostName) {
    // Random bits are mixed with the clock and the host's hash. remoteHostName must not be null,
    // because hashCode is called on it.
    long r = theRandom.nextLong();
    r ^= System.currentTimeMillis();
    r ^= remoteHostName.hashCode();
    if (r < 0) {
      r = -r;
    }
    // Base 36 uses the digits 0-9 and a-z, e.g. 35 gives "z". The VM name is prefixed to the
    // result.
    String id = Long.toString(r, 36);
    return DiffusionVM.INSTANCE.getVMName() + "-" + id;
  }
}
