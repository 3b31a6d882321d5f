package com.dortaria.diffusion.data.childlist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The child list's load message follows the topic's children.
 */
class ChildListTopicDataImplTest {

    private static Topic child(final String name) {
        return (Topic) Proxy.newProxyInstance(
            Topic.class.getClassLoader(),
            new Class<?>[] {Topic.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "getNodeName":
                    return name;
                case "hashCode":
                    return name.hashCode();
                case "equals":
                    return proxy == args[0];
                default:
                    return null;
                }
            });
    }

    @Test
    void childAddedWithNoSubscribersIsInTheNextLoad() throws Exception {
        final List<String> children = new ArrayList<>();
        children.add("a");
        final Topic topic = (Topic) Proxy.newProxyInstance(
            Topic.class.getClassLoader(),
            new Class<?>[] {Topic.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "getTopics":
                    final Set<Topic> topics = new LinkedHashSet<>();
                    for (String name : children) {
                        topics.add(child(name));
                    }
                    return topics;
                case "createLoadMessage":
                    final List<String> fields = new ArrayList<>();
                    return Proxy.newProxyInstance(
                        TopicMessage.class.getClassLoader(),
                        new Class<?>[] {TopicMessage.class},
                        (message, m, a) -> {
                            if ("putFields".equals(m.getName())) {
                                for (Object field : (Object[]) a[0]) {
                                    fields.add((String) field);
                                }
                            } else if ("asFields".equals(m.getName())) {
                                return fields;
                            }
                            return null;
                        });
                default:
                    return method.getReturnType() == boolean.class ? false : null;
                }
            });
        final ChildListTopicDataImpl data = new ChildListTopicDataImpl();
        data.attachToTopic("list", null, topic);
        data.getLoadMessage();

        children.add("b");
        data.childChanged("b", "A");

        assertEquals(List.of("a", "b"), data.getLoadMessage().asFields());
    }
}
