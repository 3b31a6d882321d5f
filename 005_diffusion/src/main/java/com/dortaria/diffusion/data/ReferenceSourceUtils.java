package com.dortaria.diffusion.data;

import com.dortaria.diffusion.cbor.index.CborIndex.Cursor;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopicRemover;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextAdd;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility functions for implementing reference sources.
 *
 */
/* package */ final class ReferenceSourceUtils {

    /* package */ static final TopicViewContext[] NO_CONTEXTS = new TopicViewContext[]{};

    /**
     * Arrays are interned by content, so topics with the same views in the same order share one
     * array. Arrays returned from here must never be modified.
     */
    private static final InternSet<TopicViewContext[]> ARRAYS = new ArrayInterner();

    private ReferenceSourceUtils() {
        // Private constructor to prevent instantiation of utility class
    }

    /**
     * Add contexts to a topic view context array.
     *
     * @param source the reference source to which the contexts are being added
     * @param currentContexts the existing context array
     * @param contextsToAdd the contexts to add
     * @return the new or updated context array
     */
    /* package */ static TopicViewContext[] addContexts(
        ReferenceSource source,
        TopicViewContext[] currentContexts,
        List<TopicViewContext> contextsToAdd
        ) {
        // A view that the source has already is not added again: a view added while the source
        // reads the views reaches it both ways
        contextsToAdd = contextsToAdd.stream()
            .filter(context -> findContext(context.getViewName(), currentContexts) == null)
            .collect(Collectors.toList());
        // When nothing is added, the existing array is returned and no evaluation happens.
        if (contextsToAdd.isEmpty()) {
            return currentContexts;
        }
        final int currentSize = currentContexts.length;
        final int newSize = currentSize + contextsToAdd.size();
        // Existing contexts keep their order and the new ones are appended. For example, 2
        // existing plus 3 added gives length 5, with the new contexts in slots 2 to 4.
        final TopicViewContext[] newContexts = Arrays.copyOf(currentContexts, newSize);

        boolean useCursors = false;
        final boolean json = source.isJSON();
        for (int i = 0; i < contextsToAdd.size(); ++i) {
            final TopicViewContext context = contextsToAdd.get(i);
            // Stops asking the contexts once one of them uses cursors
            useCursors = useCursors || json && context.usesCursors();
            newContexts[currentSize + i] = context;
        }

        // Only the newly added contexts are evaluated against the retained value, which may be
        // null.
        final IBytes value = source.getRetainedBinaryValue();
        final TopicViewEvaluationContextAdd evaluationContext
            = source.getTopicViewEvaluationContextFactory()
                    .createForAdd(source, value, useCursors);

        // Cursors are only used when there is a value and a context that uses them;
        // the cursor is reset after each context so all start from the same position
        if (value != null && useCursors) {
            final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
            final Cursor cursor = cursors.getNewCursor();
            final Cursor.Mark mark = cursor.recordMark();
            contextsToAdd.forEach(context -> {
                context.evaluateAdds(
                    evaluationContext,
                    value);
                cursor.resetToMark(mark);
            });
        }
        else {
            contextsToAdd.forEach(c -> c.evaluateAdds(evaluationContext, value));
        }
        return ARRAYS.intern(newContexts);
    }

    /**
     * Replace a topic view context.
     * <p>
     * The topic mutex is held while this method is called.
     *
     * @param currentContexts the existing context array
     * @param context the context to replace it with
     * @param precedence the precedence of the new context
     * @return the new or updated context array
     */
    /* package */ static TopicViewContext[] replaceContext(
        TopicViewContext[] currentContexts,
        TopicViewContext context,
        TopicViewPrecedence precedence) {

        // A context with the same view name is replaced in its current position, and the
        // precedence is ignored.
        final String viewName = context.getViewName();
        for (int i = 0; i < currentContexts.length; ++i) {
            final TopicViewContext currentContext = currentContexts[i];
            if (currentContext.getViewName().equals(viewName)) {
                // Found a match, so overwrite it with the replacement
                final TopicViewContext[] newContexts
                    = Arrays.copyOf(currentContexts, currentContexts.length);
                newContexts[i] = context;
                return ARRAYS.intern(newContexts);
            }
        }

        // The scan runs from the end, and the new context goes after the last context that
        // precedes it, or first if none does. For example, [A,B,C] where only A precedes X gives
        // [A,X,B,C].
        for (int i = currentContexts.length - 1; i >= 0; --i) {
            if (currentContexts[i].precedes(context, precedence)) {
                return arrayInsert(currentContexts, i + 1, context);
            }
        }
        return arrayInsert(currentContexts, 0, context);
    }

    private static TopicViewContext[] arrayInsert(final TopicViewContext[] original,
        int index, TopicViewContext context) {
        // Inserting at index 1 into [A,B,C] copies A, shifts B and C into slots 2 and 3, then
        // places the context in slot 1.
        final TopicViewContext[] result = new TopicViewContext[original.length + 1];
        System.arraycopy(original, 0, result, 0, index);
        System.arraycopy(original, index, result, index + 1, original.length - index);
        result[index] = context;
        return ARRAYS.intern(result);
    }

    /**
     * Reevaluate the topic values for the supplied context.
     * <p>
     * The topic views request thread holds the topic mutex while this method is called.
     *
     * @param source the owning reference source
     * @param contexts the topic view contexts to evaluate
     * @param viewName the view name for the context to evaluate
     */
    /* package */ static void reevaluateContextForAdds(
        ReferenceSource source,
        TopicViewContext[] contexts,
        String viewName) {
        // An unknown view name evaluates nothing.
        final TopicViewContext context = findContext(viewName, contexts);
        if (context != null) {
            final IBytes value = source.getRetainedBinaryValue();
            context.evaluateAdds(
                source.getTopicViewEvaluationContextFactory()
                        .createForAdd(
                            source,
                            value,
                            source.isJSON() && context.usesCursors()),
                value);
        }
    }

    /**
     * Evaluate any relevant topic views due to an update. The thread holds the topic mutex while topic view
     * evaluation is performed.
     *
     * @param source reference source
     * @param contexts existing topic view contexts
     * @param currentEvaluationContext Topic view evaluation context
     * @param oldValue old value
     * @param newValue new value
     * @param delta delta causing change
     */
    /* package */ static TopicViewEvaluationContextUpdate evaluateContextsOnUpdate(
        ReferenceSource source,
        TopicViewContext[] contexts,
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {
        // With no views, the caller's context is passed back and no new context is created.
        if (contexts.length == 0) {
            return currentEvaluationContext;
        }
        // When both values are null there is nothing to evaluate, and null is returned instead of
        // a context.
        if (oldValue == null && newValue == null) {
            return null;
        }
        // One cursor-using context switches cursors on for every context evaluated in this update.
        final boolean useCursors = source.isJSON() && contextsUseCursors(contexts);
        final TopicViewEvaluationContextUpdate evaluationContext = source.getTopicViewEvaluationContextFactory()
            .createForUpdate(
                source,
                currentEvaluationContext,
                oldValue,
                newValue,
                useCursors);
        if (useCursors) {
            final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
            final Cursor oldCursor = cursors.getOldCursor();
            // Either cursor may be null, so a mark is recorded and restored only for a cursor that
            // exists.
            final Cursor.Mark oldMark = oldCursor != null ? oldCursor.recordMark() : null;
            final Cursor newCursor = cursors.getNewCursor();
            final Cursor.Mark newMark = newCursor != null ? newCursor.recordMark() : null;

            for (final TopicViewContext context : contexts) {
                context.evaluateUpdate(evaluationContext, oldValue, newValue, delta);
                // Reset the context and the cursors so the next view starts from the same position
                evaluationContext.reset();
                if (oldCursor != null) {
                    oldCursor.resetToMark(oldMark);
                }
                if (newCursor != null) {
                    newCursor.resetToMark(newMark);
                }
            }
        }
        else {
            for (final TopicViewContext context : contexts) {
                // see above - same but without cursors
                context.evaluateUpdate(evaluationContext, oldValue, newValue, delta);
                evaluationContext.reset();
            }
        }
        return evaluationContext;
    }

    /**
     * Reevaluate a topic view for an update.
     *
     * @param source the owning reference source
     * @param contexts the topic view contexts to evaluate
     * @param viewName the view name for the context to evaluate
     * @param oldValue old value
     * @param remover the reference topic remover
     * @return evaluates the adds when invoked
     */
    /* package */ static Evaluator.EvaluateAdds reevaluateContextForUpdate(
        ReferenceSource source,
        TopicViewContext[] contexts,
        String viewName,
        IBytes oldValue,
        ReferenceTopicRemover remover) {
        final TopicViewContext context = findContext(viewName, contexts);
        if (context != null) {
            // This uses the evaluation value, not the retained value used when evaluating adds.
            return context.reevaluateUpdate(
                source,
                oldValue,
                source.getBinaryValueForTopicViewEvaluations(),
                remover);
        }
        else {
            // An unknown view yields a no-op, so callers can always invoke the result.
            return () -> {
            };
        }
    }

    /**
     * Remove a topic view context.
     * <p>
     * The topic mutex is held while this method is called.
     *
     * @param viewName the name of the view to remove
     * @param contexts the view context array to update
     * @return the updated context array
     */
    /* package */ static TopicViewContext[] removeContext(String viewName,
        TopicViewContext[] contexts) {
        // Only the first context with the name is removed. With no match the same array comes
        // back, so callers can detect the lack of change from the length.
        for (final TopicViewContext context : contexts) {
            if (viewName.equals(context.getViewName())) {
                return arrayRemove(contexts, context);
            }
        }
        return contexts;
    }

    /**
     * Notify the affected views of the removal.
     * <p>
     * The topic mutex is held while this method is called.
     *
     * @param contexts the view context array to notify
     */
    /* package */ static void notifyViewsOfTopicRemoval(ReferenceSource topic, TopicViewContext[] contexts) {
        for (final TopicViewContext context : contexts) {
            context.getView().getEvaluator().onTopicRemoved(topic);
        }
    }

    private static TopicViewContext[] arrayRemove(TopicViewContext[] original, TopicViewContext element) {
        final int length = original.length;
        for (int i = 0; i < length; ++i) {
            // Matching is by identity, on the instance found by removeContext.
            if (original[i] == element) {
                // Removing the only element yields the NO_CONTEXTS sentinel rather than an
                // interned empty array.
                if (length == 1) {
                    return NO_CONTEXTS;
                }
                final TopicViewContext[] result = new TopicViewContext[length - 1];
                System.arraycopy(original, 0, result, 0, i);
                // Removing index 1 from length 4 copies slot 0, then moves slots 2 and 3 into
                // slots 1 and 2.
                System.arraycopy(original, i + 1, result, i, length - i - 1);
                return ARRAYS.intern(result);
            }
        }
        return original;
    }

    private static boolean contextsUseCursors(TopicViewContext[] contexts) {
        for (final TopicViewContext context : contexts) {
            if (context.usesCursors()) {
                return true;
            }
        }
        return false;
    }

    private static TopicViewContext findContext(String viewName, TopicViewContext[] contexts) {
        for (final TopicViewContext context : contexts) {
            if (context.getViewName().equals(viewName)) {
                return context;
            }
        }
        return null;
    }

    // Interns context arrays so that arrays with equal contents are shared.
    private static final class ArrayInterner implements InternSet<TopicViewContext[]> {

        private final InternSet<Wrapper> delegate = new WeakInternSet<>();

        @Override
        public TopicViewContext[] intern(final TopicViewContext[] e) {
            // The array is wrapped so the set compares contents instead of array identity. The
            // canonical array returned may be a different instance with equal elements.
            return delegate.intern(new Wrapper(e)).array;
        }

        private static final class Wrapper {

            private final TopicViewContext[] array;

            Wrapper(final TopicViewContext[] array) {
                this.array = array;
            }

            @Override
            public int hashCode() {
                return Arrays.hashCode(array);
            }

            @Override
            public boolean equals(final Object o) {
                return o instanceof Wrapper
                    && Arrays.equals(array, ((Wrapper) o).array);
            }

        }

    }

}
