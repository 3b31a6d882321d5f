/*
 * Ship symbols for the battlefield map, held to a narrow western strip; MapIcon moves them
 * randomly and reads these bounds and step size to decide which moves to keep.
 */
package com.dortaria.diffusion.demos.publishers.map;

import java.awt.Dimension;

/**
 * A Sea Surface Map Symbol class. It defines the map bounds for ships
 */
@SuppressWarnings("serial")
public class SeaSurface extends MapIcon {
  private static Dimension theTopLeftDimension = new Dimension(0, 0);
  /**
   * setX accepts only 0 < x < 219, so a ship at x=215 stepping by 7 to 222 stays at 215.
   */
  private static Dimension theBottomRightDimension = new Dimension(219, 830);

  SeaSurface(String iconName, String imageName, int startX, int startY) {
    super(iconName, imageName, startX, startY);
  }

  @Override
  int getMovementSpeed() {
    return 7;
  }

  @Override
  Dimension getBottomRight() {
    return theBottomRightDimension;
  }

  @Override
  Dimension getTopLeft() {
    return theTopLeftDimension;
  }

}
