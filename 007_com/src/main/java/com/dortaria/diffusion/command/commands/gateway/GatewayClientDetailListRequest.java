package com.dortaria.diffusion.command.commands.gateway;

import java.util.Set;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Server representation of a request for a list of gateway client details.
 *
 */
@Immutable
public final class GatewayClientDetailListRequest {

    private final Set<String> types;
    private final Set<String> ids;

    /**
     * Construct an instance of Gateway Client Detail List Request.
     *
     * @param types
     *            the Gateway types.
     * @param ids
     *            the Gateway IDs.
     */
    public GatewayClientDetailListRequest(Set<String> types, Set<String> ids) {
        // Both sets are stored as passed and may be null. The getters return the same instances.
        this.types = types;
        this.ids = ids;
    }

    public Set<String> getTypes() {
        return types;
    }

    public Set<String> getIds() {
        return ids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayClientDetailListRequest)) {
            return false;
        }
        GatewayClientDetailListRequest that = (GatewayClientDetailListRequest) o;
        // Set equality ignores element order. Requests naming the same types and ids match however
        // the sets were built.
        return
                Objects.equals(types, that.types)
                && Objects.equals(ids, that.ids);
    }

    @Override
    public int hashCode() {
        // The hash covers the same two sets as equals.
        return Objects.hash(types, ids);
    }

    @Override
    public String toString() {
        return "GatewayClientDetailListRequest["
               + "types=" + types
               + ", ids=" + ids
               + "]";
    }
}
