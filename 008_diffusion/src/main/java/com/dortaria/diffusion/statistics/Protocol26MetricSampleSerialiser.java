/*
 * Writes a metric sample as two string lists, the label names and then the label values, followed
 * by a double. Reading takes the same layout back into a private immutable Sample. Decoded samples
 * therefore get Sample's equality, which compares both lists element by element and compares the
 * value with Double.compare.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics.MetricSample;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Protocol 26 serialiser for {@link MetricSample}: the label names, the
 * label values, then the value.
 */
@Immutable
public final class Protocol26MetricSampleSerialiser extends AbstractSerialiser<MetricSample> {

    @Override
    public void write(OutputStream out, MetricSample value) throws IOException {
        // Label names and values go out as two separate lists, so on the wire they are paired only
        // by position.
        EncodedDataCodec.writeStrings(out, value.getLabelNames());
        EncodedDataCodec.writeStrings(out, value.getLabelValues());
        EncodedDataCodec.writeDouble(out, value.getValue());
    }

    @Override
    protected MetricSample readUnchecked(InputStream in) throws IOException {
        final List<String> labelNames = EncodedDataCodec.readStrings(in);
        final List<String> labelValues = EncodedDataCodec.readStrings(in);
        // The double is read last, after both lists, matching the order write uses.
        return new Sample(labelNames, labelValues, EncodedDataCodec.readDouble(in));
    }

    /**
     * A sample read from the wire.
     */
    @Immutable
    private static final class Sample implements MetricSample {
        private final List<String> theLabelNames;
        private final List<String> theLabelValues;
        private final double theValue;

        Sample(List<String> labelNames, List<String> labelValues, double value) {
            // Wraps the decoded lists in unmodifiable views rather than copies. A change to the
            // underlying lists would still show through these views.
            theLabelNames = Collections.unmodifiableList(labelNames);
            theLabelValues = Collections.unmodifiableList(labelValues);
            theValue = value;
        }

        @Override
        public List<String> getLabelNames() {
            return theLabelNames;
        }

        @Override
        public List<String> getLabelValues() {
            return theLabelValues;
        }

        @Override
        public double getValue() {
            return theValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Only another Sample can be equal, so a different MetricSample implementation with
            // the same content compares unequal.
            if (!(o instanceof Sample)) {
                return false;
            }
            final Sample other = (Sample) o;
            return theLabelNames.equals(other.theLabelNames) &&
                theLabelValues.equals(other.theLabelValues) &&
                Double.compare(theValue, other.theValue) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(theLabelNames, theLabelValues, theValue);
        }

        @Override
        public String toString() {
            return theLabelNames + "=" + theLabelValues + " " + theValue;
        }
    }
}
