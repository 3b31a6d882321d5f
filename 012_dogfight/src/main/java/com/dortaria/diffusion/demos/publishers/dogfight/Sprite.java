/*
 * Holds position, speed and heading for anything that moves on the 1024 by 768 field. move turns
 * the heading, counted in 48ths of a full turn, into a sin and cos step and can wrap the result
 * onto the opposite edge.
 */
package com.dortaria.diffusion.demos.publishers.dogfight;

public abstract class Sprite{
    private double x;
    private double y;
    private double speed;
    private double direction;
    private boolean wraps=true;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getDirection() {
        return direction;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public boolean isWraps() {
        return wraps;
    }

    public void setWraps(boolean wraps) {
        this.wraps = wraps;
    }

    public void move() {
        move(speed);
    }

    /**
     * Logic to work out the new X & Y coordinates for wherever we currently are
     * @param speed The magnitude of the move (1.0 is normal)
     */
    public void move(double speed) {
        double direction = getDirection();
        if(direction==0)direction=48f;
        direction = direction%48;
        // Heading 0 points up because y drops by cos; heading 12 is a quarter turn, pi/2, so speed
        // 1 adds 1 to x and leaves y as it was.
        double directionAngle = ((double)Math.PI * 2.0) * ((double)direction / 48);
        x = x + (speed * Math.sin(directionAngle));
        y = y - (speed * Math.cos(directionAngle));
        // Each axis is shifted by one field size at most, so x -0.5 becomes 1023.5, while exactly
        // 0 or 1024 is left as it is.
        if(wraps) {
           if(x<0)x=x+1024.0; 
           if(x>1024.0)x=x-1024.0; 
           if(y<0)y=y+768.0; 
           if(y>768.0)y=y-768.0; 
       }
    }

}
