package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

/**
 * Subclass of {@link CommonSimpleModuleBuilder} adding in collector specific serialisers - see
 * {@link #addSerializers(SimpleModule)}.
 */
final class CollectorSimpleModuleBuilder extends CommonSimpleModuleBuilder {

    @Override
    protected void addSerializers(SimpleModule simpleModule) {
        // Calls super first so the common usage model serialisers are also registered.
        super.addSerializers(simpleModule);
        simpleModule.addSerializer(CollectedUsageSnapshot.class, new CollectedUsageSnapshotJsonSerialiser());
    }
}
