/*
 * Keeps a table of point values keyed by string id and serves it to clients over a topic.
 * initialLoad fills the map. subscription sends every entry in one load message to a client whose
 * topic is not yet loaded. messageFromClient applies the first record of an incoming message to
 * the map, then passes that message on through publishExclusiveMessage. The map is the only shared
 * state, so initialLoad must run before either of the other callbacks touches it, or they meet a
 * null map.
 */
package com.dortaria.diffusion.demos.publishers.points;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.HashMap;

public class PointsPublisher extends Publisher
{
    /**
     * Map from id to value. It stays null until initialLoad creates it, and each run of
     * initialLoad replaces it with a fresh map. It is package-private, so other classes in this
     * package can reach it directly.
     */
    HashMap<String,String>thePoints;

    /**
     * Stores the value under the id. A repeated id overwrites the earlier value, because a HashMap
     * keeps one entry per key.
     */
    private void addPoints(String id, String price)
    {
        thePoints.put(id,price);
    }

    @Override
    protected void initialLoad()
    {
        // The map is created here rather than at construction, so running initialLoad a second
        // time discards any values that clients have since sent in.
        this.thePoints = new HashMap<String, String>();
        addPoints("1","");
        addPoints("2","72.2");
        addPoints("3","72.4");
        addPoints("4","72.6");
        addPoints("5","73.2");
        addPoints("6","73.4");
        addPoints("7","73.6");
        addPoints("8","1075");
        addPoints("9","501");
        addPoints("10","305");
        addPoints("11","303");
        addPoints("12","501");
        addPoints("13","1054");
        addPoints("14","");
        addPoints("15","50.4");
        addPoints("16","50.6");
        addPoints("17","50.8");
        addPoints("18","51.2");
        addPoints("19","51.4");
        addPoints("20","51.6");
        addPoints("21","1077");
        addPoints("22","508");
        addPoints("23","400");
        addPoints("24","200");
        addPoints("25","500");
        addPoints("26","1066");
        addPoints("27","");
        addPoints("28","47.0");
        addPoints("29","47.2");
        addPoints("30","47.4");
        addPoints("31","47.6");
        addPoints("32","47.8");
        addPoints("33","48.0");
        addPoints("34","1025");
        addPoints("35","500");
        addPoints("36","250");
        addPoints("37","175");
        addPoints("38","300");
        addPoints("39","508");
        addPoints("40","");
        addPoints("41","49.0");
        addPoints("42","49.2");
        addPoints("43","49.4");
        addPoints("44","49.8");
        addPoints("45","50.0");
        addPoints("46","50.2");
        addPoints("47","1025");
        addPoints("48","506");
        addPoints("49","300");
        addPoints("50","312");
        addPoints("51","500");
        addPoints("52","1044");
        addPoints("53","");
        addPoints("54","39.8");
        addPoints("55","40.0");
        addPoints("56","40.2");
        addPoints("57","40.8");
        addPoints("58","41.0");
        addPoints("59","41.2");
        addPoints("60","1055");
        addPoints("61","500");
        addPoints("62","316");
        addPoints("63","308");
        addPoints("64","508");
        addPoints("65","1047");
        addPoints("66","");
        addPoints("67","87.4");
        addPoints("68","87.6");
        addPoints("69","87.8");
        addPoints("70","88.0");
        addPoints("71","88.2");
        addPoints("72","88.4");
        addPoints("73","1074");
        addPoints("74","500");
        addPoints("75","50");
        addPoints("76","250");
        addPoints("77","504");
        addPoints("78","1065");
        addPoints("79","");
        addPoints("80","54.8");
        addPoints("81","55.0");
        addPoints("82","55.2");
        addPoints("83","55.6");
        addPoints("84","55.8");
        addPoints("85","56.0");
        addPoints("86","1025");
        addPoints("87","517");
        addPoints("88","276");
        addPoints("89","800");
        addPoints("90","500");
        addPoints("91","1045");
        addPoints("92","");
        addPoints("93","44.0");
        addPoints("94","44.2");
        addPoints("95","44.4");
        addPoints("96","44.8");
        addPoints("97","45.0");
        addPoints("98","45.2");
        addPoints("99","1036");
        addPoints("100","504");
        addPoints("101","300");
        addPoints("102","332");
        addPoints("103","504");
        addPoints("104","1025");
        addPoints("105","");
        addPoints("106","72.8");
        addPoints("107","73.0");
        addPoints("108","73.2");
        addPoints("109","73.4");
        addPoints("110","73.6");
        addPoints("111","73.8");
        addPoints("112","503");
        addPoints("113","305");
        addPoints("114","195");
        addPoints("115","250");
        addPoints("116","605");
        addPoints("117","1052");
        addPoints("118","");
        addPoints("119","42.0");
        addPoints("120","42.2");
        addPoints("121","42.4");
        addPoints("122","42.8");
        addPoints("123","43.0");
        addPoints("124","43.2");
        addPoints("125","724");
        addPoints("126","518");
        addPoints("127","301");
        addPoints("128","312");
        addPoints("129","505");
        addPoints("130","708");
        // Id 143 is added between 130 and 131. The map keeps no insertion order, so its position
        // here has no effect on what clients receive.
        addPoints("143","");
        addPoints("131","80.0");
        addPoints("132","80.2");
        addPoints("133","80.4");
        addPoints("134","80.8");
        addPoints("135","81.0");
        addPoints("136","81.2");
        addPoints("137","1000");
        addPoints("138","334");
        addPoints("139","50");
        addPoints("140","334");
        addPoints("141","750");
        addPoints("142","1055");

    }

    
    @Override
    protected void subscription(Client client, Topic topic, boolean loaded) throws APIException
    {
        // A load message is built only when the client's copy of the topic is not already loaded.
        // When loaded is true, nothing is sent.
        if (!loaded)
        {
            TopicMessage message = topic.createLoadMessage();
            // HashMap iteration order is unspecified, so records reach the client in no fixed
            // order. Each entry becomes one record holding the id and its value, for example 2 and
            // 72.2.
            for (String key : thePoints.keySet())
            {
                String price = thePoints.get(key);
                message.putRecord(key,price);
            }
            client.send(message);
        }
    }

    /**
     * Only the first record of the message is read: field 0 is taken as the id and field 1 as the
     * new value. Any further records are not applied to the map.
     */
    private void updatePoints(TopicMessage message)
    {
        // Any exception, such as a message with no record or a record with fewer than two fields,
        // is logged and swallowed. The caller therefore still goes on to publish the message.
        try
        {
            Record theMessage = message.nextRecord();
            thePoints.put(theMessage.getField(0),theMessage.getField(1));
        }
        catch (Exception ex)
        {
            this.getLogger().severe("UpdatePoints failed",ex);
        }
    }
    @Override
    protected void messageFromClient(TopicMessage message, Client client) throws APIException
    {
        // The update runs first, so a later subscriber's load message already holds the new value.
        // The publish happens whether or not the update succeeded.
        updatePoints(message);
        publishExclusiveMessage(message,client);
    }
}
