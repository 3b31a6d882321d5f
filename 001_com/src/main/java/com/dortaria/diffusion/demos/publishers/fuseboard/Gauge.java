/*
 * Gauge starting at 50. Each update adds 10 and resets 110 to 0, so the values cycle from 0 to 100
 * in tens.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.fuseboard.controls.gauge.DiffusionGauge;

public class Gauge extends DiffusionGauge {
	
	private int theValue = 50;
	
	public Gauge() {
		
		this.setValue( theValue );
		this.setX( 10 );
		this.setY( 10 );
		this.setStartAngle( 45 );
		this.setSweepAngle( 270 );
		
	}
	
	public void update() {
		theValue += 10;
		if(theValue == 110) {
			theValue = 0;
		}
		
		this.setValue( theValue );
	}

}
