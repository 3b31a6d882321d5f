/*
 * Creates ContentUpdate instances for content topics, with one method per Action. Each of update,
 * replace and apply rejects null content with IllegalArgumentException; otherwise it wraps the
 * content with the matching action.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.update.ContentUpdateFactory;
import com.dortaria.diffusion.client.content.update.Update;

/**
 * @see ContentUpdateFactory
 * 
 */
public final class ContentUpdateFactoryImpl extends UpdateFactoryImpl implements ContentUpdateFactory {

    public ContentUpdateFactoryImpl() {
        super(UpdateRequestType.CONTENT);
    }

    @Override
    public Update update(Content content) throws IllegalArgumentException {
        // The check runs before construction, so these methods never reach ContentUpdate's swap of
        // empty content for null. Passing null is an error here rather than producing an empty
        // update.
        if (content == null) {
            throw new IllegalArgumentException("Null content");
        }

        return new ContentUpdate(ContentUpdate.Action.UPDATE, content);
    }

    @Override
    public Update replace(Content content) throws IllegalArgumentException {
        if (content == null) {
            throw new IllegalArgumentException("Null content");
        }

        return new ContentUpdate(ContentUpdate.Action.REPLACE, content);
    }

    @Override
    public Update apply(Content content) throws IllegalArgumentException {
        if (content == null) {
            throw new IllegalArgumentException("Null content");
        }

        return new ContentUpdate(ContentUpdate.Action.APPLY, content);
    }
}
