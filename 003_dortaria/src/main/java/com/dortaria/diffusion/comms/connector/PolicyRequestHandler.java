package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.XMLUtils;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOException;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Simple flash or silverlight policy request handler. Retrieves and writes out a policy file.
 */
public final class PolicyRequestHandler {
  /**
   * Port 943 is for a silverlight client.
   */
  private static final int SILVERLIGHT_POLICY_PORT = 943;

  /**
   * The response to output to the client.
   */
  private final ByteBuffer thePolicyBuffer;

  /**
   * The factory method.
   *
   * @param port the port.
   * @param policyFile the name of the policy file (location varies)
   * @param configLocation the base location for config
   * @return a PolicyRequestHandler
   * @throws DiffusionException on any failure.
   */
  public static PolicyRequestHandler create(
      int port,
      String policyFile,
      BootstrapConfig configLocation) throws DiffusionException {
    final byte[] policyContent = getPolicyBytes(policyFile, configLocation);
    // Port 943 gets the policy exactly as read. Every other port is treated as Flash and gets a
    // terminating zero byte.
    final boolean isFlash = port != SILVERLIGHT_POLICY_PORT;

    return new PolicyRequestHandler(policyContent, isFlash);
  }

  /**
   * Constructor.
   *
   * @param policyContent Policy content to return.
   * @param isFlash is this a flash ('magic NULL'-terminated) request?
   */
  private PolicyRequestHandler(byte[] policyContent, boolean isFlash) {
    final int length;

    if (isFlash) {
      // One extra byte for the zero terminator; for example, a 120-byte policy needs a 121-byte
      // buffer.
      length = policyContent.length + 1;
    } else {
      length = policyContent.length;
    }

    thePolicyBuffer = ByteBuffer.allocate(length);

    thePolicyBuffer.put(policyContent);

    if (isFlash) {
      thePolicyBuffer.put((byte) 0);
    }

    // Leaves position 0 and limit at the full length; the buffer is not written again after this.
    thePolicyBuffer.flip();
  }

  /**
   * Writes out the policy using the supplied socket channel, then closes it.
   *
   * @param socketChannel ...to use.
   * @throws NIOException if there was a problem doing this.
   */
  public void writePolicy(NIOBufferedChannel socketChannel) throws NIOException {
    try {
      // A read-only view has its own position, so the shared buffer stays full for every later
      // request on this handler.
      socketChannel.write(thePolicyBuffer.asReadOnlyBuffer());
    } catch (MessageChannelException ex) {
      throw new NIOException("Unable to write policy", ex);
    } finally {
      // The channel is closed whether or not the write succeeded.
      socketChannel.close();
    }
  }

  /**
   * Retrieves the policy bytes from file or servlet config.
   *
   * @param policyFile the name of the policy file (location varies)
   * @param configLocation the base location for config
   * @return the policy bytes.
   * @throws DiffusionException on any failure.
   */
  private static byte[] getPolicyBytes(String policyFile, BootstrapConfig configLocation) throws DiffusionException {
    if (policyFile == null) {
      return null;
    }

    // First, try to get this resource from the servlet config
    if (DiffusionVM.INSTANCE.getClassLoader() != null) {
      // The class loader, when present, is tried first. If it finds the resource, a parse failure
      // is thrown rather than falling back to the file system.
      InputStream policyStream = DiffusionVM.INSTANCE.getClassLoader().getResourceAsStream(policyFile);

      if (policyStream != null) {
        try {
          // Parsing and reserializing rejects malformed XML when the handler is created, not when
          // a client asks, and yields UTF-8 bytes.
          String policyContent = XMLUtils.serialize(
              XMLUtils.createDocument(policyStream));

          return UTF8Utils.stringToBytesUTF8(policyContent);
        } catch (APIException ex) {
          throw new DiffusionException("Unable to read policy file [Servlet config]", ex);
        } finally {
          try {
            policyStream.close();
          } catch (IOException ex) {
            // Nothing further to do with the stream once it has been read.
          }
        }
      }
    }

    File inputFile = configLocation.resolveResource(policyFile);

    // A missing file fails creation, so the connector constructor throws for a bad policy path.
    if (!inputFile.exists()) {
      throw new DiffusionException("Unable to read policy file " + policyFile);
    }

    // If not, load it from the file system
    try {
      String policyContent = Utils.readFileAsString(inputFile);

      policyContent = XMLUtils.serialize(
          XMLUtils.createDocument(policyContent));

      return UTF8Utils.stringToBytesUTF8(policyContent);
    } catch (Exception ex) {
      throw new DiffusionException("Unable to read policy file " + inputFile, ex);
    }
  }
}
