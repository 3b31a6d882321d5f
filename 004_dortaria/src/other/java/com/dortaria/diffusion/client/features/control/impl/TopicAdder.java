package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponse;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.internal.ArrayBytes;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;
import com.dortaria.diffusion.topics.details.TopicDetailsImpl;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;

/**
 * A class to manage the adding of topics.
 *
 */
@Immutable
final class TopicAdder {

    /**
     * The command service to use to add topics
     */
    private final ServiceReference<AddTopicRequest, AddTopicResponse> theAddTopicService;

    /**
     * The set of keys that have been sent to the server
     */
    private final Set<Integer> theSentKeys =
            Collections.newSetFromMap(
                new ConcurrentHashMap<Integer, Boolean>());

    /**
     * Constructor
     *
     * @param addTopicService The command service used to add topics
     */
    TopicAdder(ServiceReference<AddTopicRequest, AddTopicResponse> addTopicService) {

        theAddTopicService = addTopicService;
    }

    /**
     * Add a topic.
     *
     * @param path
     *            The path to the topic to add
     * @param details
     *            The details of the topic to add
     * @param value
     *            The optional value to set
     * @param context
     *            The context object to pass back to callback functions
     * @param callback
     *            The callback to use to notify of progress.
     */
    <C> void addTopic(
            final String path,
            TopicDetails details,
            Bytes value,
            C context,
            TopicControl.AddContextCallback<C> callback) {

        Content content;

        // A null value or existing Content is passed through unchanged. Anything else is wrapped
        // in new Content.
        if (value == null || value instanceof Content) {
            // Do not make API specific content out of it
            content = (Content) value;
        } else if (value instanceof ArrayBytes) {
            // For ArrayBytes, the array is taken from bytes() instead of calling toByteArray().
            content = new ContentImpl(((ArrayBytes) value).bytes());
        } else {
            content = new ContentImpl(value.toByteArray());
        }

        // Details not produced by this library fail this cast with ClassCastException.
        final InternalTopicDetails internalDetails = (InternalTopicDetails) details;

        final int reference = internalDetails.getReference();

        // If the key has been sent, only send the reference
        final AddTopicRequest request;
        // Once the server has cached the details for this reference, only the reference is sent.
        // TopicDetailsImpl.NONE stands in for the details.
        if (theSentKeys.contains(reference)) {
            request = new AddTopicRequest(path, reference, TopicDetailsImpl.NONE, content);
        } else {
            request = new AddTopicRequest(path, reference, internalDetails, content);
        }

        theAddTopicService.sendCommand(
                request,
                new ReferenceCallback<AddTopicResponse>() {

                    @Override
                    public void onResponse(final AddTopicResponse response) {

                        switch (response.getStatus()) {
                        case OK:
                            callback.onTopicAdded(context, path);
                            break;

                        case OK_CACHED:
                            // Only OK_CACHED records the reference. After a plain OK, the next
                            // request for the same details still sends them in full.
                            theSentKeys.add(request.getReference());
                            callback.onTopicAdded(context, path);
                            break;

                        case FAIL:
                            callback.onTopicAddFailed(
                                    context,
                                    path,
                                    response.getFailReason());
                            break;

                        case CACHE_FAILURE:
                            // The server could not resolve a reference-only request. The reference
                            // stays in theSentKeys, so later requests still try the reference
                            // first.
                            resend();
                            break;

                        default:
                            // An unrecognised status throws inside the response callback, and the
                            // caller's callback is not invoked.
                            throw new IllegalStateException();
                        }
                    }

                    /**
                     * Resend the request with the full topic details
                     */
                    private void resend() {

                        final AddTopicRequest fullDetailsRequest =
                                new AddTopicRequest(
                                        path,
                                        internalDetails.getReference(),
                                        internalDetails,
                                        content);

                        // The same callback handles the resend, so its response goes through the
                        // same status handling, including another CACHE_FAILURE.
                        theAddTopicService.sendCommand(fullDetailsRequest, this);
                    }

                    @Override
                    public void onFailure(Throwable reason) {

                        // Any transport failure is reported only as a discard. No reason reaches
                        // the caller.
                        callback.onDiscard(context);
                    }
                });
    }
}
