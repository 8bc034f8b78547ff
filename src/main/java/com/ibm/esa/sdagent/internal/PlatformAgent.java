/*
 * Checks a second kind of agent: it confirms the installation, then runs a command-line client
 * whose output shows whether an indication handler instance exists. The constructor reads the
 * client's directory from clipath.properties packaged in the bundle, picks the Windows or Linux
 * property by os.name, and builds the full command once in os_cmd. isManagedByDirectorMgmt calls
 * isInstalled, a registry lookup on Windows or an rpm query elsewhere, and runs the command only
 * when the agent is installed.
 */
package com.ibm.esa.sdagent.internal;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.sdagent.Activator;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;
import com.ibm.esa.utils.RegQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

public class PlatformAgent
{
   private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2009.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; 

   /**
    * Fixed at construction; later calls reuse it without rereading the properties file.
    */
   private String os_cmd;   
   private static final String CMD = "CLI ei -n root/PG_InterOp CIM_IndicationHandlerCIMXML";
   private static final String AGENT_REG_KEY = "HKLM\\SOFTWARE\\IBM\\IBM Director Core Services\\CurrentVersion";
   private static final String LINUX_RPM_QUERY = "rpm -aqi DirectorCimCore";
   
   private boolean installed;

   private static Log cvLog = LogFactory.getLog(PlatformAgent.class);
   
   public PlatformAgent()
   {          
      String osName = System.getProperty ("os.name");
      String clipath = null; 
      
      Properties props = new Properties();
      FileInputStream fileIn = null;      
      
      try
      {
            // findPath locates the file inside this bundle, so the Activator's context must
            // already be set.
            File propFile = findPath("clipath.properties");
            
            if (propFile.exists())
            {
               fileIn = new FileInputStream(propFile);
               props.load(fileIn);
            }
            else
            {
               throw new FileNotFoundException("Could not find " + propFile.getAbsolutePath());
            }

               // Example: a LIN_CIMCLI_PATH of /opt/x/bin/ yields the command "/opt/x/bin/CLI ei
               // -n root/PG_InterOp CIM_IndicationHandlerCIMXML".
               if (osName.toUpperCase().startsWith("WIN")) 
                  clipath = props.getProperty("WIN_CIMCLI_PATH");
               else             
                  clipath = props.getProperty("LIN_CIMCLI_PATH");             
               
      }
      catch ( java.io.IOException e)
      {
            // Both a missing bundle entry and a missing file arrive here as IOExceptions. They are
            // only logged, so construction still completes with clipath null.
            cvLog.error(e.getMessage());         
      }
      finally
      {
         // Closing in finally releases the stream even when load fails; errors on close are
         // ignored.
         try
         {
            if (fileIn != null)
               fileIn.close();
         }
         catch (IOException e)
         {
         }
      }
      
      // The path is prepended as is, so any trailing separator must already be in the property
      // value. With no property or file, CLI is looked up on the PATH.
      os_cmd = (clipath != null ? clipath : "") + CMD;
   }  
   
   /**
    * Resolves a bundle-relative path to a local File. FileLocator.find returns null for an absent
    * entry, which becomes a FileNotFoundException. toFileURL turns the bundle URL into a file:
    * URL, so getFile gives a path on disk. A null argument throws IllegalArgumentException, which
    * the constructor does not catch.
    */
   private File findPath(String path) throws IOException
   {
       if (path == null) throw new IllegalArgumentException();
       
       URL url = FileLocator.find(Activator.getContext().getBundle(), new Path(path), null);
       
       if (url == null) 
       {
           cvLog.debug("URL is null");
           throw new FileNotFoundException("Could not find " + path);
       }
       
       url = FileLocator.toFileURL( url );
       
       return new File(url.getFile());
   }
   
   
   private boolean isInstalled()
   {
       String osName = System.getProperty("os.name");
       
       // Same os.name rule as in CommonAgent: any value starting with WIN takes the registry path,
       // and every other system takes the rpm path.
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
           // Only the presence of the Root value matters here; unlike CommonAgent, no path is
           // kept.
           installed = true;
           if (cvLog.isDebugEnabled())
           {
               cvLog.debug("PlatformAgent is installed on root " + agentRoot);
           }
       }
       else 
       {
           if (cvLog.isDebugEnabled())
           {
               cvLog.debug("PlatformAgent is not installed");
           }
       }
   }
   
   private void isInstalledOnLinux()
   {
       ExecResult result = ExecCommand.runCommand(LINUX_RPM_QUERY);
      
       if ( (result.getError() != null) && (result.getError().length() > 0) ) 
       {
           if (cvLog.isDebugEnabled())
           {
              cvLog.debug("rpm -aqi DirectorCimCore executed with error: " + result.getError());
           }
       }
       else
       {
           if (result.getOutput() != null ) 
           {
               int nameIndex = result.getOutput().indexOf("DirectorCimCore");
               
               if( nameIndex != -1)
               {
                   // The package name appearing anywhere in the output is enough; no file is
                   // checked.
                   installed = true;
                   
                   if (cvLog.isDebugEnabled())
                   {
                      cvLog.debug("Platform Agent is installed");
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
            // The client is started again on every call. Any text on its error stream means not
            // managed.
            ExecResult result = ExecCommand.runCommand(os_cmd);
             
            if ( (result.getError() != null) && (result.getError().length() > 0) ) 
            {
                  if (cvLog.isDebugEnabled())
                  {
                     cvLog.debug("executed " + os_cmd + " with error: " + result.getError());
                  }
            }
            else
            {
               // Managed only when the output contains the text "instance of
               // CIM_IndicationHandlerCIMXML", meaning at least one handler instance is listed.
               // Null output, or output without that text, leaves managed false.
               if (result.getOutput() != null && (result.getOutput().indexOf("instance of CIM_IndicationHandlerCIMXML") != -1))
               {
                  managed = true;
               }
               else
               {
                  if (cvLog.isDebugEnabled())
                  {
                     cvLog.debug("Platform Agent is not managed by Director Mgmt");
                  }
               }
            }
       }
      return managed;
   }   
}
