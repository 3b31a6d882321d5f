package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.exceptions.InboundMessageException;

import java.nio.ByteBuffer;

/**
 * Interface to be implemented by all classes that can unpack buffers of byte
 * messages
 * 
 */
public interface BufferUnpacker {

    /**
     * Attempt to extract a message from a buffer of messages. This method
     * returns for one of three reasons:
     * <ul>
     * <li>buffer position advanced by length of message because one was
     * processed
     * <li>buffer position advanced to the limit because there's insufficient
     * data to process the rest of the remaining message
     * <li>buffer limit advanced to the capacity because the message size says
     * the rest of the message is in the network
     * </ul>
     * 
     * @param buffer {@link ByteBuffer} with pending input
     * @throws InboundMessageException
     */
    public void unpack(ByteBuffer buffer)
        throws InboundMessageException;

}
