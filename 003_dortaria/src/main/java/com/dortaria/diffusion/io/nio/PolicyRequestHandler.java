package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * Handles a policy request.
 *
 *
 */
public final class PolicyRequestHandler {

    /**
     * One buffer is shared by all requests, which is why writePolicy is synchronized and rewinds
     * it before each write.
     */
    private ByteBuffer thePolicyBuffer;

    /**
     * Create a new policy handler.
     *
     * @param port The port we're listening on to determine if the policy request
     * needs a NULL terminator.
     * @param path The path to the policy file.
     *
     * @return Policy handler for the policy file at path.
     *
     * @throws DiffusionException If the policy file can't be parsed.
     */
    public static PolicyRequestHandler create(int port, String path) throws DiffusionException {

        final byte[] policy = getPolicyBytes(path);

        boolean isFlash = true;
        // Port 943 gets the policy without a trailing NULL byte. Every other port gets one.
        if (port == 943) {
            isFlash = false;
        }

        return new PolicyRequestHandler(policy, isFlash);
    }

    /**
     * Private constructor to allocate and set up the policy buffer.
     *
     * @param policy The policy to return in a policy request.
     * @param isFlash If true, a NULL terminator is appended.
     */
    private PolicyRequestHandler(byte[] policy, boolean isFlash) {
        int length;
        // For example, a 100-byte policy needs a 101-byte buffer when the NULL byte is added.
        if (isFlash) {
            //Flash requires a NULL byte.
            length = policy.length +1;
        } else {
            length = policy.length;
        }

        thePolicyBuffer = ByteBuffer.allocate(length);
        thePolicyBuffer.put(policy);
        if (isFlash) {
            thePolicyBuffer.put((byte) 0);
        }
        // Flip leaves position 0 and limit equal to the length, ready to be written out.
        thePolicyBuffer.flip();
    }

    /**
     * Write the policy file for the given socket.
     * This is always connectionless so we close the connection here.
     *
     * @param channel Channel that input was read on.
     *
     * @throws NIOException If the policy can't be written.
     */
    public synchronized void writePolicy(NIOBufferedChannel channel) throws NIOException {
        // The socket is always closed in the finally block, even when the write fails, because
        // each policy request gets a single reply.
        final SocketChannel socketChannel = channel.getSocketChannel();

        try {
            try {
                //Make sure the position is reset for each request.
                thePolicyBuffer.rewind();

                //Note: We are using writeBuffer directly: If the request is coming
                //from a non-blocking socket we might not get all the data,
                //but there's not much we can do about that - should work
                //out ok if the socket write buffers are big enough to
                //handle the policy request in one go.
                InternalOutputWriter.writeBuffer(thePolicyBuffer, socketChannel);
            } catch (Throwable ex) {
                throw new NIOException("Unable to write policy", ex);
            }
        } finally {
            // If both the write and the close fail, the close's NIOException replaces the write's,
            // by the finally semantics of Java.
            try {
                socketChannel.close();
            } catch (Throwable ex) {
                throw new NIOException("Unable to close socket channel", ex);
            }
        }
    }

    /**
     * Parse the policy file and return bytes.
     *
     * @return Policy file as bytes or null if no path is given.
     */
    private static byte[] getPolicyBytes(String path) throws DiffusionException {
        if (path == null) {
            return null;
        } else {
            // A class-loader resource at the path takes precedence. If none is found, the path is
            // read as a file instead.
            if (DiffusionVM.INSTANCE.getClassLoader() != null) {
                final InputStream is =
                        DiffusionVM.INSTANCE.getClassLoader().getResourceAsStream(path);
                if (is != null) {
                    try {
                        // The document is parsed and serialized again, so the bytes are the
                        // serializer's output, encoded with the platform default charset.
                        return XMLUtils.serialize(XMLUtils.createDocument(is)).getBytes();
                    } catch (APIException ex) {
                        throw new DiffusionException("Unable to read policy file [Servlet config]", ex);
                    } finally {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            // Nothing further to do with the stream once it has been read.
                        }
                    }
                }
            }

            // A relative path is resolved against the working directory, as java.io.File does.
            File policyFile = new File(path);
            try {
                policyFile = new File(path);
                final String policy = Utils.readFileAsString(policyFile);
                return XMLUtils.serialize(XMLUtils.createDocument(policy)).getBytes();
            } catch (Exception ex) {
                throw new DiffusionException("Unable to read policy file " + policyFile, ex);
            }
        }
    }
}
