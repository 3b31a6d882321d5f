/*
 * Manages topic view definitions: specifications are parsed and permission-checked, kept in an
 * in-memory TopicViewStore, announced to a TopicViewsListener and persisted through a
 * TopicViewFileStore. Creation runs parseView, then putLocal, which updates the store first and
 * then tells the listener and file store what changed. Removal mirrors this through removeLocal.
 * start must run before use so that persisted views are loaded into the store and listener. The
 * synchronized methods share one monitor, so listener callbacks never interleave with each other.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewImpl;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Default implementation managing topic view models.
 *
 */
@ThreadSafe
public class TopicViewServicesImpl implements TopicViewServices, ReplaceableReplicableServices<TopicViewModel> {

    private final TopicViewStore store;

    private final TopicViewFileStore fileStore;

    private final TopicViewParser parser;

    private final TopicViewsListener listener;

    /**
     *
     * Constructor.
     */
    public TopicViewServicesImpl(
            TopicViewStore store,
            TopicViewFileStore fileStore,
            TopicViewParser parser,
            TopicViewsListener handler) {
        this.store = store;
        this.fileStore = fileStore;
        this.parser = parser;
        this.listener = handler;
    }

    @Override
    public final void start() {
        // Restored views go to the store and the listener but are not written back to the file
        // store, since they came from it.
        fileStore.restore(view -> {
            store.putView(view);
            listener.onViewCreated(view);
        });
    }

    @Override
    public final void stop() {
    }

    @Override
    public CompletableFuture<CreateTopicViewResult> createTopicView(SessionDescription session, String name, String specification) {
        CompletableFuture<CreateTopicViewResult> cf = new CompletableFuture<>();
        // A parse failure completes the future normally, with a null view and the parser's errors.
        // An access denial completes it exceptionally. Any other exception is thrown directly to
        // the caller, not through the future.
        try {
            TopicViewModel newView = parseView(name, specification);
            putLocal(newView);
            cf.complete(createResult(newView));
        } catch (ParserException ex) {
            cf.complete(parseErrorResult(ex));
        } catch (AccessDeniedException ex) {
            cf.completeExceptionally(ex);
        }
        return cf;
    }

    static CreateTopicViewResult createResult(TopicViewModel view) {
        // The returned view records the roles of the principal that authenticated the model, with
        // an empty error list.
        return new CreateTopicViewResult(
            new TopicViewImpl(view.getName(), view.getSpecification(), view.getAuthenticatedPrincipal().getAssignedRoles()),
            Collections.emptyList()
        );
    }

    static CreateTopicViewResult parseErrorResult(ParserException ex) {
        return new CreateTopicViewResult(null, ex.getErrors());
    }
    @Override
    public final List<TopicViewModel> getTopicViews() {
        return store.getViews();
    }

    @Override
    public final TopicViewModel getTopicView(String name) {
        return store.getView(name);
    }

    @Override
    public CompletableFuture<Void> removeTopicView(SessionDescription session, String name) {
        // Removing an unknown name still completes successfully, because removeLocal ignores
        // missing views.
        removeLocal(name);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Synchronized on the same monitor as putLocal and removeLocal, so reevaluation cannot run
     * while the listener is handling a create, replace or remove.
     */
    @Override
    public final synchronized boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String viewName, IBytes oldValue) {
        return listener.tryReevaluateTopicAgainstTopicView(topic, viewName, oldValue);
    }

    @Override
    public final synchronized boolean tryReevaluateTopicViewForAdds(String viewName) {
        return listener.tryReevaluateTopicViewForAdds(viewName);
    }

    public final TopicViewModel parseView(String name, String specification) throws ParserException, AccessDeniedException {
        TopicViewModel view = parser.parse(name, specification);
        // Permissions are checked after parsing, because the SELECT_TOPIC checks need the path
        // prefixes of the parsed source selector.
        checkCreateViewPermissions(view);
        return view;
    }

    public static void checkCreateViewPermissions(TopicViewModel view) {
        // Requires the global MODIFY_TOPIC_VIEWS permission, then SELECT_TOPIC on every path
        // prefix the source selector reports.
        checkGlobalPermissions();
        view.getSourceSelector().forEachPathPrefix(TopicViewServicesImpl::checkSelectPermissions);
    }

    /**
     * Add/replace topic view (synchronized)
     */
    public final synchronized void putLocal(TopicViewModel newView) {
        // A null result means the name was new. Otherwise the pair holds the replaced view and the
        // names of all views after it in precedence order. For example, replacing b in [a, b, c]
        // yields (old b, {c}).
        Pair<TopicViewModel, Set<String>> result = store.putView(newView);
        if (result == null) {
            listener.onViewCreated(newView);
            fileStore.add(newView);
        } else {
            TopicViewModel oldView = result.getFirst();
            // Re-putting an equal view still swaps the store entry, but it skips the listener and
            // the file write, so there is no redundant re-evaluation.
            if (!oldView.equals(newView)) {
                listener.onViewReplaced(oldView, newView, result.getSecond());
                fileStore.add(newView);
            }
        }
    }
    @Override
    public final void replaceLocal(TopicViewModel newView) {
        // Replicated replacements reuse putLocal and therefore skip the permission checks done in
        // parseView.
        putLocal(newView);
    }

    @Override
    public final synchronized void removeLocal(String name) {
        Pair<TopicViewModel, Set<String>> result = store.removeView(name);
        // A null result means no view had that name, so neither the listener nor the file store is
        // touched.
        if (result != null) {
            listener.onViewRemoved(result.getFirst(), result.getSecond());
            fileStore.remove(name);
        }
    }

    protected final TopicViewStore getStore() {
        return store;
    }

    protected final TopicViewsListener getListener() {
        return listener;
    }

    protected final TopicViewFileStore getFileStore() {
        return fileStore;
    }

    /**
     * Built once so that each check reuses the same single-permission set.
     */
    private static final ImmutableEnumSet SELECT_TOPIC_PERMISSIONS = ImmutableEnumSet
            .of(PathPermission.SELECT_TOPIC);

    private static void checkSelectPermissions(@PathPermissions(PathPermission.SELECT_TOPIC) String topic) {
        AccessControl.check(SELECT_TOPIC_PERMISSIONS, topic);
    }

    private static final ImmutableEnumSet MODIFY_TOPIC_VIEWS_PERMISSIONS = ImmutableEnumSet
            .of(GlobalPermission.MODIFY_TOPIC_VIEWS);

    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    private static void checkGlobalPermissions() {
        AccessControl.check(MODIFY_TOPIC_VIEWS_PERMISSIONS);
    }
}
