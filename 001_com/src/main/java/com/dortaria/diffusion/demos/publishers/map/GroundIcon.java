package com.dortaria.diffusion.demos.publishers.map;

import java.awt.Dimension;

/**
 * A Ground Map Symbol class. It defines the map bounds for dry ground vehicles 
 *
 */
@SuppressWarnings("serial")
public class GroundIcon extends MapIcon {
  /**
   * Ground vehicles stay strictly inside these corners: x from 426 to 899, y from 243 to 829.
   */
  private static Dimension theTopLeftDimension = new Dimension(425, 242);
  private static Dimension theBottomRightDimension = new Dimension(900, 830);

  GroundIcon(String iconName, String imageName, int startX, int startY) {
    super(iconName, imageName, startX, startY);
  }

  @Override
  int getMovementSpeed() {
    // Five units per axis per step.
    return 5;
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
