/*
 * Holds one advert's name, HTML content and active flag; each advert starts inactive, and toString
 * returns its name.
 */
package com.dortaria.diffusion.demos.publishers.advert;

public class Advert {

    //Used to hold the id and content of an advert
    private String theName;
    /**
     * Defaults to false, so a board shows its second advert until the first is set active.
     */
    private boolean isActive = false;
    private String theInnerHtml;

    public Advert(String name) {
        theName = name;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean value) {
        isActive = value;
    }

    public String getInnerHtml() {
        return theInnerHtml;
    }

    public void setInnerHtml(String innerHtml) {
        theInnerHtml = innerHtml;
    }

    public String getName() {
        return theName;
    }

    @Override
    public String toString() {
        return getName();
    }
}
