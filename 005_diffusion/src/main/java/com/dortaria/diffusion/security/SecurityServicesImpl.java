/*
 * Applies security command scripts to one of two updatable stores and, after each successful
 * update, schedules a delayed compaction of that store. update picks the store by model type and
 * runs the script through doUpdate. On a result identical to ErrorReportList.SUCCESS it calls the
 * synchronized scheduleCompaction, which cancels any pending compaction for that type and
 * schedules a new one a minute later on the background pool. A run of updates therefore gives one
 * compaction, a minute after the last.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.store.UpdatableStore;
import com.dortaria.diffusion.server.security.persistence.store.UpdateStoreException;
import com.dortaria.diffusion.server.security.persistence.store.security.UpdatableSecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.UpdatableSystemAuthenticationStore;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class SecurityServicesImpl
implements SecurityServices {

    private final UpdatableSecurityStore theSecurityStore;
    private final UpdatableSystemAuthenticationStore theSystemAuthenticationStore;
    private final ScheduledExecutorService theExecutor;
    /**
     * Pending compaction of the security store; null until the first successful update, then
     * replaced under the instance lock after each one.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> theSecurityCompaction = null;
    @GuardedBy("this")
    private ScheduledFuture<?> theSystemAuthenticationCompaction = null;

    /**
     * Constructor.
     */
    public SecurityServicesImpl(
            UpdatableSecurityStore securityStore,
            UpdatableSystemAuthenticationStore systemAuthenticationStore,
            CommonThreadPools serverThreadPools) {

        theSecurityStore = securityStore;
        theSystemAuthenticationStore = systemAuthenticationStore;
        theExecutor = serverThreadPools.getBackgroundThreadPool();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final <T extends Model> UpdatableStore<T> getStore(Model.ModelType type) {
        // SECURITY selects the security store, and every other value, null included, selects the
        // system-authentication store; the raw cast lets the caller choose the model type, so it
        // is unchecked.
        return (UpdatableStore<T>) (UpdatableStore) ((type == Model.ModelType.SECURITY) ? theSecurityStore : theSystemAuthenticationStore);
    }

    @Override
    public final CompletableFuture<ErrorReportList> update(
            SessionDescription session,
            Model.ModelType type,
            SecurityCommandScript script) {

        // Compaction is scheduled only when no exception occurred and the result is the SUCCESS
        // instance itself; a list of errors leaves the store uncompacted, and the returned future
        // carries the same result.
        return doUpdate(session, getStore(type), script).whenComplete((errors, ex) -> {
            if (ex == null && errors == ErrorReportList.SUCCESS) {
                scheduleCompaction(type);
            }
        });
    }

    protected <M extends Model> CompletableFuture<ErrorReportList> doUpdate(
        SessionDescription session,
        UpdatableStore<M> store,
        SecurityCommandScript script) {

        // The store update runs on the calling thread, so the future is already complete when
        // returned; unchecked exceptions other than UpdateStoreException are thrown from here
        // rather than carried in the future.
        CompletableFuture<ErrorReportList> cf = new CompletableFuture<>();
        try {
            store.update(script.getScript());
            cf.complete(ErrorReportList.SUCCESS);
        } catch (UpdateStoreException ex) {
            cf.complete(new ErrorReportList(ex.getErrors()));
        }
        return cf;
    }

    private synchronized void scheduleCompaction(Model.ModelType type) {
        if (type == Model.ModelType.SECURITY) {
            theSecurityCompaction = scheduleCompaction(type, theSecurityCompaction);
        } else {
            theSystemAuthenticationCompaction = scheduleCompaction(type, theSystemAuthenticationCompaction);
        }
    }

    private ScheduledFuture<?> scheduleCompaction(Model.ModelType type, ScheduledFuture<?> oldFuture) {
        if (oldFuture != null) {
            // cancel(false) stops a compaction that has not started, while one already running
            // finishes; updates at 0s and 30s give a single compaction at 90s.
            oldFuture.cancel(false);
        }
        return theExecutor.schedule(() -> compact(type), 1L, TimeUnit.MINUTES);
    }

    protected void compact(Model.ModelType type) {
        getStore(type).compact();
    }
}
