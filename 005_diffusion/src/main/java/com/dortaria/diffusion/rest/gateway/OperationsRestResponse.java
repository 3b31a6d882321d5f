package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The details of one operation of a gateway client or service. Jackson
 * writes this through its public getters, giving {"name": ..., "summary":
 * ..., "description": ..., "inputSchema": ..., "outputSchema": ...}.
 */
final class OperationsRestResponse {
    private final String name;
    private final String summary;
    private final String description;
    private final JsonNode inputSchema;
    private final JsonNode outputSchema;

    /**
     * Constructor
     *
     * @param name the operation name
     * @param summary the operation summary
     * @param description the operation description
     * @param inputSchema the schema of the operation's input
     * @param outputSchema the schema of the operation's output
     */
    /*package*/ OperationsRestResponse(
        String name,
        String summary,
        String description,
        JsonNode inputSchema,
        JsonNode outputSchema) {
        this.name = name;
        this.summary = summary;
        this.description = description;
        this.inputSchema = inputSchema;
        this.outputSchema = outputSchema;
    }

    /**
     * @return the operation name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the operation summary
     */
    public String getSummary() {
        return summary;
    }

    /**
     * @return the operation description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the schema of the operation's input
     */
    public JsonNode getInputSchema() {
        return inputSchema;
    }

    /**
     * @return the schema of the operation's output
     */
    public JsonNode getOutputSchema() {
        return outputSchema;
    }
}
