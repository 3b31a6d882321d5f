/*
 * Checks that when one update block changes a single value topic's value and then sets it back,
 * the value read afterwards is the restored one.
 */
package com.dortaria.diffusion.data.single;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.data.metadata.MFieldString;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * Updates of a single value topic within one update block.
 */
class SingleValueTopicDataImplTest {

    @Test
    void valueChangedBackWithinOneUpdateIsKept() throws Exception {
        // Counts held locks, so isLockedByCurrentThread is true only while lock calls outnumber
        // unlock calls.
        final int[] locks = {0};
        final Topic topic = (Topic) Proxy.newProxyInstance(
            Topic.class.getClassLoader(),
            new Class<?>[] {Topic.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "lock":
                    locks[0]++;
                    return null;
                case "unlock":
                    locks[0]--;
                    return null;
                case "isLockedByCurrentThread":
                    return locks[0] > 0;
                default:
                    // Boolean methods get false, because a null returned for a primitive type
                    // would make the proxy call fail.
                    return method.getReturnType() == boolean.class ? false : null;
                }
            });
        final SingleValueTopicDataImpl data = new SingleValueTopicDataImpl(
            new MFieldString("value", null, new Multiplicity(1)));
        data.initialise("first");
        data.attachToTopic("t", null, topic);

        data.startUpdate();
        data.update("second");
        // This restores the value set by initialise, so the block ends with no net change.
        data.update("first");
        data.endUpdate();

        assertEquals("first", data.getValue());
    }
}
