package com.dortaria.diffusion.demos.publishers.map;

import com.dortaria.diffusion.api.message.Record;

import java.awt.Dimension;

/**
 * A Sub surface Map Symbol class. It defines the map bounds for submarines,
 * which never move.
 */
@SuppressWarnings("serial")
public class SubSurface extends MapIcon {
  private static Dimension theTopLeftDimension = new Dimension(0, 0);
  private static Dimension theBottomRightDimension = new Dimension(219, 830);

  SubSurface(String iconName, String imageName, int startX, int startY) {
    super(iconName, imageName, startX, startY);
  }

  @Override
  int getMovementSpeed() {
    // Unused here because updateState is overridden below.
    return 0;
  }

  @Override
  Record updateState() {
    // Always null, so submarines never join scheduled updates; they move only on reset or a client
    // position update.
    return null;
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
