package com.dortaria.diffusion.api.message;

/**
 * An enum defining the various types of supported encodings.
 * 
 */
public enum Encoding
{
    /**
     * A message that has not been encoded
     */
    NONE(0),
    /**
     * A message that has been encrypted at source
     */
    ENCRYPT(1),
    /**
     * A message that has been compressed at source
     */
    COMPRESS(2),
    /**
     * A message that has been converted to base64 at source
     */
    BASE64(3);

    /**
     * The constructor narrows each code to a byte; every code here is 0 to 3, so none changes
     * value.
     */
    private byte theByteValue;

    private Encoding(int byteValue)
    {
        theByteValue = (byte) byteValue;
    }


    /**
     * Byte value
     * 
     * @return Byte representation of the encoding method
     */
    public byte byteValue()
    {
        return theByteValue;
    }

    /**
     * Parse a byte to an Encoding value
     * 
     * @param byteValue
     *            Byte value to parse
     * @return Encoding enum constant representing the encoding method. Null if
     *         the byte is invalid;
     */
    public static Encoding parse(byte byteValue)
    {
        // Linear scan over the four constants, matched on their byte code rather than their
        // ordinal.
        for (Encoding e : Encoding.values())
        {
            if (e.theByteValue == byteValue)
            {
                return e;
            }
        }

        // Any unknown byte gives null, so callers must check for it.
        return null;
    }
}
