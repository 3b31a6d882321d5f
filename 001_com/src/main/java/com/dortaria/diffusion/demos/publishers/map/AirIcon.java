/*
 * Plane symbols for the battlefield map: MapIcon moves them randomly and reads these bounds and
 * step size to decide which moves to keep.
 */
package com.dortaria.diffusion.demos.publishers.map;

import java.awt.Dimension;

/**
 * An Air Map Symbol class. It defines the map bounds for planes
 */
@SuppressWarnings("serial")
public class AirIcon extends MapIcon {
  private static Dimension theTopLeftDimension = new Dimension(0, 0);
  private static Dimension theBottomRightDimension = new Dimension(900, 830);

  AirIcon(String iconName, String imageName, int startX, int startY) {
    super(iconName, imageName, startX, startY);
  }

  @Override
  int getMovementSpeed() {
    // A step from x=890 to 910 is dropped, since setX keeps only x strictly below 900.
    return 20;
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
