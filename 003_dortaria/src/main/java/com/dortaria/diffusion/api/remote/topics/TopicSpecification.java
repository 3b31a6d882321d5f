package com.dortaria.diffusion.api.remote.topics;

import java.util.HashMap;
import java.util.Map;

/**
 * A TopicSpecification encapsulates information required to manage a topic. The topic
 * specification specifies the type of topic, any default metadata that is to be used
 * for it, and other salient information about the topic.
 * <br>
 * When a topic specification is provided to a RemoteService for the purpose of creating
 * a topic, the actual properties of the TopicSpecification object are reflected into
 * that topic. Any subsequent modifications to the TopicSpecification object that was
 * provided to the RemoteService are ignored.
 */
public abstract class TopicSpecification
{
    /**
     * Each code must be unique: fromCode resolves through a map, so a repeated code would silently
     * map to the later constant.
     */
    public enum Type
    {
        SIMPLE( "SIM" ),
        SINGLE_VALUE( "SIN" ),
        RECORD( "REC" ),
        ROUTING( "ROU" ),
        SERVICE( "SER" ),
        CUSTOM( "CUS" ),
        PAGED_RECORD( "PGR" ),
        PAGED_STRING( "PGS" ),
        SLAVE( "SLV" ),
        CHILD_LIST( "CHL" ),
        PROTOCOL_BUFFER("GPB"),
        TOPIC_NOTIFY("TNT");

        /**
         * Returns null for an unknown or null code rather than throwing.
         */
        public static Type fromCode( String code )
        {
            return theCodeToEnum.get( code );
        }

        /**
         * Enum constructors may not read static fields, so the map is filled in the static block
         * below, and this declaration must stay above that block.
         */
        private final static Map<String, Type> theCodeToEnum = new HashMap<String, Type>();

        static
        {
            // values() returns the constants in declaration order, so every constant has been
            // constructed before its code is put into the map.
            for( Type type : values() )
            {
                theCodeToEnum.put(type.getCode(), type);
            }
        }

        Type( String code )
        {
            theCode = code;
        }

        public String getCode()
        {
            return theCode;
        }

        private final String theCode;
    }

    protected TopicSpecification()
    {
    }

    /**
     * Every is* check below compares against this, so a subclass's type is decided by its override
     * alone.
     */
    public abstract Type getType();

    public final boolean isSimple()
    {
        return ( this.getType() == Type.SIMPLE );
    }

    public final boolean isSingleValue()
    {
        return ( this.getType() == Type.SINGLE_VALUE );
    }

    public final boolean isRecord()
    {
        return ( this.getType() == Type.RECORD );
    }

    public final boolean isRouting()
    {
        return ( this.getType() == Type.ROUTING );
    }

    public final boolean isService()
    {
        return ( this.getType() == Type.SERVICE );
    }

    public final boolean isCustom()
    {
        return ( this.getType() == Type.CUSTOM );
    }

    /**
     * Covers only PAGED_RECORD and PAGED_STRING; a new paged type must be added here as well.
     */
    public final boolean isPaged()
    {
        return ( isPagedRecord() || isPagedString() );
    }

    public final boolean isPagedRecord()
    {
        return ( this.getType() == Type.PAGED_RECORD );
    }

    public final boolean isPagedString()
    {
        return ( this.getType() == Type.PAGED_STRING );
    }

    public final boolean isSlave()
    {
        return ( this.getType() == Type.SLAVE );
    }

    public final boolean isChildList()
    {
        return ( this.getType() == Type.CHILD_LIST );
    }

    public final boolean isProtocolBuffer()
    {
        return ( this.getType() == Type.PROTOCOL_BUFFER);
    }

    public final boolean isTopicNotify()
    {
        return ( this.getType() == Type.TOPIC_NOTIFY);
    }
}
