/*
 * Stores a topic view as its specification text in UTF-8, keyed by view name, with the view's
 * principal encoded into the creator field. Restoring decodes that principal and reparses the
 * stored text while running as that principal. It then checks the create-view permissions again,
 * so a view is restored only if its creator may still create it. Parse and permission failures
 * both become the checked persistence exception. No upgrade is overridden, so stored views pass
 * through unchanged.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.topics.views.management.TopicViewServicesImpl;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import net.jcip.annotations.Immutable;

/**
 * This class deserialises topic view records read during recovery and
 * serialises topic view objects to be written to the log.
 *
 */
@Immutable
public final class TopicViewPersistenceSerialiser implements PersistenceSerialiser<TopicViewModel> {

    /** The topic view parser. */
    private final TopicViewParser theTopicViewParser;

    /**
     * Constructor.
     *
     * @param topicViewParser the topic view parser.
     */
    public TopicViewPersistenceSerialiser(TopicViewParser topicViewParser) {
        theTopicViewParser = topicViewParser;
    }

    @Override
    public SerialisedObject serialise(TopicViewModel view) {
        // Only the name, creator and specification text are stored, so deserialise rebuilds the
        // whole model by parsing that text.
        return new SerialisedObject(
            new SerialisedKey(SerialisedKey.Type.TOPIC_VIEW, view.getName()),
            ServerPropertyUtils.encodeCreator(view.getAuthenticatedPrincipal()),
            IBytes.toIBytes(CharsetUtils.stringToBytesUTF8(view.getSpecification())));
    }

    @Override
    public TopicViewModel deserialise(SerialisedObject serialised) throws SerialisedObjectException {
        // The principal is decoded before the try so that the access-denied message can name it.
        final AuthenticatedPrincipal principal = ServerPropertyUtils.decodeCreator(serialised.getCreator());
        // Try-with-resources puts back the previous authentication when the block exits, including
        // when parsing or the permission check throws.
        try (CurrentPrincipal.RestoreAuthentication restoreAuthentication =
            CurrentPrincipal.withAuthenticatedPrincipal(principal)) {
            final TopicViewModel view =
                theTopicViewParser.parse(
                    serialised.getName(),
                    CharsetUtils.bytesUTF8ToString(serialised.getSerialisedForm().toByteArrayInternal()));
            // The check runs as the restored principal, so a creator who has lost the needed
            // permissions makes the restore fail.
            TopicViewServicesImpl.checkCreateViewPermissions(view);
            return view;
        } catch (AccessDeniedException e) {
            // This message names the principal and the record, and no cause is attached.
            throw new SerialisedObjectException(
                "Insufficient permission for " + principal + " to restore topic view from " + serialised);
        } catch (ParserException ex) {
            // This branch is reached when the stored specification text no longer parses.
            throw new SerialisedObjectException("Error restoring topic view from " + serialised, ex);
        }
    }
}
