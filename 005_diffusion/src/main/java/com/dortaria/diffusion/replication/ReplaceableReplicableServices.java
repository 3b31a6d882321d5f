package com.dortaria.diffusion.replication;

/**
 * Provides the ability to replace the representation completely.
 *
 * @param <T> the representation being replaced.
 */
public interface ReplaceableReplicableServices<T> extends ReplicableServices {

    /**
     * Replace a local representation.
     * <p>
     * This will cause the removal of any local representation e.g. topic.
     *
     * @param replacement the representation to restore locally
     */
    public void replaceLocal(T replacement);
}
