package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.message.TopicMessage;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Is the node which represents a topic in the external client tool.
 */
public class ExternalClientTopicTreeNode extends DefaultMutableTreeNode
{
   private static final long serialVersionUID = 1L;

   /* the name of the topic */
   private final String theTopicNodeName;

   /**
    * Constructor
    * @param topicNodeName   name of the topic
    */
   ExternalClientTopicTreeNode(String topicNodeName)
   {
      // The name is the node's user object and is also kept in a final field, so getTopicNodeName
      // is unaffected if the user object is replaced.
      super(topicNodeName);
      theTopicNodeName = topicNodeName;
   }

   /**
    * Gets the name of the topic.
    * @return the name of the topic
    */
   String getTopicNodeName()
   {
      return theTopicNodeName;
   }

   /**
    * Add a topic message.
    * @param message   the topic message
    */
   void addChild(TopicMessage message)
   {
      // Each message becomes its own leaf child, so the child count grows by one per call.
      add(new ExternalClientTopicMessageLeaf(message));
   }

   /* (non-Javadoc)
    * @see javax.swing.tree.DefaultMutableTreeNode#toString()
    */
   @Override
   public String toString()
   {
      // Example: a node named "prices" with three message leaves shows as "prices [3]".
      return super.toString() + " [" + getChildCount() + "]";
   }
}
