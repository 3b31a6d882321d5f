package com.dortaria.diffusion.demos.publishers.chart;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.SimpleTopicLoader;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Publishes a set of chart values, replaced with random values on a schedule.
 *
 * <h3>Output</h3>
 *
 *   A stream of updates with the chart values.
 * <table border="0" cellspacing="0" cellpadding="3">
 *    <tr>
 *      <th>Topic</th>
 *      <td>"Chart"</td>
 *    </tr>
 *    <tr>
 *      <th>Fields</th>
 *      <td>
 *          &lt;index&gt;, &lt;value&gt;
 *      </td>
 *    </tr>
 *    <tr>
 *      <td></td>
 *      <td>One record per chart value</td>
 *    </tr>
 * </table>
 *
 * <p>
 * Also implements RunnableTask to provide a scheduled update of the topic
 * values.
 */
public final class ChartPublisher extends Publisher implements RunnableTask {

    //The topic to publish value changes for
    private static final String TOPIC = "Chart";
    private Topic theTopic;

    //A randomizer to generate new values
    private Random random = new Random();

    //Delay in milliseconds of the update task, and the scheduled task for cancellation
    private static final int DELAY = 3000;
    private ScheduledFuture<?> theFuture = null;

    //The chart values
    private Vector<Integer> theValues;

    protected void initialLoad() throws APIException {
        //Get the topic, adding it if it doesn't exist
        theTopic = getTopic(TOPIC);
        if (theTopic == null) {
            theTopic = addTopic(TOPIC);
        }

        //Initialize the state with the starting values
        theValues = new Vector<Integer>();
        theValues.add(new Integer(100));
        theValues.add(new Integer(150));
        theValues.add(new Integer(50));
        theValues.add(new Integer(200));
        theValues.add(new Integer(75));

        //Register a topic loader to populate any new subscriptions with the current state.
        addTopicLoader(new SimpleTopicLoader() {
            protected void populateMessage(TopicMessage message) throws APIException {
                addStateToMessage(message);
            }
        }, TOPIC);
    }

    //Called as part of normal start of the publisher.
    //Start the value update task.
    protected void publisherStarted() throws APIException {
        theFuture = ThreadService.scheduleBackgroundTask(this, DELAY, DELAY, TimeUnit.MILLISECONDS, true);
    }

    //Required by the interface RunnableTask - when the task is executed, update the state and publish if there is a subscriber.
    public void run() {
        updateState();
        if (theTopic.getCurrentNumberOfSubscribers() > 0) {
            try {
                final TopicMessage deltaMessage = theTopic.createDeltaMessage();
                addStateToMessage(deltaMessage);
                publishMessage(deltaMessage);
            } catch (Exception ex) {
                getLogger().warning("Publish failed", ex);
            }
        }
    }

    private void addStateToMessage(final TopicMessage message) throws APIException {
        final int size = theValues.size();
        for (int i = 0; i < size; i++) {
            message.putRecord(Integer.toString(i), theValues.get(i).toString());
        }
    }

    private void updateState() {
        for (int i = 0; i < theValues.size(); i++) {
            theValues.set(i, new Integer(random.nextInt(200)));
        }
    }

    //Called when the publisher is notified that it should stop, cancel the timer.
    protected void publisherStopped() {
        if (theFuture != null) {
            theFuture.cancel(false);
        }
    }

}
