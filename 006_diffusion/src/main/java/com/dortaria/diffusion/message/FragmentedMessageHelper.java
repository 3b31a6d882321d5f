package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Helper class for dealing with the multiple slightly different ways we need to
 * deal with fragmented message types.
 *
 */
public abstract class FragmentedMessageHelper {
    /**
     * @param baseType
     * @return the type for a fragmented message of the given type.
     */
    public static byte getFragmentedMessageType(byte baseType) {
        // Bit 0x40 marks a fragmented type. For example, 21 (0x15) becomes 85 (0x55). Applying it
        // twice gives the same result.
        return (byte) (baseType | 0x40);
    }

    /**
     * @param fragmentedType
     * @return the standard (ie non-fragmented) type for the given fragment type.
     */
    public static byte getStandardMessageType(byte fragmentedType) {
        // Clears bit 0x40, so 0x55 becomes 0x15. A base type that already has bit 0x40 set cannot
        // be recovered.
        return (byte) (fragmentedType & ~0x40);
    }

    /**
     * @param msg
     * @return true if the given message is a fragmented message.
     */
    public static boolean isFragmentedType(TopicMessage msg) {
        // The message must be a TopicMessageImpl, or this cast throws.
        return isFragmentedType(((TopicMessageImpl)msg).getMessageType());
    }

    /**
     * @param type
     * @return true if the given type is a fragmented type.
     */
    public static boolean isFragmentedType(byte type) {
        return ((type & 0x40) == 0x40);
    }

    /**
     * The class is abstract with a private constructor, so it can be neither instantiated nor
     * subclassed.
     */
    private  FragmentedMessageHelper() {
    }
}
