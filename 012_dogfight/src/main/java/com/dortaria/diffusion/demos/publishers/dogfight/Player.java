/*
 * Models a player's ship as a Sprite that also carries game state: client id, name, health, score,
 * invulnerability, respawn time, weapon style and weapon effect age, all kept in plain fields
 * behind accessors. The constructor puts the ship at a random spot inside the 1024 by 768 field
 * and gives it one of 48 random headings and fixed starting values. Each updatePosition call is
 * one tick: it wears down invulnerability, turns the heading if a rotation is set, then moves
 * through Sprite.move at the current speed.
 */
package com.dortaria.diffusion.demos.publishers.dogfight;

import java.util.Random;

public class Player extends Sprite {

    private String clientID;
    private String name;
    private int rotatingDirection;
    private int health;
    private long invulnerability;
    private int score;
    private long respawnTime;
    private int weaponStyle;
    private long weaponEffectAge;

    public Player(String clientID, String name){
       super();
       this.clientID = clientID;
       this.name = name;

       // The seed mixes the clock with the name's hash, so two players created in the same
       // millisecond start differently unless their names hash alike; a null name throws
       // NullPointerException here.
       Random rand = new Random(System.currentTimeMillis() + name.hashCode());
       // nextInt(896)+64 gives 64 to 959, and Y below gives 64 to 703, keeping a 64-unit margin
       // inside the 1024 by 768 field.
       setX(rand.nextInt(896)+64);
       setY(rand.nextInt(640)+64);
       setSpeed(1.0);
       setDirection(rand.nextInt(48));
       setRotatingDirection(0);
       setHealth(5);
       setInvulnerability(5000);
       setScore(0);
       setRespawnTime(0);
       setWeaponStyle(1);
       setWeaponEffectAge(0);
   }

   public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
     public int getRotatingDirection() {
         return rotatingDirection;
     }

     public void setRotatingDirection(int direction) {
          this.rotatingDirection = direction;
     }
     
     public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
    }
    
    public long getInvulnerability() {
        return invulnerability;
    }

    public void setInvulnerability(long invulnerability) {
        this.invulnerability = invulnerability;
    }
    
    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
    
    public long getRespawnTime() {
        return respawnTime;
    }

    public void setRespawnTime(long respawnTime) {
        this.respawnTime = respawnTime;
    }
    
    public int getWeaponStyle() {
        return weaponStyle;
    }

    public void setWeaponStyle(int weaponStyle) {
        this.weaponStyle = weaponStyle;
    }
    
    public long getWeaponEffectAge() {
        return weaponEffectAge;
    }

    public void setWeaponEffectAge(long weaponEffectAge) {
        this.weaponEffectAge = weaponEffectAge;
    }

    
    public void updatePosition(){

        //If invulnerability is in progress, decay it
        if(getInvulnerability()>0){
            // Each call takes off 20, so the starting 5000 runs out after 250 calls; a value not
            // divisible by 20 ends below zero, which the test above still treats as over.
            setInvulnerability(getInvulnerability()-20);
        }

        //If we're rotating, then adjust the direction
        if(getRotatingDirection()>0){
            // Only the sign of rotatingDirection counts, and each call turns half a unit, 1/96 of
            // a full turn; the heading is not wrapped here because move reduces it modulo 48.
            setDirection(getDirection()+0.5);
        }
        if(getRotatingDirection()<0){
            setDirection(getDirection()-0.5);
        }

        //Calculate new X&Y
        move(getSpeed());
    }
  }
