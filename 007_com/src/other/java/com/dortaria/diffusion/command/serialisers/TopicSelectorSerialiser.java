/*
 * Converts topic selectors to and from a stream as their expression string. Writing sends only the
 * expression, and reading rebuilds a selector by passing the string read back through the injected
 * parser.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CommandSerialiser for {@link InternalTopicSelector}.
 *
 */
@CommandSerialiser(spec = "topic-selector", valueType = InternalTopicSelector.class)
public class TopicSelectorSerialiser extends AbstractSerialiser<InternalTopicSelector>
{
	private final TopicSelectorParser parser;

	public TopicSelectorSerialiser(TopicSelectorParser parser)
	{
		this.parser = parser;
	}

	@Override
	public void write(final OutputStream out, final InternalTopicSelector selector) throws IOException
	{
		String expression = selector.getExpression();

		// Nothing besides the expression is written, so a selector that is read back is whatever
		// the parser builds from that text.
		EncodedDataCodec.writeString(out, expression);
	}

	@Override
	protected InternalTopicSelector readUnchecked(final InputStream in) throws IOException
	{
		return parser.parse(EncodedDataCodec.readString(in));
	}
}
