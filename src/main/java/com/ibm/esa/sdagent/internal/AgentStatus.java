/*
 * Decides whether the local agent is managed by checking two agent kinds, and publishes that
 * answer as an IExternalManager service. queryAgentStatus is static and keeps no state: it builds
 * fresh CommonAgent and PlatformAgent probes on every call, so no result is cached. The instance
 * registers itself at construction, reports a fixed name and unregisters in close.
 */
package com.ibm.esa.sdagent.internal;

import com.ibm.esa.utils.IExternalManager;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class AgentStatus implements IExternalManager
{
    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2009.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private ServiceRegistration registration;
    
    private static final String SYSTEMS_DIRECTOR = "Systems Director";

    public AgentStatus(BundleContext bc)
    {
        register(bc);
    }

    private void register(BundleContext bc)
    {

        Hashtable props = new Hashtable();
        props.put("service.vendor", "IBM");

        props.put("service.description", "External Monitor detector - IBM Implementation");
        props.put("service.ranking", new Integer(6000));

        registration = bc.registerService(IExternalManager.class.getName(), this, props);

    }
    
    public static boolean queryAgentStatus()
    {
        CommonAgent casAgent  = new CommonAgent();
        PlatformAgent cimAgent = new PlatformAgent();
        
        // The check short-circuits. When the first probe reports managed, the second probe's check
        // is skipped, although its constructor has already read its properties file.
        if(casAgent.isManagedByDirectorMgmt() || cimAgent.isManagedByDirectorMgmt())
            return true;
        else
            return false;
    }

    public String getName()
    {
        return SYSTEMS_DIRECTOR;
    }

    /**
     * Delegates to the static query, so the service answers live on every call.
     */
    public boolean isManagedExternally()
    {
        return queryAgentStatus();
    }

    public void close()
    {
        if (registration != null) registration.unregister();
    }
}
