/*
 * Stand-in for the agent runtime's log factory, which can't be had here: one
 * java.util.logging logger a class.
 */
package com.ibm.esa.logging;

import java.util.logging.Logger;

public class LogFactory
{
    public static Log getLog(Class clazz)
    {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
