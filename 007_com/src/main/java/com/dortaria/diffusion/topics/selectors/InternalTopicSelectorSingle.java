package com.dortaria.diffusion.topics.selectors;

/**
 * A {@link InternalTopicSelector} that selects a <em>single</em>
 * topic only.  This is used to determine if Diffusion has the information
 * necessary to select a topic of interest, regardless of whether the
 * topic actually exists (or not). A {@link #includesMatchAndDescendants()}
 * or {@link #includesDescendantsOnly()} call must be made prior to passing this
 * object as an argument to a hierarchical selection.
 */
public interface InternalTopicSelectorSingle extends InternalTopicSelector {

    /**
     * Returns {@code true} if this selector selects the unique topic on which
     * a subsequent {@link #selectFrom(TreeRoot, Function, Collection)}
     * or {@link #confirmSelects(String)} call will result.  This also
     * indicates that any descendants of this selected topic will also be
     * selected. This may be superfluous but, as it is immaterial to this use
     * case, {@code true} must also be returned if this selector could
     * potentially select topics other than itself or its descendants.
     *
     * <p><strong>Note: </strong>In the case where the full set of descendants
     * cannot be ascertained (so if {@link #includesDescendantsOnly()}
     * also returns {@code true}) then the safer option of returning
     * the more general {@code false} value must be implied.
     *
     * @return  {@code true} if and only if this selector matches a single topic
     *          of interest and all of its descendants
     */
    boolean includesMatchAndDescendants();

    /**
     * Returns {@code true} if this selector selects all descendants of the
     * unique topic on which a subsequent
     * {@link #selectFrom(TreeRoot, Function, Collection)}
     * or {@link #confirmSelects(String)} call will result.  This
     * does not imply anything about whether the actual topic is selected.
     * However, it is possible that there are no other descendants and
     * so the implication of this method returning true is that all
     * descendants are established (and are the same as any advertised
     * set of descendant topics provided at topic specification registration
     * time).
     *
     * @return  {@code true} if and only if this selector matches a single topic
     *          of interest and all of its descendants
     */
    boolean includesDescendantsOnly();
}
