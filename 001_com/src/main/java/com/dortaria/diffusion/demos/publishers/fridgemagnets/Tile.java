package com.dortaria.diffusion.demos.publishers.fridgemagnets;

import java.util.Random;

/**
 * One magnet: an id, a position on a 380 by 580 board, a colour and a character.
 */
public class Tile {

	private static final Random random = new Random();
	
	private static final int BOARD_WIDTH = 380;
	private static final int BOARD_HEIGHT = 580;

	// The id of this tile.
	private String theId;
	// The X co-ordinate of this tile.
	private int theX;
	// The Y co-ordinate of this tile.
	private int theY;
	// The background colour of this tile.
	private String theBackgroundString;
	// The character of this tile.
	private String theCharacter;

	/**
	 * Creates a {@link Tile} at a random position on the board.
	 * 
	 * @param id
	 *            The id of this tile.
	 */
	Tile(String id) {
		theId = id;
		// nextInt gives 0..379, and values under 10 move up by 10, so X stays in 10..379. For
		// example, 3 becomes 13.
		theX = random.nextInt(BOARD_WIDTH);
		if(theX < 10) {
			theX += 10;
		}
		// Same rule for Y, giving 10..579.
		theY = random.nextInt(BOARD_HEIGHT);
		if(theY < 10) {
			theY += 10;
		}
	}

	/**
	 * Gets the backgroundString. 
	 * 
	 * @return backgroundString.
	 */
	public String getBackgroundString() {
		return theBackgroundString;
	}

	/**
	 * Sets the background string.
	 * 
	 * @param backgroundString
	 *            the background string to set.
	 */
	public void setBackgroundString(String backgroundString) {
		theBackgroundString = backgroundString;
	}

	/**
	 * Gets the character. 
	 * 
	 * @return character.
	 */
	public String getCharacter() {
		return theCharacter;
	}

	/**
	 * Sets the character.
	 * 
	 * @param character
	 *            the character to set.
	 */
	public void setCharacter(String character) {
		theCharacter = character;
	}

	/**
	 * Gets the id. 
	 * 
	 * @return id.
	 */
	public String getId() {
		return theId;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            the id to set.
	 */
	public void setId(String id) {
		theId = id;
	}

	/**
	 * Gets the X. 
	 * 
	 * @return X.
	 */
	public int getX() {
		return theX;
	}

	/**
	 * Sets the X.
	 * 
	 * @param x
	 *            the X to set.
	 */
	public void setX(int x) {
		// No range check, so values sent by clients are stored as given.
		theX = x;
	}

	/**
	 * Gets the Y. 
	 * 
	 * @return Y.
	 */
	public int getY() {
		return theY;
	}

	/**
	 * Sets the Y.
	 * 
	 * @param y
	 *            the Y to set.
	 */
	public void setY(int y) {
		theY = y;
	}

}
