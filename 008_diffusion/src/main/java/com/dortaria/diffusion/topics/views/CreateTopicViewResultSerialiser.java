/*
 * Encodes and decodes the result of creating a topic view: a list of error reports, followed by
 * the view's name, specification and roles only when that list is empty. The writer and the reader
 * apply the same empty-errors test, so the view fields are on the wire exactly when the decoded
 * error list is empty. Changing the test on one side without the other misaligns the stream. The
 * injected ErrorReportSerialiser handles every error element in both directions.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serialiser for {@link CreateTopicViewResult}.
 *
 */
@CommandSerialiser(
    spec = "create-topic-view-result",
    valueType = CreateTopicViewResult.class)
public final class CreateTopicViewResultSerialiser
    extends AbstractSerialiser<CreateTopicViewResult> {

    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser the error report serialiser
     */
    public CreateTopicViewResultSerialiser(
        ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected CreateTopicViewResult readUnchecked(final InputStream in)
        throws IOException {
        final List<ErrorReport> errors =
            EncodedDataCodec.readList(in, errorReportSerialiser);
        final TopicView topicView;
        // A non-empty error list means creation failed, so no view fields follow and the result
        // carries a null view.
        if (errors.isEmpty()) {
            topicView = readView(in);
        }
        else {
            topicView = null;
        }
        return new CreateTopicViewResult(topicView, errors);
    }


    @Override
    public void write(
        OutputStream out,
        CreateTopicViewResult value
    ) throws
        IOException {
        EncodedDataCodec.writeCollection(out, errorReportSerialiser, value.getErrors());
        // When there are no errors the result must hold a view, because writeView dereferences it.
        // When errors exist, no view is written even if one is set.
        if(value.getErrors().isEmpty()) {
            writeView(out, value.getView());
        }
    }

    private static TopicView readView(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        // Copying into a HashSet drops duplicate role names and their order, so a decoded sequence
        // a, a, b becomes the set {a, b}.
        final Set<String> roles = new HashSet<>(EncodedDataCodec.readStrings(in));
        return new TopicViewImpl(name, specification, roles);
    }

    private static void writeView(OutputStream out, TopicView view) throws IOException {
        EncodedDataCodec.writeString(out, view.getName());
        EncodedDataCodec.writeString(out, view.getSpecification());
        EncodedDataCodec.writeStrings(out, view.getRoles());
    }
}
