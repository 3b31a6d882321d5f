/*
 * Checks delivery order: each handler takes a number from a static counter shared by all
 * instances, prints each integer message, and reports to stderr when one is lower than the last.
 */
package com.dortaria.diffusion.stresstest.testconnector;

import com.dortaria.diffusion.api.message.TopicMessage;

public class TestMessageHandler implements MessageHandler {

  static int nextClient = 0;
  int myClient,lastMessage=0;


	public TestMessageHandler() {
	  myClient = nextClient++;
	}


	public void handleMessage(TopicMessage aMessage) {
	  if (myClient ==-1) {
	    nextClient = nextClient++;
	    myClient = nextClient;
	  }
	  try {
	    // A body that is not an integer throws, is printed by the catch, and leaves lastMessage
	    // unchanged.
	    int msgNumber = Integer.parseInt(aMessage.asString());
	    System.out.println(myClient+" received "+msgNumber);
	    if (msgNumber < lastMessage)
	      System.err.println(myClient+" ERROR "+msgNumber+" after "+lastMessage);
      lastMessage = msgNumber;
	  } catch (Exception ex) { ex.printStackTrace(); }
  }
}
