package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.Content;

/**
 * An ordered content change to a {@link PagedUpdate}
 * 
 * @see PagedUpdate
 * @see Update
 * 
 */
public final class PagedUpdateOrderedContentOperation extends PagedUpdateContentOperation {

    public PagedUpdateOrderedContentOperation(OperationType type, Content content) {
        super(type, content);
    }

    @Override
    public String toString() {
        // Renders as the type, then the content in brackets, for example "ADD[" + content + "]".
        return new StringBuilder(getType().toString()).append("[").append(getContent()).append("]").toString();
    }
}
