/*
 * Stand-in for the agent runtime's logger, which can't be had here. It hands on to
 * java.util.logging: debug at FINE, error at SEVERE.
 */
package com.ibm.esa.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
    private final Logger logger;

    Log(Logger logger)
    {
        this.logger = logger;
    }

    public boolean isDebugEnabled()
    {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(Object message)
    {
        logger.fine(String.valueOf(message));
    }

    public void error(Object message)
    {
        logger.severe(String.valueOf(message));
    }
}
