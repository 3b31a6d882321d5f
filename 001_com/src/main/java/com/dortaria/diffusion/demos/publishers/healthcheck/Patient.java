package com.dortaria.diffusion.demos.publishers.healthcheck;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.logs.Logs;

/**
 * A class modeling a patient's vitals and supporting both creating a load message for the patient's vitals and also generating
 * delta messages each time a vital update occurs.
 */
public class Patient
{
    private String thePatientID;
    private MinMaxDouble thePulseRate;
    private BloodPressure theBloodPressure;
    private long theLastTimeChanged;
    private MinMaxDouble theTemp;
    private String theBedLocation;
    private Topic theTopic;

    public Patient (String patientID, String bedLocation)
    {

        thePatientID = patientID;
        theBedLocation = bedLocation;
        // This starts as the construction time and is refreshed after each update.
        theLastTimeChanged = TimeService.getCurrentTimeMillis();

        // Pulse and Temp are MinMaxDouble subclasses whose toString formats the current value.
        thePulseRate = new Pulse();
        theTemp = new Temp();
        theBloodPressure = new BloodPressure();
    }


    /**
     * @return the patients ID
     */
    public String getPatientID( )
    {
        return thePatientID;
    }

    /**
     * @return the last update time as a string
     */
    public String getTime()
    {
        return Utils.formatTime( theLastTimeChanged );
    }

    /**
     * @param topic the topic for this patient
     */
    public void setTopic( Topic topic )
    {
        // setTopic must be called before sendLoad or sendUpdate, or theTopic is null.
        theTopic = topic;
        // attach this patient as the topic attachment to allow for subscriptions on the patient topic to send the load message.
        theTopic.attach( this );
    }

    /**
     * Build a load message based on the current vital values and send it to the subscribed client.
     *
     * This is called when new clients/topics subscribe to the associated topic.
     *
     * @param client
     * The client that should be recieve the load message.
     */
    public void sendLoad( Client client )
    {
        try
        {
            //     Create a load message
            TopicMessage loadMessage = theTopic.createLoadMessage( );
            // Set the vitals
            loadMessage.putFields( thePatientID , theBedLocation );
            // The field order is ID, bed, then blood pressure, pulse and temperature. Deltas carry
            // only the last three, in the same order.
            loadMessage.putFields( theBloodPressure.toString( ) , thePulseRate.toString( ) , theTemp.toString( ) );
            client.send( loadMessage );
        }
        catch ( APIException e )
        {
            // On failure the warning is logged and this client gets no load message.
            Logs.getLogger( ).warning( "Unable to publish message", e );
        }

    }

    /**
     * Update the vitals and also publish and delta message with those vitals.
     */
    public void sendUpdate()
    {
        // Update the vitals
        thePulseRate.update();
        // The vitals change even if publishing below fails.
        theTemp.update();
        theBloodPressure.update();

        // The last changed time is set after this block whether or not the publish succeeds.
        try
        {
            //
            // Create a delta message
            TopicMessage deltaMessage = theTopic.createDeltaMessage( );

            //
            // Set the vitals on the message
            deltaMessage.putFields(theBloodPressure.toString( ) ,thePulseRate.toString( ), theTemp.toString());

            //  publish the message.
            Publishers.getPublisherForTopic(theTopic).publishMessage(deltaMessage);
        }
        catch ( APIException apie )
        {
            // Only the patient ID is logged here, not the exception.
            Logs.getLogger( ).warning( "Unable to publish delta for patient "+ thePatientID);
        }

        // Update the last changed time
        theLastTimeChanged = TimeService.getCurrentTimeMillis();
    }

}
