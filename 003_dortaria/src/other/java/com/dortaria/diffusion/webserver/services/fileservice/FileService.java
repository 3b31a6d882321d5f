package com.dortaria.diffusion.webserver.services.fileservice;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.io.nio.NIOTaskReenter;
import com.dortaria.diffusion.io.nio.NIOTaskResume;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.events.HTTPRequestEvent;
import com.dortaria.diffusion.webserver.WebServerManager;
import com.dortaria.diffusion.webserver.services.WebServerService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A web server service serving files from its virtual hosts
 */
public class FileService implements WebServerService {

    /** Logging */
    private static final Logger LOG = LoggerFactory.getLogger(FileService.class);
    
    /** Cached HTTP 404 response */
    private static ThreadLocal<ByteBuffer> DEFAULT_HTTP_404_RESPONSE = 
            new ThreadLocal<ByteBuffer>() {
				
		// Each thread builds the 404 response once. If generation fails this returns null, and a
		// later rewind in sendDefaultErrorResponse throws.
		@Override
		protected ByteBuffer initialValue() {
			// The 96-byte page fits in 100 bytes; longer text would overflow.
			ByteBuffer buffer = ByteBuffer.allocate(100);
	        try {
	            buffer.put("<html><head><title>Error 404 NOT_FOUND</title></head><body><h2>HTTP ERROR 404</h2></body></html>".getBytes("UTF-8"));
	        } catch (UnsupportedEncodingException ex) {
	            throw new AssertionError("Unable to find UTF-8 encoding!",ex);

	        }
	        // Flip so the body spans only the written bytes.
	        buffer.flip();
	        
	        HTTPResponse response = new HTTPResponse();
	        response.setResponseCode(404);
	        response.setServer();
	        response.setBody(buffer);
	        ByteBuffer responseBuffer = null;
	        try {
				responseBuffer = response.generateResponseBuffer();
			} catch (IOException ex) {
				if(LOG.isWarnEnabled()){
					LOG.warn("{} failed to generate 404 response",this, ex);
				}
			}
	        
	        return responseBuffer;
		}
    	
    };
    
    
    /** The web server name to which we are bound */
    private final String theWebServerName;

    /** The service name */
    private final String theName;
    private final String theDisplayName;

    /** File service configuration */
    private final FileServiceConfig theFileServiceConfig;

    /** Our virtual hosts */
    private ArrayList<VirtualHost> theVirtualHosts;

    
    /**
     * Constructs the file service from the provided configuration.
     */
    public FileService(FileServiceConfig fileServiceConfig) {
    	theWebServerName = fileServiceConfig.getWebServer().getName();
        theName = fileServiceConfig.getName();
        // For example, web server "ws" and service "files" give "ws-files", which is used in
        // toString.
        theDisplayName = theWebServerName + "-" + theName;
        theFileServiceConfig = fileServiceConfig;
        theVirtualHosts = new ArrayList<VirtualHost>();
        loadVirtualHosts();
    }
    
    /**
     * Only hosts whose document root is an existing directory are kept and registered. Others are
     * logged and skipped, so construction does not fail.
     */
    private void loadVirtualHosts() {
    	for(VirtualHostConfig config : theFileServiceConfig.getVirtualHosts()){
    		String host = config.getHost();
    		String vdir =  config.getDocumentRoot();
    		File check = new File(vdir);
    		if(check.isDirectory()) {
    			VirtualHost virtualHostImpl = new VirtualHost(theWebServerName, theName, config);
    			theVirtualHosts.add(virtualHostImpl);
    			WebServerManager.registerVirtualHost(virtualHostImpl);
    			if(LOG.isInfoEnabled()){
        			LOG.info(I18nUtils.getText("WEBSERVER_ADDING_VIRTUAL_HOSTS"),
        			         theName,
        					 host,
        					 vdir);
	            }
    		} else {
    			if(LOG.isWarnEnabled()){
        			LOG.warn(I18nUtils.getText("WEBSERVER_NOT_ADDING_VIRTUAL_HOSTS"),
        			         theName,
        					 host,
        					 vdir);
	            }
    		}
    	}
    }
    
    /**
     * Always true, so this service accepts requests for any URL.
     */
    @Override
    public boolean urlPatternMatches(HTTPRequestImpl request) {
        // Files can be served from any URL
        return true;
    }

    
    @Override
    public NIOTaskControl processRequest(HTTPConnectionHandler connectionHandler, HTTPRequestImpl request){
        
        NIOBufferedChannel channel = request.getChannel();
        
        // If file serving set the channel up for NIO file serving dependent on connection 
        // properties
        channel.setFileServingMode(theFileServiceConfig.getWriteTimeout());

        // Find the appropriate virtual host
        VirtualHost virtualHostImpl;
        // The first virtual host, in configuration order, that claims the request handles it.
        Iterator<VirtualHost> vHostIter = theVirtualHosts.iterator();
        while(vHostIter.hasNext()){
        virtualHostImpl = vHostIter.next();
        if( virtualHostImpl.isRequestForHost(request) ){
        	try {
        		// The event is built only when someone is listening.
        		if(ServerEventManager.hasHTTPRequestListeners()) {
            		ServerEventManager.notify(new HTTPRequestEvent(virtualHostImpl, request));
                }
            	
        		try {
        			virtualHostImpl.processRequest(request);
        		} catch(APIException ex) {
        			// Acceptable exceptions on streaming requests end quietly. Everything else
        			// reaches the outer catch, which logs it and returns null.
        			if(request.isStreaming()) {
        				if(HTTPConstants.isAcceptableException(ex)) {
        					// Acceptable on a streaming request; finishedProcessing is not called
        					return null;
        				}
        			}
        			throw ex;
        		}
        		// Reached only when the host processed the request without an exception.
        		return finishedProcessing(connectionHandler, request);
        	} catch(Exception ex) {
        		if(LOG.isWarnEnabled()){
        			LOG.warn(I18nUtils.getText("WEBSERVER_FILESERVICE_UNABLE_TO_PROCESS_HTTP_REQUEST"),
	                        this,
	                        request,
	                        ex);
	            }
        		return null;
	        }
        }
    }
		// No virtual host matched, so nothing is written here.
		return null;
    }
    
    /**
     * Sends the default error response
     * @param request	The request to write the error response to
     */
    public static void sendDefaultErrorResponse(HTTPRequestImpl request) throws Exception {
       // Rewind so the full cached response is sent again. The limit set at generation is kept.
       ByteBuffer b = DEFAULT_HTTP_404_RESPONSE.get();
       b.rewind();
       request.writeResponse(b);	
    }
    
    /**
     * Handles the finishing of a request
     */
    public static NIOTaskControl finishedProcessing(HTTPConnectionHandler connectionHandler, HTTPRequestImpl request){
        
        // A closed channel needs no further task.
        if( request.isChannelClosed()) {
            return null;
        }
        
        //Check if there is still data to be read in the buffer
        ByteBuffer buffer = request.getChannel().getInputBuffer();
        // Leftover bytes are the start of a pipelined request. Compact then flip leaves exactly
        // those bytes, from position 0, ready to parse on re-entry.
        if(buffer.hasRemaining()) {						
        
            //Remove all processed data from the buffer
        	buffer.compact();
            
        	//More data to be read from the buffer get ready to read it
            buffer.flip();	
            return new NIOTaskReenter();

        } else if( request.isKeepAlive()) {
            
            //No more data to be read from the buffer
            buffer.clear();
            // On keep-alive with nothing left, the cleared buffer waits for the next request.
            // Otherwise null ends the connection's task.
            return new NIOTaskResume();
        }
        return null;
    }

    @Override
    public String toString(){
        return "FileService " + theDisplayName;
    }

    /**
     * Override default maximum inbound request size.
     * 
     * @see WebServerService#getMaxInboundRequestSize()
     */
    @Override
    public int getMaxInboundRequestSize() {
    	// Requests are limited by the server's maximum message size rather than the service
    	// default.
    	return DiffusionVM.INSTANCE.getMaximumMessageSize();
    }

}
