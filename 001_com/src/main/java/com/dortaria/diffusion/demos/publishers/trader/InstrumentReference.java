/*
 * Holds one instrument's name and the rate topic names recorded under it. It writes them into a
 * load message as a single record named after the instrument, with one field per topic name in the
 * order they were added.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.Iterator;
import java.util.Vector;

/**
 * A reference to a rate topic that can be used to generate load messages
 * for the FX instrument topic tree
 */
public class       InstrumentReference
{
    private final String   theInstrumentName;
    /**
     * Duplicate names are kept, because addChild adds without checking.
     */
    private Vector<String> theChildren;
    
    InstrumentReference(String name)
    {
        theInstrumentName=name;
        theChildren=new Vector<String>();
    }
    
    void addChild(String name)
    {
        theChildren.add(name);
    }
    
    void populateLoadMessage(TopicMessage msg) throws APIException
    {
        Record r=new Record(theInstrumentName);
        Iterator<String> iter=theChildren.iterator();
        String  name;
        
        while (iter.hasNext())
        {
            name=(String)iter.next();
            r.addFields(name);
        }
        
        msg.putRecords(r);
    }
    
    String getInstrumentName()
    {
        return theInstrumentName;
    }
}
