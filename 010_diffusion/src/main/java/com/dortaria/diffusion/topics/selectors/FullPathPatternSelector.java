package com.dortaria.diffusion.topics.selectors;

import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Implements a topic selector for the full path pattern selector expression
 * that starts with an asterisk.
 *
 */
@Immutable
/* package */ class FullPathPatternSelector extends AbstractNonSetTopicSelector {

    private final Pattern selectsPattern;

    /* package */ FullPathPatternSelector(
            Pattern selectTreePattern,
            Pattern selectsPattern,
            SelectorComponents components) {
        super(components);
        this.selectsPattern = selectsPattern;
    }

    @Override
    public final boolean confirmSelects(String path, DescendantQualifier dq) {
        // The compiled pattern already encodes this selector's own qualifier, so no other
        // qualifier can be honoured.
        assert dq == getDescendantQualifier() : this;
        // The whole path must match, not just a prefix of it.
        return selectsPattern.matcher(path).matches();
    }
}
