/*
 * Stand-in for the agent runtime's command result, which can't be had here: a command's
 * standard output and standard error.
 */
package com.ibm.esa.utils;

public class ExecResult
{
    private final String output;
    private final String error;

    ExecResult(String output, String error)
    {
        this.output = output;
        this.error = error;
    }

    public String getOutput()
    {
        return output;
    }

    public String getError()
    {
        return error;
    }
}
