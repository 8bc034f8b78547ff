/*
 * Stand-in for the agent runtime's symptom, which can't be had here: only its property map.
 */
package com.ibm.esa.symptom;

import java.util.HashMap;
import java.util.Map;

public class Symptom
{
    private final Map properties = new HashMap();

    public Map getProperties()
    {
        return properties;
    }
}
