package com.dortaria.diffusion.client.content.metadata;

import java.util.List;

/**
 * A node with ordered child nodes. Content and records are groups, while fields are leaves.
 */
public interface MGroup extends MNode {

  public interface Builder<T, B> extends MNode.Builder<T, B> {
       
     public B add(MNode node) throws IllegalArgumentException, MetadataViolationException;
     
     public B add(MNode node, int minOccurs) throws IllegalArgumentException, MetadataViolationException;
     
     /**
      * minOccurs and maxOccurs set the child's multiplicity. A count that breaks the metadata
      * rules is reported as MetadataViolationException.
      */
     public B add(MNode node, int minOccurs, int maxOccurs) throws IllegalArgumentException, MetadataViolationException;
  }    
   
   /**
    * childNodes() and getChild(i) share one order, and valid indexes run from 0 to childCount() -
    * 1. getRecord and getField search depth first and return the first match, so duplicate names
    * deeper in the tree are not reached.
    */
   public List<MNode> childNodes();
   public int childCount();

   /**
    * Query for the first instance of a {@link MRecord} with the supplied name.
    * <p>
    * recursively search all childNodes of the group until a {@link MRecord} type
    * with the matching type is encountered.
    * 
    * @param name the name of the MRecord to obtain.
    * 
    * @return the first matching MRecord with the supplied name, retrieved from a
    * depth first search of the MGroup hierarchy.
    * 
    * @throws IllegalArgumentException
    *            the provided name doesn't match.
    */
   public MRecord getRecord(String name);

   /**
    * Query for the first instance of a {@link MField} with the supplied name.
    * <p>
    * recursively search all childNodes of the group until a {@link MField} type
    * with the matching type is encountered.
    * 
    * @param name the name of the MField to obtain.
    * 
    * @return the first matching MField with the supplied name, retrieved from a
    * depth first search of the MGroup hierarchy.
    * 
    * @throws IllegalArgumentException
    *            the provided name doesn't match.
    */
   public MField getField(String name);

   /**
    * Retrieve a child node by index.
    * 
    * @param index the index of the node.
    * @return the child.
    * @throws IndexOutOfBoundsException
    *            if the supplied index is greater than or equal to childCount.
    */
   public MNode getChild(int index) throws IndexOutOfBoundsException;
}
