/*
 * Symptom filter registered as an OSGi ISymptomFilter service. It passes every symptom while the
 * local agent is unmanaged and drops non-test symptoms while the agent is managed. The management
 * check runs through AgentStatus on every call, so each filtered symptom triggers a fresh probe.
 * Construction registers the service and close unregisters it.
 */
package com.ibm.esa.sdagent;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.sdagent.internal.AgentStatus;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;

import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

public class SDAgentDuplicateFilter implements ISymptomFilter 
{
    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2009.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static Log cvLog = LogFactory.getLog(SDAgentDuplicateFilter.class);

    private ServiceRegistration registration;

    private static final String TEST_SYMPTOM = "TEST";

    public SDAgentDuplicateFilter()
    {
        register();
    }

    public synchronized void close()
    {
        unregister();
    }

    public Symptom filterSymptom(Symptom symptom)
    {
        if (cvLog.isDebugEnabled())
        {
            cvLog.debug("filterSymptom(" + symptom + ")");
        }
        //Test symptoms always pass; others are dropped while the agent is managed.
        if(isTestSymptom(symptom))
            return symptom;

        // Returning null is how this filter discards a symptom. For example, a non-test symptom
        // yields null when the agent is managed, and the same symptom comes back unchanged when it
        // is unmanaged.
        return AgentStatus.queryAgentStatus() ? null : symptom;
    }

    private boolean isTestSymptom(Symptom symptom)
    {
        if (symptom == null) return false;
        // A missing "TEST" property counts as false; the cast expects a Boolean value under that
        // key.
        Boolean isTestSymptom = (Boolean) symptom.getProperties().get(TEST_SYMPTOM);
        return isTestSymptom != null ? isTestSymptom.booleanValue() : false;
    }
    
    

    private void register()
    {
        Hashtable props = new Hashtable();
        props.put("service.vendor", "IBM");
        props.put("service.description", "SD Agent Duplicate Event Symptom Filter Service 1.0 - IBM Implementation");
        // The standard OSGi service.ranking property, which orders this filter among other
        // ISymptomFilter services.
        props.put("service.ranking", new Integer(6000));
        registration = Activator.getDefault().getContext().registerService(ISymptomFilter.class.getName(), this, props);
    }

    private void unregister()
    {
        if (registration != null)
        {
            registration.unregister();
            registration = null;
        }
    }

}
