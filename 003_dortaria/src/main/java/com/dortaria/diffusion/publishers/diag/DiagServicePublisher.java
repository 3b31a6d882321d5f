package com.dortaria.diffusion.publishers.diag;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.data.service.ServiceException;
import com.dortaria.diffusion.api.data.service.ServiceHandler;
import com.dortaria.diffusion.api.data.service.ServiceRequest;
import com.dortaria.diffusion.api.data.service.ServiceResponse;
import com.dortaria.diffusion.api.data.service.ServiceTopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;

import java.util.concurrent.TimeUnit;

public class DiagServicePublisher extends Publisher
{
	/** topic name */
	public static final String TOPIC = "SERVICE";
	public static final String SYNC_ECHO = "SyncEcho";
	public static final String ASYNC_ECHO = "AsyncEcho";
	
	/**Initial load, create the topic and populate data*/
	@Override
	protected void initialLoad() throws APIException
	{
		// The handler is bound to the service data before the topic is added, so requests reaching
		// the topic have a handler from the start.
		ServiceTopicData data = TopicDataFactory.newServiceData("TestService", new MyServiceHandler());
		TopicMessage serviceData = Publishers.createDeltaMessage(TOPIC, 100);
		serviceData.setHeaders("A", "B");
		serviceData.put("Initial Service Data");
		data.setServiceData(serviceData);
		addTopic(TOPIC, data);
	}
	
	/**Message from a client*/
	protected void messageFromClient(TopicMessage message, Client client)
	{
		Logs.info("MESSAGE FROM " + client + " message=" + message);
	}
	
	/**
	 * Service listener
	 * @see com.dortaria.diffusion.api.data.service.ServiceHandler
	 */
	private class MyServiceHandler implements ServiceHandler
	{
		public ServiceResponse serviceRequest(ServiceRequest request) throws ServiceException
		{
			Logs.info(request.toString());
			
			final String requestType = request.getRequestType();
			final TopicMessage requestMessage = request.getRequestMessage();
			
			// *** SAMPLE OF A SERVICE THAT ANSWERS IMMEDIATELY - EITHER BY RETURNING A 
			//		RESPONSE OBJECT OR BY THROWING A SERVICE EXCEPTION.
			if(SYNC_ECHO.startsWith(requestType))
			{
				try
				{
					final TopicMessage responseMessage = request.createResponseMessage("HO1", "HO2");
					responseMessage.put(requestMessage.asString());
					
					// The request id is read in base 32. For example "5" gives 5 and "a" gives 10,
					// and both fail on purpose. A non-numeric id throws NumberFormatException.
					int reqNum = Integer.parseInt(request.getRequestId(), 32);
					if(reqNum % 5 == 0)
					{
						// This is caught just below and rethrown as the cause of "Sync Service
						// Failed", as is any parse error.
						throw new ServiceException("Throwing a deliberate exception, as reqNum = " + reqNum);
					}
					
					return new ServiceResponse(request, "SR", responseMessage);
				}
				catch(Exception ex)
				{
					throw new ServiceException("Sync Service Failed", ex);
				}
			}

			// *** SAMPLE OF AN ASYNCHRONOUS SERVICE WHERE EACH REQUEST IS EXECUTED 
			//		BY A THREAD. NOTE: SERVICE EXCEPTIONS THAT OCCUR IN THIS FLOW ARE 
			//		 NOT CAUGHT BY APS.  INSTEAD, THEY ARE HANDLED LOCALLY AND REJECTED 
			//		 VIA THE TOPIC DATA FOR THE SERVICE (SEE ASyncRunner IMPLEMENTATION).
			else if(ASYNC_ECHO.startsWith(requestType))
			{
				try
				{
					// The message body is the delay in whole seconds, so "3" replies after three
					// seconds. A non-numeric body is wrapped in "Async Service Failed".
					long delay = Long.parseLong(requestMessage.asString());
					ThreadService.schedule(new AsyncRunner(request), delay, TimeUnit.SECONDS);
					// Returning null sends no reply now. AsyncRunner replies later through the
					// topic data.
					return null;
				}
				catch(Exception ex)
				{
					throw new ServiceException("Async Service Failed", ex);
				}
			}

			// *** FOR ANY OTHER REQUEST TYPE, THROW A SERVICE EXCEPTION.
			else
			{
				throw new ServiceException("Invalid request type " + requestType);
			}
		}
	}

	/**
	 * Asyn runner.
	 */
	private class AsyncRunner implements RunnableTask
	{
		/**
		 * This holds the pending request until the scheduled run, which replies with response type
		 * "AR".
		 */
		private ServiceRequest theAsyncRequest;
		
		private AsyncRunner(ServiceRequest request)
		{
			theAsyncRequest = request;
		}
		
		public void run()
		{
			final TopicMessage requestMessage = theAsyncRequest.getRequestMessage();
			try
			{
				final TopicMessage responseMessage = theAsyncRequest.createResponseMessage("HO1", "HO2");
				responseMessage.put(requestMessage.asString());
				
				//*** SEND THE ASYNC RESPONSE VIA THE TOPIC DATA.
				theAsyncRequest.getTopicData().serviceResponse(new ServiceResponse(theAsyncRequest, "AR", responseMessage));
			}
			catch(Exception ex)
			{
				// No caller is left to catch an exception here, so failures are reported to the
				// client as a service error on the topic data.
				theAsyncRequest.getTopicData().serviceError(theAsyncRequest, "Async Execution Failure", ex);
			}
		}
	}
}
