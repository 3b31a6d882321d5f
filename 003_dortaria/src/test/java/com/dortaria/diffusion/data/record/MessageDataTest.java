package com.dortaria.diffusion.data.record;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dortaria.diffusion.api.data.metadata.Multiplicity;

import org.junit.jupiter.api.Test;

/**
 * Record data made from metadata whose variable record has a minimum above zero, as a record topic
 * makes it before its first update.
 */
class MessageDataTest {

    @Test
    void dataFromMetadataDiffsAgainstEqualData() throws Exception {
        final MRecordMessage metadata = new MRecordMessage("m");
        metadata.addRecord("r", new Multiplicity(1, 3)).addField("f");

        final MessageData base = new MessageData(metadata, "");

        assertFalse(base.diff(new MessageData(metadata, ""),
            new MessageData(base, true), new MessageData(base, false)));
    }
}
