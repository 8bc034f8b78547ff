/*
 * Starts an Equinox framework once for the whole class, finds the com.ibm.esa.sdagent bundle, and
 * tests the services it registers: a command provider, a symptom filter and an external manager.
 * Each test writes the files that decide the answer, under the HOST directory and a temporary
 * agent root: an rpm record, an endpoint.properties with unmanagedAgent, a CIM handler instance or
 * a registry value. Before each test the host tree and the rpm agent folder are wiped, so every
 * test starts unmanaged whatever ran before it.
 */
package com.ibm.esa.sdagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;
import com.ibm.esa.utils.IExternalManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Runs the plug-in in Equinox, with the bundles and the stand-in host that Surefire's
 * configuration names, and calls it through the services it registers.
 */
public class SDAgentTest
{
    /**
     * Read once when the class loads; if STUB_HOST is unset, new File(null) throws and the class
     * fails to initialise.
     */
    private static final File HOST = new File(System.getenv("STUB_HOST"));
    private static BundleContext context;
    private static Bundle plugin;
    private static File agentRoot;
    // CommonAgent on Linux looks for endpoint.properties under the rpm install path's agent folder.
    private static File rpmAgentDir;

    @BeforeClass
    public static void startFramework() throws Exception
    {
        context = EclipseStarter.startup(new String[] {"-clean"}, null);
        // If no bundle has this symbolic name, plugin stays null and every test that uses it fails
        // with a NullPointerException.
        for (Bundle bundle : context.getBundles())
        {
            if ("com.ibm.esa.sdagent".equals(bundle.getSymbolicName())) plugin = bundle;
        }
        agentRoot = Files.createTempDirectory("sdagent").toFile();
        // Only a path at this point; tests create it by writing endpoint.properties beneath it.
        rpmAgentDir = new File(agentRoot, "agent");
    }

    @AfterClass
    public static void stopFramework() throws Exception
    {
        EclipseStarter.shutdown();
        delete(agentRoot);
    }

    @Before
    public void emptyHost()
    {
        // delete is recursive and quietly skips paths that don't exist, so this also works before
        // the first file is written.
        delete(HOST);
        delete(rpmAgentDir);
    }

    @Test
    public void startRegistersThreeServicesAndStopWithdrawsThem() throws Exception
    {
        assertNotNull(findCommandProvider());
        assertEquals(6000, context.getServiceReference(ISymptomFilter.class).getProperty("service.ranking"));
        assertEquals(6000, context.getServiceReference(IExternalManager.class).getProperty("service.ranking"));
        // Three registrations: the command provider and the two ranked services checked above.
        assertEquals(3, plugin.getRegisteredServices().length);

        plugin.stop();
        try
        {
            // Once the bundle is stopped, getRegisteredServices returns null rather than an empty
            // array.
            assertNull(plugin.getRegisteredServices());
            assertNull(context.getServiceReference(ISymptomFilter.class));
            assertNull(context.getServiceReference(IExternalManager.class));
        }
        finally
        {
            // Restarted in finally so later tests still find the services even when an assertion
            // here fails.
            plugin.start();
        }
    }

    @Test
    public void agentstatusPrintsTheAnswer() throws Exception
    {
        assertEquals("unmanged", agentstatus());
        // "managed" needs both the rpm record and the handler instance, as the next test also
        // shows.
        installRpm();
        handlerInstance();
        assertEquals("managed", agentstatus());
    }

    @Test
    public void commonAgentIsManagedOnlyByUnmanagedAgentFalse() throws Exception
    {
        installRpm();
        endpoint(rpmAgentDir, "false");
        assertTrue(manager().isManagedExternally());
        // The properties file must be closed once it has been read; isOpen reads /proc, so this
        // check works only on Linux.
        assertFalse(isOpen(new File(rpmAgentDir, "runtime/agent/config/endpoint.properties")));

        // The value is matched with its case: "False" gives false, just as a missing file does.
        endpoint(rpmAgentDir, "False");
        assertFalse(manager().isManagedExternally());

        delete(rpmAgentDir);
        assertFalse(manager().isManagedExternally());
    }

    @Test
    public void platformAgentIsManagedByAListedHandlerInstance() throws Exception
    {
        installRpm();
        handlerInstance();
        assertTrue(manager().isManagedExternally());

        // No such class in the namespace: the client writes an error.
        delete(new File(HOST, "cim"));
        assertFalse(manager().isManagedExternally());

        // The handler instance is back but the rpm record is gone, so the answer is false again.
        handlerInstance();
        delete(new File(HOST, "rpm"));
        assertFalse(manager().isManagedExternally());
    }

    @Test
    public void commonAgentOnWindowsIsFoundThroughTheRegistryRoot() throws Exception
    {
        // os.name is changed so the Windows branch is taken, and it is restored in finally because
        // the other tests share this JVM.
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try
        {
            endpoint(agentRoot, "false");
            // An endpoint.properties under the agent root gives false until the registry Root
            // value points at that root.
            assertFalse(manager().isManagedExternally());

            write(new File(HOST, "registry/HKLM/SOFTWARE/IBM/IBM Director Agent/CurrentVersion/Root"),
                agentRoot.getPath() + File.separator);
            assertTrue(manager().isManagedExternally());
        }
        finally
        {
            System.setProperty("os.name", osName);
            // Only runtime is removed, because emptyHost clears HOST and the agent folder but not
            // files written straight into agentRoot.
            delete(new File(agentRoot, "runtime"));
        }
    }

    @Test
    public void filterDropsOrdinarySymptomsOnlyWhileManaged() throws Exception
    {
        ISymptomFilter filter = context.getService(context.getServiceReference(ISymptomFilter.class));
        Symptom ordinary = new Symptom();
        Symptom test = new Symptom();
        // A symptom whose TEST property is TRUE passes through even while the agent is managed.
        test.getProperties().put("TEST", Boolean.TRUE);
        assertSame(ordinary, filter.filterSymptom(ordinary));

        installRpm();
        handlerInstance();
        // While managed, an ordinary symptom comes back null, which drops it.
        assertNull(filter.filterSymptom(ordinary));
        assertSame(test, filter.filterSymptom(test));
    }

    @Test
    public void externalManagerFollowsTheAgents() throws Exception
    {
        assertEquals("Systems Director", manager().getName());
        assertFalse(manager().isManagedExternally());
        installRpm();
        endpoint(rpmAgentDir, "false");
        assertTrue(manager().isManagedExternally());
    }

    /**
     * objectClass lists every interface name a service was registered under; returns null when
     * none of them is CommandProvider.
     */
    private static ServiceReference<?> findCommandProvider()
    {
        for (ServiceReference<?> ref : plugin.getRegisteredServices())
        {
            for (String type : (String[]) ref.getProperty("objectClass"))
            {
                if (type.equals(CommandProvider.class.getName())) return ref;
            }
        }
        return null;
    }

    private static String agentstatus() throws Exception
    {
        Object provider = context.getService(findCommandProvider());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            // _agentstatus isn't declared on CommandProvider, so it is looked up by name. The
            // interpreter is passed as null, so this works only while the command doesn't use it.
            provider.getClass().getMethod("_agentstatus", CommandInterpreter.class).invoke(provider, (Object) null);
        }
        finally
        {
            // Restored in finally so that a failing command doesn't leave later output captured.
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    private static IExternalManager manager()
    {
        return context.getService(context.getServiceReference(IExternalManager.class));
    }

    private static void installRpm() throws Exception
    {
        // The Relocations field holds agentRoot, and the Linux checks look for endpoint.properties
        // under its agent folder, which is rpmAgentDir.
        write(new File(HOST, "rpm/DirectorCimCore"), "Name : DirectorCimCore  Relocations: " + agentRoot
            + "\nVersion : 6.1  Vendor: IBM\n");
    }

    private static void endpoint(File root, String unmanagedAgent) throws Exception
    {
        write(new File(root, "runtime/agent/config/endpoint.properties"), "unmanagedAgent=" + unmanagedAgent + "\n");
    }

    private static void handlerInstance() throws Exception
    {
        write(new File(HOST, "cim/root/PG_InterOp/CIM_IndicationHandlerCIMXML/director"), "Name = \"director\";\n");
    }

    // Whether this process still holds the file open, from Linux's list of its descriptors.
    private static boolean isOpen(File file) throws Exception
    {
        // Each entry is a link that getCanonicalFile resolves to the open file. Where
        // /proc/self/fd is missing, listFiles returns null and the loop throws.
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            if (fd.getCanonicalFile().equals(file.getCanonicalFile())) return true;
        }
        return false;
    }

    private static void write(File file, String text) throws Exception
    {
        // Makes any missing parent folders first; writeString then replaces whatever the file
        // held.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static void delete(File file)
    {
        // listFiles is null for a plain file or a missing path, which ends the recursion. Children
        // go first because File.delete fails on a non-empty directory, and its result is ignored.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
