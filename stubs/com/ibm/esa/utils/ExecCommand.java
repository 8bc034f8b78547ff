/*
 * Stand-in for the agent runtime's command runner, which can't be had here. It really runs the
 * command and keeps all of its standard output and standard error; a command that cannot be
 * started gives its message as error text.
 */
package com.ibm.esa.utils;

import java.io.InputStream;
import java.util.concurrent.FutureTask;

public class ExecCommand
{
    public static ExecResult runCommand(String command)
    {
        return run(command.trim().split("\\s+"));
    }

    static ExecResult run(String[] command)
    {
        try
        {
            Process process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            FutureTask<String> error = new FutureTask<>(() -> read(process.getErrorStream()));
            new Thread(error).start();
            String output = read(process.getInputStream());
            process.waitFor();
            return new ExecResult(output, error.get());
        }
        catch (Exception e)
        {
            return new ExecResult("", String.valueOf(e.getMessage()));
        }
    }

    private static String read(InputStream in) throws Exception
    {
        return new String(in.readAllBytes());
    }
}
