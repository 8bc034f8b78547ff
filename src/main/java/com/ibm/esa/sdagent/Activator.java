/*
 * Bundle entry point that publishes itself and its BundleContext through static accessors, then
 * builds the console command provider, the symptom filter and the external-manager status service.
 * The console and the filter register their OSGi services through getDefault().getContext(), so
 * both statics must be set before those objects are built. stop closes each helper, which
 * unregisters its service, before the superclass shuts down.
 */
package com.ibm.esa.sdagent;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.sdagent.internal.AgentStatus;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin 
{
    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2009.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    private static Log cvLog = LogFactory.getLog(Activator.class);
    /**
     * Set by the constructor and cleared first in stop, so getDefault returns null once the bundle
     * is stopping.
     */
    private static Activator plugin;
    private Console agentConsole;
    private static BundleContext agentContext = null;
    private SDAgentDuplicateFilter sdFilter = null;
    private AgentStatus agentStatus;
    
    public Activator()
    {
        plugin = this;
    }
    
    public void start(BundleContext context) throws Exception
    {
        if (cvLog.isDebugEnabled())
        {
            cvLog.debug("start()");
        }
        
        super.start(context);
        
        // Must come before the three constructions below, because Console and the filter read this
        // context back through getContext to register themselves.
        agentContext = context;
        
        agentConsole = new Console();
        sdFilter = new SDAgentDuplicateFilter();
        agentStatus = new AgentStatus(context);
    }

    public void stop(BundleContext context) throws Exception
    {
        if (cvLog.isDebugEnabled())
        {
            cvLog.debug("stop()");
        }

        plugin = null;
        
        agentConsole.close();
        agentConsole = null;
        
        sdFilter.close();
        sdFilter = null;
        
        agentStatus.close();
        
        super.stop(context);
    }
    
    public static Activator getDefault()
    {
        return plugin;
    }

    public static BundleContext getContext()
    {
        return agentContext;
    }
}
