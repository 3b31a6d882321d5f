package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullIntegerSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Each nested class fixes one service id and name and picks its request and response serialisers
 * by client type and protocol version. A null result means the service is not available for that
 * combination.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

	private static final class ServiceDefinition67
	extends ServiceDefinitionImpl<GetSessionPropertiesRequest, GetSessionPropertiesResult> {

		ServiceDefinition67() {
			super(67, "GET_SESSION_PROPERTIES", null, null);
		}
		
		/**
		 * This cache is filled lazily on first use. Volatile ensures that a thread reading a
		 * non-null pair sees it fully built. Two threads may both find null and each build and
		 * store a pair from the same context calls. The last write wins, and either pair may be
		 * returned to its caller.
		 */
		private volatile Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>> serialisers0;

		private Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>>
				serialisers0(SerialisationContext context) { 
			// The field is read once into a local so that the null check and the return see the
			// same pair even if another thread stores one in between.
			Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(GetSessionPropertiesRequestSerialiser.class),
						context.getInstance(GetSessionPropertiesResultSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		@Override
		public Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// IOS is not in the switch below, so this check is its only way in, from version 18.
			// Below 18, IOS falls through the switch and gets null.
			if (protocolVersion >= 18 &&
					clientType == ClientType.IOS) {
				return serialisers0(context);
			}

			if (protocolVersion >= 4) {
				// A switch on a null enum throws NullPointerException, so clientType must not be
				// null once protocolVersion reaches 4.
				switch (clientType) {
				case JAVA:
				case DOTNET:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers0(context);
				default:
					break;
				}
			}

			// Null means this service has no serialisers for this client type and protocol
			// version. This covers every version below 4 and any client type not listed, such as
			// PYTHON.
			return null;
		}
	}

	private static final class ServiceDefinition68
	extends ServiceDefinitionImpl<SetTopicDetailsLevelRequest, Void> {

		ServiceDefinition68() {
			super(68, "SET_TOPIC_DETAILS_LEVEL", null, null);
		}
		
		/**
		 * The response type is Void, so NullSerialiser is paired as the response serialiser.
		 */
		private volatile Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>> serialisers0;

		private Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>>
				serialisers0(SerialisationContext context) { 
			Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(SetTopicDetailsLevelRequestSerialiser.class),
						context.getInstance(NullSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		@Override
		public Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// Unlike 67 and 69, this list omits JAVASCRIPT_BROWSER, and there is no IOS branch.
			// Only JAVA, DOTNET and C from version 4 get serialisers.
			if (protocolVersion >= 4) {
				switch (clientType) {
				case JAVA:
				case DOTNET:
				case C:
					return serialisers0(context);
				default:
					break;
				}
			}

			return null;
		}
	}

	private static final class ServiceDefinition69
	extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

		ServiceDefinition69() {
			super(69, "SESSION_PROPERTIES_REGISTRATION", "6.3", null);	
		}

		private volatile Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0;

		private Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
				serialisers0(SerialisationContext context) { 
			
			Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class),
						context.getInstance(NullSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		@Override
		public Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// IOS is not accepted here at any version. Only the four listed client types are
			// served, from version 4.
			if (protocolVersion >= 4) {
				switch (clientType) {
				case JAVA:
				case DOTNET:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers0(context);
				default:
					break;
				}
			}

			return null;
		}
	}

	private static final class ServiceDefinition81
	extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

		ServiceDefinition81() {
			// This definition reuses the request type and serialisers of ServiceDefinition69 under
			// a different id and name.
			super(81, "SESSION_PROPERTIES_REGISTRATION_2", null, "true");	
		}

		private volatile Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0;

		private Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
				serialisers0(SerialisationContext context) { 
			
			Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class),
						context.getInstance(NullSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		@Override
		public Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// This service has the same serialisers as ServiceDefinition69, but unlike 69 it also
			// accepts IOS from version 18.
			if (protocolVersion >= 18 &&
					clientType == ClientType.IOS) {
				return serialisers0(context);
			}

			if (protocolVersion >= 4) {
				switch (clientType) {
				case JAVA:
				case DOTNET:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers0(context); 
				default:
					break;
				}
			}

			return null;
		}
	}

	private static final class ServiceDefinition83
			extends ServiceDefinitionImpl<RemoveTopicsRequest, Integer> {

		ServiceDefinition83() {
			super(83, "TOPIC_REMOVAL", null, "true");
		}

		/**
		 * The response side uses NullIntegerSerialiser. It is handed out only on the version 4
		 * fallback path.
		 */
		private volatile Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers0;

		private Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
				serialisers0(SerialisationContext context) {
			Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(RemoveTopicsRequestSerialiser.class),
						context.getInstance(NullIntegerSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		/**
		 * This is the same request serialiser as serialisers0, paired with IntegerSerialiser
		 * instead of NullIntegerSerialiser. It has its own cache so that both encodings can be
		 * handed out side by side.
		 */
		private volatile Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers1;

		private Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
				serialisers1(SerialisationContext context) {
			Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
					serialisers = serialisers1;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(RemoveTopicsRequestSerialiser.class),
						context.getInstance(IntegerSerialiser.class));
				serialisers1 = serialisers;
			}
			return serialisers;
		}

		/**
		 * Checks run from the highest protocol version down, and the first match wins. The
		 * response serialiser depends on both the client type and the version. For example, DOTNET
		 * at 21 gets serialisers1, and DOTNET at 20 falls through to serialisers0. JAVA at 20 gets
		 * serialisers1, and JAVA at 19 gets serialisers0. PYTHON below 20 gets null. Moving a
		 * block or lowering a threshold changes which integer encoding a client receives.
		 */
		@Override
		public Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			if (protocolVersion >= 21) {
				switch (clientType) {
				case DOTNET:
				case IOS:
				case JAVASCRIPT_BROWSER:
				case C:
					return serialisers1(context);
				default:
					break;
				}
			}

			if (protocolVersion >= 20) {
				switch (clientType) {
				case JAVA:
				case PYTHON:
					return serialisers1(context);
				default:
					break;
				}
			}

			// Every non-PYTHON client from version 4 that matched no newer block lands here, IOS
			// included, so IOS at 4 gets serialisers0. PYTHON is excluded because it is only
			// served from 20 with serialisers1.
			if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
				return serialisers0(context);
			}

			return null;
		}
	}

	private static final class ServiceDefinition84
	extends ServiceDefinitionImpl<RangeQueryRequest, RangeQueryResult> {

		ServiceDefinition84() {
			super(84, "RANGE_QUERY", null, null);	
		}

		private volatile Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>> serialisers0;

		private Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>>
				serialisers0(SerialisationContext context) {
			
			Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(RangeQueryRequestSerialiser.class),
						context.getInstance(RangeQueryResultSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		@Override
		public Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// PYTHON never gets serialisers for this service, at any version. Other clients are
			// served from 12.
			if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
				return serialisers0(context);
			}

			return null;
		}
	}

	private static final class ServiceDefinition85
	extends ServiceDefinitionImpl<MessagingSendRequest, MessagingResponse> {

		ServiceDefinition85() {
			super(85, "MESSAGING_SEND", null, null);
		}

		private volatile Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0;

		private Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>>
				serialisers0(SerialisationContext context) {
			
			Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(MessagingSendRequestSerialiser.class),
						context.getInstance(MessagingResponseSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		@Override
		public Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// PYTHON is served only from 19. The check below excludes it, so PYTHON at 12 to 18
			// gets null. Other clients are served from 12.
			if (protocolVersion >= 19 &&
					clientType == ClientType.PYTHON) {
				return serialisers0(context);
			}

			if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
				return serialisers0(context);
			}

			return null;
		}
	}

	private static final class ServiceDefinition86
	extends ServiceDefinitionImpl<MessagingClientSendRequest, MessagingResponse> {

		ServiceDefinition86() {
			super(86, "MESSAGING_RECEIVER_SERVER", null, null);
		}

		private volatile Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisers0;

		private Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>>
				serialisers0(SerialisationContext context) {
			
			Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(MessagingClientSendRequestSerialiser.class),
						context.getInstance(MessagingResponseSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		@Override
		public Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// The gating is the same as in ServiceDefinition85: PYTHON from 19, other clients from
			// 12, otherwise null.
			if (protocolVersion >= 19 &&
					clientType == ClientType.PYTHON) {
				return serialisers0(context);
			}

			if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
				return serialisers0(context);
			}

			return null;
		}
	}

	private static final class ServiceDefinition88
	extends ServiceDefinitionImpl<MessagingClientForwardSendRequest, MessagingResponse> {

		ServiceDefinition88() {
			super(88, "MESSAGING_RECEIVER_CLIENT", null, null);
		}

		private volatile Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> serialisers0;

		private Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>>
				serialisers0(SerialisationContext context) {
			
			Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(MessagingClientForwardSendRequestSerialiser.class),
						context.getInstance(MessagingResponseSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		@Override
		public Pair<Serialiser<MessagingClientForwardSendRequest>,
				Serialiser<MessagingResponse>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// The gating is the same as in ServiceDefinition85: PYTHON from 19, other clients from
			// 12, otherwise null.
			if (protocolVersion >= 19 &&
					clientType == ClientType.PYTHON) {
				return serialisers0(context);
			}

			if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
				return serialisers0(context);
			}

			return null;
		}
	}

	private static final class ServiceDefinition91
	extends ServiceDefinitionImpl<ConversationId, Void> {

		ServiceDefinition91() {
			super(91, "TOPIC_NOTIFICATION_DEREGISTRATION", null, "true");
		}

		private volatile Pair<Serialiser<ConversationId>, Serialiser<Void>> serialisers0;

		private Pair<Serialiser<ConversationId>, Serialiser<Void>>
				serialisers0(SerialisationContext context) { 
			
			Pair<Serialiser<ConversationId>, Serialiser<Void>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(ConversationIdSerialiser.class),
						context.getInstance(NullSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}


		@Override
		public Pair<Serialiser<ConversationId>, Serialiser<Void>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// PYTHON is never served. Other clients are served from 12, otherwise null.
			if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
				return serialisers0(context);
			}

			return null;
		}
	}
	
	private static final class ServiceDefinition94
	extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {

		ServiceDefinition94() {
			super(94, "TOPIC_NOTIFICATION_SELECTION", null, null);
		}

		private volatile Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0;

		private Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
				serialisers0(SerialisationContext context) { 
			
			Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(TopicNotificationSelectionSerialiser.class),
						context.getInstance(NullSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}


		@Override
		public Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// PYTHON is never served. Other clients are served from 12, otherwise null.
			if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
				return serialisers0(context);
			}

			return null;
		}
	}

	private static final class ServiceDefinition95
	extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {

		ServiceDefinition95() {
			// This definition has the same request type, serialisers and gating as
			// ServiceDefinition94, under a different id and name.
			super(95, "TOPIC_NOTIFICATION_DESELECTION", null, null);
		}

		private volatile Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0;

		private Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
				serialisers0(SerialisationContext context) { 
			
			Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
					serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(TopicNotificationSelectionSerialiser.class),
						context.getInstance(NullSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}


		@Override
		public Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// PYTHON is never served. Other clients are served from 12, otherwise null.
			if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
				return serialisers0(context);
			}

			return null;
		}
	}

	private static final class ServiceDefinition96
	extends ServiceDefinitionImpl<ForwardedCommandRequest, IBytes> {

		ServiceDefinition96() {
			super(96, "FORWARDING_COMMAND_SERVICE", null, null);
		}

		/**
		 * The response type is raw IBytes, paired with IBytesSerialiser.
		 */
		private volatile Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> serialisers0;

		private Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>>
				serialisers0(SerialisationContext context) { 

			Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>>
			serialisers = serialisers0;
			if (serialisers == null) {
				serialisers = Pair.of(
						context.getInstance(ForwardedCommandRequestSerialiser.class),
						context.getInstance(IBytesSerialiser.class));
				serialisers0 = serialisers;
			}
			return serialisers;
		}

		@Override
		public Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>>
				serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

			// PYTHON is never served. Other clients are served from 12, otherwise null.
			if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
				return serialisers0(context);
			}

			return null;
		}
	}
	
	private static final class ServiceDefinition97
	extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {

		ServiceDefinition97() {
			super(97, "MESSAGING_RECEIVER_CONTROL_REGISTRATION", null, null);
		}

		private volatile Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisers0;
	}
}
