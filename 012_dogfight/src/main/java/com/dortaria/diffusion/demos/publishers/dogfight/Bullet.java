/*
 * Bullet sprites fired by a player: each starts at the shooter's position and flies at twice its
 * speed, either along its direction or a number of rotation steps off it. It also carries an age
 * in milliseconds, which the publisher counts down to expire it. toRecord gives the x and y that
 * the bullet topic sends.
 */
package com.dortaria.diffusion.demos.publishers.dogfight;

import java.util.ArrayList;
import java.util.List;

public class Bullet extends Sprite
{
  private Player player;
  private long age;

  public Bullet(Player player)
  {
    this.setPlayer(player);
    this.setX(player.getX());
    this.setY(player.getY());
    this.setSpeed(player.getSpeed() * 2);
    this.setDirection(player.getDirection());
    this.setAge(DogfightPublisher.INITIAL_BULLET_AGE);

    // move forward so it doesn't collide with the player
    this.move(20);
  }

  public Bullet(Player player, int offset)
  {
    this.setPlayer(player);
    this.setX(player.getX());
    this.setY(player.getY());
    this.setSpeed(player.getSpeed() * 2);
    // Offsets are in rotation steps and wrap modulo ROTATION_STEPS; for example, direction 47 with
    // offset 1 gives 0.
    this.setDirection((player.getDirection() + offset) %
                      DogfightPublisher.ROTATION_STEPS);
    this.setAge(DogfightPublisher.INITIAL_BULLET_AGE);

    // move forward so it doesn't collide with the player
    this.move(20);
  }

  public Player getPlayer()
  {
    return player;
  }

  public void setPlayer(Player player)
  {
    this.player = player;
  }

  public long getAge()
  {
    return age;
  }

  public void setAge(long age)
  {
    this.age = age;
  }

  public List<String> toRecord()
  {
    List<String> fields = new ArrayList<String>();
    fields.add(String.valueOf((int)getX()));
    fields.add(String.valueOf((int)getY()));
    return fields;
  }
}
