/*
 * Carries a session ID, which the superclass handles, plus the properties to overwrite and the
 * names to remove for that one session. hashCode, equals, appendStringDetails and
 * getJournableContext each start from the superclass result and then add the two collections, so
 * the session part is defined in one place.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Request to for the server to set the given properties on a session.
 *
 */
@Immutable
public final class SetSessionPropertiesRequest extends AbstractSessionIdRequest {

    private final Map<String,String> overwriteProperties;

    private final List<String> removeProperties;

    /**
     * Constructor.
     *
     * @param sessionId
     * @param overwriteProperties
     * @param removeProperties
     */
    public SetSessionPropertiesRequest(
            InternalSessionId sessionId,
            Map<String,String> overwriteProperties,
            List<String> removeProperties) {

        super(sessionId);
        this.overwriteProperties = overwriteProperties;
        this.removeProperties = removeProperties;
    }

    /**
     * @return the overwriteProperties
     */
    public Map<String,String> getOverwriteProperties() {
        return overwriteProperties;
    }

    /**
     * @return the removeProperties
     */
    public List<String> getRemoveProperties() {
        return removeProperties;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in the map and then the list: super*961 +
        // h(map)*31 + h(list), wrapping on overflow. Both collections must be non-null.
        int result = super.hashCode();
        result = 31 * result + overwriteProperties.hashCode();
        result = 31 * result + removeProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The collections are compared only once the inherited comparison has returned true.
        if (!super.equals(o)) {
            return false;
        }

        SetSessionPropertiesRequest other = (SetSessionPropertiesRequest) o;
        return
            overwriteProperties.equals(other.overwriteProperties) &&
            removeProperties.equals(other.removeProperties);
    }

    @Override
    public void appendStringDetails(StringBuilder result) {
        super.appendStringDetails(result);
        // The map and list follow the superclass details, each preceded by a comma separator.
        result.append(", ").append(overwriteProperties);
        result.append(", ").append(removeProperties);
    }

    @Override
    public Map<String,Object> getJournableContext() {
        // Adds the overwrite and remove entries to the context map built by the superclass instead
        // of creating a new one.
        Map<String, Object> context = super.getJournableContext();
        context.put("overwrite", overwriteProperties);
        context.put("remove", removeProperties);
        return context;
    }
}
