/*
 * Adds an agentstatus command to the OSGi framework console. The constructor registers the
 * instance as a CommandProvider, the framework shows getHelp and dispatches the typed command to
 * the underscore-prefixed method, and close removes the registration. Construction needs the
 * Activator instance and its context to be set already.
 */
package com.ibm.esa.sdagent;

import com.ibm.esa.sdagent.internal.AgentStatus;

import java.util.Hashtable;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.ServiceRegistration;

public class Console implements CommandProvider
{    
    private ServiceRegistration cliRegistration;
    
    public Console()
    {
        Hashtable props = new Hashtable();
        props.put("service.vendor", "IBM");
        props.put("service.description", "Agent status query Command Provider Service 1.0 - IBM Implementation");
        
        // Registering in the constructor means that creating a Console exposes it at once; no
        // separate start call exists.
        cliRegistration = Activator.getDefault().getContext().registerService(CommandProvider.class.getName(), this, props);
    }

    private static final String NL = "\r\n";
    
    private static void addCaption(StringBuffer s, String header)
    {
        s.append("---");
        s.append(header);
        s.append("---");
        s.append(NL);
    }
    
    private static void addCommand(StringBuffer s, String command, String description)
    {
        s.append("\t");
        s.append(command);
        s.append(" - ");
        s.append(description);
        s.append(NL);
    }
    
    public String getHelp()
    {
        StringBuffer s = new StringBuffer(1024);
        s.append(NL);
        addCaption(s, "Director Agent Status");
        addCommand(s, "agentstatus","return the agent status: unmanged or managed"); 
        return s.toString();
    }
    
    /**
     * The framework finds this handler from the leading underscore in its name. It prints to
     * standard output rather than through the interpreter, and each call runs the full
     * installation and management probe.
     */
    public void _agentstatus(CommandInterpreter ci) throws Exception
    {
        if(AgentStatus.queryAgentStatus())
            System.out.println("managed");
        else
            System.out.println("unmanged");
    }
    
    /**
     * Nulling the field after unregistering makes a second call do nothing.
     */
    public synchronized void close()
    {
         if (cliRegistration != null)
         {
             /* unregistering the command provider */
             cliRegistration.unregister();
             cliRegistration = null;
         }
    }
    
}
