/*
 * Serves two paged topics, one of plain string lines and one of three-field records, each filled
 * with twenty lines in initialLoad. Changes arrive from event publishers such as
 * DiagPagedEventPublisher: header 0 holds a command letter, later headers hold indexes or counts,
 * and messageFromEventPublisher parses them and applies the change to the matching paged data.
 * Client messages are only logged.
 */
package com.dortaria.diffusion.publishers.diag;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.data.paging.PagedRecordTopicData;
import com.dortaria.diffusion.api.data.paging.PagedStringTopicData;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;

/**
 * <p>DiagPagedPublisher class.</p>
 */
public final class DiagPagedPublisher extends Publisher{
    
    /**
     * Constant <code>STRING="DiagPagedS"</code>
     */
    public static final String STRING="DiagPagedS";
    /**
     * Constant <code>RECORD="DiagPagedR"</code>
     */
    public static final String RECORD="DiagPagedR";
    
    private static final int INITIAL_LINES=20;
    
    private PagedStringTopicData theStringData;
    private PagedRecordTopicData theRecordData;

    /** {@inheritDoc} */
    @Override
    protected void initialLoad() throws APIException {
            
        // Paged string topic
        theStringData=TopicDataFactory.newPagedStringData();
        for(int i=0;i<INITIAL_LINES;i++){
            theStringData.add("Initial line "+(i+1));
        }
        // The data is filled before addTopic, so the topic already holds all twenty lines when it
        // is added.
        addTopic(STRING, theStringData);
        
        // Paged record topic
        MRecord metadata=MetadataFactory.newRecordMetadata("RM");
        metadata.addField("F1");
        metadata.addField("F2");
        metadata.addField("F3");
        theRecordData=TopicDataFactory.newPagedRecordData(metadata);
        for(int i=0;i<INITIAL_LINES;i++){
            theRecordData.add(new Record(metadata,"F1_"+(i+1),"F2_"+(i+1),"F3_"+(i+1)));
        }
        addTopic(RECORD, theRecordData);
        
    }

    /** {@inheritDoc} */
    @Override
    protected void messageFromEventPublisher(EventConnection aConnection, TopicMessage aMessage) {

        // Both topics use the same commands, matched case-insensitively; any other letter is
        // ignored.
        if(aMessage.isForTopic(STRING)){
            String command=aMessage.getHeader(0);
            try{
                if("A".equalsIgnoreCase(command)){
                    theStringData.add(aMessage);
                }else if("U".equalsIgnoreCase(command)){
                    // U: header 1 is the index; the first field of the body replaces that line.
                    int index=Integer.parseInt(aMessage.getHeader(1));
                    theStringData.update(index,aMessage.nextField());
                }else if("R".equalsIgnoreCase(command)){
                    // R: header 1 is the first index and header 2 how many lines go, so headers R,
                    // 2, 3 call remove(2, 3).
                    int from=Integer.parseInt(aMessage.getHeader(1));
                    int number=Integer.parseInt(aMessage.getHeader(2));
                    theStringData.remove(from, number);
                }else if("I".equalsIgnoreCase(command)){
                    int insertAt=Integer.parseInt(aMessage.getHeader(1));
                    // I: all fields of the body are inserted at the index in header 1.
                    theStringData.add(insertAt,aMessage.asFields());
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else if(aMessage.isForTopic(RECORD)){
            String command=aMessage.getHeader(0);
            try{
                if("A".equalsIgnoreCase(command)){
                    theRecordData.add(aMessage);
                }else if("U".equalsIgnoreCase(command)){
                    int index=Integer.parseInt(aMessage.getHeader(1));
                    theRecordData.update(index,aMessage.nextRecord());
                }else if("R".equalsIgnoreCase(command)){
                    int from=Integer.parseInt(aMessage.getHeader(1));
                    int number=Integer.parseInt(aMessage.getHeader(2));
                    theRecordData.remove(from, number);
                }else if("I".equalsIgnoreCase(command)){
                    int insertAt=Integer.parseInt(aMessage.getHeader(1));
                    theRecordData.add(insertAt,aMessage.asRecords());
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else{
            // Messages for any other topic are logged and ignored.
            Logs.warning("Got unexpected message from event publisher "+aMessage);
        }        
    }

    /** {@inheritDoc} */
    @Override
    protected void messageFromClient(TopicMessage aMessage, Client aClient) {
        // Clients are not expected to send to these topics, so their messages are only logged.
        Logs.warning("**** Got unexpected message from client **** "+aMessage);
    }

}
