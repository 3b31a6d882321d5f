package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullIntegerSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol29SubscriptionByFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.security.common.Protocol14SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol16SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol22SecurityConfigurationSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

/**
 * Service definitions for the common services. Each nested class maps a client type and negotiated
 * protocol level to the serialiser for its request and response, and returns null when no branch
 * matches. Within a method the checks run from the highest level down and the first match wins. A
 * new protocol level must therefore go above the existing checks, or the older serialiser will
 * shadow it.
 */
public final class CommonServices {

	/**
	 * The request type is Void, so only the response carries data. The response format steps up at
	 * levels 14, 16, 17, 18 and 22.
	 */
	private static final class ServiceDefinition59 extends ServiceDefinitionImpl<Void, SecurityControl.SecurityConfiguration> {

		/**
		 * Level 16 adds JAVASCRIPT_BROWSER to the clients that get a request serialiser. At 14 and
		 * 15 that client gets null, as does any type not listed at any level and every client
		 * below 14.
		 */
		@Override
		public Serialiser<Void> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 16) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(NullSerialiser.class);

				default:
					break;
				}
			}
			if (protocolLevel >= 14) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case C:
					return serialisers.getInstance(NullSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}

		/**
		 * Picks the newest configuration format the level allows. For example, JAVA at level 20
		 * gets the level 18 serialiser and JAVA at level 15 gets the level 14 one. A lower check
		 * placed above a higher one would catch every higher level too.
		 */
		@Override
		public Serialiser<SecurityControl.SecurityConfiguration> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 22) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(Protocol22SecurityConfigurationSerialiser.class);

				default:
					break;
				}
			}
			if (protocolLevel >= 18) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(Protocol18SecurityConfigurationSerialiser.class);

				default:
					break;
				}
			}
			if (protocolLevel >= 17) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(Protocol17SecurityConfigurationSerialiser.class);

				default:
					break;
				}
			}
			if (protocolLevel >= 16) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(Protocol16SecurityConfigurationSerialiser.class);

				default:
					break;
				}
			}
			// JAVASCRIPT_BROWSER is absent at this tier, matching the request method, which also
			// serves that client only from level 16.
			if (protocolLevel >= 14) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case C:
					return serialisers.getInstance(Protocol14SecurityConfigurationSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}
	}

	private static final class ServiceDefinition60 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {

		ServiceDefinition60() {
			super(60, "UPDATE_SECURITY", null, "true");
		}

		/**
		 * Request and response share the same gate: level 4 or higher and one of the five listed
		 * types. Any other client type, IOS and PYTHON included, gets null at every level.
		 */
		@Override
		public Serialiser<SecurityCommandScript> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(SecurityCommandScriptSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}

		@Override
		public Serialiser<ErrorReportList> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(ErrorReportListSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}
	}

	private static final class ServiceDefinition63 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {

		ServiceDefinition63() {
			super(63, "MESSAGE_RECEIVER_CONTROL_REGISTRATION", "6.2", "false");
		}

		/**
		 * Every client type except PYTHON is served from level 4, so IOS is included here, unlike
		 * the switch-based definitions. The response method uses the same condition, so a client
		 * served here also gets a response serialiser.
		 */
		@Override
		public Serialiser<MessageReceiverControlRegistrationRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
			}
			return null;
		}

		@Override
		public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(NullSerialiser.class);
			}
			return null;
		}
	}

	private static final class ServiceDefinition64 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {

		ServiceDefinition64() {
			super(64, "MESSAGE_RECEIVER_CONTROL_DEREGISTRATION", "6.2", "false");
		}

		/**
		 * Same gate as MESSAGE_RECEIVER_CONTROL_REGISTRATION: level 4 or higher, any client but
		 * PYTHON.
		 */
		@Override
		public Serialiser<MessageReceiverControlRegistrationParameters> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);
			}
			return null;
		}

		@Override
		public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(NullSerialiser.class);
			}
			return null;
		}
	}

	private static final class ServiceDefinition65 extends ServiceDefinitionImpl<SubscriptionByFilterRequest, CountOrParserErrors> {

		ServiceDefinition65() {
			super(65, "FILTER_SUBSCRIBE", null, "true");
		}

		/**
		 * From level 29 the request uses the Protocol29 format, and levels 4 to 28 use the older
		 * serialiser. PYTHON gets null at every level.
		 */
		@Override
		public Serialiser<SubscriptionByFilterRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 29 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(Protocol29SubscriptionByFilterRequestSerialiser.class);
			}
			if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(SubscriptionByFilterRequestSerialiser.class);
			}
			return null;
		}

		/**
		 * The response format does not change at 29, so a level 29 client pairs the new request
		 * format with the same CountOrParserErrorsSerialiser2 response.
		 */
		@Override
		public Serialiser<CountOrParserErrors> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
			}
			return null;
		}
	}

	private static final class ServiceDefinition66 extends ServiceDefinitionImpl<SubscriptionByFilterRequest, CountOrParserErrors> {

		ServiceDefinition66() {
			super(66, "FILTER_UNSUBSCRIBE", null, "true");
		}

		/**
		 * Same level split as FILTER_SUBSCRIBE: 29 and up get the Protocol29 format, 4 to 28 the
		 * older one.
		 */
		@Override
		public Serialiser<SubscriptionByFilterRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 29 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(Protocol29SubscriptionByFilterRequestSerialiser.class);
			}
			if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(SubscriptionByFilterRequestSerialiser.class);
			}
			return null;
		}

		@Override
		public Serialiser<CountOrParserErrors> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
			}
			return null;
		}
	}

	private static final class ServiceDefinition67 extends ServiceDefinitionImpl<GetSessionPropertiesRequest, GetSessionPropertiesResult> {

		ServiceDefinition67() {
			super(67, "GET_SESSION_PROPERTIES", null, "false");
		}

		/**
		 * Both branches return the same serialiser and differ only in which clients qualify. From
		 * 18 any type but PYTHON qualifies, IOS included; from 4 to 17 only the five listed types
		 * do. For example, IOS gets null at level 17 and this serialiser at 18.
		 */
		@Override
		public Serialiser<GetSessionPropertiesRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 18 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(GetSessionPropertiesRequestSerialiser.class);
			}
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(GetSessionPropertiesRequestSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}

		/**
		 * The response gate mirrors the request gate, so the same clients get both sides.
		 */
		@Override
		public Serialiser<GetSessionPropertiesResult> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 18 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(GetSessionPropertiesResultSerialiser.class);
			}
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(GetSessionPropertiesResultSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}
	}

	private static final class ServiceDefinition68 extends ServiceDefinitionImpl<SetTopicDetailsLevelRequest, Void> {

		ServiceDefinition68() {
			super(68, "SET_TOPIC_DETAILS_LEVEL", null, "false");
		}

		/**
		 * JAVASCRIPT_BROWSER is not in this list, unlike most services here, so browser clients
		 * get null at every level for both request and response.
		 */
		@Override
		public Serialiser<SetTopicDetailsLevelRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case C:
					return serialisers.getInstance(SetTopicDetailsLevelRequestSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}

		@Override
		public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case C:
					return serialisers.getInstance(NullSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}
	}

	private static final class ServiceDefinition69 extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

		ServiceDefinition69() {
			super(69, "SESSION_PROPERTIES_REGISTRATION", "6.3", "false");
		}

		/**
		 * Served only to the five listed types from level 4. SESSION_PROPERTIES_REGISTRATION_2
		 * uses the same request type but also admits other non-PYTHON clients from level 18.
		 */
		@Override
		public Serialiser<SessionPropertiesListenerRegistrationRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}

		@Override
		public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(NullSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}
	}

	private static final class ServiceDefinition81 extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

		ServiceDefinition81() {
			super(81, "SESSION_PROPERTIES_REGISTRATION_2", null, "true");
		}

		/**
		 * Same split as GET_SESSION_PROPERTIES: from 18 any client but PYTHON, from 4 to 17 only
		 * the five listed types.
		 */
		@Override
		public Serialiser<SessionPropertiesListenerRegistrationRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 18 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class);
			}
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}

		@Override
		public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 18 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(NullSerialiser.class);
			}
			if (protocolLevel >= 4) {
				switch (clientType) {
				case DOTNET:
				case JAVA:
				case ANDROID:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(NullSerialiser.class);

				default:
					break;
				}
			}
			return null;
		}
	}

	private static final class ServiceDefinition83 extends ServiceDefinitionImpl<RemoveTopicsRequest, Integer> {

		ServiceDefinition83() {
			super(83, "TOPIC_REMOVAL", null, "true");
		}

		/**
		 * From 20 every client type, PYTHON included, gets the serialiser. From 4 to 19 PYTHON
		 * gets null.
		 */
		@Override
		public Serialiser<RemoveTopicsRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 20) {
				return serialisers.getInstance(RemoveTopicsRequestSerialiser.class);
			}
			if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(RemoveTopicsRequestSerialiser.class);
			}
			return null;
		}

		/**
		 * The response format depends on both level and client. From 21 every client gets
		 * IntegerSerialiser. At exactly 20 the listed clients are split, e.g. IOS gets
		 * NullIntegerSerialiser and JAVA gets IntegerSerialiser. From 4 to 19 every client but
		 * PYTHON gets NullIntegerSerialiser.
		 */
		@Override
		public Serialiser<Integer> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 21) {
				return serialisers.getInstance(IntegerSerialiser.class);
			}
			// At level 20 a client type not named in the switch breaks out and returns null. The
			// else-if below is never reached for level 20 or above, so such a client does not fall
			// back to NullIntegerSerialiser.
			if (protocolLevel >= 20) {
				switch (clientType) {
				case DOTNET:
				case IOS:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers.getInstance(NullIntegerSerialiser.class);

				case JAVA:
				case ANDROID:
				case PYTHON:
					return serialisers.getInstance(IntegerSerialiser.class);

				default:
					break;
				}
			} else if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(NullIntegerSerialiser.class);
			}
			return null;
		}
	}

	private static final class ServiceDefinition84 extends ServiceDefinitionImpl<RangeQueryRequest, RangeQueryResult> {

		ServiceDefinition84() {
			super(84, "RANGE_QUERY", null, "false");
		}

		/**
		 * From 24 PYTHON is served as well; from 12 to 23 every client but PYTHON is. Below 12
		 * every client gets null. The response method uses the same thresholds.
		 */
		@Override
		public Serialiser<RangeQueryRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 24) {
				return serialisers.getInstance(RangeQueryRequestSerialiser.class);
			}
			if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(RangeQueryRequestSerialiser.class);
			}
			return null;
		}

		@Override
		public Serialiser<RangeQueryResult> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 24) {
				return serialisers.getInstance(RangeQueryResultSerialiser.class);
			}
			if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(RangeQueryResultSerialiser.class);
			}
			return null;
		}
	}

	private static final class ServiceDefinition85 extends ServiceDefinitionImpl<MessagingSendRequest, MessagingResponse> {

		ServiceDefinition85() {
			super(85, "MESSAGING_SEND", null, "false");
		}

		/**
		 * From 19 every client is served, PYTHON included; from 12 to 18 every client but PYTHON.
		 * Below 12 the result is null. The response method uses the same thresholds.
		 */
		@Override
		public Serialiser<MessagingSendRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 19) {
				return serialisers.getInstance(MessagingSendRequestSerialiser.class);
			}
			if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(MessagingSendRequestSerialiser.class);
			}
			return null;
		}

		@Override
		public Serialiser<MessagingResponse> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 19) {
				return serialisers.getInstance(MessagingResponseSerialiser.class);
			}
			if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(MessagingResponseSerialiser.class);
			}
			return null;
		}
	}

	private static final class ServiceDefinition86 extends ServiceDefinitionImpl<MessagingClientSendRequest, MessagingResponse> {

		ServiceDefinition86() {
			super(86, "MESSAGING_RECEIVER_SERVER", null, "false");
		}

		/**
		 * Same thresholds as MESSAGING_SEND, with the same MessagingResponseSerialiser for the
		 * reply.
		 */
		@Override
		public Serialiser<MessagingClientSendRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 19) {
				return serialisers.getInstance(MessagingClientSendRequestSerialiser.class);
			}
			if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(MessagingClientSendRequestSerialiser.class);
			}
			return null;
		}

		@Override
		public Serialiser<MessagingResponse> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
			if (protocolLevel >= 19) {
				return serialisers.getInstance(MessagingResponseSerialiser.class);
			}
			if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
				return serialisers.getInstance(MessagingResponseSerialiser.class);
			}
			return null;
		}
	}

}
