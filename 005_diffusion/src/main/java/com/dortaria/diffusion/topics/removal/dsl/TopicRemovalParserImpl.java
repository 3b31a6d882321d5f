package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicRemovalParser}.
 *
 */
@Immutable
public final class TopicRemovalParserImpl <P extends TopicRemovalPolicyFactory.Policy,
    C extends TopicRemovalPolicyFactory.PolicyCondition> extends AbstractTopicRemovalParser<C> implements
    TopicRemovalParser<P> {

    /**
     * The specified implementation which is used by a visitor to build up
     * the {@link TopicRemovalPolicyFactory.Policy}.
     */
    private final TopicRemovalPolicyFactory<P,C> theFactory;

    /**
     * Constructor.
     * <P>
     * @param factory the {@link TopicRemovalPolicyFactory} to use for
     * constructing the {@link TopicRemovalPolicyFactory.Policy} from the parsed String.
     */
    public TopicRemovalParserImpl(TopicRemovalPolicyFactory<P,C> factory) {
        theFactory = factory;
    }

    @Override
    public P parse(String inputString) throws ParserException {

        final ParserErrors errorReports = new ParserErrors();
        // A fresh visitor per call, because it holds per-parse state: the duplicate criterion
        // flags and the remove selector.
        final TopicRemovalVisitor<P, C> visitor = new TopicRemovalVisitor<>(theFactory, errorReports);
        // Never null here; the inherited parse throws rather than return null.
        final C result = parse(inputString, visitor, errorReports);

        try {
            // The remove selector is read only after the visit, since visitStatement sets it; it
            // is null when there is no remove clause.
            return theFactory.policy(result, visitor.getRemoveSelector());
        }
        catch (TopicRemovalPolicyFactoryException tex) {
            // The factory's message goes into the error list so the ParserException reports it.
            errorReports.add(tex.getMessage());
            throw new ParserException(EXCEPTION_MESSAGE, errorReports);
        }
    }
}
