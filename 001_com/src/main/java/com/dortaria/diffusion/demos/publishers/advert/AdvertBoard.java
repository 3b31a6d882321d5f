/*
 * Pairs two adverts and reports which advert's content is shown, judging only by the first
 * advert's flag.
 */
package com.dortaria.diffusion.demos.publishers.advert;

public class AdvertBoard {

    private Advert theFirstAdvert;
    private Advert theSecondAdvert;

    AdvertBoard(Advert firstAdvert, Advert secondAdvert) {
        theFirstAdvert = firstAdvert;
        theSecondAdvert = secondAdvert;
    }

    public void changeActiveAdvert() {
        // Both flags are inverted, so a pair with one active and one inactive advert stays
        // opposite after every switch.
        theFirstAdvert.setActive(!theFirstAdvert.isActive());
        theSecondAdvert.setActive(!theSecondAdvert.isActive());
    }

    public String getInnerHtml() {
        if (theFirstAdvert.isActive()) {
            return theFirstAdvert.getInnerHtml();
        } else {
            return theSecondAdvert.getInnerHtml();
        }
    }

    public String isFirstAdvertActive() {
        return Boolean.toString(theFirstAdvert.isActive());
    }
}
