package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dortaria.diffusion.usage.persistence.UsageRecord;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

/**
 * Common builder class that builds a Jackson module holding the serialisers
 * for the usage model.
 */
class CommonSimpleModuleBuilder {

    /**
     * Final, so subclasses can change the module only through addSerializers.
     */
    final SimpleModule build() {
        SimpleModule simpleModule = new SimpleModule();
        addSerializers(simpleModule);
        return simpleModule;
    }

    /**
     * Subclasses override this to add in their own specific serialisers.
     *
     * Overriding methods should always call super.addSerializers(simpleModule) so that
     * the common usage model is always serialised.
     */
    protected void addSerializers(SimpleModule simpleModule) {
        // Nested objects written with writeObjectField depend on these registrations to get the
        // custom formats.
        simpleModule.addSerializer(UsageSnapshot.class, new UsageSnapshotJsonSerialiser());
        simpleModule.addSerializer(SampleSnapshot.class, new SampleSnapshotJsonSerialiser());
        simpleModule.addSerializer(UsageRecord.class, new UsageRecordJsonSerialiser());
    }
}
