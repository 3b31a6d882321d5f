/*
 * Models an immutable content-topic update that pairs an Action with a Content body and is tagged
 * with the CONTENT request type through UpdateImpl. The constructor puts ContentImpl.EMPTY_CONTENT
 * in place of null content, so getContent, hashCode, equals and toString can use the content
 * without null checks. Equality and hashing add the action and content to the superclass result.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.content.ContentImpl;

import net.jcip.annotations.Immutable;

/**
 * {@link Update} which supports content topics.
 * 
 */
@Immutable
public final class ContentUpdate extends UpdateImpl {

    public enum Action {
        UPDATE, REPLACE, APPLY
    }

    private final Action theAction;
    private final Content theContent;

    public ContentUpdate(Action action, Content content) {
        super(UpdateRequestType.CONTENT);

        theAction = action;

        // Null content becomes the shared empty content. The action, by contrast, is stored as
        // given, and hashCode and toString dereference it.
        if (content == null) {
            theContent = ContentImpl.EMPTY_CONTENT;
        } else {
            theContent = content;
        }
    }

    public Action getAction() {
        return theAction;
    }

    public Content getContent() {
        return theContent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + theAction.hashCode();
        result = prime * result + theContent.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!super.equals(obj)) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        ContentUpdate other = (ContentUpdate) obj;

        // Actions are compared with == because enum constants are singletons.
        return theAction == other.theAction
            && theContent.equals(other.theContent);
    }

    @Override
    public String toString() {
        return new StringBuilder(getAction().toString()).append(" ")
            .append(getUpdateRequestType().toString()).append(" : ")
            .append(theContent).toString();
    }
}
