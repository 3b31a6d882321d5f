package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.Content;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A topic update which is an Action and a Content object.
 */
@Immutable
public final class ContentUpdate implements Update {

    /**
     * The action applied during an update (as an Enum).
     */
    public enum Action {
        UPDATE,

        REPLACE,

        APPLY
    }

    private final Action theAction;
    private final Content theContent;

    /**
     * Create an update.
     *
     * @param action
     *            the action
     * @param content
     *            the content
     */
    public ContentUpdate(Action action, Content content) {
        super();
        theAction = action;
        // Only the content is null-checked, so equals and toString can use it without a guard. The
        // action is stored as given.
        theContent = Objects.requireNonNull(content, "content is null");
    }

    /**
     * The update action.
     *
     * @return the action
     */
    public Action getAction() {
        return theAction;
    }

    /**
     * The update content.
     *
     * @return the content
     */
    public Content getContent() {
        return theContent;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal updates always hash alike.
        return Objects.hash(theAction, theContent);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContentUpdate)) {
            return false;
        }
        final ContentUpdate other = (ContentUpdate) obj;
        // Enum constants are singletons, so identity comparison is enough for the action.
        return theAction == other.theAction && theContent.equals(other.theContent);
    }

    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(getAction())).append(" ").append(theContent).toString();
    }
}
