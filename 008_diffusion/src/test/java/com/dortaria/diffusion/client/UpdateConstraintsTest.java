/*
 * Checks that update constraints built with the client factory survive the Protocol27 serialiser
 * and are judged by the server's ConstraintEvaluator as expected. The satisfied helper writes a
 * constraint to bytes, reads it back and evaluates it against a proxy topic, so every check covers
 * both the wire form and the evaluation. The second test gives such a read-back constraint to a
 * ConditionalUpdaterImpl set and checks the failure reason it reports.
 */
package com.dortaria.diffusion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Constraints from the client's {@link Diffusion#updateConstraints()}, written as a session sends
 * them and read and evaluated as the server does, against topics with and without values.
 */
class UpdateConstraintsTest {

    private final DataTypes dataTypes = Diffusion.dataTypes();
    private final Protocol27UpdateConstraintSerialiser serialiser = new Protocol27UpdateConstraintSerialiser(dataTypes);
    /**
     * The evaluator uses the same DataTypes as the serialiser, so values written on the client
     * side are decoded with the same types when evaluated.
     */
    private final ConstraintEvaluator evaluator = new ConstraintEvaluator(dataTypes, null, new CborIndexCacheImpl());

    private boolean satisfied(UpdateConstraint constraint, TopicType type, Bytes value) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, constraint);
        // The proxy answers getTopicType with the given type and every other method with the value
        // as IBytes, or with null when no value is given, which is how a topic without a value is
        // presented.
        final UniversalTopic topic = (UniversalTopic) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {UniversalTopic.class}, (p, m, a) -> m.getName().equals("getTopicType") ? type
                : value == null ? null : IBytes.toIBytes(value));
        // The constraint is evaluated only after a round trip through bytes, so anything lost in
        // serialisation would change the result.
        return evaluator.isSatisfied(serialiser.read(new ByteArrayInputStream(out.toByteArray())), topic);
    }

    @Test
    void theServerEvaluatesTheClientsConstraints() throws Exception {
        final UpdateConstraint.Factory constraints = Diffusion.updateConstraints();
        final Bytes v1 = dataTypes.string().toBytes("v1");
        final Bytes json = dataTypes.json().fromJsonString("{\"a\":1}");

        // Each pair is a satisfied case followed by an unsatisfied one. A value of v1 matches the
        // topic's v1 but zzz does not. noValue holds on a topic with no value and fails on one
        // holding v1. The stored 2 is greater than 1 but not greater than 2. The JSON pointer /a
        // reads 1, which matches 1 but not 2.
        assertEquals(List.of(true, false, true, false, true, false, true, false), List.of(
            satisfied(constraints.value("v1"), TopicType.STRING, v1),
            satisfied(constraints.value("zzz"), TopicType.STRING, v1),
            satisfied(constraints.noValue(), TopicType.STRING, null),
            satisfied(constraints.noValue(), TopicType.STRING, v1),
            satisfied(constraints.value(UpdateConstraint.Operator.GT, 1), TopicType.INT64, dataTypes.int64().toBytes(2L)),
            satisfied(constraints.value(UpdateConstraint.Operator.GT, 2), TopicType.INT64, dataTypes.int64().toBytes(2L)),
            satisfied(constraints.jsonValue().with("/a", Integer.class, 1), TopicType.JSON, json),
            satisfied(constraints.jsonValue().with("/a", Integer.class, 2), TopicType.JSON, json)));
    }

    @Test
    void aSetWhoseConstraintIsNotSatisfiedIsRefusedAsAnUnsatisfiedConstraint() throws Exception {
        // Here the proxy also answers getPath with c, and any other method with v1 as the current
        // value, so a constraint expecting zzz cannot hold.
        final UniversalTopic topic = (UniversalTopic) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {UniversalTopic.class}, (p, m, a) -> m.getName().equals("getTopicType") ? TopicType.STRING
                : m.getName().equals("getPath") ? "c" : IBytes.toIBytes(dataTypes.string().toBytes("v1")));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, Diffusion.updateConstraints().value("zzz"));
        final UpdateConstraint constraint = serialiser.read(new ByteArrayInputStream(out.toByteArray()));
        final CompletableFuture<ErrorReason> refused = new CompletableFuture<>();
        // The set is called from the instance initialiser of an anonymous subclass. The callback
        // completes the future with null on success and with the reason on failure, so the future
        // shows which one happened.
        new ConditionalUpdaterImpl(null, evaluator, new CborIndexCacheImpl(), null) {
            {
                set(topic, IBytes.toIBytes(dataTypes.string().toBytes("v2")), constraint,
                    new CommandService.ServiceCallback<Void>() {
                        public void respond(Void response) { refused.complete(null); }
                        public void fail(ErrorReason errorReason, String description) { refused.complete(errorReason); }
                    });
            }
        };
        // The refusal must carry the unsatisfied constraint reason, not just any failure.
        assertEquals(ErrorReasonException.UNSATISFIED_CONSTRAINT, refused.get(10, TimeUnit.SECONDS));
    }
}
