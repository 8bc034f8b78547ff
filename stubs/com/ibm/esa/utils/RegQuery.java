/*
 * Stand-in for the agent runtime's registry reader, which can't be had here. It runs
 * reg query "KEY" /v NAME and returns the text after the type on the value's line.
 */
package com.ibm.esa.utils;

public class RegQuery
{
    public static String getRegStr(String key, String type, String name)
    {
        ExecResult result = ExecCommand.run(new String[] {"reg", "query", key, "/v", name});
        for (String line : result.getOutput().split("\\R"))
        {
            int at = line.indexOf(type);
            if (at != -1 && line.trim().startsWith(name))
            {
                return line.substring(at + type.length()).trim();
            }
        }
        return null;
    }
}
