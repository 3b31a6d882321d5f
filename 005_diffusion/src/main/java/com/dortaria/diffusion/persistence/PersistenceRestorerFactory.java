/*
 * Supplies restorers, each built for a given operation type.
 */
package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.api.internal.topic.OperationType;

public interface PersistenceRestorerFactory {
    PersistenceRestorer newRestorer(OperationType operationType);
}
