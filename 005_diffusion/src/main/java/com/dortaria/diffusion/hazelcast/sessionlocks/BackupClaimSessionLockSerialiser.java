/*
 * Serialises the backup form of a session lock claim by writing only the lock allocation it
 * carries, using the allocation serialiser. On read, it wraps the decoded allocation in a new
 * backup processor, so the byte layout is identical to that of a plain allocation.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClaimSessionLock.BackupClaimSessionLock} objects.
 *
 */
@Immutable
public final class BackupClaimSessionLockSerialiser extends AbstractSerialiser<ClaimSessionLock.BackupClaimSessionLock> {

    /**
     * The delegate has no fields, so one instance serves both write and read.
     */
    private final ClusterSessionLockSerialiser delegate = new ClusterSessionLockSerialiser();

    @Override
    public void write(OutputStream out, ClaimSessionLock.BackupClaimSessionLock event) throws IOException {
        delegate.write(out, event.getLock());
    }

    @Override
    protected ClaimSessionLock.BackupClaimSessionLock readUnchecked(InputStream in) throws IOException {
        return new ClaimSessionLock.BackupClaimSessionLock(delegate.read(in));
    }
}
