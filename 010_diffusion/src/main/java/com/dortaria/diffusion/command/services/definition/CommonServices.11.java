package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.Protocol14UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol22UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol29UnsubscribeAllRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscribeAllRequest;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol15SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol29UnsubscribeAllByFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol29UnsubscribeAllControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol29GetSelectorsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol29GetSelectorsResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequest;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequest;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequestSerialiser;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.command.commands.sessionlocks.Protocol29GetSessionLockResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionlocks.Protocol29GetSessionLocksResultSerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.topics.info.Protocol12TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

/**
 * Service definitions of the common services. Each definition chooses its
 * serialisers by protocol revision and client type, returning null where the
 * service is not supported.
 */
public final class CommonServices {

    /**
     * Service definition 196.
     */
    private static final class ServiceDefinition196 extends ServiceDefinitionImpl<String, GetSessionLockResult> {

        /**
         * Constructor.
         */
        ServiceDefinition196() {
            //noinspection ConstantConditions
            super(
                196,
                "GET_SESSION_LOCK",
                null,
                "false");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // From revision 29 only these four client types get the service. IOS, C and Python get
            // null at every revision.
            if (protocolRevision >= 29) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(StringSerialiser.class);
                default :
                    break;
                }
            }

            return null;
        }

        /**
         * Uses the same revision and client test as the request serialiser, so the service is
         * offered in both directions or in neither.
         */
        @Override
        public Serialiser<GetSessionLockResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            if (protocolRevision >= 29) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(Protocol29GetSessionLockResultSerialiser.class);
                default :
                    break;
                }
            }

            return null;
        }

    }

    /**
     * Service definition 197.
     */
    private static final class ServiceDefinition197 extends ServiceDefinitionImpl<Void, GetSessionLocksResult> {

        /**
         * Constructor.
         */
        ServiceDefinition197() {
            //noinspection ConstantConditions
            super(
                197,
                "GET_SESSION_LOCKS",
                null,
                "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // The request type is Void, so the null serialiser stands in for a request with no
            // body. The client and revision rules match the previous service.
            if (protocolRevision >= 29) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default :
                    break;
                }
            }

            return null;
        }

        /**
         * Must keep the same condition as the request method so both directions agree.
         */
        @Override
        public Serialiser<GetSessionLocksResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            if (protocolRevision >= 29) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(Protocol29GetSessionLocksResultSerialiser.class);
                default :
                    break;
                }
            }

            return null;
        }

    }

    /**
     * Service definition 198.
     */
    private static final class ServiceDefinition198 extends
        ServiceDefinitionImpl<GetSelectorsRequest, GetSelectorsResult> {

        /**
         * Constructor.
         */
        ServiceDefinition198() {
            //noinspection ConstantConditions
            super(
                198,
                "GET_SELECTORS",
                null,
                "false");
        }

        /**
         * From revision 29 every client type except Python is served. Changing the condition here
         * without changing the response method leaves the service half available.
         */
        @Override
        public Serialiser<GetSelectorsRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29GetSelectorsRequestSerialiser.class);
            }

            return null;
        }

        /**
         * Mirrors the request condition. Python gets null at every revision.
         */
        @Override
        public Serialiser<GetSelectorsResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29GetSelectorsResultSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 199.
     */
    private static final class ServiceDefinition199 extends ServiceDefinitionImpl<UnsubscribeAllRequest, Void> {

        /**
         * Constructor.
         */
        ServiceDefinition199() {
            //noinspection ConstantConditions
            super(
                199,
                "UNSUBSCRIBE_ALL",
                null,
                "true");
        }

        @Override
        public Serialiser<UnsubscribeAllRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Same gate as the other revision 29 services: every type but Python.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29UnsubscribeAllRequestSerialiser.class);
            }

            return null;
        }

        /**
         * The response type is Void, so only the null serialiser is returned, under the same gate
         * as the request.
         */
        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 200.
     */
    private static final class ServiceDefinition200
        extends ServiceDefinitionImpl<UnsubscribeAllByFilterRequest, CountOrParserErrors> {

        /**
         * Constructor.
         */
        ServiceDefinition200() {
            //noinspection ConstantConditions
            super(
                200,
                "UNSUBSCRIBE_ALL_BY_FILTER",
                null,
                "true");
        }

        @Override
        public Serialiser<UnsubscribeAllByFilterRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Same gate as the request and response methods of the other revision 29 services.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29UnsubscribeAllByFilterRequestSerialiser.class);
            }

            return null;
        }

        /**
         * The result is either a count or parser errors, both carried by one serialiser at every
         * supported revision.
         */
        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }

            return null;
        }

    }

    /**
     * Service definition 201.
     */
    private static final class ServiceDefinition201 extends ServiceDefinitionImpl<UnsubscribeAllControlRequest, Void> {

        /**
         * Constructor.
         */
        ServiceDefinition201() {
            //noinspection ConstantConditions
            super(
                201,
                "UNSUBSCRIBE_ALL_CONTROL",
                null,
                "true");
        }

        @Override
        public Serialiser<UnsubscribeAllControlRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Every type but Python from revision 29, matching the response method below.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29UnsubscribeAllControlRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Void response under the same gate as the request.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 202.
     */
    private static final class ServiceDefinition202
        extends ServiceDefinitionImpl<Void, GetSessionPropertiesResult> {

        /**
         * Constructor.
         */
        ServiceDefinition202() {
            //noinspection ConstantConditions
            super(
                202,
                "GET_OWN_SESSION_PROPERTIES",
                null,
                "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // No request body is needed, so the null serialiser is used. Python gets null at every
            // revision.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<GetSessionPropertiesResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Must keep the request condition so that the request and result formats are available
            // together.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(GetSessionPropertiesResultSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 203.
     */
    private static final class ServiceDefinition203
        extends ServiceDefinitionImpl<ReauthenticateRequest, Boolean> {

        /**
         * Constructor.
         */
        ServiceDefinition203() {
            //noinspection ConstantConditions
            super(
                203,
                "RE_AUTHENTICATE",
                null,
                "true");
        }

        @Override
        public Serialiser<ReauthenticateRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Every type but Python from revision 29. Older revisions get null for both
            // directions.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(ReauthenticateRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // The reply is a single boolean, under the same gate as the request.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(BooleanSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 204.
     */
    private static final class ServiceDefinition204
        extends ServiceDefinitionImpl<RevokeAuthenticationRequest, Void> {

        /**
         * Constructor.
         */
        ServiceDefinition204() {
            //noinspection ConstantConditions
            super(
                204,
                "REVOKE_AUTHENTICATION",
                null,
                "true");
        }

        @Override
        public Serialiser<RevokeAuthenticationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Every type but Python from revision 29, matching the response method below.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(RevokeAuthenticationRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Void response under the same gate as the request.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 42.
     */
    private static final class ServiceDefinition42
        extends ServiceDefinitionImpl<UnsubscriptionNotification, Void>
        implements OneWayServiceDefinition<UnsubscriptionNotification> {

        /**
         * Constructor.
         */
        ServiceDefinition42() {
            //noinspection ConstantConditions
            super(
                42,
                "NOTIFY_UNSUBSCRIPTION",
                null,
                null);
        }

        /**
         * Picks the unsubscription notification encoding for a client, or returns null where that
         * client cannot receive one at the given revision.
         */
        @Override
        public Serialiser<UnsubscriptionNotification> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // The checks run from the newest revision down and the first match wins, so a new
            // threshold must sit above every lower one. At 22 and above every client type, Python
            // included, gets the revision 22 format.
            if (protocolRevision >= 22) {
                return serialisers.getInstance(Protocol22UnsubscriptionNotificationSerialiser.class);
            }

            // From 19 to 21 every client type, Python included, gets the revision 14 format. Below
            // 19 Python never gets a serialiser, because every check below excludes it.
            if (protocolRevision >= 19) {
                return serialisers.getInstance(Protocol14UnsubscriptionNotificationSerialiser.class);
            }

            // From 16 to 18 the browser client moves to the revision 14 format. At 14 or 15 it
            // still gets the revision 9 format, so a browser at 15 and one at 16 read different
            // encodings.
            if (protocolRevision >= 16 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14UnsubscriptionNotificationSerialiser.class);
            }

            // Client types this switch does not list, Python among them, fall through to the
            // checks below rather than getting null here.
            if (protocolRevision >= 14) {
                switch (clientType) {
                case IOS:
                case C:
                case JAVA:
                case ANDROID:
                case DOTNET:
                    return serialisers.getInstance(Protocol14UnsubscriptionNotificationSerialiser.class);
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(Protocol9UnsubscriptionNotificationSerialiser.class);
                default:
                    break;
                }
            }

            // Reached at 13 by any type but Python, and at 14 or 15 by any type the switch above
            // does not list. All of these get the revision 9 format.
            if (protocolRevision >= 13 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol9UnsubscriptionNotificationSerialiser.class);
            }

            // .NET stays on the revision 5 format until 13. For example, .NET at 12 gets revision
            // 5 and at 13 gets revision 9.
            if (protocolRevision >= 9) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol9UnsubscriptionNotificationSerialiser.class);
                case DOTNET:
                    return serialisers.getInstance(Protocol5UnsubscriptionNotificationSerialiser.class);
                default:
                    break;
                }
            }

            // Revisions 4 to 8, and 9 to 12 for types the switch above does not list, get the
            // revision 5 format. Below 4 no client type gets a serialiser.
            if (protocolRevision >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol5UnsubscriptionNotificationSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 70.
     */
    private static final class ServiceDefinition70 extends ServiceDefinitionImpl<SessionPropertiesEvent, Void>
        implements OneWayServiceDefinition<SessionPropertiesEvent> {

        /**
         * Constructor.
         */
        ServiceDefinition70() {
            super(
                70,
                "SESSION_PROPERTIES_EVENT",
                "6.3",
                null);
        }

        @Override
        public Serialiser<SessionPropertiesEvent> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Only these five types are served. IOS and Python get null at every revision.
            if (protocolRevision >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SessionPropertiesEventSerialiser.class);
                default:
                    break;
                }
            }

            return null;
        }

    }

    /**
     * Service definition 82.
     */
    private static final class ServiceDefinition82 extends ServiceDefinitionImpl<SessionPropertiesEventBatch, Void>
        implements OneWayServiceDefinition<SessionPropertiesEventBatch> {

        /**
         * Constructor.
         */
        ServiceDefinition82() {
            //noinspection ConstantConditions
            super(
                82,
                "SESSION_PROPERTIES_EVENT_2",
                null,
                null);
        }

        /**
         * Picks the batch encoding from the revision and client type. The two batch formats differ
         * only by revision, not by client.
         */
        @Override
        public Serialiser<SessionPropertiesEventBatch> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // From 18 up every type but Python gets the revision 16 format, IOS included.
            if (protocolRevision >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol16SessionPropertiesEventBatchSerialiser.class);
            }

            // At 16 and 17 IOS is not listed here. It falls into the switch below, which does not
            // list it either, so IOS gets null until 18.
            if (protocolRevision >= 16) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol16SessionPropertiesEventBatchSerialiser.class);
                default:
                    break;
                }
            }

            // Revisions 4 to 15 use the revision 15 format for the same five client types. Python
            // never gets a serialiser from this method.
            if (protocolRevision >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol15SessionPropertiesEventBatchSerialiser.class);
                default:
                    break;
                }
            }

            return null;
        }

    }

    /**
     * Service definition 87.
     */
    private static final class ServiceDefinition87 extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {

        /**
         * Constructor.
         */
        ServiceDefinition87() {
            //noinspection ConstantConditions
            super(
                87,
                "NOTIFY_SUBSCRIPTION",
                null,
                null);
        }

        /**
         * Picks the subscription notification encoding. Python is served only from revision 19.
         */
        @Override
        public Serialiser<TopicSpecificationInfo> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // At 19 and above every type, Python included, gets the revision 14 format. The checks
            // below cover only older revisions and must stay after this one.
            if (protocolRevision >= 19) {
                return serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
            }

            if (protocolRevision >= 16 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
            }

            // At 14 and 15 the browser client stays on the revision 12 format. Types this switch
            // does not list fall through to the next check.
            if (protocolRevision >= 14) {
                switch (clientType) {
                case IOS:
                case C:
                case JAVA:
                case ANDROID:
                case DOTNET:
                    return serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(Protocol12TopicSpecificationInfoSerialiser.class);
                default:
                    break;
                }
            }

            // Revisions 12 and 13, and 14 and 15 for unlisted types, use the revision 12 format.
            // Below 12 there is no serialiser for any type.
            if (protocolRevision >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol12TopicSpecificationInfoSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 92.
     */
    private static final class ServiceDefinition92 extends ServiceDefinitionImpl<TopicNotificationEvent, Void>
        implements OneWayServiceDefinition<TopicNotificationEvent> {

        /**
         * Constructor.
         */
        ServiceDefinition92() {
            super(
                92,
                "TOPIC_NOTIFICATION_EVENTS",
                null,
                null);
        }

        @Override
        public Serialiser<TopicNotificationEvent> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Both checks exclude Python, so Python never gets this service. The revision 14 check
            // must come first, or revisions 14 and above would get the revision 12 format.
            if (protocolRevision >= 14 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14TopicNotificationEventSerialiser.class);
            }

            if (protocolRevision >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol12TopicNotificationEventSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 93.
     */
    private static final class ServiceDefinition93 extends ServiceDefinitionImpl<TopicDescendantEvent, Void>
        implements OneWayServiceDefinition<TopicDescendantEvent> {

        /**
         * Constructor.
         */
        ServiceDefinition93() {
            //noinspection ConstantConditions
            super(
                93,
                "TOPIC_DESCENDANT_EVENTS",
                null,
                null);
        }

        @Override
        public Serialiser<TopicDescendantEvent> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Available from revision 12 for every type but Python, with one format at every
            // revision.
            if (protocolRevision >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TopicDescendantEventSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 103.
     */
    private static final class ServiceDefinition103 extends ServiceDefinitionImpl<FilterResponse, Void>
        implements OneWayServiceDefinition<FilterResponse> {

        /**
         * Constructor.
         */
        ServiceDefinition103() {
            //noinspection ConstantConditions
            super(
                103,
                "FILTER_RESPONSE",
                null,
                null);
        }

        /**
         * Every branch returns the same serialiser. The revision checks only decide which client
         * types may use the service.
         */
        @Override
        public Serialiser<FilterResponse> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // At 19 and above that is every type, Python included.
            if (protocolRevision >= 19) {
                return serialisers.getInstance(FilterResponseSerialiser.class);
            }

            if (protocolRevision >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(FilterResponseSerialiser.class);
            }

            // At 13 and 14, C is not listed here and the check below does not list it either. C
            // therefore gets null until revision 15.
            if (protocolRevision >= 13) {
                switch (clientType) {
                case IOS:
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(FilterResponseSerialiser.class);
                default:
                    break;
                }
            }

            // At 12 only these three types are served. IOS and .NET are added at 13.
            if (protocolRevision >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(FilterResponseSerialiser.class);
                default:
                    break;
                }
            }

            return null;
        }

    }

}
