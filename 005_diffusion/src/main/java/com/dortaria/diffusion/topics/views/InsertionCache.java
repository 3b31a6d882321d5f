package com.dortaria.diffusion.topics.views;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Provides caching for insertion values.
 */
@ThreadSafe
final class InsertionCache {
    private static final Logger LOG = I18nLogger.getLogger(InsertionCache.class);

    /**
     * A sentinel compared by identity, so a cached empty value read from a topic stays distinct
     * from a cached miss.
     */
    private static final IBytes NOT_FOUND = ArrayIBytes.toArrayIBytes(new byte[0]);

    /**
     * Map to cache values by path and insertion key.
     */
    @GuardedBy("this")
    private final Map<Pair<String, JSONPointer>, IBytes> theValueCache = new HashMap<>();

    /**
     * The cursors by topic id.
     */
    @GuardedBy("this")
    private final IntObjectMap<CborIndex.Cursor> theCursorCache = new IntObjectHashMap<>();

    /**
     * Return the insertion value.
     * @param source the topic this view is for.
     * @param pointer the pointer to the value to be inserted.
     * @return the insertion value or null if no value exists.
     */
    synchronized IBytes getInsertionValueFromSource(ReferenceSource source, JSONPointer pointer) {
        // Every public method is synchronized because both maps are guarded by this, and the
        // private helpers are reached only from these methods.
        String sourcePath = source.getPath();
        Pair<String, JSONPointer> cacheKey = Pair.of(sourcePath, pointer);

        // Lookup cached value - note use of '==' behaviour for not found.
        IBytes cachedValue = theValueCache.get(cacheKey);
        if (cachedValue == NOT_FOUND) {
            return null;
        }
        if (cachedValue != null) {
            return cachedValue;
        }

        // Get value from source topic
        IBytes sourceValue = source.getRetainedBinaryValue();
        if (!TopicViewUtils.isNullJSONValue(sourceValue)) {
            IBytes value = readSourceValue(source, sourceValue, pointer);
            if (value != null) {
                theValueCache.put(cacheKey, value);
                return value;
            }
        }

        // Not found.
        theValueCache.put(cacheKey, NOT_FOUND);
        return null;
    }

    private IBytes readSourceValue(ReferenceSource source, IBytes sourceValue, JSONPointer pointer) {
        // The root pointer returns the whole value without building an index.
        if (pointer != JSONPointer.ROOT) {
            try {
                CborIndex.Cursor cursor = cursorFor(source, sourceValue);
                // The cursor is shared through theCursorCache, so its position is restored after a
                // successful read.
                CborIndex.Cursor.Mark mark = cursor.recordMark();
                if (!cursor.find(pointer)) {
                    // No value found
                    return null;
                }

                IBytes value = cursor.readValueShared();
                cursor.resetToMark(mark);
                return value;
            }
            catch (IOException ex) {
                LOG.debug("Read from source topic failed", ex);
                return null;
            }
        }
        else {
            return sourceValue;
        }
    }

    /**
     * Return the insertion value.
     * @param insertionPath the path of the topic the value will be inserted from.
     * @param pointer the pointer to the value to be inserted.
     * @param viewContext the view context.
     * @return the insertion value or null if no value exists.
     */
    synchronized IBytes getInsertionValue(String insertionPath, JSONPointer pointer, TopicViewContext viewContext) {
        Pair<String, JSONPointer> cacheKey = Pair.of(insertionPath, pointer);

        // Lookup cached value - note use of '==' behaviour for not found.
        IBytes cachedValue = theValueCache.get(cacheKey);
        if (cachedValue == NOT_FOUND) {
            return null;
        }
        if (cachedValue != null) {
            return cachedValue;
        }

        // Get value from topic
        IBytes value = getInsertionValueFromTopic(insertionPath, pointer, viewContext);
        if (value != null) {
            theValueCache.put(cacheKey, value);
            return value;
        }

        // Not found.
        theValueCache.put(cacheKey, NOT_FOUND);
        return null;
    }

    private IBytes getInsertionValueFromTopic(String path, JSONPointer pointer, TopicViewContext viewContext) {
        ReferenceSource topic = viewContext.getTopicForView(path);
        if (topic != null && isValidInsertionTopic(topic)) {
            return readInsertionValue(topic, pointer);
        }
        return null;
    }

    private IBytes readInsertionValue(ReferenceSource topic, JSONPointer pointer) {
        IBytes topicValue = topic.getRetainedBinaryValue();
        // A null retained value is returned as null, which the caller caches as a miss.
        if (topicValue != null && pointer != JSONPointer.ROOT) {
            try {
                return cursorFor(topic, topicValue).readValueCopy(pointer);
            }
            catch (IOException ex) {
                LOG.debug("Read from insertion topic failed", ex);
                return null;
            }
        }
        else {
            return topicValue;
        }
    }

    /**
     * Keeps one cursor per topic id, built from the first value seen for that topic and reused for
     * later reads.
     */
    private CborIndex.Cursor cursorFor(ReferenceSource topic, IBytes topicValue) throws IOException {
        int topicId = topic.getTopicId();
        CborIndex.Cursor cursor = theCursorCache.get(topicId);
        if (cursor == null) {
            cursor = CborIndex.buildIndex(topicValue).createCursor(topicValue);
            theCursorCache.put(topicId, cursor);
        }
        return cursor;
    }

    /**
     * Only these topic types can supply an insertion value. Any other type is treated as having
     * none.
     */
    private static boolean isValidInsertionTopic(ReferenceSource topic) {
        TopicType type = topic.getTopicType();
        return type == TopicType.JSON
            || type == TopicType.STRING
            || type == TopicType.INT64
            || type == TopicType.DOUBLE;
    }
}
