/*
 * Holds the replication switch and two path sets that exclude each other: paths to include and
 * top-level paths to exclude. Each path setter checks its argument against the other stored set
 * before replacing its own, so a non-empty set can be stored only while the other is empty.
 * Passing an empty set to either setter is accepted, which is how one side is cleared before the
 * other is filled. The class is marked not thread-safe.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Topic replication configurations.
 *
 */
@NotThreadSafe
public final class TopicReplicationConfigImpl extends ConfigImpl implements
    TopicReplicationConfig {

    private boolean enabled = false;
    /**
     * Both sets start as the immutable empty set, so the first setter call passes the mix check.
     * Getters hand out the stored unmodifiable sets directly.
     */
    private Set<String> theSelectors = Collections.emptySet();
    private Set<String> theExcludedSelectors = Collections.emptySet();

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Set<String> getIncludedPaths() {
        return theSelectors;
    }

    @Override
    public void setIncludedPaths(Set<String> includedPaths) throws
        ConfigException {

        // Only a non-empty argument combined with stored exclusions fails. For example, after
        // setExcludedPaths({"x"}), setIncludedPaths({}) succeeds but setIncludedPaths({"y"})
        // throws. A null argument fails at isEmpty with a NullPointerException.
        if (!includedPaths.isEmpty()
            && !theExcludedSelectors.isEmpty()) {
            throw new ConfigException("It is not possible to mix included and "
                + "excluded replicated paths");
        }

        // Copying into a new HashSet detaches the stored set from the caller's. The unmodifiable
        // wrapper blocks changes made through getIncludedPaths.
        theSelectors = Collections.unmodifiableSet(new HashSet<>(includedPaths));
    }

    @Override
    public Set<String> getExcludedPaths() {
        return theExcludedSelectors;
    }

    @Override
    public void setExcludedPaths(Set<String> excludedPaths) throws
        ConfigException {

        if (!excludedPaths.isEmpty() && !theSelectors.isEmpty()) {
            throw new ConfigException(
                "It is not possible to mix included and "
                    + "excluded replicated paths");
        }

        // Each path is canonicalised, and it is counted if the result still contains '/'. If {"a",
        // "b/c"} keeps its '/' in "b/c", the count is 1 and the set is rejected. The set that is
        // stored holds the paths as given, not their canonical forms.
        final long numberOfNonTopLevelPaths =
            excludedPaths
                .stream()
                .map(TopicPathUtilities::canonicalisePath)
                .filter(path -> path.indexOf('/') >= 0)
                .count();

        if (numberOfNonTopLevelPaths > 0) {
            throw new ConfigException("An excluded path is not the "
                + "immediate descendant of the root topic.");
        }

        theExcludedSelectors =
            Collections.unmodifiableSet(new HashSet<>(excludedPaths));
    }
}
