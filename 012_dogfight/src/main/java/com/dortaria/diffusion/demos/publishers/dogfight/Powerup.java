/*
 * Represents a collectible power-up that drifts across the 1024 by 768 field and wraps at its
 * edges, with a weighted random type and a random position, speed and heading. Its age starts at
 * 10000, and toRecord turns type, position and age into strings.
 */
package com.dortaria.diffusion.demos.publishers.dogfight;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Powerup extends Sprite {

    public static final int TYPE_HEALTH=0;
    public static final int TYPE_SHIELD=1;
    public static final int TYPE_EXTRA_BULLETS=2;
    public static final int TYPE_BURST=3;

    private int type;
    private long age;

    public Powerup() {
        super();
        Random r = new Random();
        // t runs from 0 to 99 and each later test overrides the earlier ones, giving health for
        // 0-35 (36%), shield for 36-70 (35%), extra bullets for 71-90 (20%) and burst for 91-99
        // (9%).
        int t=r.nextInt(100);
        int type=TYPE_HEALTH;
        if(t>35)type=TYPE_SHIELD;
        if(t>70)type=TYPE_EXTRA_BULLETS;
        if(t>90)type=TYPE_BURST;
        setType(type);
        setX(r.nextInt(1024));
        setY(r.nextInt(768));
        setSpeed(r.nextDouble()+1);
        setDirection(r.nextInt(48));
        setAge(10000);
        setWraps(true);
    }

     public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }

    /**
     * Dump the Powerup data out as a record
     * @return The following fields; TYPE, X, Y, AGE
     */
    public List<String> toRecord(){
        List<String> fieldList = new ArrayList<String>();

        fieldList.add(String.valueOf(getType()));
        // Position and age are cut down to int, so an x of 12.9 is sent as 12.
        fieldList.add(String.valueOf((int)getX()));
        fieldList.add(String.valueOf((int)getY()));
        fieldList.add(String.valueOf((int)getAge()));

        return fieldList;
    }
}
