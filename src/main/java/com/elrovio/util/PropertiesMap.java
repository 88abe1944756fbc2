/*
 * Lets a Properties object go where a Hashtable is wanted, forwarding every get to that object.
 */
package com.elrovio.util;

import java.util.Hashtable;
import java.util.Properties;

/**
* A Hashtable whose get answers from a set of Properties, so that the
* properties can be handed on as a Hashtable.
*/
public final class PropertiesMap extends Hashtable
{
    private final Properties properties;



    /**
    * Creates a map over the given properties.
    * @param properties The properties to answer from.
    */
    public PropertiesMap( Properties properties )
    {
        this.properties = properties;
    }



    /**
    * Returns the property of the given name, or null.
    */
    @Override
    public Object get( Object key )
    {
        // Uses Hashtable's get rather than getProperty, so a defaults table held by the properties
        // is never consulted.
        return properties.get( key );
    }
}
