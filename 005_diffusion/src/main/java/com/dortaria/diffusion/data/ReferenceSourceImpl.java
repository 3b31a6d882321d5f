package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopicRemover;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Base class for topics which can be used as the basis for topic views (i.e. topics that can be sources of values
 * to evaluate topic view expressions).
 *
 */
@ThreadSafe
/* package */ abstract class ReferenceSourceImpl extends TopicImpl implements ReferenceSource {

    /**
     * The array is replaced, never changed in place, because interned arrays may be shared with
     * other topics. Every path that empties it yields NO_CONTEXTS itself, and topicViewNeedsValue
     * relies on that.
     */
    @GuardedBy("lock()")
    private TopicViewContext[] theContexts = ReferenceSourceUtils.NO_CONTEXTS;

    /**
     * Constructor.
     *
     * @param path the (absolute) topic path
     * @param theContext the Diffusion context
     * @param theTopicId the topic id
     * @param creationTime the initial topic state
     * @param spec the specification
     */
    ReferenceSourceImpl(
        String path,
        TopicContext theContext,
        int theTopicId,
        TopicState creationTime,
        InternalTopicSpecification<?> spec) {
        super(path, theContext, theTopicId, creationTime, spec);
    }

    @Override
    public void addTopicViews(List<TopicViewContext> theContextsToAdd) {
        synchronized (lock()) {
            // A view that reaches the topic after its removal has taken its views' topics away
            // makes none
            if (isRemoved()) {
                return;
            }
            theContexts =
                ReferenceSourceUtils.addContexts(
                    this,
                    theContexts,
                    theContextsToAdd);
        }
    }

    @Override
    public void replaceTopicView(TopicViewContext theContextToAdd, TopicViewPrecedence precedence) {
        synchronized (lock()) {
            theContexts =
                ReferenceSourceUtils.replaceContext(
                    theContexts,
                    theContextToAdd,
                    precedence);
        }
    }

    @Override
    public final void evaluateTopicViewsOnUpdate(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes delta,
        IBytes value) {
        synchronized (lock()) {
            // The utility takes the new value before the delta, the reverse of this method's
            // parameter order.
            ReferenceSourceUtils.evaluateContextsOnUpdate(this, theContexts, currentEvaluationContext, oldValue, value,
                delta);
        }
    }

    @Override
    @SuppressFBWarnings("MT_CORRECTNESS")
    public final Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(
        String viewName,
        IBytes oldValue,
        ReferenceTopicRemover remover) {
        return ReferenceSourceUtils.reevaluateContextForUpdate(this, theContexts, viewName, oldValue, remover);
    }

    @Override
    public final void reevaluateTopicViewForAdds(String viewName) {
        synchronized (lock()) {
            ReferenceSourceUtils.reevaluateContextForAdds(this, theContexts, viewName);
        }
    }

    @Override
    public void onRemoved() {
        // Superclass removal runs first. Views are then told the topic is gone, and the contexts
        // are dropped under the lock.
        super.onRemoved();
        synchronized (lock()) {
            ReferenceSourceUtils.notifyViewsOfTopicRemoval(this, theContexts);
            theContexts = ReferenceSourceUtils.NO_CONTEXTS;
            onNoTopicViewNeedsValue();
        }
    }

    @Override
    public final boolean onTopicViewRemoved(String viewName) {
        synchronized (lock()) {
            // The size is captured first so the return value reports whether a context with that
            // name was found. Removal drops at most one context.
            final int size = theContexts.length;
            theContexts = ReferenceSourceUtils.removeContext(viewName, theContexts);
            // Subclasses are notified only when the last view has gone, not on every removal.
            if (theContexts.length == 0) {
                onNoTopicViewNeedsValue();
            }
            return theContexts.length < size;
        }
    }

    @Override
    public final TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory() {
        return getContext().getTopicViewEvaluationContextFactory();
    }

    @Override
    public boolean isJSON() {
        // Only JSON topics ever have cursors enabled for view evaluation.
        return getTopicSpecification().getType() == TopicType.JSON;
    }

    /**
     * Dumps the given value of this topic to the diagnostic logger.
     *
     * @param value binary value.
     */
    @Override
    public final void dumpTopicValue(
        IBytes value) {
        getContext().getFileDiagnosticLogger().dumpTopicValue(
            getPath(),
            value);
    }

    /**
     * @return <code>true</code> iff this reference source has associated topic views
     */
    @Override
    public final boolean hasTopicViews() {
        synchronized (lock()) {
            return theContexts.length != 0;
        }
    }

    /**
     * @return <code>true</code> iff a topic view requires value updates
     */
    protected final boolean topicViewNeedsValue() {
        // This is an identity check, not a length check. It depends on every empty context array
        // being the NO_CONTEXTS instance.
        return theContexts != ReferenceSourceUtils.NO_CONTEXTS;
    }

    /**
     * Called when all topic views are removed.
     */
    protected void onNoTopicViewNeedsValue() {
    }

}
