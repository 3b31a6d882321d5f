/*
 * Drifting background clouds, each with a random image and path; the publisher moves them each
 * frame, drops them once x passes ARENA_WIDTH and sends their toRecord fields.
 */
package com.dortaria.diffusion.demos.publishers.dogfight;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Cloud extends Sprite
{
  private int imageNumber;
  
  public Cloud()
  {
    Random r = new Random();
    setImageNumber(r.nextInt(10));
    setX(-600);
    // y falls in -100 to 767, speed in 0.5 to under 1.5, and direction is 11, 12 or 13 steps.
    setY(r.nextInt(868) - 100);
    setSpeed(r.nextDouble() + 0.5);
    setWraps(false);
    setDirection(12 + (r.nextInt(3) - 1));
  }
  

  public int getImageNumber()
  {
    return imageNumber;
  }

  public void setImageNumber(int imageNumber)
  {
    this.imageNumber = imageNumber;
  }

  public List<String> toRecord()
  {
    List<String> fieldList = new ArrayList<String>();
    fieldList.add(String.valueOf(imageNumber));
    fieldList.add(String.valueOf((int)getX()));
    fieldList.add(String.valueOf((int)getY()));
    return fieldList;
  }
}
