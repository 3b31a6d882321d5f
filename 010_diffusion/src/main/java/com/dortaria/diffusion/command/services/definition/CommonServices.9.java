package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKeySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.Protocol18CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol23CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol25CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27ApplyJSONPatchRequestSerialiser;

/**
 * Service definitions shared across connection types. Each nested class fixes the request and
 * response types of one service and picks a serialiser from the client's type and protocol number.
 * The number in each class name matches the id passed to its constructor.
 */
public final class CommonServices {

  /**
   * Only the response serialiser is chosen here. It changes with protocol for JAVA, ANDROID and
   * JAVASCRIPT_BROWSER clients, and no other client type ever gets one.
   */
  private static final class ServiceDefinition149
      extends ServiceDefinitionImpl<JmxFetchRequest, JmxFetchResponse> {

    @Override
    public Serialiser<JmxFetchResponse> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      // Checks run from the newest protocol down and the first match wins, so a new threshold must
      // go above the older ones. If they were reversed, a protocol 22 JAVA client would match the
      // 17 check first and get the Protocol17 format.
      if (clientProtocol >= 20) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(Protocol20JmxFetchResponseSerialiser.class);
        }
      }

      // The switch has no default, so an unlisted client type falls out of it to the next check
      // instead of returning. For example, a PYTHON client at protocol 20 passes both checks and
      // reaches null.
      if (clientProtocol >= 17) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(Protocol17JmxFetchResponseSerialiser.class);
        }
      }

      // Null means this service has no serialiser for the given client type and protocol, as for
      // any client below 17.
      return null;
    }
  }

  /**
   * The request format has three protocol variants while the response stays a plain integer from
   * 17 on. Python clients get null for both at every protocol.
   */
  private static final class ServiceDefinition151
      extends ServiceDefinitionImpl<ApplyJSONPatchRequest, Integer> {
    ServiceDefinition151() {
      super(151, "APPLY_JSON_PATCH", null, "true");
    }

    @Override
    public Serialiser<ApplyJSONPatchRequest> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      // The order is the same descending one: protocol 27 and above use the Protocol27 format, 26
      // uses Protocol26, and 17 to 25 use the base serialiser.
      if (clientProtocol >= 27 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol27ApplyJSONPatchRequestSerialiser.class);
      }

      if (clientProtocol >= 26 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol26ApplyJSONPatchRequestSerialiser.class);
      }

      if (clientProtocol >= 17 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(ApplyJSONPatchRequestSerialiser.class);
      }

      return null;
    }

    @Override
    public Serialiser<Integer> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      // The floor of 17 and the Python exclusion match the lowest request branch, so both methods
      // return null for exactly the same clients.
      if (clientProtocol >= 17 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(IntegerSerialiser.class);
      }

      return null;
    }
  }

  /**
   * Request and response split at the same protocols, 18, 23 and 25, so a client always gets the
   * same generation of both formats. For example, protocol 24 gets the Protocol23 pair and
   * protocol 30 gets the Protocol25 pair.
   */
  private static final class ServiceDefinition157
      extends ServiceDefinitionImpl<RemoteServerDefinition, CreateRemoteServerResult> {
    ServiceDefinition157() {
      super(157, "CREATE_REMOTE_SERVER", null, "true");
    }

    @Override
    public Serialiser<RemoteServerDefinition> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 25 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol25RemoteServerDefinitionSerialiser.class);
      }

      if (clientProtocol >= 23 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol23RemoteServerDefinitionSerialiser.class);
      }

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol18RemoteServerDefinitionSerialiser.class);
      }

      return null;
    }

    @Override
    public Serialiser<CreateRemoteServerResult> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 25 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol25CreateRemoteServerResultSerialiser.class);
      }

      if (clientProtocol >= 23 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol23CreateRemoteServerResultSerialiser.class);
      }

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol18CreateRemoteServerResultSerialiser.class);
      }

      return null;
    }
  }

  /**
   * The request is a bare string and the reply has no body. Each side uses a single serialiser
   * from protocol 18 for every client type except Python.
   */
  private static final class ServiceDefinition158
      extends ServiceDefinitionImpl<String, Void> {
    ServiceDefinition158() {
      super(158, "REMOVE_REMOTE_SERVER", null, "true");
    }

    @Override
    public Serialiser<String> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(StringSerialiser.class);
      }

      return null;
    }

    @Override
    public Serialiser<Void> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(NullSerialiser.class);
      }

      return null;
    }
  }

  /**
   * Here support is an allow-list of JAVA, ANDROID and JAVASCRIPT_BROWSER rather than a Python
   * exclusion, so any other client type gets null even at protocol 18 or above. The request is raw
   * IBytes.
   */
  private static final class ServiceDefinition159
      extends ServiceDefinitionImpl<IBytes, ReplaceLicenceResponse> {
    ServiceDefinition159() {
      super(159, "REPLACE_LICENCE", null, "true");
    }

    @Override
    public Serialiser<IBytes> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(IBytesSerialiser.class);
        }
      }

      return null;
    }

    @Override
    public Serialiser<ReplaceLicenceResponse> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(ReplaceLicenceResponseSerialiser.class);
        }
      }

      return null;
    }
  }

  /**
   * This and ServiceDefinition163 share CountOrParserErrorsSerialiser for the reply. Both start at
   * protocol 18 and exclude Python.
   */
  private static final class ServiceDefinition162
      extends ServiceDefinitionImpl<String, CountOrParserErrors> {
    ServiceDefinition162() {
      super(162, "CLOSE_CLIENT_FILTER", null, "true");
    }

    @Override
    public Serialiser<String> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(StringSerialiser.class);
      }

      return null;
    }

    @Override
    public Serialiser<CountOrParserErrors> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
      }

      return null;
    }
  }

  private static final class ServiceDefinition163
      extends ServiceDefinitionImpl<SetClientQueueConflationFilterRequest, CountOrParserErrors> {
    ServiceDefinition163() {
      super(163, "SET_CLIENT_CONFLATION_FILTER", null, "true");
    }

    @Override
    public Serialiser<SetClientQueueConflationFilterRequest> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(SetClientQueueConflationFilterRequestSerialiser.class);
      }

      return null;
    }

    @Override
    public Serialiser<CountOrParserErrors> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
      }

      return null;
    }
  }

  /**
   * The request has no body, so NullSerialiser covers it at every supported protocol. The listing
   * reply changes format at 23 and 25, in line with CREATE_REMOTE_SERVER.
   */
  private static final class ServiceDefinition164
      extends ServiceDefinitionImpl<Void, ListRemoteServersResult> {
    ServiceDefinition164() {
      super(164, "LIST_REMOTE_SERVERS", null, "false");
    }

    @Override
    public Serialiser<Void> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(NullSerialiser.class);
      }

      return null;
    }

    @Override
    public Serialiser<ListRemoteServersResult> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      // These thresholds match ServiceDefinition157's definition and result serialisers, so a new
      // protocol branch belongs in both classes.
      if (clientProtocol >= 25 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol25ListRemoteServersResultSerialiser.class);
      }

      if (clientProtocol >= 23 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol23ListRemoteServersResultSerialiser.class);
      }

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(Protocol18ListRemoteServersResultSerialiser.class);
      }

      return null;
    }
  }

  private static final class ServiceDefinition165
      extends ServiceDefinitionImpl<String, RemoteServers.CheckRemoteServerResult> {
    ServiceDefinition165() {
      super(165, "CHECK_REMOTE_SERVER", null, "true");
    }

    @Override
    public Serialiser<String> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(StringSerialiser.class);
      }

      return null;
    }

    @Override
    public Serialiser<RemoteServers.CheckRemoteServerResult> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(CheckRemoteServerResultSerialiser.class);
      }

      return null;
    }
  }

  /**
   * Both branches in each method return the same serialiser and differ only in which client types
   * qualify. The response method uses the same split as the request.
   */
  private static final class ServiceDefinition166
      extends ServiceDefinitionImpl<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata> {
    ServiceDefinition166() {
      super(166, "TIME_SERIES_TIMESTAMP_APPEND", null, "true");
    }

    @Override
    public Serialiser<TimeSeriesTimestampAppendRequest> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      // From protocol 24 there is no client-type check, so Python clients are served here. Below
      // 24 the next check excludes them: PYTHON at 24 gets a serialiser, PYTHON at 23 gets null.
      if (clientProtocol >= 24) {
        return serialisers.getInstance(TimeSeriesTimestampAppendRequestSerialiser.class);
      }

      if (clientProtocol >= 19 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(TimeSeriesTimestampAppendRequestSerialiser.class);
      }

      return null;
    }

    @Override
    public Serialiser<TimeSeries.EventMetadata> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 24) {
        return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
      }

      if (clientProtocol >= 19 && clientType != ClientType.PYTHON) {
        return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
      }

      return null;
    }
  }

  /**
   * JAVASCRIPT_BROWSER clients are accepted from protocol 21, JAVA and ANDROID from 20. The
   * serialiser is the same either way, in both methods.
   */
  private static final class ServiceDefinition168
      extends ServiceDefinitionImpl<SessionFetchQuery, SessionFetchQueryResult> {
    ServiceDefinition168() {
      super(168, "SESSION_FETCH", null, "false");
    }

    @Override
    public Serialiser<SessionFetchQuery> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(SessionFetchQuerySerialiser.class);
        }
      }

      // This check is reached by protocol 20 clients and by any unlisted type at 21 or above. A
      // JAVASCRIPT_BROWSER client at 20 falls through this switch too and gets null.
      if (clientProtocol >= 20) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
            return serialisers.getInstance(SessionFetchQuerySerialiser.class);
        }
      }

      return null;
    }

    @Override
    public Serialiser<SessionFetchQueryResult> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(SessionFetchQueryResultSerialiser.class);
        }
      }

      if (clientProtocol >= 20) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
            return serialisers.getInstance(SessionFetchQueryResultSerialiser.class);
        }
      }

      return null;
    }
  }

  /**
   * The request format is fixed from protocol 21 while the response gains a newer format at 24. A
   * protocol 22 client gets GatewayResponseSerialiser and a protocol 24 client gets
   * Protocol24GatewayResponseSerialiser.
   */
  private static final class ServiceDefinition170
      extends ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse> {
    ServiceDefinition170() {
      super(170, "GATEWAY_CLIENT_REQUEST", null, "false");
    }

    @Override
    public Serialiser<GatewayClientRequest> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(GatewayClientRequestSerialiser.class);
        }
      }

      return null;
    }

    @Override
    public Serialiser<GatewayResponse> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 24) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(Protocol24GatewayResponseSerialiser.class);
        }
      }

      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(GatewayResponseSerialiser.class);
        }
      }

      return null;
    }
  }

  /**
   * Unlike GATEWAY_CLIENT_REQUEST, no branch lists JAVASCRIPT_BROWSER, so only JAVA and ANDROID
   * clients get serialisers for this service.
   */
  private static final class ServiceDefinition171
      extends ServiceDefinitionImpl<GatewayRequest, GatewayResponse> {
    ServiceDefinition171() {
      super(171, "GATEWAY_REQUEST", null, "false");
    }

    @Override
    public Serialiser<GatewayRequest> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      // No Protocol24 variant applies to the request, only to the response below, so a protocol 24
      // JAVA client pairs GatewayRequestSerialiser with Protocol24GatewayResponseSerialiser.
      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
            return serialisers.getInstance(GatewayRequestSerialiser.class);
        }
      }

      return null;
    }

    @Override
    public Serialiser<GatewayResponse> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 24) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
            return serialisers.getInstance(Protocol24GatewayResponseSerialiser.class);
        }
      }

      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
            return serialisers.getInstance(GatewayResponseSerialiser.class);
        }
      }

      return null;
    }
  }

  /**
   * The request is the gateway client key and the reply is empty. Both are served for JAVA,
   * ANDROID and JAVASCRIPT_BROWSER from protocol 21.
   */
  private static final class ServiceDefinition173
      extends ServiceDefinitionImpl<GatewayClientKey, Void> {
    ServiceDefinition173() {
      super(173, "REGISTER_GATEWAY_CLIENT", null, "true");
    }

    @Override
    public Serialiser<GatewayClientKey> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(GatewayClientKeySerialiser.class);
        }
      }

      return null;
    }

    @Override
    public Serialiser<Void> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(NullSerialiser.class);
        }
      }

      return null;
    }
  }

  /**
   * Serialiser choice here is identical to REGISTER_GATEWAY_CLIENT, so a change to either set of
   * client types or thresholds applies to both.
   */
  private static final class ServiceDefinition174
      extends ServiceDefinitionImpl<GatewayClientKey, Void> {
    ServiceDefinition174() {
      super(174, "REMOVE_GATEWAY_CLIENT", null, "true");
    }

    @Override
    public Serialiser<GatewayClientKey> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(GatewayClientKeySerialiser.class);
        }
      }

      return null;
    }

    @Override
    public Serialiser<Void> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int clientProtocol) {

      if (clientProtocol >= 21) {
        switch (clientType) {
          case JAVA :
          case ANDROID :
          case JAVASCRIPT_BROWSER :
            return serialisers.getInstance(NullSerialiser.class);
        }
      }

      return null;
    }
  }

  /**
   * No serialiser methods are overridden here, so both are inherited from ServiceDefinitionImpl.
   */
  private static final class ServiceDefinition175
      extends ServiceDefinitionImpl<Void, GatewayClientList> {
    ServiceDefinition175() {
      super(175, "GET_GATEWAY_CLIENTS", null, "false");
    }
  }
}
