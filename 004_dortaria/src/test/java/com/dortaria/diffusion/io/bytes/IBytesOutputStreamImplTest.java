/*
 * Checks that bytes taken from the stream survive a reset and a later write.
 */
package com.dortaria.diffusion.io.bytes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * Bytes taken from the stream before a reset.
 */
class IBytesOutputStreamImplTest {

    @Test
    void bytesTakenBeforeResetKeepTheirContent() {
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl(4, 2.0);
        out.write(new byte[] {1, 2, 3, 4}, 0, 4);
        final IBytes taken = out.toBytes();

        // After the reset, four new bytes go into the stream; taken must still read 1 to 4.
        out.reset();
        out.write(new byte[] {5, 6, 7, 8}, 0, 4);

        assertArrayEquals(new byte[] {1, 2, 3, 4}, taken.toByteArray());
    }
}
