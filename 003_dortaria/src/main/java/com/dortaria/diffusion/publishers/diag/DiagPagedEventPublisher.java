/*
 * Interactive diagnostic tool that connects as an event publisher and edits one of the two paged
 * topics kept by DiagPagedPublisher through dialog boxes. The constructor connects and then hands
 * over to start, which asks for string or record mode and loops over single-letter commands until
 * STOP is entered. Each command builds a delta message whose first header is the command letter,
 * followed by any index or count headers, and sends it. The publisher reads those same headers to
 * change its paged data. Replies and disconnection are only logged.
 */
package com.dortaria.diffusion.publishers.diag;

import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.connection.ConnectionFactory;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.evpub.EventPublisherConnection;
import com.dortaria.diffusion.api.evpub.EventPublisherListener;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * <p>DiagPagedEventPublisher class.</p>
 */
public class DiagPagedEventPublisher implements EventPublisherListener{

    private static final String NEW_LINE = System.getProperty("line.separator");
    
    private EventPublisherConnection theConnection;

    private String theTopicName;
    
    /**
     * Chosen once in start; it fixes the topic name and whether populateLinesMessage and update
     * send comma-split records or plain field lines.
     */
    private boolean thisIsRecordMode=false;

    /**
     * <p>Constructor for DiagPagedEventPublisher.</p>
     * 
     * @throws java.lang.Exception
     */
    public DiagPagedEventPublisher() throws Exception{
        Logs.setLevel(Level.FINEST);
        theConnection=new EventPublisherConnection(createServerDetails(), this);
        theConnection.setTopicAliasing(true);
        // The connection must be open before start runs, because every command sends on
        // theConnection at once; start then blocks the constructor until STOP.
        theConnection.connect();
        start();
    }
    
    private void start() throws Exception{
        String mode=JOptionPane.showInputDialog("Mode (S)tring or (R)ecord");
        // Any other answer, including an empty one, falls through to string mode.
        if("R".equalsIgnoreCase(mode)){
            Logs.info("Record Mode Selected");
            thisIsRecordMode=true;
            theTopicName=DiagPagedPublisher.RECORD;
        }else{
            Logs.info("String Mode Selected");
            theTopicName=DiagPagedPublisher.STRING;
        }
        String promptMessage="Commands are A(dd), I(nsert), U(pdate) or R(emove)"
            +NEW_LINE
            +"Enter 'STOP' to finish"
            +NEW_LINE
            +"Command : ";
        String command=JOptionPane.showInputDialog(promptMessage);
        // Unrecognised commands do nothing and the prompt repeats; an exception from one command
        // is shown in a dialog and the loop carries on.
        while(!"STOP".equalsIgnoreCase(command)){
            try{
                if("A".equalsIgnoreCase(command)){
                    add();
                }else if("I".equalsIgnoreCase(command)){
                    insert();
                }else if("U".equalsIgnoreCase(command)){
                    update();
                }else if("R".equalsIgnoreCase(command)){
                    remove();
                }
            }catch(Exception ex){
                JOptionPane.showMessageDialog(null, "Exception : "+ex.getLocalizedMessage());
            }
            command=JOptionPane.showInputDialog(promptMessage);
        }
    }
    
    private void add() throws Exception{
        TopicMessage message=theConnection.createDeltaMessage(theTopicName, 500);
        // With only the A header, the publisher passes the whole message to the paged data's add
        // method.
        message.setHeaders("A");
        populateLinesMessage(message);
        theConnection.send(message);
    }
    
    private void insert() throws Exception{
        String insertAt=JOptionPane.showInputDialog("Insert at Index : ");
        TopicMessage message=theConnection.createDeltaMessage(theTopicName, 500);
        // The index is sent exactly as typed; the publisher parses it with Integer.parseInt, so
        // non-numeric text fails there, not here.
        message.setHeaders("I",insertAt);
        populateLinesMessage(message);
        theConnection.send(message);
    }
    
    private void populateLinesMessage(TopicMessage aMessage) throws Exception{
        String prompt;
        if(thisIsRecordMode){
            prompt="Enter data line as 3 comma separated fields"
                +NEW_LINE
                +" or 'STOP' to finish";
        }else{
            prompt="Enter data line or 'STOP' to finish";
        }
        String line;
        if(thisIsRecordMode){
            line=JOptionPane.showInputDialog(prompt);
            String data[];
            while(!"STOP".equalsIgnoreCase(line)){
                // In record mode a line such as x,y,z becomes one record with fields x, y and z,
                // matching the publisher's three-field metadata.
                data=line.split(",");
                aMessage.putRecord(data);
                line=JOptionPane.showInputDialog(prompt);
            }            
        }else{
            line=JOptionPane.showInputDialog(prompt);
            while(!line.equalsIgnoreCase("STOP")){
                aMessage.putFields(line);
                line=JOptionPane.showInputDialog(prompt);
            }
        }
    }
    
    private void update() throws Exception{
        TopicMessage message=theConnection.createDeltaMessage(theTopicName, 100);
        String lineNumber=JOptionPane.showInputDialog("Line Number : ");
        // The publisher parses header 1 as the index and replaces that line with the first field
        // or record of the body.
        message.setHeaders("U",lineNumber);
        if(thisIsRecordMode){
            String data=JOptionPane.showInputDialog("Field values (a,b,c) : ");
            message.putRecord(data.split(","));
        }else{
            String line=JOptionPane.showInputDialog("Line Value : ");
            message.putFields(line);
        }
        theConnection.send(message);
    }
    
    private void remove() throws Exception{
        TopicMessage message=theConnection.createDeltaMessage(theTopicName, 20);
        String from=JOptionPane.showInputDialog("From Line Index : ");
        String to=JOptionPane.showInputDialog("Number to Remove : ");
        // Headers R, from and count: entering 2 and 3 makes the publisher call remove(2, 3) on the
        // paged data.
        message.setHeaders("R",from,to);
        theConnection.send(message);
    }
    
    private ServerDetails createServerDetails() throws Exception{
        ServerDetails serverDetails=ConnectionFactory.createServerDetails("dpt://localhost:8080");
        // The buffer size is set on the details before the connection is created from them.
        serverDetails.setOutputBufferSize(4096);
        return serverDetails;        
    }
    
    /** {@inheritDoc} */
    @Override
    public void messageFromServer(EventPublisherConnection aConnection, TopicMessage aMessage) {
        Logs.info("Message from Server : "+aMessage);
    }

    /** {@inheritDoc} */
    @Override
    public void serverDisconnected(EventPublisherConnection aConnection) {
        Logs.info("Event Publisher Connection Closed "+aConnection);
    }
    
    /**
     * <p>main.</p>
     * 
     * @param aArgs an array of {@link String} objects.
     */
    public static void main(String[] aArgs) {
        try{
            // The constructor runs the whole session, so any failure connecting or during the
            // command loop ends up printed here.
            new DiagPagedEventPublisher();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
