package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.message.TopicMessage;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A leaf of the message tree holding one message received on a topic.
 */
public class ExternalClientTopicMessageLeaf extends DefaultMutableTreeNode
{
   private static final long serialVersionUID = 1L;

   /* the message received */
   private final TopicMessage theTopicMessage;

   ExternalClientTopicMessageLeaf(TopicMessage message)
   {
      super(message, false);
      theTopicMessage = message;
   }

   TopicMessage getTopicMessage()
   {
      return theTopicMessage;
   }
}
