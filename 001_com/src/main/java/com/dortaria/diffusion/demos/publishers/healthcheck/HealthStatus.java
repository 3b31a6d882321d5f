package com.dortaria.diffusion.demos.publishers.healthcheck;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A publisher that simulates multiple patient health vitals.
 */
public class HealthStatus
    extends Publisher
    implements
    RunnableTask
{
    /**
     * This is the parent topic's name, and subscription compares against it to tell the parent
     * from a patient's child topic.
     */
    private final static String TOPIC = "HealthStatus";
    private Topic theParentTopic;

    private Vector<Patient> thePatients;

    private ScheduledFuture<?> theFuture = null;
    /**
     * This is the time in milliseconds between update rounds, used as both the first delay and the
     * period.
     */
    private final static long UPDATE_FREQUENCY = 2000;

    @Override
    protected void initialLoad() throws APIException
    {
        thePatients = new Vector<Patient>();

        //
        // Get the parent topic to attach the child patient topics to.
        //
        theParentTopic = getTopic(TOPIC);

        //
        // Create the patients
        //

        thePatients.add(new Patient("Coleman_P", "A1-m52-h172-w77"));
        thePatients.add(new Patient("Forrest_L", "A7-m63-h166-w68"));
        thePatients.add(new Patient("Anderson_M", "B5-m71-h179-w81"));
        thePatients.add (new Patient("Smith_G","A3-m54-h166-w72"));

        //
        // Add a topic for each patient as a subtopic of the main parent topic.
        //
        for(Patient patient : thePatients)
        {
            // Each child topic is named by patient ID, so IDs must be unique under the parent.
            Topic childTopic = addTopic(patient.getPatientID(), theParentTopic);

            // Attach the patient to its new child topic.
            patient.setTopic(childTopic);
        }
    }  // initialLoad[]


    /**
     * @{inheritDoc}
     */
    @Override
    protected void subscription(Client client, Topic topic, boolean loaded)
        throws APIException
    {
        //
        // If this was a subscription to the super topic then generate a message with all the fields of the child topics.
        // Otherwise send the load for the patient topic that was subscribed to.
        //

        TopicMessage loadMessage = topic.createLoadMessage();

        // For the parent topic the load lists every patient ID and is sent only to the subscribing
        // client.
        if(topic.getName().equals(TOPIC))
        {
            for (Patient patients : thePatients)
            {
                loadMessage.putFields(patients.getPatientID());
            }

            client.send(loadMessage);
        }
        else
        {
            // This relies on setTopic having attached the patient during initialLoad. A child
            // topic with no Patient attached would fail this cast.
            Patient patient = (Patient)topic.attachment();
            patient.sendLoad(client);
        }
    }


    /**
     * @{inheritDoc}
     */
    @Override
    protected boolean isStoppable()
    {
        return true;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void publisherStopped() throws APIException
    {
        // Passing false lets a round already running finish rather than interrupting it. theFuture
        // is only set once publisherStarted has run.
        theFuture.cancel(false);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void publisherStarted() throws APIException
    {
        // The first round runs after one period and then every 2000 ms.
        theFuture = ThreadService.scheduleBackgroundTask(this, UPDATE_FREQUENCY, UPDATE_FREQUENCY, TimeUnit.MILLISECONDS, true);
    }


    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void run()
    {
        // Update and publish the patient messages
        for(Patient patient : thePatients)
        {
            // Patients are updated one after another on the background thread, and each publishes
            // its own delta.
            patient.sendUpdate();
        }
    }
}
