/*
 * Server side of a multiplayer plane game, run as a Publisher that is also a scheduled task.
 * initialLoad builds an eight-seat player record topic plus bullet, cloud and powerup topics, then
 * schedules run every GAME_SPEED_MS. Client command messages register, steer or fire through
 * messageFromClient. Each run advances bullets, players and timers, writes every seat, resolves
 * collisions and publishes deltas, then updates clouds and powerups. Shared state is the player
 * map and the per-client bullet lists, both keyed by client ID, and the seat records, where a
 * blank clientID marks a free seat.
 */
package com.dortaria.diffusion.demos.publishers.dogfight;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.ConflationPolicyConfig;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.api.data.record.RecordTopicData;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DogfightPublisher extends Publisher implements RunnableTask
{
  // constants to control game play
  public static final int MAX_NUM_PLAYERS = 8;
  public static final int ARENA_WIDTH = 1024;
  public static final int ARENA_HEIGHT = 768;

  // milliseconds between serverside frames
  public static final long GAME_SPEED_MS = 20;
  /**
   * Directions are whole steps out of 48, so one step is 7.5 degrees; they are turned into radians
   * only when written to the player records.
   */
  public static final int ROTATION_STEPS = 48;
  /**
   * F raises speed by 1 up to this value, and S lowers it by 1 but never below 1.
   */
  public static final int MAX_SPEED = 3;
  /**
   * In milliseconds; set on respawn and by powerups, and damagePlayer ignores any player whose
   * invulnerability is above zero.
   */
  public static final long INVULNERABILITY_TIME = 5000;
  /**
   * Health below zero, not zero, means dead: from 5, six bullet hits reach -1, while one collision
   * of 6 also gives -1.
   */
  public static final int INITIAL_HEALTH = 5;
  public static final int BULLET_DAMAGE = 1;
  public static final int COLLISION_DAMAGE = 6;
  /**
   * Counted down by 20 per frame in run, so a dead player waits 250 frames before getting health
   * and invulnerability back.
   */
  public static final long RESPAWN_TIME = 5000;
  /**
   * Also counted down 20 per frame, so a bullet lives 250 frames.
   */
  public static final long INITIAL_BULLET_AGE = 5000;
  
  /**
   * Compared with a player's list size before adding; the triple-shot weapon uses three times this
   * value.
   */
  public static final int MAX_NUMBER_BULLETS = 10;
  public static final int MAX_NUMBER_CLOUDS = 20;
  public static final int MAX_NUMBER_POWERUPS = 10;
  
  public static final long POWERUP_AGE = 10000;
  /**
   * How long the triple-shot weapon lasts before run resets the weapon to style 1.
   */
  public static final long POWERUP_EFFECT_AGE = 5000;
  
  
  // Topic names
  public static final String BASE_TOPIC = "dogfight";
  /**
   * Only the command topic receives client input; the other topics carry game state out.
   */
  public static final String COMMAND_TOPIC = "dogfight/command";
  public static final String PLAYER_TOPIC = "dogfight/players";
  public static final String BULLET_TOPIC = "dogfight/bullets";
  public static final String CLOUD_TOPIC = "dogfight/clouds";
  public static final String POWERUP_TOPIC = "dogfight/powerups";
  
  private MMessage thePlayerMetadata = null;
  /**
   * Keyed by client ID; run and collisionDetection read it, while registerPlayer and removePlayer
   * change it.
   */
  private Map<String, Player> thePlayers = new ConcurrentHashMap<String, Player>();
  /**
   * A plain HashMap from client ID to that client's live bullets; every access to it in this class
   * is inside synchronized (theBullets).
   */
  private Map<String, List<Bullet>> theBullets = new HashMap<String, List<Bullet>>();
  /**
   * Accessed only within synchronized (theClouds) in run.
   */
  private List<Cloud> theClouds = new ArrayList<Cloud>();
  /**
   * Accessed within synchronized (thePowerups), both in run and in collisionDetection.
   */
  private List<Powerup> thePowerups = new ArrayList<Powerup>();
  
  /**
   * Remember whether the previous frame published bullets or powerups, so that exactly one empty
   * delta goes out after the last one disappears.
   */
  private boolean bulletsLastFrame = false;
  private boolean powerupsLastFrame = false;
  
  // topic objects
  private Topic theCommandTopic;
  private Topic thePlayerTopic;
  private Topic theBulletTopic;
  private Topic theCloudTopic;
  private Topic thePowerupTopic;
  
  /**
   * Order matters: the metadata must exist before the record data built from it, and the topics
   * must exist before the conflation settings name them and before the scheduled run reads
   * thePlayerTopic.
   */
  protected void initialLoad() throws APIException
  {
    // create the player metadata
    thePlayerMetadata = MetadataFactory.newMetadata("player", TopicDataType.RECORD);
    addPlayerRecord();
    
    // create the actual player data
    RecordTopicData playerData = TopicDataFactory.newRecordData(thePlayerMetadata);
    
    // create all the topics
    theCommandTopic = addTopic(COMMAND_TOPIC);
    // Only the player topic carries structured record data; the others get plain delta messages
    // built each frame.
    thePlayerTopic = addTopic(PLAYER_TOPIC, playerData);
    theBulletTopic = addTopic(BULLET_TOPIC);
    theCloudTopic = addTopic(CLOUD_TOPIC);
    thePowerupTopic = addTopic(POWERUP_TOPIC);
    
    // conflate the game topics
    ConflationConfig conflation = ConfigManager.getConfig().getConflation();
    
    // One APPEND-mode policy is shared by the four game topics; the command topic is not
    // conflated.
    conflation.addPolicy("ConflationPolicy", ConflationPolicyConfig.Mode.APPEND);
    conflation.setTopicPolicy(PLAYER_TOPIC, "ConflationPolicy");
    conflation.setTopicPolicy(BULLET_TOPIC, "ConflationPolicy");
    conflation.setTopicPolicy(CLOUD_TOPIC, "ConflationPolicy");
    conflation.setTopicPolicy(POWERUP_TOPIC, "ConflationPolicy");
    
    Publishers.addEventListener(new DogfightClientListener(this));
    
    // Hands this object to ThreadService with GAME_SPEED_MS in milliseconds, which drives run once
    // per frame.
    ThreadService.schedule(this, 0, GAME_SPEED_MS,TimeUnit.MILLISECONDS, false);
  }
  
  private MRecord addPlayerRecord() throws APIException
  {
    // Declared with a multiplicity of 8 to 8, matching MAX_NUM_PLAYERS; registerPlayer and
    // removePlayer treat these records as seats found by index.
    MRecord record = thePlayerMetadata.addRecord("player", new Multiplicity(8, 8));
    record.addField("clientID", MDataType.STRING);
    record.addField("name", MDataType.STRING);
    // Positions, health, invulnerability, score and weapon travel as integer strings, while speed
    // and direction (in radians) travel as decimal strings.
    record.addField("x", MDataType.INTEGER_STRING);
    record.addField("y", MDataType.INTEGER_STRING);
    record.addField("speed", MDataType.DECIMAL_STRING);    
    record.addField("direction", MDataType.DECIMAL_STRING);    
    record.addField("health", MDataType.INTEGER_STRING);    
    record.addField("invulnerability", MDataType.INTEGER_STRING);  
    record.addField("score", MDataType.INTEGER_STRING);
    record.addField("weapon", MDataType.INTEGER_STRING);
    record.addField("weaponEffectAge", MDataType.INTEGER_STRING);  
    
    return record;
  }
  
  /**
   * When a client subscribes to the player topic, it alone is sent the topic's full load message
   * so it sees every seat at once; for other topics this method does nothing.
   */
  protected void subscription(Client client, Topic topic, boolean loaded) throws APIException
  {
    if (topic.getName().equals(PLAYER_TOPIC))
    {
      Logs.finest(this, "new player");
      if (topic.hasData())
      {
        Logs.finest(this, "has data");
      }
      RecordTopicData playerData = (RecordTopicData)topic.getData();
      TopicMessage load = playerData.getLoadMessage();
      client.send(load);
      Logs.finest(this, "record count = " + playerData.getState().size());
    }

  }
  
  /**
   * Messages on an unknown topic cause the client to be closed. On the command topic, header 0
   * chooses R to register, M to move or B to fire; other headers and other known topics are
   * ignored.
   */
  protected void messageFromClient(TopicMessage message, Client client)
  {
    // find out which topic this message is for
    Topic topic = getTopic(message.getTopicName());
    if (topic == null)
    {
      Logs.warning(this, "Received message from client " + client.getClientID() +
          " on unknown topic " + message.getTopicName());
      client.close();
      return;
    }
    if (message.getTopicName().equals(COMMAND_TOPIC))
    {
      if (message.getHeader(0).equals("R"))
      {
        registerPlayer(message, client);
      }
      if (message.getHeader(0).equals("M"))
      {
        movePlayer(message, client);
      }
      if (message.getHeader(0).equals("B"))
      {
        createBullet(client);
      }      
    }

  }

  /**
   * Seats the client in the first record whose clientID is blank, using the message payload as the
   * player's name. All edits happen between startUpdate and endUpdate so they form one update.
   */
  private void registerPlayer(TopicMessage message, Client client)
  {
    RecordTopicData data = (RecordTopicData)thePlayerTopic.getData();
    try
    {

      data.startUpdate();
      List<Record> players = data.getState();
      // A repeat registration returns here; finally still closes the update, and the load below is
      // not published.
      if (thePlayers.containsKey(client.getClientID()))
      {
        return;
      }
      // If all eight seats are taken, the loop ends without adding a player, yet the load message
      // below is still published.
      for (int i=0; i<players.size(); i++)
      {
        if (((Record)players.get(i)).getField("clientID").equals(""))
        {
          Logs.finest(this, "DOGFIGHT: Added new client " + client.getClientID() + 
            " at position " + i);
          Player player = new Player(client.getClientID(), message.asString());
          thePlayers.put(client.getClientID(), player);
          
          data.update("player", i, "clientID", new Object[] { player.getClientID() });
          data.update("player", i, "name", new Object[] { player.getName() });
          data.update("player", i, "x", new Object[] { (int)player.getX() });
          data.update("player", i, "y", new Object[] { (int)player.getY() });
          data.update("player", i, "speed", new Object[] { player.getSpeed() });
          // Converts steps to radians: direction 12 gives 2π·12/48 = π/2, about 1.571.
          data.update("player", i, "direction", new Object[] { 
            (((2 * Math.PI) * (player.getDirection() / (double)ROTATION_STEPS))) });
          // Health is written from INITIAL_HEALTH here, not read from the Player object.
          data.update("player", i, "health", new Object[] { INITIAL_HEALTH });
          data.update("player", i, "invulnerability", new Object[] { player.getInvulnerability() });
          data.update("player", i, "score", new Object[] { player.getScore() });
          data.update("player", i, "weapon", new Object[] { player.getWeaponStyle() });
          data.update("player", i, "weaponEffectAge", new Object[] { (int)player.getWeaponEffectAge() });
          
          break;
        }
      }
    }
    catch (APIException  e)
    {
      e.printStackTrace();
    }
    finally
    {
      data.endUpdate();
    }       
    try
    {
      // After a registration, the full load message, not a delta, is published so every subscriber
      // gets the whole roster.
      TopicMessage playerLoad = data.getLoadMessage();
      Logs.finest(this, "DOGFIGHT: Sending player load: " + playerLoad.asString());
      publishMessage(playerLoad);
      Logs.finest(this, "DOGFIGHT: Sent player load");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Called when a client closes. It drops the Player from the map, then blanks the matching seat's
   * clientID, name, score and health and resets weapon to 1 and weaponEffectAge to 0; x, y, speed
   * and direction are left as they were.
   */
  protected void removePlayer(String clientID)
  {
    synchronized (thePlayers)
    {
      Player player = (Player)thePlayers.get(clientID);
      
      if (player != null)
      {
        Logs.finest(this, "DOGFIGHT: Removing client " + clientID);
        thePlayers.remove(clientID);
      }
  
      // The seat search runs even when no Player was found in the map, so a seat still holding
      // this ID is freed.
      RecordTopicData playerData = (RecordTopicData)thePlayerTopic.getData();
      
      try
      {
        playerData.startUpdate();
        List<Record> players = playerData.getState();
        for (int i=0; i<players.size(); i++)
        {
          if (((Record)players.get(i)).getField("clientID").equals(clientID))
          {
            // update player to show empty
            playerData.update("player", i, "clientID", new Object[] { "" });
            playerData.update("player", i, "name", new Object[] { "" });
            playerData.update("player", i, "score", new Object[] { 0 });
            playerData.update("player", i, "health", new Object[] { 0 });
            playerData.update("player", i, "weapon", new Object[] { 1 });
            playerData.update("player", i, "weaponEffectAge", new Object[] { 0 });
            
            break;
          }
        }
      }
      catch (APIException  ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        playerData.endUpdate();
      }
    }
    // delete bullets for player
    synchronized (theBullets)
    {
      // Once the list is gone, run no longer moves or publishes this client's bullets.
      List<Bullet> bullets = (List<Bullet>)theBullets.get(clientID);
      if (bullets != null)
      {
        theBullets.remove(clientID);
      }
    }
  }
  
  /**
   * Unknown clients are closed, and dead players (health below zero) are ignored. The payload F or
   * S changes speed by one within 1 to MAX_SPEED; L, R and RS set the rotation, which stays in
   * force until RS or death resets it to 0.
   */
  private void movePlayer(TopicMessage message, Client client)
  {
    Player player = thePlayers.get(client.getClientID());
    if (player == null)
    {
      Logs.warning(this, "Couldn't find player for client " + client.getClientID());
      client.close();
      return;
    }
    // ignore if player health is < 0, waiting to respawn
    if (player.getHealth() < 0)
    {
      return;    
    }
    try
    {
      String payload = message.asString();
      if (payload.equals("F"))
      {
        if (player.getSpeed() < MAX_SPEED)
        {
          // For example, speed 1 becomes 2, then 3, and further F commands leave it at 3.
          player.setSpeed(player.getSpeed() + 1);
        }
        return;
      }
      if (payload.equals("S"))
      {
        if (player.getSpeed() > 1)
        {
          player.setSpeed(player.getSpeed() - 1);
        }
        return;
      }      
      if (payload.equals("L"))
      {
        player.setRotatingDirection(-1);
        return;
      }      
      if (payload.equals("R"))
      {
        player.setRotatingDirection(1);
        return;
      }              
      if (payload.equals("RS"))
      {
        player.setRotatingDirection(0);
        return;
      }              

    }
    catch (MessageException e)
    {
      Logs.warning(this, "Unable to read movement message", e);
      return;
    }
  }
  
  /**
   * Fires according to the player's weapon style and ignores a null client, an unknown player or a
   * dead one. The bullet list is created on first use; any weapon style other than 0, 1, 3 or 4
   * adds nothing.
   */
  private void createBullet(Client client)
  {
    if (client == null)
    {
      return;
    }
    Player player = (Player)thePlayers.get(client.getClientID());
    // ignore if there is no such player or its health is < 0, waiting to respawn
    if (player == null || player.getHealth() < 0)
    {
      return;    
    }
    synchronized (theBullets)
    {
      List<Bullet> playerBullets = theBullets.get(client.getClientID());
      if (playerBullets == null)
      {
        playerBullets = new ArrayList<Bullet>();
        theBullets.put(client.getClientID(), playerBullets);
      }
      switch (player.getWeaponStyle())
      {
        
      case 0:
      case 1:        
        // The size is checked before adding, so a shot is refused only once the list already
        // exceeds 10; the list can therefore reach 11.
        if (playerBullets.size() > MAX_NUMBER_BULLETS)
        {
          return;
        }
        playerBullets.add(new Bullet(player));      
        break;
        
      // three-way shot
      case 3:
        // Each triple shot adds bullets at the player's direction and one step either side, that
        // is 7.5 degrees apart, refused once more than 30 are live.
        if (playerBullets.size() > MAX_NUMBER_BULLETS * 3)
        {
          return;
        }
        playerBullets.add(new Bullet(player));      
        playerBullets.add(new Bullet(player, 1));      
        playerBullets.add(new Bullet(player, -1));      
        break;
        
      // one bullet in every direction
      case 4:
        // Offsets 0 to 47 give one bullet on every rotation step, 48 in all, and this case checks
        // no cap.
        for (int i=0; i<ROTATION_STEPS; i++)
        {
          playerBullets.add(new Bullet(player, i));
        }
        break;
      
      }
      theBullets.put(client.getClientID(), playerBullets);
    }
 
    
  }

  /**
   * Runs once per frame. The player record update stays open across the seat loop and
   * collisionDetection, and is closed in finally. Collisions change Player objects after their
   * seats were written, so those changes reach the records on the next frame.
   */
  public void run()
  {
    RecordTopicData playerData = (RecordTopicData)thePlayerTopic.getData();

    try
    {
      // Rebuilt every frame with one record per live bullet of each seated player.
      TopicMessage bulletMsg = theBulletTopic.createDeltaMessage();

      playerData.startUpdate();
      
      List<Record> players = playerData.getState();
      for (int i=0; i<players.size(); i++)
      {
        
        String clientID = ((Record)players.get(i)).getField("clientID");
        // A blank clientID marks a free seat, which is skipped.
        if (!clientID.equals(""))
        {  
          synchronized (theBullets)
          {
            List<Bullet> playerBullets = theBullets.get(clientID);        
            // Expired bullets are gathered first and removed after the loop, because removing from
            // a list during a for-each over it throws ConcurrentModificationException.
            List<Bullet> agedList = new ArrayList<Bullet>();
            if (playerBullets != null)
            {
              for (Bullet b : playerBullets)
              {
                // Each bullet starts at 5000 and loses 20 per frame; once expired it is neither
                // moved nor sent.
                b.setAge(b.getAge() - GAME_SPEED_MS);
                if (b.getAge() <= 0)
                {
                  agedList.add(b);
                  continue;
                }
                b.move();
                bulletMsg.putRecord(b.toRecord());
              }
            }
            for (Bullet aged : agedList)
            {
              playerBullets.remove(aged);
            }
          }
          
          // An occupied slot may briefly lack an entry in thePlayers while its client is removed.
          Player player = thePlayers.get(clientID);
          if (player == null)
          {
            continue;
          }
          player.updatePosition();
          
          // count down a pending respawn
          if (player.getRespawnTime() > 0)
          {
            player.setRespawnTime(player.getRespawnTime() - GAME_SPEED_MS);
            if (player.getRespawnTime() <= 0)
            {
              player.setRespawnTime(0);
              player.setHealth(INITIAL_HEALTH);
              player.setInvulnerability(INVULNERABILITY_TIME);              
            }
          }
          
          // is a player's weapon effect finished?
          if (player.getWeaponEffectAge() > 0)
          {
            player.setWeaponEffectAge(player.getWeaponEffectAge() - 
                                      GAME_SPEED_MS);
            if (player.getWeaponEffectAge() <= 0)
            {
              player.setWeaponEffectAge(0);
              player.setWeaponStyle(1);
            }
            
          }
          
          // Every field of an occupied seat is rewritten from the Player each frame.
          playerData.update("player", i, "clientID", new Object[] { player.getClientID() });
          playerData.update("player", i, "name", new Object[] { player.getName() });          
          playerData.update("player", i, "x", new Object[] { (int)player.getX() });
          playerData.update("player", i, "y", new Object[] { (int)player.getY() });
          playerData.update("player", i, "speed", new Object[] { player.getSpeed() });
          playerData.update("player", i, "direction", new Object[] { 
            (((2 * Math.PI) * (player.getDirection() / (double)ROTATION_STEPS))) });
          playerData.update("player", i, "health", new Object[] { player.getHealth() });
          playerData.update("player", i, "invulnerability", new Object[] { player.getInvulnerability() });
          playerData.update("player", i, "score", new Object[] { player.getScore() });
          playerData.update("player", i, "weapon", new Object[] { player.getWeaponStyle() });
          playerData.update("player", i, "weaponEffectAge", new Object[] { player.getWeaponEffectAge() });
        }
      }
      // Called while the player update is still open and before the deltas are published.
      collisionDetection();
      
      // check whether player has changed
      if (playerData.hasChanges())
      {
        TopicMessage delta = playerData.generateDeltaMessage(new String[0]);
        playerData.publishMessage(delta);
      }
      // Bullets are sent when any are live. On the first frame with none, this same empty delta is
      // sent once, so clients can clear the last bullets, and nothing more is sent until bullets
      // reappear.
      if (bulletMsg.length() > 0)
      {
        theBulletTopic.publishMessage(bulletMsg);
        bulletsLastFrame = true;
      }
      else
      {
        // this will send out an empty delta message after all the bullets have gone
        if (bulletsLastFrame)
        {
          theBulletTopic.publishMessage(bulletMsg);
          bulletsLastFrame = false;
        }
      }
    }
    catch (APIException  e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closes the update even when an APIException stopped the frame partway through.
      playerData.endUpdate();
    }
    
    // handle the clouds
    
    synchronized (theClouds)
    {
      if (theClouds.size() < MAX_NUMBER_CLOUDS)
      {
        Random r = new Random();
        // While fewer than 20 clouds exist, each frame has a 1 in 150 chance of adding one, about
        // one every 3 seconds at 20 ms frames.
        if (r.nextInt(150) == 0)
        {
          theClouds.add(new Cloud());
        }
      }
      List<Cloud> agedClouds = new ArrayList<Cloud>();
      for (Cloud c: theClouds)
      {
        c.move();
        // Clouds start at x = -600 and are dropped once x exceeds 1024.
        if (c.getX() > ARENA_WIDTH)
        {
          agedClouds.add(c);
        }
      }
      for (Cloud c : agedClouds)
      {
        theClouds.remove(c);
      }
      try
      {
        TopicMessage cloudMsg = theCloudTopic.createDeltaMessage();
        for (Cloud c : theClouds)
        {
          cloudMsg.putRecord(c.toRecord());
        }
        // Clouds are sent only when at least one exists.
        if (cloudMsg.length() > 0)
        {
          publishMessage(cloudMsg);
        }
      }
      catch (APIException ex)
      {
        ex.printStackTrace();
      }
    }
    
    // handle powerups
    synchronized (thePowerups)
    {
      if (thePowerups.size() < MAX_NUMBER_POWERUPS)
      {
        Random r = new Random();
        // A 1 in 500 chance per frame, about one new powerup every 10 seconds, while fewer than 10
        // exist.
        if (r.nextInt(500) == 0)
        {
          thePowerups.add(new Powerup());
        }
      }

      try
      {
        TopicMessage powerupMsg = thePowerupTopic.createDeltaMessage();

        List<Powerup> agedPowerups = new ArrayList<Powerup>();
        for (Powerup p : thePowerups)
        {
          // Age is counted down by 20 per frame, and an expired powerup is neither moved nor sent.
          p.setAge(p.getAge() - GAME_SPEED_MS);
          if (p.getAge() <= 0)
          {
            agedPowerups.add(p);
            continue;
          }
          p.move();
          powerupMsg.putRecord(p.toRecord());
        }
        for (Powerup p : agedPowerups)
        {
          thePowerups.remove(p);
        }
        // Published while any powerup remains; after the last one expires or is collected, one
        // empty delta is sent, the same scheme as for bullets.
        if (thePowerups.size() > 0)
        {
          publishMessage(powerupMsg);
          powerupsLastFrame = true;
        }
        else
        {
          // this will make sure an empty delta is sent
          if (powerupsLastFrame == true)
          {
            thePowerupTopic.publishMessage(powerupMsg);
            powerupsLastFrame = false;
          }
        }
      }
      catch(APIException ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Reports to the Publisher framework that this publisher may be stopped.
   */
  protected boolean isStoppable()
  {
    return true;
  }
  
  // collision detection between two objects
  private boolean _collision(Sprite s1, int d1, Sprite s2, int d2)
  {
    // Pythagoras to the rescue!
    double x = Math.abs(s1.getX() - s2.getX());
    double y = Math.abs(s1.getY() - s2.getY());
    // Two sprites touch when their centres are closer than the sum of their radii; for players of
    // radius 12 each, centres (0,0) and (15,20) are 25 apart, not under 24, so no hit.
    double dist = Math.sqrt((x*x) + (y*y));
    
    // collision if the distance is less than the radius
    // of the two objects
    return (dist < d1 + d2);
  }
  
  /**
   * Checks every ordered pair of players for crashes and bullet hits, then each player against the
   * powerups. Each crashing pair is visited twice, but the first visit drops both to health -1, so
   * the second visit fails the health check.
   */
  private void collisionDetection()
  {
    for (Player player : thePlayers.values())
    {
      // check player vs player
      for (Player targetPlayer : thePlayers.values())
      {
        // a player can't collide with itself, nor with a player waiting
        // to respawn or an invulnerable one
        if (!player.getClientID().equals(targetPlayer.getClientID())
            && _collision(player, 12, targetPlayer, 12)
            && player.getHealth() >= 0 && targetPlayer.getHealth() >= 0
            && player.getInvulnerability() <= 0
            && targetPlayer.getInvulnerability() <= 0)
        {
          // both lose health
          damagePlayer(player, targetPlayer, COLLISION_DAMAGE);
          damagePlayer(targetPlayer, player, COLLISION_DAMAGE);
          
          player.setScore(player.getScore() - (COLLISION_DAMAGE * 2));
          targetPlayer.setScore(targetPlayer.getScore() - (COLLISION_DAMAGE * 2));
        }
        
        // bullet hits
        synchronized (theBullets)
        {
          // targetPlayer also covers player itself, so a player's own bullets can hit it; a fresh
          // bullet starts 20 ahead, beyond the 13 radius sum.
          List<Bullet> playerBullets = theBullets.get(player.getClientID());
          List<Bullet> removedBullets = new ArrayList<Bullet>();
          if (playerBullets != null)
          {
            for (Bullet bullet : playerBullets)
            {
              if (_collision(targetPlayer, 12, bullet, 1))
              {
                damagePlayer(targetPlayer, player, BULLET_DAMAGE);
                // A bullet that touches is removed even when damagePlayer ignored the hit because
                // the target was invulnerable or dead.
                removedBullets.add(bullet);
              }
            }
          }
          for (Bullet bullet : removedBullets)
          {
            playerBullets.remove(bullet);
          }
        }
        
      }
      // player vs powerup collisions
      synchronized (thePowerups)
      {
        List<Powerup> removedPowerups = new ArrayList<Powerup>();
        for (Powerup powerup : thePowerups)
        {
          // The pickup radius sum is 12 + 20 = 32. Type 0 restores health, type 1 grants
          // invulnerability and type 2 gives triple shot for 5000 ms; type 3 grants
          // invulnerability and fires one 48-bullet ring at once.
          if (_collision(player, 12, powerup, 20))
          {
            // activate the powerup for the player
            if (powerup.getType() == 0)
            {
              player.setHealth(INITIAL_HEALTH);
            }
            if (powerup.getType() == 1)
            {
              player.setInvulnerability(INVULNERABILITY_TIME);
            }
            if (powerup.getType() == 2)
            {
              player.setWeaponStyle(3);
              player.setWeaponEffectAge(POWERUP_EFFECT_AGE);              
            }
            if (powerup.getType() == 3)
            {
              player.setInvulnerability(INVULNERABILITY_TIME);
              player.setWeaponStyle(4);
              // use up the weapon immediately
              createBullet(Publishers.getClient(player.getClientID()));
              // Style 0 then fires single shots like style 1.
              player.setWeaponStyle(0);
              
            }
            removedPowerups.add(powerup);
            
          }
        }
        for (Powerup powerup : removedPowerups)
        {
          thePowerups.remove(powerup);
        }
      }
      
    }
  }
  
  /**
   * Hits on invulnerable or dead players are ignored. Damage at or below zero health leaves the
   * player alive, as 1 - 1 = 0 does, while going below zero kills it, stops its rotation and
   * starts the respawn timer. Self-inflicted damage is subtracted from the player's own score;
   * otherwise the damage is credited to the inflicting player.
   */
  private void damagePlayer(Player player, Player inflictingPlayer, int damage)
  {
    if (player.getInvulnerability() > 0 || player.getHealth() < 0)
    {
      // can't hurt an invulnerable player or one not in the game
      return;
    }
    
    player.setHealth(player.getHealth() - damage);
    
    if (player.getHealth() < 0)
    {
      // health below zero, player must be killed and wait for respawn time
      player.setRotatingDirection(0);    
      player.setRespawnTime(RESPAWN_TIME);
    }
    Logs.finest("Player " + player.getClientID() + " receives " + 
      damage + " damage from " + inflictingPlayer.getClientID());

    // update score
    if (player.getClientID().equals(inflictingPlayer.getClientID()))
    {
      player.setScore(player.getScore() - damage);
    }
    else
    {
      inflictingPlayer.setScore(inflictingPlayer.getScore() + damage);
    }
    
  }
  
  

}
