/*
 * Holds the state of one Introspector console: its own child topic under the shared Topics topic,
 * its authentication flag, and its views keyed by name. Introspector creates one per client on
 * first load, routes view commands to it once the client is authenticated, and passes topic-tree
 * events through topicAdded, topicUpdate and topicRemoved to every view. Replies are built on the
 * shared Topics topic and sent straight to the console, while authentication matches request
 * records against addresses held in the licence.
 */
package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicNameGenerator;
import com.dortaria.diffusion.licence.AddressScheme;
import com.dortaria.diffusion.licence.LicensableProduct;
import com.dortaria.diffusion.licensor.Licensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Introspector client manages client view requests from the administrator
 * console and is 1:1 with a remote Diffusion administrator console.
 *
 */
final class IntrospectorClient {
	
	private TopicClient theClient;
	/**
	 * Shared parent topic; every reply message from this class is created on it.
	 */
	private Topic theTopicsTopic;

	/**
	 * Per-client child topic, which Introspector removes when the client closes.
	 */
	private Topic theTopic;
	private boolean authenticated = false;
	
	/** 
	 * Map of current view name to view
	 */
	private ConcurrentHashMap<String, IntrospectorClientView> theViews;
	
	/**
	 * Advances only when a view is opened with a blank name.
	 */
	private int theLastViewNumber;
	
	IntrospectorClient(TopicClient client, Topic topicsTopic) throws APIException {
		theViews = new ConcurrentHashMap<String, IntrospectorClientView>();
		theLastViewNumber = 0;
		theClient = client;
		theTopicsTopic = topicsTopic;
		// The child path is "clients/" plus a generated name, and the client is subscribed
		// straight away.
		theTopic = topicsTopic.addTopic("clients/"+TopicNameGenerator.getNextTopicName());
		client.subscribe(theTopic, true); 
	}
	
	TopicClient getClient() {
		return theClient;
	}
	
	Topic getTopic() {
		return theTopic;
	}
	
	/**
	 * A null or blank name is replaced with a generated one, so two unnamed opens give View_0 then
	 * View_1. putIfAbsent keeps an existing view rather than replacing it, and the duplicate name
	 * is reported by throwing, after the counter has already moved on.
	 */
	String openView(String name, String selectorPattern) throws APIException {
	    String viewName = name;
		if (viewName==null || viewName.trim().length()==0) 
			viewName = "View_"+(theLastViewNumber++);
		IntrospectorClientView view = new IntrospectorClientView(this, viewName, selectorPattern);
		if (null!=theViews.putIfAbsent(viewName, view)) {
			throw new APIException(theClient + " already has a view called " + viewName);
		}
		// The open reply goes out before the initial notifications, so the console learns the
		// view's topic name before any topic events arrive for it.
		sendOpenViewResponse(view);			
		view.sendInitialNotifications(); // introspector clients can begin with existing topics for introspector
		return viewName;
	}

	void addToView(String name, String selectorPattern) throws APIException {
		IntrospectorClientView view = theViews.get(name);
		if (view==null)
			throw new APIException(theClient + " has no view called " + name);
		view.addSelector(selectorPattern);
	}
	
	void removeFromView(String name, String selectorPattern) throws APIException {
		IntrospectorClientView view = theViews.get(name);
		if (view==null) {
			throw new APIException(theClient + " has no view called " + name);
		}
		view.removeSelector(selectorPattern);
	}
	
	private void sendOpenViewResponse(IntrospectorClientView view) throws APIException {
		TopicMessage message = theTopicsTopic.createDeltaMessage();
		message.setHeaders(
				Introspector.OPEN_VIEW, 
				view.getName(), 
				view.getSelectorString(), 
				view.getTopic().getName());
		theClient.send(message);
	}
	
	/**
	 * An unknown view name is ignored; a known one is dropped from the map and its topic removed.
	 */
	void closeView(String viewName) {
		IntrospectorClientView view = theViews.remove(viewName);
		if (view!=null) {
			view.getTopic().remove();
		}
	}
	
	/**
	 * The reply carries one record of name and selector per view; with no views it holds only the
	 * QV header.
	 */
	void queryViews() throws APIException {
		TopicMessage message = theTopicsTopic.createDeltaMessage();
		message.setHeaders(Introspector.QUERY_VIEWS);
		for (IntrospectorClientView view : theViews.values()) {
			message.putRecord(view.getName(), view.getSelectorString());
		}
		theClient.send(message);
	}
	
	/**
	 * Iterates over a copy, so views opened or closed during a notification don't change the loop.
	 */
	private List<IntrospectorClientView> getViews() {
		return new ArrayList<IntrospectorClientView>(theViews.values());
	}
	
	/**
	 * An exception from one view stops the rest for this client; Introspector catches it per
	 * client.
	 */
	void topicAdded(Topic topic) throws APIException {
		for (IntrospectorClientView view : getViews()) {
			view.topicAdded(topic);
		}
	}
	
	void topicUpdate(Topic topic) throws APIException {
		for (IntrospectorClientView view : getViews()) {
			view.topicUpdate(topic);
		}
	}
	
	void topicRemoved(String topicName) throws APIException {
		for (IntrospectorClientView view : getViews()) {
			view.topicRemoved(topicName);
		}
	}

	@Override
	public String toString() {
		return theClient.toString();
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

    /**
     * @param request message
     * @return True if authenticated.
     */
    public boolean attemptAuthentication(TopicMessage request) throws MessageException {
        // Returns false when the product is unknown, it has no address scheme, or no record
        // matches; the first matching address returns true at once.
        LicensableProduct product = Licensor.getProduct("Introspector");
        
        if (product != null) {
            AddressScheme addressScheme = product.getAddress().getAddressScheme();
            boolean check = (addressScheme != null);
            
            if (check) {
                // Each record is consumed in turn until the request is exhausted.
                while (request.hasRemaining()) { // while we have messages to process
                    Record record = request.nextRecord(); // pick up each record
                
                    // Matchup the message fields with what's in the licence
                    switch (addressScheme.getScheme()) {
                        // Field 0 is skipped, so a three-field record checks only fields 1 and 2.
                        case 0: // IP addresses, from field 1 onwards
                            for (int i = 1; i < record.size(); i++) {
                                String ipAddress = record.getField(i);
                                if (Licensor.productContainsAddress(product, ipAddress)) {
                                    return true; // found a match
                                }
                            }
                            break;
                        case 1: // MAC address in field 0
                            String macAddress = record.getField(0);
                        
                            // An empty MAC field is skipped rather than looked up; scheme values
                            // other than 0 or 1 match nothing.
                            if ((macAddress.length() != 0) && Licensor.productContainsAddress(product, macAddress)) {
                                return true;
                            }
                            break;
                    }
                }
            }
        }
        return false;
    }
}
