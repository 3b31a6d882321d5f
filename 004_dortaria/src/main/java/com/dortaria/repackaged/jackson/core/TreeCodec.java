package com.dortaria.repackaged.jackson.core;

import java.io.IOException;

/**
 * Abstract class that defines extended API for serializing
 * and deserializing JSON (see {@link JsonParser}) as Tree Model
 * ({@code TreeNode}) instances.
 */
public abstract class TreeCodec
{
    /*
    /**********************************************************
    /* APIs for constructing containers ({@link ArrayNode}, {@link ObjectNode})
    /**********************************************************
     */

    /**
     * Method to construct an empty JSON Object to contain JSON object values.
     */
    public abstract TreeNode createObjectNode();

    /**
     * Method to construct an empty JSON Array to contain sequence of values.
     */
    public abstract TreeNode createArrayNode();

    /*
    /**********************************************************
    /* APIs for constructing Token streams
    /**********************************************************
     */

    /**
     * Method for constructing a {@link JsonParser} instance for
     * traversing JSON stream represented by given tree.
     */
    public abstract JsonParser treeAsTokens(TreeNode n);

    /*
    /**********************************************************
    /* APIs for reading and writing trees
    /**********************************************************
     */

    /**
     * Method for reading JSON from given parser, into tree(s) represented
     * using {@code TreeNode} instances.
     */
    public abstract <T extends TreeNode> T readTree(JsonParser p) throws IOException, JsonProcessingException;

    /**
     * Method for writing tree as JSON using given generator as the output
     */
    public abstract void writeTree(JsonGenerator jg, TreeNode tree) throws IOException, JsonProcessingException;
}
