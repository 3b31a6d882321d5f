/*
 * Checks that a child added after the first load message was built appears, in order, in the next
 * load message once childChanged reports it.
 */
package com.dortaria.diffusion.data.childlist;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The child list's load message follows the topic's children.
 */
class ChildListTopicDataImplTest {

    @Test
    void childAddedWithNoSubscribersIsInTheNextLoad() throws Exception {
        // The list is read on each getTopics call, so adding to it later changes the children the
        // topic reports.
        final List<String> children = new ArrayList<>();
        children.add("a");
        final Topic topic = stub(Topic.class, Map.of(
            "getTopics", (Stubs.Answer) args -> {
                final Set<Topic> topics = new LinkedHashSet<>();
                for (String name : children) {
                    // Each child is a stub that answers getNodeName with its name.
                    topics.add(stub(Topic.class, Map.of("getNodeName", name)));
                }
                return topics;
            },
            "createLoadMessage", (Stubs.Answer) args -> {
                // Each load message collects the fields passed to putFields and returns that same
                // list from asFields.
                final List<String> fields = new ArrayList<>();
                return stub(TopicMessage.class, Map.of(
                    "putFields", (Stubs.Answer) a -> {
                        for (Object field : (Object[]) a[0]) {
                            fields.add((String) field);
                        }
                        return null;
                    },
                    "asFields", (Stubs.Answer) a -> fields));
            }));
        final ChildListTopicDataImpl data = new ChildListTopicDataImpl();
        data.attachToTopic("list", null, topic);
        // Builds the first load message before the topic gains its second child.
        data.getLoadMessage();

        children.add("b");
        data.childChanged("b", "A");

        assertEquals(List.of("a", "b"), data.getLoadMessage().asFields());
    }
}
