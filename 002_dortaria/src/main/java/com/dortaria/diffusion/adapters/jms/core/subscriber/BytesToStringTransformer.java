package com.dortaria.diffusion.adapters.jms.core.subscriber;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Transformer class to transform {@link Bytes} instance to string
 * representation based on Diffusion topic.
 *
 * @see ValueStreamImpl
 */
@Immutable
public final class BytesToStringTransformer {

    private static final DataTypes DATA_TYPES = Diffusion.dataTypes();
    /**
     * Only these five topic types are handled. For any other type the lookup yields null, and
     * transform throws NullPointerException.
     */
    private static final Map<TopicType, Function<Bytes, String>> TRANSFORMER_FUNCTION_MAP = new HashMap<>(5);

    static {
        // JSON values are written back out as a JSON string, not in their binary form.
        TRANSFORMER_FUNCTION_MAP.put(TopicType.JSON, bytes -> DATA_TYPES.json().readValue(bytes).toJsonString());
        // Binary bytes are decoded with the JVM default charset, so the text depends on the
        // platform encoding.
        TRANSFORMER_FUNCTION_MAP.put(TopicType.BINARY,
            bytes -> new String(DATA_TYPES.binary().readValue(bytes).toByteArray(), Charset.defaultCharset()));
        TRANSFORMER_FUNCTION_MAP.put(TopicType.DOUBLE, bytes -> DATA_TYPES.doubleFloat().readValue(bytes).toString());
        TRANSFORMER_FUNCTION_MAP.put(TopicType.INT64, bytes -> DATA_TYPES.int64().readValue(bytes).toString());
        TRANSFORMER_FUNCTION_MAP.put(TopicType.STRING, bytes -> DATA_TYPES.string().readValue(bytes));
    }

    /**
     * @param bytes     to be transformed
     * @param topicType to transform the given Bytes value against
     * @return the string representation of the given bytes value for the given
     * topicType
     */
    public String transform(Bytes bytes, TopicType topicType) {
        return TRANSFORMER_FUNCTION_MAP.get(topicType).apply(bytes);
    }

}
