/*
 * Stand-in for the agent runtime's external-manager service interface, which can't be had here.
 */
package com.ibm.esa.utils;

public interface IExternalManager
{
    String getName();

    boolean isManagedExternally();
}
