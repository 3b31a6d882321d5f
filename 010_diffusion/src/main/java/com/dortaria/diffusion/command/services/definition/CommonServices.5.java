package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullCountOrParserSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;

/**
 * Each definition maps a client type and protocol version to the serialisers for one service. null
 * means that combination has no encoding. Where a definition gives both request and response
 * serialisers, the two methods apply the same version and client-type checks, so a client gets
 * both or neither. Keep them in step when a threshold moves.
 */
public final class CommonServices {

    /**
     * Messaging to a receiving client.
     */
    private static final class ServiceDefinition88 extends ServiceDefinitionImpl<MessagingClientForwardSendRequest, MessagingResponse> {
        ServiceDefinition88() {
            super(88, "MESSAGING_RECEIVER_CLIENT", null, "false");
        }

        /**
         * Python is excluded below 19, and every type is excluded below 12. For example, Python at
         * 18 gets null, while Python at 19 and Java at 12 get the serialiser.
         */
        @Override
        public Serialiser<MessagingClientForwardSendRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                return serialisers.getInstance(MessagingClientForwardSendRequestSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingClientForwardSendRequestSerialiser.class);
            }

            // No branch matched: any type below 12, or Python at 12 to 18.
            return null;
        }

        /**
         * The version and client-type checks match the request method, so a client never gets a
         * response serialiser without a request serialiser.
         */
        @Override
        public Serialiser<MessagingResponse> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }

            return null;
        }
    }

    /**
     * De-registration of topic notifications.
     */
    private static final class ServiceDefinition91 extends ServiceDefinitionImpl<ConversationId, Void> {
        ServiceDefinition91() {
            super(91, "TOPIC_NOTIFICATION_DEREGISTRATION", null, "true");
        }

        /**
         * Python never passes this check, so this service has no encoding for Python at any
         * version. Other types have it from 12.
         */
        @Override
        public Serialiser<ConversationId> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(ConversationIdSerialiser.class);
            }

            return null;
        }

        /**
         * The Void response uses NullSerialiser under the same condition as the request, so the
         * request and response encodings appear and disappear together.
         */
        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }
    }

    /**
     * Selection of topics for topic notifications.
     */
    private static final class ServiceDefinition94 extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {
        ServiceDefinition94() {
            super(94, "TOPIC_NOTIFICATION_SELECTION", null, "false");
        }

        /**
         * Python never gets this service. Every other type has it from version 12.
         */
        @Override
        public Serialiser<TopicNotificationSelection> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TopicNotificationSelectionSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }
    }

    /**
     * Deselection of topics for topic notifications.
     */
    private static final class ServiceDefinition95 extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {
        ServiceDefinition95() {
            super(95, "TOPIC_NOTIFICATION_DESELECTION", null, "false");
        }

        /**
         * The checks are identical to service 94, which uses the same request and response types.
         */
        @Override
        public Serialiser<TopicNotificationSelection> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TopicNotificationSelectionSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }
    }

    /**
     * Registration of a receiver for control messages.
     */
    private static final class ServiceDefinition97 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {
        ServiceDefinition97() {
            super(97, "MESSAGING_RECEIVER_CONTROL_REGISTRATION", null, "false");
        }

        /**
         * Thresholds step down from 19 to 15 to 13 to 12. Each lower step admits fewer client
         * types, and every step returns the same serialiser class.
         */
        @Override
        public Serialiser<MessageReceiverControlRegistrationRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }

            /*
             * Protocol version 15 and later: all client types except Python.
             */
            if (protocolVersion >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }

            // This switch is reached by every type at 13 and 14, and by Python at 15 to 18. At 13
            // it adds .NET to the version 12 list. Python is unlisted, so Python at 18 ends with
            // null, while Python at 19 gets the serialiser above.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }

        /**
         * This response method repeats the request method's branches one for one, returning
         * NullSerialiser wherever the request side returns its serialiser.
         */
        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            /*
             * Protocol version 15 and later: all client types except Python.
             */
            if (protocolVersion >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Deregistration of a receiver for control messages.
     */
    private static final class ServiceDefinition98 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {
        ServiceDefinition98() {
            super(98, "MESSAGING_RECEIVER_CONTROL_DEREGISTRATION", null, "false");
        }

        /**
         * Unlike service 97, there is no version 19 branch, so Python is never admitted.
         */
        @Override
        public Serialiser<MessageReceiverControlRegistrationParameters> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 14 and later: all client types except Python.
             */
            if (protocolVersion >= 14 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);
            }

            // Every type reaches this switch at 13; from 14 on, only Python reaches it. Python is
            // in neither switch and is excluded above, so Python never gets this service at any
            // version. C gets it only from 14.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 14 and later: all client types except Python.
             */
            if (protocolVersion >= 14 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Appends an event to a time series.
     */
    private static final class ServiceDefinition99 extends ServiceDefinitionImpl<TimeSeriesAppendRequest, TimeSeries.EventMetadata> {
        ServiceDefinition99() {
            super(99, "TIME_SERIES_APPEND", null, "true");
        }

        /**
         * Python gains this service only at 24; other types have it from 12. For example, Python
         * at 23 gets null.
         */
        @Override
        public Serialiser<TimeSeriesAppendRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 24 and later: all client types.
             */
            if (protocolVersion >= 24) {
                return serialisers.getInstance(TimeSeriesAppendRequestSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesAppendRequestSerialiser.class);
            }

            return null;
        }

        /**
         * TimeSeriesUpdateResponseSerialiser is shared with the edit service 100, which has the
         * same version thresholds.
         */
        @Override
        public Serialiser<TimeSeries.EventMetadata> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 24 and later: all client types.
             */
            if (protocolVersion >= 24) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            return null;
        }
    }

    /**
     * Edits an event in a time series.
     */
    private static final class ServiceDefinition100 extends ServiceDefinitionImpl<TimeSeriesEditRequest, TimeSeries.EventMetadata> {
        ServiceDefinition100() {
            super(100, "TIME_SERIES_EDIT", null, "true");
        }

        /**
         * The thresholds match service 99: version 24 for Python, 12 for all other types.
         */
        @Override
        public Serialiser<TimeSeriesEditRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 24 and later: all client types.
             */
            if (protocolVersion >= 24) {
                return serialisers.getInstance(TimeSeriesEditRequestSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesEditRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<TimeSeries.EventMetadata> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 24 and later: all client types.
             */
            if (protocolVersion >= 24) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            return null;
        }
    }

    /**
     * Messaging to the sessions selected by a filter.
     */
    private static final class ServiceDefinition102 extends ServiceDefinitionImpl<MessagingClientFilterSendRequest, CountOrParserErrors> {
        ServiceDefinition102() {
            super(102, "MESSAGING_FILTER_SENDER", null, "false");
        }

        /**
         * Four tiers: every type from 19, all but Python from 15, a fixed list at 13, and a
         * shorter list at 12.
         */
        @Override
        public Serialiser<MessagingClientFilterSendRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);
            }

            /*
             * Protocol version 15 and later: all client types except Python.
             */
            if (protocolVersion >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);
            }

            // This switch applies at 13 and 14, and to Python at 15 to 18. Python is unlisted, so
            // Python gets this service only from 19.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET and iOS.
             */
            if (protocolVersion >= 12) {
                // Version 12 drops both .NET and iOS. For example, iOS at 12 gets null, while iOS
                // at 13 gets the serialiser.
                switch (clientType) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }

        /**
         * The response uses CountOrParserErrorsSerialiser2 at every version where a request
         * serialiser exists, and its thresholds match the request method exactly.
         */
        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }

            /*
             * Protocol version 15 and later: all client types except Python.
             */
            if (protocolVersion >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET and iOS.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Sets session properties.
     */
    private static final class ServiceDefinition105 extends ServiceDefinitionImpl<SetSessionPropertiesRequest, SetSessionPropertiesResult> {
        ServiceDefinition105() {
            super(105, "SET_SESSION_PROPERTIES", null, "true");
        }

        /**
         * Python is never listed and the only version check that admits it also excludes it, so
         * Python never gets this service.
         */
        @Override
        public Serialiser<SetSessionPropertiesRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 18 and later: all client types except Python.
             */
            if (protocolVersion >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);
            }

            // Non-Python types reach this switch only at 16 and 17; from 18 on, only Python
            // reaches it, and Python is unlisted. The list is the version 13 list plus C. For
            // example, C at 16 gets the serialiser, while C at 15 falls through to null. iOS
            // appears in no switch, so it has this service only from 18.
            if (protocolVersion >= 16) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);

                default:
                    break;
                }
            }

            // This switch admits Java, Android, .NET and JavaScript from 13. It is reached at 13
            // to 15 by every type, and later only by types not yet matched.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: Java and Android only.
             */
            if (protocolVersion >= 12) {
                // Types rejected above also reach this switch at higher versions. By then Java and
                // Android have already returned, so in effect it only admits Java and Android at
                // exactly version 12.
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }

        @Override
        public Serialiser<SetSessionPropertiesResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 18 and later: all client types except Python.
             */
            if (protocolVersion >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);
            }

            // These checks mirror the request side branch for branch, including C at 16 and 17, so
            // a client that can send the request can also decode the result.
            if (protocolVersion >= 16) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);

                default:
                    break;
                }
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: Java and Android only.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Sets session properties of the sessions selected by a filter.
     */
    private static final class ServiceDefinition106 extends ServiceDefinitionImpl<SetSessionPropertiesFilterRequest, CountOrParserErrors> {
        ServiceDefinition106() {
            super(106, "SET_SESSION_PROPERTIES_FILTER", null, "true");
        }

        /**
         * Python never gets this service. Every other type has it from 18, and the listed types
         * have it earlier.
         */
        @Override
        public Serialiser<SetSessionPropertiesFilterRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 18 and later: all client types except Python.
             */
            if (protocolVersion >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class);
            }

            // There is no version 16 branch adding C here, unlike in service 105. So below 18, C
            // gets null for this service, even at versions where it already has service 105.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: Java and Android only.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 18 and later: all client types except Python.
             */
            if (protocolVersion >= 18 && clientType != ClientType.PYTHON) {
                // This is CountOrParserErrorsSerialiser, a different class from
                // CountOrParserErrorsSerialiser2, which service 102 returns for the same result
                // type. The two are not interchangeable here.
                return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
            }

            // Before version 18 this response uses NullCountOrParserSerialiser, not
            // CountOrParserErrorsSerialiser. So the response encoding for a given client type
            // changes at 18, while the request serialiser class stays the same at every version.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullCountOrParserSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: Java and Android only.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(NullCountOrParserSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Adds a topic.
     */
    private static final class ServiceDefinition112 extends ServiceDefinitionImpl<TopicAddRequest, TopicControl.AddTopicResult> {
        ServiceDefinition112() {
            super(112, "TOPIC_ADD", null, "true");
        }

        /**
         * Checks run newest first, so a client that passes several gets the newest encoding. For
         * example, Java at version 15 passes both the version 14 switch and the version 13 check,
         * and only this order gives it Protocol14TopicAddRequestSerialiser.
         */
        @Override
        public Serialiser<TopicAddRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 20 and later: all client types.
             */
            if (protocolVersion >= 20) {
                return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);
            }

            /*
             * Protocol version 16 and later: all client types except Python.
             */
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);
            }

            // Only clients that failed both checks above reach this switch: every type at version
            // 14 or 15, and Python at 16 to 19. At 14 and 15 the listed types get the protocol 14
            // encoding. Python and any other unlisted type fall through.
            if (protocolVersion >= 14) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case C:
                    return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);

                case JAVASCRIPT_BROWSER:
                    // JavaScript keeps the protocol 12 serialiser at this version
                    return serialisers.getInstance(Protocol12TopicAddRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 13 and later: all client types except Python.
             */
            if (protocolVersion >= 13 && clientType != ClientType.PYTHON) {
                // Any non-Python client that gets here receives the protocol 12 encoding. That
                // covers every type at version 13, and types the switch above did not list at 14
                // or 15. Python below 20 and every type at version 12 get null.
                return serialisers.getInstance(Protocol12TopicAddRequestSerialiser.class);
            }

            return null;
        }
    }

}
