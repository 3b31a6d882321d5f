package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

/**
 * Handles the updating of an attribute of tabular type in an MBean
 */
public class TabularTypeJMXAttributeAdapter extends JMXAttributeAdapter {

	/**
	 * Definition of how to compare two rows of tabular data
	 */
	private static final Comparator<List<?>> KEY_COMPARATOR =
		new Comparator<List<?>>() { 
			@Override
			public int compare(List<?> a, List<?> b) {
				// Compares the key elements in turn
				int n = Math.min(a.size(), b.size());
				for (int i = 0; i < n; i++) {
					int c = a.get(i).toString().compareTo(b.get(i).toString());
					if (c != 0)
						return c;
				}
				return a.size() - b.size();
			}
		};

	/**
	 * The tabular descriptor
	 */
	private final TabularType tabType;

	
	/**
	 * The row descriptor
	 */
	private final CompositeType rowType;
	
	
    /**
     * Constructor
     * 
     * @param propPath
     */
    public TabularTypeJMXAttributeAdapter(PropertyPath propPath) {
        super(propPath);
        // The descriptor must be a TabularType or this cast throws; createAttributeAdapter only
        // builds this adapter when it is.
        tabType = (TabularType) propPath.getDescriptor();
        rowType = tabType.getRowType();
    }


    @Override
    public TopicMessage toMessage(Object value, List<String> headers) throws MessageException {
    	try {
    		// A value that is not TabularData throws here and is wrapped below.
    		TabularData tabData = (TabularData) value;
            TopicMessage result = getTopic().createDeltaMessage();
                
            if (headers != null && headers.size() > 0)
            	result.setHeaders(headers);
           
            // There are no rows - no point in populating the message
            if (tabData == null) 
            	return result;
             
            
            // Gather the retrieved rows into an ordered set of rows, to ensure messages are
            // published in a predictable order
            TreeSet<List<?>> keySet = new TreeSet<List<?>>(KEY_COMPARATOR);
            // Each key of a TabularData is a List of that row's key values.
            keySet.addAll((Collection<? extends List<?>>) tabData.keySet());
            
            // Publish the rows in the order presented by the set
            for (Object obj : keySet.toArray()) {

            	List<?> keyList = (List<?>) obj; 

            	CompositeDataSupport row = (CompositeDataSupport) tabData.get(keyList.toArray());

            	// Create the record for this row
                Record record = new Record();
                
                // Populate all primary keys 
                for (Object keyElem : keyList)
                	record.addFields(keyElem.toString());
                
                // Append the non-key fields, in the order of the row type
                for (String itemName : rowType.keySet())
                	if (!tabType.getIndexNames().contains(itemName))
                		record.addFields(row.get(itemName).toString());

                // Add the record to the final message
                result.putRecords(record);
            }
            
            return result;

    	} 
        catch (Exception ex) {
    		throw new MessageException("Cannot get value for topic " + getTopic().getName(), ex);
		}
    }

    
    @Override
    public Topic createTopic(Topic parentTopic) throws TopicInvalidException {
    	PropertyPath propertyPath = getPropertyPath();
    	Topic topic = parentTopic.addTopic(propertyPath.getRelativeTopicName());
    	topic.setReference(propertyPath.getDescription());

    	topic.attach(this);

    	setTopic(topic);
    	return topic;
    }

}
