package com.dortaria.diffusion.oracle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class OracleEventPublisherClient 
{
    private static final char MESSAGE_DELIM = '\0';
    private static final char RECORD_DELIM = '\u0001';
    public static final int PUBLISHER_MESSAGE_TYPE = 10;
    public static final int CONNECT_RESPONSE_TYPE = 11;
    
    private static byte[] SOCKET_ACK_BYTES_WITH_DELIM = { 
        'N' ,
        'a' ,
        'r' ,
        'f' ,
        '!' ,
        MESSAGE_DELIM
    };

    public static void sendMessage(String server, int port, String topic, String message) throws Exception
    {
        Socket socket = new Socket(server, port);
        try
        {
        
        DataInputStream theInputStream = new DataInputStream(socket.getInputStream());
        DataOutputStream theOutputStream = new DataOutputStream(socket.getOutputStream());

        
        theOutputStream.write(SOCKET_ACK_BYTES_WITH_DELIM);
        theOutputStream.flush();
        byte[] response = readInputOfMaxLength(theInputStream,100);
        
        if (response [ 0] != CONNECT_RESPONSE_TYPE)
        {
            socket.close();
            throw new IOException("Invalid response from event publisher");
        }
        
        StringBuilder builder = new StringBuilder(message.length() + 15);
        builder.append('\n');
        builder.append(RECORD_DELIM);
        builder.append(topic);
        builder.append(RECORD_DELIM);
        builder.append(message);
        builder.append(MESSAGE_DELIM);
        
        theOutputStream.write(builder.toString().getBytes("UTF-8"));
        
        }
        finally
        {
            socket.close();
        }
    }
    
    private static byte[] readInputOfMaxLength(InputStream inputStream, int size) throws IOException
    {
        byte[] data = new byte[size];
        int index = 0;
        // Loop until we get the delim, end_of_stream or exceeds the max size
        int x;
        do
        {
            x = inputStream.read();
            if (x == -1)
            {
                // End Of Stream Exception
                throw new IOException("End of Stream Exception");
            }
            else if (index == size)
            {
                throw new IOException("Message too large");
            }
            else
            {
                data[index++] = (byte) x;
            }
        } while (x != MESSAGE_DELIM);
        
        // don't include the message delim
        final int len  = index - 1;
        byte[] packet = new byte[len];
        System.arraycopy(data, 0, packet, 0, len);
        
        return packet;
    }
}
