/*
 * Holds the description of a gateway operation, with optional input and output schema strings, as
 * an immutable value.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.gateway.Gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GatewayOperationDetail implements Gateway.OperationDetail {

    private final String theDescription;
    private final String theInputSchema;
    private final String theOutputSchema;

    public GatewayOperationDetail(String description, String inputSchema, String outputSchema) {
        theDescription = description;
        theInputSchema = inputSchema;
        theOutputSchema = outputSchema;
    }

    @Override
    public String getDescription() {
        return theDescription;
    }

    @Override
    public String getInputSchema() {
        return theInputSchema;
    }

    @Override
    public String getOutputSchema() {
        return theOutputSchema;
    }

    /**
     * The description is compared with String.equals and must be non-null on this instance. The
     * two schemas go through Objects.equals, so a null schema equals only another null schema. For
     * example, two details with the same description and both schemas null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GatewayOperationDetail)) return false;
        GatewayOperationDetail other = (GatewayOperationDetail) o;
        return theDescription.equals(other.theDescription)
            && Objects.equals(theInputSchema, other.theInputSchema)
            && Objects.equals(theOutputSchema, other.theOutputSchema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theDescription, theInputSchema, theOutputSchema);
    }

    /**
     * Null schemas print as the text null.
     */
    @Override
    public String toString() {
        return "OperationDetail [Description=" + theDescription
            + ", InputSchema=" + theInputSchema
            + ", OutputSchema=" + theOutputSchema
            + "]";
    }

}
