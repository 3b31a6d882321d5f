package com.dortaria.diffusion.client.content.metadata;

/**
 * Represents metadata for fields which have custom representation of
 * string semantic. Such fields define a semantic string (essentially, they
 * encode semantic objects into strings and decode them back to semantic
 * objects).
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface MCustomString
    extends MString {

    /**
     * @return Name of the handler, representing the actual semantic logic
     *         of this field.
     */
    String getHandler();

    /**
     * Builds instances of {@link MCustomString}.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface Builder
        extends MString.AbstractBuilder <
            MCustomString, MCustomString.Builder> {

        /**
         * @param handlerName Name of the custom handler.
         *
         * @return This builder.
         *
         * @throws NullPointerException If {@code handlerName} is {@code null}.
         */
        MCustomString.Builder handler(String handlerName);

    }

}
