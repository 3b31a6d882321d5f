package com.dortaria.diffusion.demos.publishers.advert;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.SimpleTopicLoader;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.Vector;

/**
 *   Publishes the state of a set of advert boards, each switching between two
 * adverts, and allows clients to change which advert of a board is active.
 *
 * <h3>Input</h3>
 *
 *   Messages from a client with one record per click.
 * <table border="0" cellspacing="0" cellpadding="3">
 *    <tr>
 *    <td>The first field of each record is of the format
 *    <i>index</i>, where:</td>
 *        <td><i>index</i></td>
 *        <td>0 or 1 selects the first board, 2 or 3 the second board and
 *            any other value the third board</td>
 *    </tr>
 * </table>
 *
 * <h3>Output</h3>
 *
 *   One record per board; replies to a client's message are sent to that
 *   {@link Client} only.
 * <table border="0" cellspacing="0" cellpadding="3">
 *    <tr>
 *      <th>Topic</th>
 *      <td>"Advert"</td>
 *    </tr>
 *    <tr>
 *      <th>Fields</th>
 *      <td>
 *          &lt;index&gt;, &lt;active&gt;, &lt;InnerHtml&gt;
 *      </td>
 *    </tr>
 *    <tr>
 *      <td>active</td>
 *      <td><tt>"true" or "false"</tt>, according to whether the first advert
 *          of the board is active</td>
 *    </tr>
 *    <tr>
 *      <td>InnerHtml</td>
 *      <td>The content of the active advert</td>
 *    </tr>
 * </table>
 */
public class AdvertPublisher extends Publisher {

    //The topic to publish updates for
    private static final String TOPIC = "Advert";
    private Topic theTopic;

    //The advert boards, each holding two adverts of which one is active
    private Vector<AdvertBoard> theBoards;

    /**
     * Method called when the publisher is initially loaded.
     */
    protected void initialLoad() throws APIException {
        theTopic = getTopic(TOPIC);
        if (theTopic == null) {
            theTopic = addTopic(TOPIC);
        }

        //Initialize the state, construct the set of advert boards
        theBoards = new Vector<AdvertBoard>();

        final StringBuilder buffer = new StringBuilder();

        Advert firstAdvert = new Advert("Ebay");
        firstAdvert.setActive(true);
        buffer.append("<object classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\" width=\"160\" height=\"600\" id=\"flash\" >");
        buffer.append("<param value=\"clickTAG=http://adfarm.mediaplex.com/ad/ck/710-4992-3075-380?mpt=707412862\" name=\"FlashVars\"/>");
        buffer.append("<param value=\"http://img-cdn.mediaplex.com/0/710/4992/160x600_GAMES_FINAL.swf\" name=\"movie\"/>");
        buffer.append("<param value=\"opaque\" name=\"wmode\"/>");
        buffer.append("<embed width=\"160\" height=\"600\" pluginspage=\"\" type=\"application/x-shockwave-flash\" swliveconnect=\"FALSE\" flashvars=\"clickTAG=http://adfarm.mediaplex.com/ad/ck/710-4992-3075-380?mpt=707412862\" src=\"160x600_GAMES_FINAL.swf\" name=\"710/4992/160x600_GAMES_FINAL.\" wmode=\"opaque\"/>");
        buffer.append("</object>");
        firstAdvert.setInnerHtml(buffer.toString());


        Advert secondAdvert = new Advert("Lamisil");
        secondAdvert.setActive(false);
        buffer.setLength(0);
        buffer.append("<object classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\" width=\"160\" height=\"600\" id=\"flash\" >");
        buffer.append("<param value=\"http://spe.atdmt.com/ds/MSMSNMATCLSL/ILM_storybook_160x600_MSN_Sep06.swf?ver=1&clickTag1=http://clk.atdmt.com/go/msnnkhac001160x600xPROHO200093msn/direct;wi.160;hi.600;ai.4323041.17149837;ct.1/01&clickTag2=http://clk.atdmt.com/go/msnnkhac001160x600xPROHO200093msn/direct;wi.160;hi.600;ai.4323041.17149837;ct.2/01\" name=\"movie\"/>");
        buffer.append("<param value=\"http://spe.atdmt.com/ds/MSMSNMATCLSL/\" name=\"base\"/>");
        buffer.append("<param value=\"high\" name=\"quality\"/>");
        buffer.append("<param value=\"lt\" name=\"salign\"/>");
        buffer.append("<param value=\"true\" name=\"loop\"/>");
        buffer.append("<param value=\"opaque\" name=\"wmode\"/>");
        buffer.append("<embed width=\"160\" height=\"600\" src=\"ILM_storybook_160x600_MSN_Sep06.swf?ver=1&clickTag1=http://clk.atdmt.com/go/msnnkhac001160x600xPROHO200093msn/direct;wi.160;hi.600;ai.4323041.17149837;ct.1/01&clickTag2=http://clk.atdmt.com/go/msnnkhac001160x600xPROHO200093msn/direct;wi.160;hi.600;ai.4323041.17149837;ct.2/01\" wmode=\"opaque\" base=\"http://spe.atdmt.com/ds/MSMSNMATCLSL/\" pluginspace=\"http://www.macromedia.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash\" type=\"application/x-shockwave-flash\" loop=\"true\" salign=\"LT\" quality=\"high\"/>");
        buffer.append("</object>");
        secondAdvert.setInnerHtml(buffer.toString());

        AdvertBoard advertBoard = new AdvertBoard(firstAdvert, secondAdvert);

        theBoards.add(advertBoard);

        firstAdvert = new Advert("3");
        firstAdvert.setActive(true);
        firstAdvert.setInnerHtml("images/Advert3.gif");
        secondAdvert = new Advert("PaddyPower");
        secondAdvert.setActive(false);
        secondAdvert.setInnerHtml("images/Advert4.gif");

        advertBoard = new AdvertBoard(firstAdvert, secondAdvert);

        theBoards.add(advertBoard);

        firstAdvert = new Advert("Telewest");
        firstAdvert.setActive(true);
        firstAdvert.setInnerHtml("images/Advert1.gif");
        secondAdvert = new Advert("TMobile");
        secondAdvert.setActive(false);
        secondAdvert.setInnerHtml("images/Advert2.gif");

        advertBoard = new AdvertBoard(firstAdvert, secondAdvert);

        theBoards.add(advertBoard);

        //Since we have some state add a SimpleTopicLoader that will be called when a client
        //subscribes to it. At this point we need to populate a message with the current state
        addTopicLoader(new SimpleTopicLoader() {
            protected void populateMessage(TopicMessage message) throws APIException {
                updateMessageState(message);
                //Compress the messages
                message.setEncoding(Encoding.COMPRESS);

            }

        }, TOPIC);
    }

    /**
     * Adds a record for each advert board to the message: its index, whether
     * its first advert is active and the content of the active advert.
     *
     * @param message the message to populate
     */
    private void updateMessageState(TopicMessage message) {
        try {

            AdvertBoard advertBoard = null;
            //Add a record to the message for each of the advert boards
            for (int i = 0; i < theBoards.size(); i++) {
                advertBoard = theBoards.get(i);
                message.putRecord(Integer.toString(i), advertBoard.isFirstAdvertActive(), advertBoard.getInnerHtml());
            }
        } catch (Exception ex) {
            getLogger().severe("updateMessageState failed", ex);
        }
    }

    /**
     * Called when a message has been received from a client. Each record of the
     * message switches the active advert of a board, and the client is sent
     * the new state.
     *
     * @param message message from the client
     * @param client whom the message is from
     */
    protected void messageFromClient(TopicMessage message, Client client) throws APIException {

        //Generate an exclusive message based on the incoming message
        TopicMessage exclusiveMessage = updateBoard(message);

        //Publish the exclusive message to the client
        publishExclusiveMessage(exclusiveMessage, client);
    }

    private TopicMessage updateBoard(TopicMessage message) throws APIException {

        int boardNumber = 0;
        AdvertBoard advertBoard = null;

        int count = 0;
        while (message.hasRemaining()) {
            String field = message.nextRecord().getField(0);
            int clientAdvert;
            try {
                clientAdvert = Integer.parseInt(field);
            } catch (NumberFormatException ex) {
                //Any other value selects the third board
                clientAdvert = -1;
            }
            if (clientAdvert >= 0 && clientAdvert <= 1) {
                boardNumber = 0;
            } else if (clientAdvert >= 2 && clientAdvert <= 3) {
                boardNumber = 1;
            } else {
                boardNumber = 2;
            }

            advertBoard = theBoards.get(boardNumber);
            advertBoard.changeActiveAdvert();
            count++;
        }

        //A single change is sent as a delta, otherwise the full state is sent as a load message
        TopicMessage exclusiveMessage = null;
        if (count == 1) {
            exclusiveMessage = theTopic.createDeltaMessage(Buffers.getDefaultLoadMessagePool());
            exclusiveMessage.putFields(Integer.toString(boardNumber), advertBoard.isFirstAdvertActive(), advertBoard.getInnerHtml());
        } else {
            exclusiveMessage = theTopic.createLoadMessage();
            updateMessageState(exclusiveMessage);
        }
        return exclusiveMessage;
    }
}
