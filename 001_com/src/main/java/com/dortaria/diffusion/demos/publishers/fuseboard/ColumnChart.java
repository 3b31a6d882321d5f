/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

public class ColumnChart {
	
}
