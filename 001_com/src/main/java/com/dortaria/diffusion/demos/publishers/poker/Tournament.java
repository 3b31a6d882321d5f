/*
 * Holds one tournament's seven string fields, built either from a comma-separated string or from a
 * record, and turns them back into a record in the same field order. Only the status and the
 * registered count can change after construction.
 */
package com.dortaria.diffusion.demos.publishers.poker;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Record;

import java.util.StringTokenizer;

/**
 * A simple class to hold poker tournament data
 */
public class Tournament
{
    private String theID;
    private String theName;
    private String theBuyIn;
    private String theLimit;
    private String theStatus;
    private String theRegistered;
    private String theMaxPlayers;

    /**
     * Reads the first seven comma tokens in field order, and ignores any extra tokens. Fewer than
     * seven tokens, or any other failure, becomes an APIException that names the input string.
     */
    Tournament(String data) throws com.dortaria.diffusion.api.APIException
    {
        StringTokenizer st = new StringTokenizer(data, ",");
        try
        {
            theID = st.nextToken();
            theName = st.nextToken();
            theBuyIn = st.nextToken();
            theLimit = st.nextToken();
            theStatus = st.nextToken();
            theRegistered = st.nextToken();
            theMaxPlayers = st.nextToken();
        }
        catch (Throwable t)
        {
            throw new APIException("Unable to create Tournament " + data);
        }
    }
    /**
     * Reads fields 0 to 6 in the same order as the string constructor, with no check of its own.
     */
    Tournament(Record data) throws com.dortaria.diffusion.api.APIException
    {
        theID = data.getField(0);
        theName = data.getField(1);
        theBuyIn = data.getField(2);
        theLimit = data.getField(3);
        theStatus = data.getField(4);
        theRegistered = data.getField(5);
        theMaxPlayers = data.getField(6);
    }

    public String getID()
    {
        return theID;
    }

    public String getBuyIn()
    {
        return theBuyIn;
    }

    public String getLimit()
    {
        return theLimit;
    }

    public String getStatus()
    {
        return theStatus;
    }
    public void setStatus(String s)
    {
        theStatus = s;
    }

    public String getRegistered()
    {
        return theRegistered;
    }
    public void setRegistered(String s)
    {
        theRegistered = s;
    }

    public String getMaxPlayers()
    {
        return theMaxPlayers;
    }

    public String getName()
    {
        return theName;
    }

    /**
     * Returns the fields in constructor order, so this record can be passed straight back to the
     * Record constructor to rebuild the same seven values.
     */
    Record getStateRecord()
    {
        return new Record(theID, theName, theBuyIn,
        		theLimit, theStatus, theRegistered, theMaxPlayers);
    }
}
