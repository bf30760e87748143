package com.bt.util.logging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The name/value pairs of an {@link E2ETransaction}: putting a null value
 * removes the name, so that an absent value is never carried in the E2E data.
 */
class WorkstringMap extends HashMap
{
    public Object put(Object key, Object value)
    {
        // The old value is returned, as HashMap.put would return it.
        if (value == null)

            return remove(key);

        return super.put(key, value);
    }

    public void putAll(Map m)
    {
        Iterator i = m.entrySet().iterator();

        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();

            // Going through put means a null value in m removes the name instead of storing it.
            put(entry.getKey(), entry.getValue());
        }
    }
}
