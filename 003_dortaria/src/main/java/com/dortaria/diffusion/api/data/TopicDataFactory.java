package com.dortaria.diffusion.api.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.custom.CustomTopicData;
import com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler;
import com.dortaria.diffusion.api.data.metadata.CustomFieldHandler;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.data.notify.TopicNotifyTopicData;
import com.dortaria.diffusion.api.data.paging.PagedRecordTopicData;
import com.dortaria.diffusion.api.data.paging.PagedStringTopicData;
import com.dortaria.diffusion.api.data.paging.PagedTopicData;
import com.dortaria.diffusion.api.data.pb.PBTopicData;
import com.dortaria.diffusion.api.data.record.RecordTopicData;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataEdge;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataRelay;
import com.dortaria.diffusion.api.data.routing.RoutingTopicData;
import com.dortaria.diffusion.api.data.routing.RoutingTopicDataSubscriptionHandler;
import com.dortaria.diffusion.api.data.service.ServiceHandler;
import com.dortaria.diffusion.api.data.service.ServiceHeader;
import com.dortaria.diffusion.api.data.service.ServiceTopicData;
import com.dortaria.diffusion.api.data.single.SingleValueTopicData;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.data.MasterTopicDataImpl;
import com.dortaria.diffusion.data.SlaveTopicDataImpl;
import com.dortaria.diffusion.data.childlist.ChildListTopicDataImpl;
import com.dortaria.diffusion.data.custom.CustomTopicDataImpl;
import com.dortaria.diffusion.data.notify.TopicNotifyTopicDataImpl;
import com.dortaria.diffusion.data.paged.PagedRecordTopicDataImpl;
import com.dortaria.diffusion.data.paged.PagedStringTopicDataImpl;
import com.dortaria.diffusion.data.pb.PBTopicDataImpl;
import com.dortaria.diffusion.data.record.RecordTopicDataImpl;
import com.dortaria.diffusion.data.remote.RemoteControlTopicDataEdgeImpl;
import com.dortaria.diffusion.data.remote.RemoteControlTopicDataRelayImpl;
import com.dortaria.diffusion.data.routing.RoutingTopicDataImpl;
import com.dortaria.diffusion.data.service.ServiceTopicDataImpl;
import com.dortaria.diffusion.data.single.SingleValueTopicDataImpl;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Factory for creating the different types of TopicData.
 * 
 * @see TopicData
 */
public final class TopicDataFactory {
	
	/**
	 * Create a new Custom Topic data object using the supplied handler.
	 * 
	 * @param handler the custom topic data handler
	 * @return a new CustomTopicData object
	 * @throws APIException if there is an issue
	 */
	public static CustomTopicData newCustomData(CustomTopicDataHandler handler) throws APIException {
		return new CustomTopicDataImpl(handler);
	}
	
	/**
	 * Create a new Record Topic data object based on the supplied Message Metadata.
	 * 
	 * @param metadata the Message Metadata
	 * @return a new RecordTopicData object
	 * @throws APIException if there is an issue
	 */
	public static RecordTopicData newRecordData(MMessage metadata) throws APIException {		
		return new RecordTopicDataImpl(metadata);				
	}

	/**
	 * Create a new Protocol Buffer Topic data object.
	 * 
	 * @param protoClassName the protocol buffer class name
	 * @param messageName the message name
	 * @return a new PBTopicData object
	 * @throws APIException if there is an issue
	 */
	public static PBTopicData newPBData(String protoClassName, String messageName) throws APIException {      
	    return new PBTopicDataImpl(protoClassName, messageName);                
	}	
	/**
	 * Create a new Single Value Topic data object based on the supplied
	 * Single Field Metdata.
	 * 
	 * @param metadata the single field metadata
	 * @return a new SingleValueTopicData object
	 * @throws APIException if there is an issue
	 */
	public static SingleValueTopicData newSingleValueData(MField metadata) throws APIException {		
		return new SingleValueTopicDataImpl(metadata);				
	}

	/**
	 * Create a new  Single Value Topic data object based on the supplied Data type.
	 * 
	 * @param dtype the data type
	 * @return a new  Single Value Topic data object
	 * @throws APIException if there is an issue
	 */
	public static SingleValueTopicData newSingleValueData(MDataType dtype) throws APIException {		
		// The field metadata is derived from the data type alone, so no scale or other field
		// settings are applied.
		return new SingleValueTopicDataImpl(MetadataFactory.newFieldMetadata(dtype));				
	}

	/**
	 * Create a new Single Value Topic data decimal object based on the supplied Data scale.
	 * 
	 * @param scale the decimal scale
	 * @return a new  Single Value Topic data object
	 * @throws APIException if there is an issue
	 */
	public static SingleValueTopicData newSingleValueDecimalData(int scale) throws APIException {
	    // The scale is set on the field before the data object is built, so the object is created
	    // with the requested scale. For example, scale 2 gives decimal strings with two places.
	    MField field = MetadataFactory.newFieldMetadata(MDataType.DECIMAL_STRING);
        field.setScale(scale);
        return new SingleValueTopicDataImpl(field);              
	}		
	
	/**
	 * Create a new Single Value Topic data object based on the supplied 
	 * Custom Field Handler.
	 * 
	 * @param handler the custom field handler
	 * @return a new  Single Value Topic data object
	 * @throws APIException if there is an issue
	 */
	public static SingleValueTopicData newSingleValueCustomData(CustomFieldHandler handler) throws APIException {		
		return new SingleValueTopicDataImpl(MetadataFactory.newCustomFieldMetadata(handler));				
	}	
		
	/**
	 * Create a new Child List Topic Data object.
	 * 
	 * @return a new ChildListTopicData object
	 */
	public static ChildListTopicData newChildListData() {
		return new ChildListTopicDataImpl();
	}
	
	/**
	 * Create a new Slave data object.
	 * 
	 * @param master the master PublishingTopicData
     * @return a new SlaveTopicData object
	 * @throws APIException if there is an issue
     */
	public static SlaveTopicData newSlaveData(PublishingTopicData master) throws APIException {
		if (master.isSlave())
			throw new APIException("The master may not be a slave");
		// A master that is not a slave must be a MasterTopicDataImpl, or this cast throws
		// ClassCastException. The slave check has to come first so that a slave passed as master
		// gets the clearer APIException.
		return new SlaveTopicDataImpl((MasterTopicDataImpl) master);				
	}
	
	/**
	 * Create a new Paged String Topic Data object.  The default Comparator is used for ordering purposes
	 * 
	 * @return a new PagedStringTopicData object
	 * @throws APIException if there is an issue
	 */
	public static PagedStringTopicData newPagedStringData() throws APIException {
		// Passing null selects the default String ordering.
		return new PagedStringTopicDataImpl(null);
	}	
	
	/**
	 * Create a new Paged Record Topic Data object.  The default Comparator 
	 * for Message Metadata is used for ordering purposes.
	 * 
	 * @param metadata the message metadata
	 * @return a new PagedRecordTopicData object
	 * @throws APIException if there is an issue
	 */
	public static PagedRecordTopicData newPagedRecordData(MRecord metadata) throws APIException {
		// Passing null selects the default ordering for record metadata.
		return new PagedRecordTopicDataImpl(metadata, null);
	}	
	
	/**
	 * Create a new Paged String Topic Data object with a Custom Comparator object passed in
	 * for ordering purposes.
	 * 
	 * @param comparator the custom Comparator implementation
	 * @return a new PagedStringTopicData object
	 * @throws APIException if there is an issue
	 */
	public static PagedStringTopicData newPagedStringData(Comparator<String> comparator) throws APIException {
		return new PagedStringTopicDataImpl(comparator);
	}	
	
	/**
	 * Create a new Paged Record Topic Data object with a Custom Comparator object passed in
	 * for ordering purposes.
	 * 
	 * @param metadata the message metadata
	 * @param comparator the custom Comparator implementation
	 * @return a new PagedRecordTopicData object
	 * @throws APIException if there is an issue
	 */
	public static PagedRecordTopicData newPagedRecordData(MRecord metadata, Comparator<Record> comparator) throws APIException {
		return new PagedRecordTopicDataImpl(metadata, comparator);
	}	
	
	/**
	 * Create a new Service Topic Data object based on the supplied parameters
	 * 
	 * @param serviceType the type of the service
	 * @param serviceHandler the handler for this service
	 * @return a new service topic data
	 * @throws APIException if there is an issue
	 */
	public static ServiceTopicData newServiceData(String serviceType, ServiceHandler serviceHandler) throws APIException {
		return new ServiceTopicDataImpl(serviceType, serviceHandler);
	}	
	
	/**
	 * Create a new Routing Topic Data object.
	 * 
	 * @param handler the routing subscription handler
	 * @return a new  Routing Topic data object
	 * @throws APIException if there is an issue
	 */
	public static RoutingTopicData newRoutingData(RoutingTopicDataSubscriptionHandler handler) throws APIException {		
		return new RoutingTopicDataImpl(handler);				
	}	
	
	/**
	 * Create a new Remote Topic Data object
	 * 
	 * @return a new remote topic data
	 * @throws APIException if there is an issue
	 */
	public static RemoteControlTopicDataEdge newRemoteControlData() throws APIException {
		return new RemoteControlTopicDataEdgeImpl();
	}	
	
	/**
	 * Create a new Remote Topic Data Relay object
	 * 
	 * @return a new remote topic data relay
	 * @throws APIException if there is an issue
	 */
	public static RemoteControlTopicDataRelay newRemoteControlRelayData() throws APIException {
		return new RemoteControlTopicDataRelayImpl();
	}		
	
	/**
	 * Create a new Notify Topic Data object
	 * 
	 * @param cacheMetadata flag indicating this notify object will cache metadata
	 * 
	 * @return a new Notify topic data
	 */
	public static TopicNotifyTopicData newTopicNotifyData(boolean cacheMetadata) {
		return new TopicNotifyTopicDataImpl(cacheMetadata);
	}		
	
	/**
	 * Generate a new topic data object from the supplied definition.
	 * 
	 * @param definition the topic data definition
	 * @return a topic data object
	 * @throws APIException if there is an issue
	 */
	public static TopicData newTopicData(TopicDefinition definition) throws APIException {
		// A null definition is rejected up front, before its type is read.
		if (definition == null)
			throw new APIException("TopicDefinition not supplied");

		// Stays null only for NONE, which yields no topic data. Every other case either assigns a
		// value or throws.
		TopicData data = null;
		
		switch (definition.getType()) {
		case RECORD:
			data = createRecordTopicData(definition);
			break;
			
		case CUSTOM:
			data = createCustomTopicData(definition);
			break;
			
		case SINGLE_VALUE:
			data = createSingleValueTopicData(definition);
			break;
			
		case CHILD_LIST:
			// Child list and remote control data take nothing from the definition except the
			// common properties applied below.
			data = newChildListData();
			break;
			
		case REMOTE_CONTROL:
			data = newRemoteControlData();
			break;
			
		case REMOTE_CONTROL_RELAY:
			data = newRemoteControlRelayData();
			break;
			
		// The remote service types are always rejected here. Definitions of these types cannot be
		// turned into data through this factory.
		case REMOTE_SERVICE:
			throw new APIException("Remote Service Data can not be manually created");
		
		case REMOTE_SERVICE_RELAY:
			throw new APIException("Remote Service Relay Data can not be manually created");
			
		case ROUTING:
			data = createRoutingTopicData(definition);
			break;
			
		case SERVICE:
			data = createServiceTopicData(definition);
			break;
			
		case SLAVE:
			data = createSlaveTopicData(definition);
			break;
			
		case PAGED_STRING:
			data = createPagedStringTopicData(definition);
			break;
			
		case PAGED_RECORD:
			data = createPagedRecordTopicData(definition);
			break;
			
		case TOPIC_NOTIFY:
			data = createTopicNotifyTopicData(definition);
			break;
			
        case PROTOCOL_BUFFER:
            data = createPBTopicData(definition);
            break;
            
		case NONE:
			// Nothing
			break;
			
		// Any type without a case, including ones added to the enum later, fails here rather than
		// returning null like NONE.
		default:
			throw new APIException("Type not implemented");
		
		}
		
		// Common properties are applied only when a data object was created, so NONE returns null
		// without reading any further properties.
		if (data != null)
			setCommonTopicDataProperties(data, definition);
		
		return data;
	}
	
	/**
	 * Create a new Custom Topic Data object based on the configuration settings.
	 * 
	 * @param definition the topic definition
	 * @return the new topic data
	 * @throws APIException if there is an issue
	 */
	private static TopicData createCustomTopicData(TopicDefinition definition) throws APIException {
		CustomTopicDataHandler handler = null;
		Object object = definition.getProperty(TopicProperty.CUSTOM_HANDLER);
		// An object held in CUSTOM_HANDLER wins over CUSTOM_HANDLER_CLASS. The class name is only
		// read when no object is present.
		if (object != null) {
			try {
				handler = (CustomTopicDataHandler) object;
			} catch (Exception ex) {
				throw new APIException("Custom Topic Handler '" + object + " is not of type CustomTopicDataHandler");
			}
		} else {
			String handlerClass = definition.getStringProperty(TopicProperty.CUSTOM_HANDLER_CLASS);
			if (handlerClass != null) {
				try {
					// The class is instantiated through its no-argument constructor. Load,
					// construction or cast failures are all turned into an APIException that keeps
					// the cause.
					handler = (CustomTopicDataHandler) Class.forName(handlerClass).newInstance();
				} catch (Exception ex) {
					throw new APIException("Custom Topic Handler '" + handlerClass + " instantiation error", ex);
				}
			}
		}
		
		// When neither handler property is given, a null handler is passed to the data object.
		CustomTopicData data = newCustomData(handler);
		// The definition's metadata is attached as it is, even when it is null, because custom
		// data does not require any.
		data.setMetadataNode(definition.getMetadata());
		
		return data;
	}
	
	/**
	 * Create a new Paged Record Topic Data object based on the configuration settings.
	 * 
	 * @param definition the topic definition
	 * @return the new topic data
	 * @throws APIException if there is an issue
	 */
	@SuppressWarnings("unchecked")
	private static TopicData createPagedRecordTopicData(TopicDefinition definition) throws APIException {
		MNode metadata = definition.getMetadata();
		if (metadata == null)
			throw new APIException("No metadata supplied");
		// The isRecord check is what makes the MRecord cast below valid. Paged record data needs
		// record metadata, not message metadata.
		if (!metadata.isRecord())
			throw new APIException("Metadata must be of type MRecord for Paged Record Topic Data");
		
		Comparator<Record> comparator = null;
		// A comparator object wins over a comparator class name. When neither is given, the
		// comparator stays null and the default ordering applies.
		Object comparatorObject = definition.getProperty(TopicProperty.PAGED_COMPARATOR);
		if (comparatorObject != null) {
			try {
				comparator = (Comparator<Record>) comparatorObject;
			} catch (Exception ex) {
				throw new APIException("Paged Comparator '" + comparatorObject + " is not of type Comparator<Record>");
			}
		} else {
			String comparatorClass = definition.getStringProperty(TopicProperty.PAGED_COMPARATOR_CLASS);
			if (comparatorClass != null) {
				try {
					comparator = (Comparator<Record>) Class.forName(comparatorClass).newInstance();
				} catch (Exception ex) {
					throw new APIException("Paged Comparator '" + comparatorClass + " instantiation error", ex);
				}
			}
		}
			
		PagedRecordTopicData data = newPagedRecordData((MRecord) metadata, comparator);
	
		// The duplicates policy is optional, but a code that fromCode does not recognise is
		// rejected rather than ignored.
		String policyCode = definition.getStringProperty(TopicProperty.PAGED_DUPLICATES_POLICY);
		if (policyCode != null) {
			PagedTopicData.Duplicates policy = PagedTopicData.Duplicates.fromCode(policyCode);
			if (policy == null)
				throw new APIException("Invalid Duplicates policy code " + policyCode);
			data.setDuplicatesPolicy(policy);
		}
				
		return data;
	}
	
	/**
	 * Create a new Paged String Topic Data object based on the configuration settings.
	 * 
	 * @param definition the topic definition
	 * @return the new topic data
	 * @throws APIException if there is an issue
	 */
	@SuppressWarnings("unchecked")
	private static TopicData createPagedStringTopicData(TopicDefinition definition) throws APIException {
		Comparator<String> comparator = null;
		// The same rules apply as for paged records: an object wins over a class name, and null
		// selects the default ordering.
		Object comparatorObject = definition.getProperty(TopicProperty.PAGED_COMPARATOR);
		if (comparatorObject != null) {
			try {
				comparator = (Comparator<String>) comparatorObject;
			} catch (Exception ex) {
				throw new APIException("Paged Comparator '" + comparatorObject + " is not of type Comparator<String>");
			}
		} else {
			String comparatorClass = definition.getStringProperty(TopicProperty.PAGED_COMPARATOR_CLASS);
			if (comparatorClass != null) {
				try {
					comparator = (Comparator<String>) Class.forName(comparatorClass).newInstance();
				} catch (Exception ex) {
					throw new APIException("Paged Comparator '" + comparatorClass + " instantiation error", ex);
				}
			}
		}
			
		PagedStringTopicData data = newPagedStringData(comparator);

		// An unrecognised duplicates policy code fails creation. An absent code leaves the data
		// object's own policy in place.
		String policyCode = definition.getStringProperty(TopicProperty.PAGED_DUPLICATES_POLICY);
		if (policyCode != null) {
			PagedTopicData.Duplicates policy = PagedTopicData.Duplicates.fromCode(policyCode);
			if (policy == null)
				throw new APIException("Invalid Duplicates policy code " + policyCode);
			data.setDuplicatesPolicy(policy);
		}
				
		return data;
	}
	
    /**
     * Create a new Protocol Buffer Topic Data object based on the configuration settings.
     * 
     * @param definition the topic definition
     * @return the new topic data
     * @throws APIException if there is an issue
     */
	private static TopicData createPBTopicData(TopicDefinition definition) throws APIException {      
	    
	    // The protocol buffer class and message names are passed exactly as read, so either may be
	    // null if its property is absent.
	    PBTopicData data = newPBData(definition.getStringProperty(TopicProperty.PB_CLASS), definition.getStringProperty(TopicProperty.PB_NAME));
        
        String updateModeProperty = definition.getStringProperty(TopicProperty.PB_UPDATE_MODE);
        if(updateModeProperty != null) {
            // An update mode code that fromCode does not recognise fails creation. An absent code
            // leaves the default mode.
            PBTopicData.UpdateMode updateMode = PBTopicData.UpdateMode.fromCode(updateModeProperty);
            if (updateMode == null){
                throw new APIException("Invalid PBData Update Mode "+updateModeProperty);
            }
            
            data.setUpdateMode(updateMode);
        }
                
        String deletionValue = definition.getStringProperty(TopicProperty.PB_DELETION_VALUE);
        if(deletionValue != null){
            data.setDeletionValue(deletionValue);
        }
	    
        // The metadata is attached as it is, even when it is null. It is set after the mode and
        // deletion value are applied.
        data.setMetadataNode(definition.getMetadata());

	    return data;
	}

	/**
	 * Create a new Record Topic Data object based on the configuration settings.
	 * 
	 * @param definition the topic definition
	 * @return the new topic data
	 * @throws APIException if there is an issue
	 */
	private static TopicData createRecordTopicData(TopicDefinition definition) throws APIException {
		MNode metadata = definition.getMetadata();
		if (metadata == null)
			throw new APIException("No metadata supplied");
		// The isMessage check is what makes the MMessage cast below valid. Record data needs
		// message-level metadata.
		if (!metadata.isMessage())
			throw new APIException("Metadata must be of type MMessage for Record Topic Data");
		
		RecordTopicData data = newRecordData((MMessage) metadata);

		// The empty field value is set only when configured. Otherwise the record data keeps its
		// own default.
		String emptyFieldValue = definition.getStringProperty(TopicProperty.RECORD_EMPTY_FIELD_VALUE);
		if (emptyFieldValue != null)
			data.setEmptyFieldValue(emptyFieldValue);
		
		return data;
	}
	
	/**
	 * Create a new Routing Topic Data object based on the configuration settings.
	 * 
	 * @param definition the topic definition
	 * @return the new topic data
	 * @throws APIException if there is an issue
	 */
	private static TopicData createRoutingTopicData(TopicDefinition definition) throws APIException {
		RoutingTopicDataSubscriptionHandler routingHandler = null;
		Object routingObject = definition.getProperty(TopicProperty.ROUTING_HANDLER);
		if (routingObject != null) {
			try {
				routingHandler = (RoutingTopicDataSubscriptionHandler) routingObject;
			} catch (Exception ex) {
				throw new APIException("Routing Topic Handler '" + routingObject + " is not of type RoutingTopicDataSubscriptionHandler");
			}
		} else {
			String handlerClass = definition.getStringProperty(TopicProperty.ROUTING_HANDLER_CLASS);
			if (handlerClass != null) {
				try {
					routingHandler = (RoutingTopicDataSubscriptionHandler) Class.forName(handlerClass).newInstance();
				} catch (Exception ex) {
					throw new APIException("Routing Topic Handler '" + handlerClass + " instantiation error", ex);
				}
			}
		}
		
		RoutingTopicData data = newRoutingData(routingHandler);
		
		return data;
	}
	
	/**
	 * Create a new Service Topic Data object based on the configuration settings.
	 * 
	 * @param definition the topic definition
	 * @return the new topic data
	 * @throws APIException if there is an issue
	 */
	private static TopicData createServiceTopicData(TopicDefinition definition) throws APIException {
		ServiceHandler serviceHandler = null;
		Object serviceHandlerObject = definition.getProperty(TopicProperty.SERVICE_HANDLER);
		if (serviceHandlerObject != null) {
			try {
				serviceHandler = (ServiceHandler) serviceHandlerObject;
			} catch (Exception ex) {
				throw new APIException("Service Handler object is not of type ServiceHandler");
			}
		} else {
			String handlerClass = definition.getStringProperty(TopicProperty.SERVICE_HANDLER_CLASS);
			if (handlerClass != null) {
				try {
					serviceHandler = (ServiceHandler) Class.forName(handlerClass).newInstance();
				} catch (Exception ex) {
					throw new APIException("Service Handler '" + handlerClass + " instantiation error", ex);
				}
			}
		}
		
		// The service type is passed as read, so it is null when the property is absent.
		ServiceTopicData data = newServiceData(definition.getStringProperty(TopicProperty.SERVICE_TYPE), serviceHandler);
				
		// Unknown header codes are dropped without error, and repeated codes collapse because a
		// set is used. For example, codes {A, A, unknown} give one header. Header options are set
		// only if at least one code is recognised, and their order is not preserved.
		String[] serviceHeaderCodes = definition.getListProperty(TopicProperty.SERVICE_HEADERS);
		if (serviceHeaderCodes != null) {
			Set<ServiceHeader> serviceHeaders = new HashSet<ServiceHeader>();
			for (String serviceHeaderCode : serviceHeaderCodes) {
				ServiceHeader serviceHeader = ServiceHeader.fromCode(serviceHeaderCode);
				if (serviceHeader != null)
					serviceHeaders.add(serviceHeader);
			}
			if (!serviceHeaders.isEmpty())
				data.setHeaderOptions(serviceHeaders.toArray(new ServiceHeader[0]));
		}

		String serviceTargetTopic = definition.getStringProperty(TopicProperty.SERVICE_TARGET_TOPIC);
		if (serviceTargetTopic != null)
			data.setTargetTopicName(serviceTargetTopic);

		// A configured timeout is unboxed for the setter. When the property is absent, the data
		// object keeps its own default.
		Long serviceTimeout = definition.getLongProperty(TopicProperty.SERVICE_TIMEOUT);
		if (serviceTimeout != null)
			data.setRequestTimeout(serviceTimeout);

		data.setMetadataNode(definition.getMetadata());
		
		return data;
	}

	/**
	 * Create a new Single Value Topic Data object based on the configuration settings.
	 * 
	 * @param definition the topic definition
	 * @return the new topic data
	 * @throws APIException if there is an issue
	 */
	private static TopicData createSingleValueTopicData(TopicDefinition definition) throws APIException {
		MNode metadata = definition.getMetadata();
		if (metadata == null)
			throw new APIException("No metadata supplied");
		// The isField check is what makes the MField cast below valid.
		if (!metadata.isField())
			throw new APIException("Metadata must be of type MField for Single Value Topic Data");
		
		SingleValueTopicData data = newSingleValueData((MField) metadata);
		
		return data;
	}
	
	/**
	 * Create a new Slave Topic Data Object based on the configuration settings.
	 * 
	 * @param definition the topic definition
	 * @return the new topic data
	 * @throws APIException if there is an issue
	 */
	private static TopicData createSlaveTopicData(TopicDefinition definition) throws APIException {
		// The master topic must already exist in the topic tree when the slave is created. A
		// definition that names a master created later fails here, so masters have to be created
		// first.
		String masterTopicName = definition.getStringProperty(TopicProperty.SLAVE_MASTER_TOPIC);
		if (masterTopicName == null)
			throw new APIException("Slave data definition must specify a master topic");
		
		
		Topic masterTopic = Publishers.getTopicTree().getTopic(masterTopicName);
		if (masterTopic == null)
			throw new APIException("Slave data master topic " + masterTopicName + " does not exist");
			
		// The master has to carry publishing data, because a slave is built only over
		// PublishingTopicData.
		PublishingTopicData masterTopicData = masterTopic.getPublishingData();
		if (masterTopicData == null)
			throw new APIException("Specified master topic " + masterTopicName + " must have Publishing Topic Data");
		
		SlaveTopicData data = newSlaveData(masterTopicData);
		
		return data;
	}
	
	/**
	 * Builds notify data from the definition. Metadata caching defaults to false when the property
	 * is absent. The notify-all flag is set only when present, so otherwise the data object's own
	 * default holds.
	 */
	private static TopicData createTopicNotifyTopicData(TopicDefinition definition) {
		Boolean cacheMetadata = definition.getBooleanProperty(TopicProperty.NOTIFY_METADATA_CACHING);
		if (cacheMetadata == null)
			cacheMetadata = false;
		TopicNotifyTopicData data = newTopicNotifyData(cacheMetadata);
		Boolean notifyAll = definition.getBooleanProperty(TopicProperty.NOTIFY_ALL_TOPICS);
		if (notifyAll != null)
			data.setNotifyAllTopics(notifyAll);
		
		return data;
	}	
	
	/**
	 * Applies the properties shared by all data types, then the publishing-only ones. Encoding
	 * bytes that Encoding.parse does not recognise are rejected. Fragment sizes and lifecycle
	 * strings are passed to the setters without checks here.
	 */
	private static void setCommonTopicDataProperties(TopicData data, TopicDefinition definition) throws APIException {
		Byte loadEncodingByte = definition.getByteProperty(TopicProperty.LOAD_ENCODING);
		if (loadEncodingByte != null) {
			Encoding loadEncoding = Encoding.parse(loadEncodingByte);
			if (loadEncoding == null)
				throw new APIException("Load Encoding value of " + loadEncodingByte + " is invalid");
			data.setLoadEncoding(loadEncoding);
		}
		Byte deltaEncodingByte = definition.getByteProperty(TopicProperty.DELTA_ENCODING);
		if (deltaEncodingByte != null) {
			Encoding deltaEncoding = Encoding.parse(deltaEncodingByte);
			if (deltaEncoding == null)
				throw new APIException("Delta Encoding value of " + deltaEncodingByte + " is invalid");
			data.setDeltaEncoding(deltaEncoding);
		}
		
		Integer loadFragmentSize = definition.getIntegerProperty(TopicProperty.LOAD_FRAGMENT_SIZE);
		if (loadFragmentSize != null)
			data.setLoadFragmentSize(loadFragmentSize);
		Integer deltaFragmentSize = definition.getIntegerProperty(TopicProperty.DELTA_FRAGMENT_SIZE);
		if (deltaFragmentSize != null)
			data.setDeltaFragmentSize(deltaFragmentSize);		
		
		String loadFragmentLifecyleString = definition.getStringProperty(TopicProperty.LOAD_FRAGMENT_LIFECYCLE);
		if (loadFragmentLifecyleString != null) {
			// The parse result is passed on directly. Only a present lifecycle string leads to a
			// setter call.
			FragmentedMessageLifecycle loadLifecycle = FragmentedMessageLifecycle.parse(loadFragmentLifecyleString);
			data.setLoadFragmentedMessageLifecycle(loadLifecycle);
		}
		String deltaFragmentLifecyleString = definition.getStringProperty(TopicProperty.DELTA_FRAGMENT_LIFECYCLE);
		if (deltaFragmentLifecyleString != null) {
			FragmentedMessageLifecycle deltaLifecycle = FragmentedMessageLifecycle.parse(deltaFragmentLifecyleString);
			data.setDeltaFragmentedMessageLifecycle(deltaLifecycle);
		}		
		
		// Load headers, acknowledgement flags and the initialiser apply only to publishing data.
		// On any other data these properties are silently ignored.
		if (data.isPublishing()) {
			PublishingTopicData pubData = (PublishingTopicData) data;
			
			String[] loadHeaders = definition.getListProperty(TopicProperty.LOAD_HEADERS);
			if (loadHeaders != null)
				pubData.setLoadHeaders(loadHeaders);
			
			Boolean loadAckRequired =  definition.getBooleanProperty(TopicProperty.LOAD_ACK_REQUIRED);
			if (loadAckRequired != null)
				pubData.setLoadAckRequired(loadAckRequired);
			
			Boolean deltaAckRequired =  definition.getBooleanProperty(TopicProperty.DELTA_ACK_REQUIRED);
			if (deltaAckRequired != null)
				pubData.setDeltaAckRequired(deltaAckRequired);
			
			TopicDataInitialiser initialiser = null;
			// An initialiser object takes precedence over a class name. The class property is read
			// only when no object is supplied.
			Object initialiserObject = definition.getProperty(TopicProperty.DATA_INITIALISER);
			if (initialiserObject != null) {
				try {
					initialiser = (TopicDataInitialiser) initialiserObject;
				} catch (Exception ex) {
					throw new APIException("Topic Data Initilaiser object is not of type TopicDataInitialiser");
				}
			} else {
				String initialiserClass = definition.getStringProperty(TopicProperty.DATA_INITIALISER_CLASS);
				if (initialiserClass != null) {
					try {
						// The class must have an accessible no-argument constructor. Any failure
						// to load, construct or cast it is reported as an APIException with the
						// cause attached.
						initialiser = (TopicDataInitialiser) Class.forName(initialiserClass).newInstance();
					} catch (Exception ex) {
						throw new APIException("Topic Data Initialiser '" + initialiserClass + " instantiation error", ex);
					}
				}
			}			
			// This is called even when no initialiser property is present. In that case it sets
			// null, replacing any initialiser the data object already held.
			pubData.setInitialiser(initialiser);
		}
			
	}
}
