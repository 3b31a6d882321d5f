package com.dortaria.diffusion.demos.publishers.chat;

import java.util.Vector;

/**
 * Maintains the details of a Registered User.
 */
public class User {

    // The User Name
    private final String theUsername;

    // Topic Names indicating which Chat Rooms a User is allowed to participate in
    private Vector<String> theAllowedRooms;

    // Indicates if a User can write messages to the Chat Rooms
    private boolean canWriteMessages;

    User(String username) {
        this.canWriteMessages = true;
        this.theUsername = username;

        this.theAllowedRooms = new Vector<String>();
    }

    String getUsername() {
        return theUsername;
    }

    boolean canWriteMessages() {
        return canWriteMessages;
    }

    void setCanWriteMessages(boolean value) {
        this.canWriteMessages = value;
    }

    void addRoom(String room) {
        theAllowedRooms.add(room);
    }

    boolean isAllowedRoom(String room) {
        return theAllowedRooms.contains(room);
    }

}
