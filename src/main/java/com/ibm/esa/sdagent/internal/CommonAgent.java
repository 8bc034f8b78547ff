/*
 * Checks whether one kind of local agent is installed and managed. isManagedByDirectorMgmt first
 * calls isInstalled, which does a registry lookup on Windows or an rpm query elsewhere. Either
 * branch sets the installed flag and, when the agent is found, the path of the endpoint properties
 * file. That file is then read, and the agent counts as managed only when its unmanagedAgent
 * property is exactly "false". agentCfgFile is meaningful only after isInstalled has returned
 * true.
 */
package com.ibm.esa.sdagent.internal;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;
import com.ibm.esa.utils.RegQuery;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class CommonAgent
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2009.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; 

    private static final String AGENT_REG_KEY = "HKLM\\SOFTWARE\\IBM\\IBM Director Agent\\CurrentVersion";
    private static final String ENDPOINT_FILE = "runtime" + File.separator + "agent" + File.separator + "config" + File.separator + "endpoint.properties";
    private static final String LINUX_RPM_QUERY = "rpm -aqi DirectorCimCore";
    
    /**
     * Either branch only ever sets this to true; AgentStatus builds a new instance for each query.
     */
    private boolean installed = false;
    private String agentCfgFile = null;
    
    private static Log cvLog = LogFactory.getLog(CommonAgent.class);
        
    private boolean isInstalled()
    {
        String osName = System.getProperty("os.name");
        
        // Any os.name starting with WIN, in any case, takes the registry path; every other system,
        // not only Linux, takes the rpm path.
        if (osName.toUpperCase().startsWith("WIN")) 
            isInstalledOnWin();
        else
            isInstalledOnLinux();
        
        return installed;
        
    }
    
    private void isInstalledOnWin()
    {
        String agentRoot = null;
        
        agentRoot = RegQuery.getRegStr(AGENT_REG_KEY, "REG_SZ", "Root");
        
        if( agentRoot != null ) 
        {
            installed = true;
            // The Root value is joined to ENDPOINT_FILE directly, with no separator added here.
            agentCfgFile = agentRoot + ENDPOINT_FILE;
            if (cvLog.isDebugEnabled())
            {
                cvLog.debug("CAS is installed on root " + agentRoot);
            }
        }
        else 
        {
            if (cvLog.isDebugEnabled())
            {
                cvLog.debug("CAS is not installed");
            }
        }
    }
    
    private void isInstalledOnLinux()
    {
        ExecResult result = ExecCommand.runCommand(LINUX_RPM_QUERY);
        
        // Any text on the error stream counts as not installed, even if output was also produced.
        if ( (result.getError() != null) && (result.getError().length() > 0) ) 
        {
            if (cvLog.isDebugEnabled())
            {
               cvLog.debug("CAS is not installed, execute " + LINUX_RPM_QUERY + " with error:" + result.getError());
            }
        }
        else
        {
            if (result.getOutput() != null ) 
            {
                int nameIndex = result.getOutput().indexOf("DirectorCimCore");
               
                if( nameIndex != -1)
                {
                    // Example: the output "a: b: /opt/agent Version: 1" gives split[2] = "
                    // /opt/agent Version". Cutting at the V and trimming leaves "/opt/agent", so
                    // the config file is
                    // /opt/agent/agent/runtime/agent/config/endpoint.properties.
                    String[] split = result.getOutput().split(":");
                    String agentPath= null;                   
                   
                    if( split.length > 2 )
                    {
                        // The install path is taken from the third colon-separated field, cut at the first 'V'
                        String[] splitagain = split[2].split("V");
                        agentPath = splitagain[0].trim();
                        agentCfgFile = agentPath + File.separator + "agent" + File.separator + ENDPOINT_FILE;
                        
                        File propFile = new File(agentCfgFile);
                        
                        // A package match whose derived file is missing leaves installed false.
                        if( propFile.exists() )
                        {
                            installed = true;
                            if (cvLog.isDebugEnabled())
                            {
                               cvLog.debug("CAS is installed on root " + agentPath);
                            }
                        }
                    }
                }
            }
            
        }
    }
    
    public boolean isManagedByDirectorMgmt()
    {
               
        boolean managed = false;
        
        if (isInstalled() == false )
        {
            return managed; //not installed.
        }
        else
        {
            String unmanagedAgent = null;
            Properties props = new Properties();
          
            try (FileInputStream fileIn = new FileInputStream(agentCfgFile))
            {
                props.load(fileIn);
                
                unmanagedAgent = props.getProperty("unmanagedAgent");
                
                // A missing property, "true", or any other text, including "False" since equals is
                // case-sensitive, leaves managed false.
                if( unmanagedAgent != null && unmanagedAgent.equals("false") )
                    managed = true;
                else
                {
                    if (cvLog.isDebugEnabled())
                    {
                        cvLog.debug("Common Agent is not managed by Director Mgmt");
                    }
                }
            }
            catch (Exception e)
            {
               // Any failure to open, read or parse the file is only logged, and the agent counts
               // as unmanaged.
               cvLog.error(e.getMessage());
            }
            
        }
            
        return managed;
    }
}
