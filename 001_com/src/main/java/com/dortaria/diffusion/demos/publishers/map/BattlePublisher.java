package com.dortaria.diffusion.demos.publishers.map;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.message.TopicMessageComparator;
import com.dortaria.diffusion.api.message.TopicMessageComparators;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The Battle Publisher is a sample Publisher used to show features of the
 * Diffusion API. With this publisher, clients can get a live battlefield view,
 * which is constantly updated as new information is received from a simulated
 * model of the world.
 */
public class BattlePublisher extends Publisher implements RunnableTask {

  private static final String TOPIC = "Battle";
  private Topic theTopic;
  private HashMap<String, MapIcon> theMapSymbols;

  private ScheduledFuture<?> theFuture = null;
  /**
   * Update interval in tenths of a second; the initial 9 gives one battlefield update every 900
   * ms.
   */
  private int theFrequency = 9;

  /**
   * delta comparator - Two MapSymbol messages are treated as equal when their
   * whole content matches. The net effect is that messages sent
   * to clients could be coalesced when sitting in the output message queue.
   */
  static TopicMessageComparator MESSAGE_COMPARATOR = new TopicMessageComparator() {

    @Override
    protected boolean equalsTopicMessage(TopicMessage message1, TopicMessage message2) {

      // The whole content is compared, so a batched message carrying several symbols is only
      // coalesced with an identical one.
      try {
        // Compare the full content of each message.
        if (!message1.asString().equals(message2.asString())) {
          return false;
        }
      } catch (Throwable e) {
        // An exception indicates an error in the message content - do not
        // coalesce the messages.
        return false;
      }

      return true;
    }
  };

  /**
   * The symbol map must be filled before changeFrequency schedules run, because run iterates it.
   */
  @Override
  protected void initialLoad() throws APIException {
    // Find the publishers topic.
    theTopic = getTopic(TOPIC);

    // If no topic found, create a new topic
    if (theTopic == null) {
      theTopic = addTopic(TOPIC);
    }

    // Set the delta comparator for the publishers topic.
    TopicMessageComparators.setComparator(theTopic.getName(), MESSAGE_COMPARATOR);

    // initialise the MapSymbol maps
    theMapSymbols = new HashMap<String, MapIcon>();
    // create the starting MapSymbol map.
    buildBattleField();
    // start publishing battlefield updates at initial frequency
    changeFrequency();

  }

  /**
   * A subscription client has just subscribed to the topic. Send them the
   * initial Map positions and the current update frequency.
   */
  @Override
  protected void subscription(Client client, Topic topic, boolean loaded) throws APIException {
    // send the initial load message and current frequency at which positions
    // are
    // changing
    if (!loaded) {

      // Create a Topic load message, adding a record for each MapSymbol.
      TopicMessage message = topic.createLoadMessage();
      // One record per symbol holding id, image, name, x and y, so a new subscriber can draw the
      // whole field at once.
      for (MapIcon icon : theMapSymbols.values()) {
        message.putRecords(icon.getITLRecord());
      }
      // Sent only when the topic has not already been loaded for this client.
      client.send(message);
      // send current frequency of map updates
      TopicMessage freqMessage = topic.createDeltaMessage();
      // Same layout as a client frequency change: header field _F, then the interval that
      // messageFromClient parses.
      freqMessage.putFields("_F", Integer.toString(theFrequency));
      client.send(freqMessage);

    }
  }

  /**
   * Deal with messages from client. The control messages from the client deal
   * with changing the interval at which MapSymbols move and resetting the
   * battlefield; any other message is treated as a symbol position update.
   */
  @Override
  protected void messageFromClient(TopicMessage message, Client client) throws APIException {

    // check to see if the frequency of updates from the publisher topic
    // is being changed
    if (message.asString().startsWith("_F")) {
      // The message is forwarded to other clients only after its value is parsed and range
      // checked.
      try {
        // get the new frequency of updates from the client message and adjust
        // the topic updates frequency.
        message.nextField();
        // The first field is the _F header and is skipped; the second holds the new interval.
        int frequency = Integer.parseInt(message.nextField());
        // The upper limit keeps frequency * 100 in changeFrequency within int range: 21474836 *
        // 100 = 2147483600. Zero or negative values are rejected.
        if (frequency <= 0 || frequency > Integer.MAX_VALUE / 100) {
          throw new IllegalArgumentException("Frequency out of range: " + frequency);
        }
        theFrequency = frequency;
        changeFrequency();
      } catch (Exception ex) {
        // A missing, unparsable or out-of-range value leaves theFrequency and the current schedule
        // as they were.
        getLogger().warning("Battle: Unable to change frequency", ex);
        return;
      }

      // publish _F message to all other subscription clients indicating the
      // frequency of battlefield updates is changing.
      publishExclusiveMessage(message, client);

      // Control messages never reach the position-update path below.
      return;

    }

    // check if symbols are being reset
    if (message.asString().startsWith("_R")) {

      // iterate through all Map Symbols sending out a notification update
      // of a new location
      TopicMessage resetMessage = theTopic.createDeltaMessage();
      // Every symbol is reset and included, even ones already at their start, so all clients
      // realign to the same positions.
      for (MapIcon icon : theMapSymbols.values()) {
        icon.reset();
        resetMessage.putRecords(icon.getDeltaRecord());
      }

      // send the reset message to all subscription clients.
      publishMessage(resetMessage);

      return;
    }

    // Check if any symbol position is being updated and MapSymbols are being
    // updated.
    TopicMessage returnMessage = updateSymbols(message);
    // A null result means an unknown id or unreadable content; nothing is published then.
    if (returnMessage != null) {
      publishMessage(returnMessage);

    }

  }

  /**
   * Process a positional update sent to server by client.
   * 
   * @param message the message to process
   * @return the message to sent to clients, or null if nothing was updated
   */
  private TopicMessage updateSymbols(TopicMessage message) {
    try {
      // Expected field order is id, x, y, the same layout as getDeltaRecord.
      String id = message.nextField();
      String x = message.nextField();
      String y = message.nextField();

      getLogger().advice("id : " + id + " x " + x + " y " + y);

      // check if a symbol has an update to its location
      MapIcon icon = theMapSymbols.get(id);

      // Map keys are the generated ids from getID, not the names such as Air1, so updates naming a
      // symbol that way are ignored.
      if (icon == null) {
        return null;
      }

      // setX and setY silently drop coordinates outside the icon bounds, yet the current position
      // is still published.
      icon.setX(Integer.parseInt(x));
      icon.setY(Integer.parseInt(y));

      // build update message and add updated
      // MapSymbol
      // details to the message
      TopicMessage returnMessage = theTopic.createDeltaMessage();
      returnMessage.putRecords(icon.getDeltaRecord());

      // return update message, updated MapSymbol positions.
      return returnMessage;

    } catch (Exception ex) {
      // message content could not be processed.
      getLogger().warning("BattleField: Can't process " + message, ex);
      return null;
    }

  }

  /**
   * A small collection of pre-constructed MapSymbols.
   */
  private void buildBattleField() {
    // Air
    AirIcon airIcon = new AirIcon("Air1", "unknown_air", 20, 800);
    // Keyed by generated id, so the repeated "Ground1" below still produces two separate entries.
    theMapSymbols.put(airIcon.getID(), airIcon);
    airIcon = new AirIcon("Air2", "friend_air", 200, 200);
    theMapSymbols.put(airIcon.getID(), airIcon);
    airIcon = new AirIcon("Air3", "hostile_air", 300, 600);
    theMapSymbols.put(airIcon.getID(), airIcon);
    airIcon = new AirIcon("Air4", "neutral_air", 800, 800);
    theMapSymbols.put(airIcon.getID(), airIcon);
    // Ground
    GroundIcon groundIcon = new GroundIcon("Ground1", "friend_ground", 500, 600);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground1", "friend_ground", 500, 600);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground10", "friend_ground", 500, 600);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground11", "friend_ground", 500, 600);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground12", "friend_ground", 500, 600);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground13", "hostile_ground", 800, 500);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground3", "neutral_ground", 800, 450);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground7", "neutral_ground", 800, 450);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground8", "neutral_ground", 800, 450);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground9", "neutral_ground", 800, 450);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground4", "hostile_ground", 800, 500);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground5", "hostile_ground", 800, 500);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground6", "hostile_ground", 800, 500);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground14", "unknown_ground", 450, 250);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground15", "unknown_ground", 450, 250);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    groundIcon = new GroundIcon("Ground16", "unknown_ground", 450, 250);
    theMapSymbols.put(groundIcon.getID(), groundIcon);
    // Surface
    SeaSurface seaSurface = new SeaSurface("Sea1", "friend_surface", 20, 80);
    theMapSymbols.put(seaSurface.getID(), seaSurface);
    seaSurface = new SeaSurface("Sea2", "friend_surface", 80, 300);
    theMapSymbols.put(seaSurface.getID(), seaSurface);
    seaSurface = new SeaSurface("Sea3", "friend_surface", 80, 800);
    theMapSymbols.put(seaSurface.getID(), seaSurface);
    // Subsurface
    SubSurface subsurface = new SubSurface("Sub1", "unknown_sub", 77, 804);
    theMapSymbols.put(subsurface.getID(), subsurface);
    subsurface = new SubSurface("Sub2", "friend_sub", 20, 21);
    theMapSymbols.put(subsurface.getID(), subsurface);

  }

  /**
   * Set the rate at which battle field updates are pushed to clients.
   * 
   * @throws APIException if the update task cannot be scheduled
   */
  synchronized void changeFrequency() throws APIException {
    // Cancel the current job if one is running.
    if (theFuture != null) {
      // changeFrequency is synchronized so two concurrent calls cannot both replace the same
      // future and leave two schedules running. cancel(true) may interrupt a run in progress.
      theFuture.cancel(true);
    }

    // Schedule the publisher thread, to run every theFrequency * 100ms
    int freq = theFrequency * 100;
    // The first run comes one full interval after scheduling; with frequency 9 it waits 900 ms,
    // then repeats every 900 ms.
    theFuture = ThreadService.scheduleBackgroundTask(this, freq, freq, TimeUnit.MILLISECONDS, true);

  }

  @Override
  public void run() {
    try {

      // Load a single delta message
      TopicMessage message = theTopic.createDeltaMessage();
      boolean update = false;
      // All symbols that moved this tick are batched into a single delta message.
      for (MapIcon icon : theMapSymbols.values()) {
        Record record = icon.updateState();
        if (record != null) {
          // the state was updated
          update = true;
          // add the MapSymbol update to the message.
          message.putRecords(record);
        }
      }
      if (update) {
        // only send message to clients if updated required.
        publishMessage(message);
      }
    } catch (APIException ex) {
      getLogger().advice("Unable to process message : Battle");
    }
  }

  @Override
  protected boolean isStoppable() {
    // allow this publisher to be stopped.
    return true;
  }

  @Override
  protected void publisherStopped() throws APIException {
    // cancel(false) lets a run already in progress finish rather than interrupting it.
    theFuture.cancel(false);

  }

}
