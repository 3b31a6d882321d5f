package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.data.paging.PagedTopicData;

/**
 * All paged topic specifications implement this base class
 */
public abstract class PagedTopicSpecification extends TopicSpecification
{
    /**
     * Both fields are null while the topic is unordered; setOrdered keeps the policy null exactly
     * when the comparator is null.
     */
    private String theComparatorClassName = null;
    private PagedTopicData.Duplicates theDuplicatesPolicy = null;

    protected PagedTopicSpecification()
    {
    }

    /**
     * Set the topic to be ordered using the specified comparator or unordered
     * if no comparator is specified.
     * @param comparatorClassName The fully qualified class name of the comparator, if null
     * the topic is set to be unordered.
     * @param duplicatesPolicy The policy on duplicates, may be null for an unordered topic.
     */
    public final void setOrdered( String comparatorClassName, PagedTopicData.Duplicates duplicatesPolicy )
    {
        // A null comparator clears both fields and discards any policy passed in; a comparator
        // with a null policy defaults to NOT_ALLOWED.
        if ( comparatorClassName != null )
        {
            theComparatorClassName = comparatorClassName;
            if ( duplicatesPolicy == null )
            {
                theDuplicatesPolicy = PagedTopicData.Duplicates.NOT_ALLOWED;
            }
            else
            {
                theDuplicatesPolicy = duplicatesPolicy;
            }
        }
        else
        {
            theComparatorClassName = null;
            theDuplicatesPolicy = null;
        }
    }

    public final boolean isOrdered()
    {
        return theComparatorClassName != null;
    }

    public final String getComparatorClassName()
    {
        return theComparatorClassName;
    }

    public final PagedTopicData.Duplicates getDuplicatesPolicy()
    {
        return theDuplicatesPolicy;
    }
}
