/*
 * Reads one scalar for each configured mapping. Each scalar comes either from the value being
 * evaluated or from another topic whose path is formed from the leading segments of the source
 * path. The constructor copies each ScalarPathMapping into a private pointer and index pair and
 * records the highest index. That lets extraction return at once when the source path is too
 * short. extractForeignScalarValues splits the source path on "/" and, for each mapping, reads
 * from the new value or from the view context. Equality and hash compare the mapping array in
 * order.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
final class ForeignPathMappingsImpl implements ForeignPathMappings {
    private final ForeignPathMapping[] thePathMappings;
    /**
     * Largest path index among the mappings, starting at 0 so an empty list yields 0. It is
     * compared with the last segment index of the source path to reject paths that are too short.
     */
    private final int theHighestPathIndex;

    ForeignPathMappingsImpl(List<ScalarPathMapping> pathMappings) {
        int size = pathMappings.size();
        thePathMappings = new ForeignPathMapping[size];
        int highestPathIndex = 0;
        for (int idx = 0; idx < size; idx++) {
            thePathMappings[idx] = new ForeignPathMapping(pathMappings.get(idx));
            highestPathIndex = Math.max(highestPathIndex, thePathMappings[idx].thePathIndex);
        }
        theHighestPathIndex = highestPathIndex;
    }

    @Override
    public CborScalar[] extractForeignScalarValues(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        IBytes newValue,
        boolean recordDependencies) {

        ReferenceSource source = evaluationContext.getSource();
        String[] pathParts = splitPath(source);
        // Index of the last path segment; for example "a/b/c" splits into [a, b, c], giving
        // maxIndex 2.
        int maxIndex = pathParts.length - 1;

        // A mapping needing a segment past the end, such as index 3 against "a/b/c", makes the
        // whole extraction return null instead of a partly filled array.
        if (theHighestPathIndex > maxIndex) {
            return null;
        }

        CborScalar[] scalars = new CborScalar[thePathMappings.length];
        for (int idx = 0; idx < thePathMappings.length; idx++) {
            ForeignPathMapping pathMapping = thePathMappings[idx];
            // A mapping at the last segment addresses the source topic itself, so its scalar is
            // read from the incoming value rather than through the view context.
            if (pathMapping.thePathIndex == maxIndex) {
                scalars[idx] = evaluationContext.readNewScalarValue(newValue, pathMapping.thePointer, viewContext);
            }
            else {
                String foreignPath = foreignPath(pathParts, pathMapping.thePathIndex);
                // When recordDependencies is set, the source is passed along so the view context
                // can associate it with the foreign topic being read.
                scalars[idx] = recordDependencies
                    ? viewContext.readForeignScalar(foreignPath, pathMapping.thePointer, source)
                    : viewContext.readForeignScalar(foreignPath, pathMapping.thePointer);
            }
        }

        return scalars;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(thePathMappings);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForeignPathMappingsImpl)) {
            return false;
        }
        final ForeignPathMappingsImpl other = (ForeignPathMappingsImpl) obj;
        return Arrays.equals(thePathMappings, other.thePathMappings);
    }

    private static String[] splitPath(ReferenceSource source) {
        return source.getPath().split("/");
    }

    private static String foreignPath(String[] pathParts, int mappingIndex) {
        // Joins segments 0 through mappingIndex inclusive; for example [a, b, c] with index 1
        // gives "a/b". Index 0 returns the first segment without joining.
        return mappingIndex == 0
            ? pathParts[0]
            : String.join("/", Arrays.copyOfRange(pathParts, 0, mappingIndex + 1));
    }

    private static final class ForeignPathMapping {
        private final JSONPointer thePointer;
        private final int thePathIndex;

        private ForeignPathMapping(ScalarPathMapping pathMapping) {
            this.thePointer = pathMapping.getPointer();
            this.thePathIndex = pathMapping.getPathIndex();
            // Path indexes must be non-negative, but this is only checked when assertions are
            // enabled.
            assert thePathIndex >= 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(thePointer, thePathIndex);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ForeignPathMapping)) {
                return false;
            }
            final ForeignPathMapping other = (ForeignPathMapping) obj;
            return thePointer.equals(other.thePointer) && thePathIndex == other.thePathIndex;
        }
    }
}
