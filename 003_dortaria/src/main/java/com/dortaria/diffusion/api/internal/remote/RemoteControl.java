/*
 * Holds the string codes and parameters of the command protocol between a remote service and the
 * server, together with helpers that classify commands and move client details into and out of
 * messages. The two client-details methods match each other's record layout: client id, username,
 * password, remote address.
 */
package com.dortaria.diffusion.api.internal.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.clients.ClientDetailsImpl;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.List;

/*
 * Contains constants used for the writing and decoding of commands exchanged with the server
 */

public final class RemoteControl {

    /**
     * Kept with the same value as PROTOCOL_VERSION_STRING; change both together.
     */
    public static final int PROTOCOL_VERSION = 4;

    public static final String PROTOCOL_VERSION_STRING = "4";

    /*
     * Command strings sent to the server
     */
    public static final String REGISTER = "REG";

    public static final String RELAY_CONNECTED = "REL";

    public static final String RELAY_DENIED = "DEN";

    public static final String ADD_TOPIC = "ADD";

    public static final String SEND_METADATA = "MET";

    public static final String REMOVE_TOPIC = "REM";

    public static final String SUBSCRIBE_CLIENT = "SUB";

    public static final String SUBSCRIBE_CLIENTS = "SUC";

    public static final String SEND_TO_CLIENT = "SND";

    public static final String MESSAGE_TO_PUBLISHER = "MTP";

    public static final String SERVICE_RESPONSE = "RES";

    public static final String FETCH_REPLY = "FRP";

    public static final String UNSUBSCRIBE_CLIENT = "UNS";

    public static final String PAGED_ADD = "PGA";

    public static final String PAGED_UPDATE = "PGU";

    public static final String PAGED_REMOVE = "PGX";

    public static final String CLOSE_CLIENT = "CLO";

    public static final String UNREGISTER = "UNR";

    /*
     * Commands sent by the server to the remote service.
     */
    public static final String REGISTER_FAILED = "N_REG_ERR";

    public static final String CLIENT_CONNECTED = "N_CON";

    public static final String CLIENT_DISCONNECTED = "N_DIS";

    public static final String RELAY_CONNECT = "N_REL";

    public static final String REGISTERED = "N_REG";

    public static final String ADD_TOPIC_FAILED = "N_ADD_ERR";

    public static final String SUBSCRIBE_CLIENT_FAILED = "N_SUB_ERR";

    public static final String MESSAGE_FROM_CLIENT = "N_MFC";

    public static final String MESSAGE_FROM_PUBLISHER = "N_MFP";

    public static final String SERVICE_REQUEST = "N_REQ";

    public static final String SUBSCRIBE_REQUEST = "N_SUB";

    public static final String SUBSCRIBE_REQUEST_SELECTOR = "N_SEL";

    public static final String CLIENT_UNSUBSCRIBED = "N_UNS";

    public static final String FETCH_REQUEST = "N_FRQ";

    public static final String SERVICE_CLOSED = "N_SCL";

    /*
     * Parameters
     */
    public static final String TOPIC_METADATA_TYPE_METADATA = "M";

    public static final String TOPIC_METADATA_TYPE_NAME = "N";

    public static final String TOPIC_METADATA_TYPE_NONE = "S";

    public static final String MESSAGE_TYPE_DELTA = "D";

    public static final String MESSAGE_TYPE_LOAD = "L";

    public static final String TIMEOUT_PARAMETER = "timeout";

    /*
     * Are these messages client commands.
     */
    public static boolean isClientCommand(String command) {

        // True for exactly five codes: subscribe request, subscribe by selector, message from
        // client, service request and fetch request. The constant is the receiver of equals, so a
        // null command gives false.
        return (SUBSCRIBE_REQUEST.equals(command) || MESSAGE_FROM_CLIENT.equals(command)
                || SERVICE_REQUEST.equals(command) || FETCH_REQUEST.equals(command) || SUBSCRIBE_REQUEST_SELECTOR
                    .equals(command));
    }

    /*
     * Are they paged commands
     */
    public static boolean isPagedCommand(String command) {

        // True only for the three paged codes: add, update and remove. Null gives false.
        return (PAGED_ADD.equals(command) || PAGED_REMOVE.equals(command) || PAGED_UPDATE
                .equals(command));
    }

    /*
     * Create the client list from a message
     */
    public static List<ClientDetails> getClientDetailsFromMessage(CommandMessage message)
            throws APIException {

        // Reads one record per client until the message is empty; an empty message gives an empty
        // list.
        List<ClientDetails> clients = new ArrayList<ClientDetails>();

        while (message.hasRemaining()) {

            // Get the static details record
            Record record = message.nextRecord();

            // The field positions are id, username, password and remote address. They must stay in
            // step with the putRecord order in writeClientDetailsToMessage.
            ClientDetails client = new ClientDetailsImpl(record.getField(0),
                new Credentials(record.getField(1), record.getField(2)), record.getField(3));

            clients.add(client);
        }

        return clients;
    }

    /*
     * Write a client details to a message.
     */
    public static void writeClientDetailsToMessage(ClientDetails client, TopicMessage message)
            throws APIException {

        Credentials credentials = client.getCredentials();
        String username;
        String password;
        // Missing credentials, or a null username or password, are written as empty strings, so
        // the record always has four fields.
        if (credentials != null) {

            username = credentials.getUsername();
            if (username == null) {
                username = "";
            }

            password = credentials.getPassword();
            if (password == null) {
                password = "";
            }
        }
        else {

            username = "";
            password = "";
        }

        String remoteAddress = client.getRemoteAddress();
        // A null remote address is also written as "", so a reader gets an empty string, not null.
        if (remoteAddress == null) {
            remoteAddress = "";
        }

        // Field order here defines the layout that getClientDetailsFromMessage reads back.
        message.putRecord(client.getClientID(), username, password, remoteAddress);
    }
}
