package com.dortaria.diffusion.demos.publishers.map;

import com.dortaria.diffusion.api.message.Record;

import java.awt.Dimension;

/**
 * Over view of a Map Symbol used in the battle field
 * 
 * This class defines a map symbol's unique id, picture position and name.
 *
 */
public abstract class MapIcon {

  /** Sequential symbol number used as unique primary key of record. */
  private final String theID;

  /** Image name of the symbol. */
  private final String theImageName;

  /** Icon name or id number. */
  private final String theIconName;

  /** X position */
  private int theX;

  /** Y position */
  private int theY;

  /** Starting X position */
  private final int theStartX;

  /** Starting Y position */
  private final int theStartY;

  /** The current number of symbols created, and their ids. */
  private static int theNextIDNumber = 0;

  /**
   * Returns a new ID from the next symbol ID number.
   * 
   * @return A new unique ID string.
   */
  private static synchronized String getNextID() {
    theNextIDNumber++;
    // Ids count up from 1 and are written in base 32, so the tenth symbol gets "a" and the
    // thirty-third "11".
    return Integer.toString(theNextIDNumber, 32);
  }

  /**
   * Creates a symbol using the next ID number.
   * 
   * @param imageName The image name to use for this symbol.
   * @param iconName The cosmetic name to use for this symbol.
   * @param startX The initial x value.
   * @param startY The initial y value.
   */
  MapIcon(String imageName, String iconName, int startX, int startY) {
    // The start position is stored without the bounds check that setX and setY apply.
    theID = getNextID();
    theIconName = iconName;
    theImageName = imageName;
    theStartX = startX;
    theX = startX;
    theStartY = startY;
    theY = startY;

  }

  public String getID() {
    return theID;
  }

  String getImageName() {
    return theImageName;
  }

  String getIconName() {
    return theIconName;
  }

  public int getX() {
    return theX;
  }

  public void setX(int x) {
    // Only values strictly between the two corners are kept; the edges and anything beyond them
    // leave the position unchanged.
    if (x > getTopLeft().width && x < getBottomRight().width) {
      theX = x;
    }

  }

  public int getY() {
    return theY;
  }

  public void setY(int y) {
    if (y > getTopLeft().height && y < getBottomRight().height) {
      theY = y;
    }
  }

  /**
   * Field order is id, image name, icon name, x, y; the id must stay first because the topic
   * comparator reads only that field.
   */
  Record getITLRecord() {
    return new Record(getID(), getImageName(), getIconName(), Integer.toString(getX()), Integer.toString(getY()));
  }

  /**
   * With a one in two chance, move the current position by plus or minus the movement speed on each axis, and
   * generate a record with the current position of the symbol. The x and y directions are chosen independently.
   * 
   * @return The record with the updated position, or null if the symbol did not move.
   */
  Record updateState() {

    // Moves about half the time, and when it moves, both axes change.
    if (Math.random() > 0.5) {
      if (Math.random() >= 0.5) {
        setX(theX + getMovementSpeed());

      } else {
        setX(theX - getMovementSpeed());
      }
      if (Math.random() >= 0.5) {
        setY(theY + getMovementSpeed());

      } else {
        setY(theY - getMovementSpeed());
      }
      // A record is returned even when the bounds rejected the move; an AirIcon at x 890 stepping
      // to 910 stays at 890.
      return getDeltaRecord();

    } else {
      return null;
    }
  }

  Record getDeltaRecord() {
    return new Record(getID(), Integer.toString(getX()), Integer.toString(getY()));
  }

  /**
   * Restores the start position directly, bypassing the bounds check.
   */
  void reset() {
    // reset the starting position
    theX = theStartX;
    theY = theStartY;
  }

  // All concrete Map Symbols must implement

  /** speed in which symbol can move in any direction. */
  abstract int getMovementSpeed();

  /** where the symbol will be limited to on the horizontal and vertical axis. */
  abstract Dimension getTopLeft();

  abstract Dimension getBottomRight();
}
