/*
 * Installs a JAAS configuration that answers only the name fallback, writes a temporary XML file
 * with one four-module application, and loads it through WebConfiguration before any test runs.
 * Tests then read entries and application properties back; the later ones overwrite the file,
 * stamp its modification time and call refresh.
 */
package org.tortador.aas.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tortador.aas.AuthenticationException;

/**
 * The JAAS configuration read from XML. WebConfiguration is one instance per JVM, so the
 * class initialises it before the tests, and later tests rewrite the same file and refresh.
 */
public class WebConfigurationTest {

    /**
     * Returned by identity from the earlier configuration, so assertSame can show WebConfiguration
     * delegated to it.
     */
    private static final AppConfigurationEntry[] FALLBACK = { new AppConfigurationEntry("Fallback",
            LoginModuleControlFlag.OPTIONAL, new HashMap()) };

    private static File file;

    @BeforeClass
    public static void init() throws Exception {
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // Every other name gets null, which JAAS reads as no entry.
                return "fallback".equals(name) ? FALLBACK : null;
            }
        });
        file = File.createTempFile("authentication", ".xml");
        file.deleteOnExit();
        // Flags are written in four letter cases; the application option and module A's inTx
        // option are both expected later as application properties.
        write("<application name=\"app\"><option name=\"ModuleLoader\" value=\"Loader\"/>"
                + "<loginmodule class=\"A\" controlFlag=\"Required\"><option name=\"inTx\" value=\"true\"/></loginmodule>"
                + "<loginmodule class=\"B\" controlFlag=\"REQUISITE\"/>"
                + "<loginmodule class=\"C\" controlFlag=\"sufficient\"/>"
                + "<loginmodule class=\"D\" controlFlag=\"optional\"/></application>");
        // The configuration set just above must already be installed for init to have an earlier
        // one to fall back to.
        WebConfiguration.init(file.getPath());
        // a second init, as a second filter gives, keeps the earlier fallback
        WebConfiguration.init(file.getPath());
    }

    /**
     * Writes the file with a modification time after any earlier load.
     */
    private static void write(String applications) throws Exception {
        Files.write(file.toPath(), ("<configuration>" + applications + "</configuration>").getBytes("UTF-8"));
        // One second ahead of now, so a refresh soon after still sees a newer time even where file
        // times are coarse.
        file.setLastModified(System.currentTimeMillis() + 1000);
    }

    private static WebConfiguration configuration() {
        // The cast holds only while init's WebConfiguration is the installed JVM-wide
        // configuration.
        return (WebConfiguration) WebConfiguration.getConfiguration();
    }

    @Test
    public void modulesKeepOrderAndFlagsMatchWithoutCase() {
        AppConfigurationEntry[] entries = configuration().getAppConfigurationEntry("app");
        assertEquals(4, entries.length);
        assertEquals("A", entries[0].getLoginModuleName());
        assertEquals(LoginModuleControlFlag.REQUIRED, entries[0].getControlFlag());
        assertEquals(LoginModuleControlFlag.REQUISITE, entries[1].getControlFlag());
        assertEquals(LoginModuleControlFlag.SUFFICIENT, entries[2].getControlFlag());
        assertEquals(LoginModuleControlFlag.OPTIONAL, entries[3].getControlFlag());
    }

    @Test
    public void moduleOptionsReachOnlyTheirModuleAndTheApplication() {
        AppConfigurationEntry[] entries = configuration().getAppConfigurationEntry("app");
        assertEquals("true", entries[0].getOptions().get("inTx"));
        // The module's map holds only inTx, so the application option is not merged into module
        // options.
        assertEquals(1, entries[0].getOptions().size());
        assertEquals(0, entries[1].getOptions().size());
        assertEquals("Loader", configuration().getAppProperty("app", "ModuleLoader"));
        // The inTx option, written on module A, is also visible as an application property.
        assertEquals("true", configuration().getAppProperty("app", "inTx"));
    }

    @Test
    public void unknownApplicationOrKeyHasNoProperty() {
        assertNull(configuration().getAppProperty("nothing", "ModuleLoader"));
        assertNull(configuration().getAppProperty("app", "nothing"));
    }

    @Test
    public void unknownApplicationFallsBackToEarlierConfiguration() {
        assertSame(FALLBACK, configuration().getAppConfigurationEntry("fallback"));
        // getConfiguration still returns the WebConfiguration, which answers even for names it
        // lacks.
        assertSame(configuration(), Configuration.getConfiguration());
    }

    @Test
    public void refreshLoadsModifiedFile() throws Exception {
        write("<application name=\"added\"><loginmodule class=\"E\" controlFlag=\"required\"/></application>");
        configuration().refresh();
        assertEquals("E", configuration().getAppConfigurationEntry("added")[0].getLoginModuleName());
    }

    @Test
    public void unreadableFileThrowsAndIsReadOnNextRefresh() throws Exception {
        // a file time after the last load
        Thread.sleep(5);
        long time = System.currentTimeMillis();
        // An unclosed application element makes the XML unreadable.
        write("<application name=\"late\">");
        // Overrides the future stamp that write set with the present time.
        file.setLastModified(time);
        try {
            // The parse failure surfaces from refresh as AuthenticationException.
            configuration().refresh();
            fail();
        } catch (AuthenticationException e) {
        }
        // the mended file keeps that time, as a copy that preserves times does
        write("<application name=\"late\"><loginmodule class=\"G\" controlFlag=\"required\"/></application>");
        file.setLastModified(time);
        // Same time as the failed attempt, yet refresh is expected to read the file, so a failed
        // load is not recorded as the last load.
        configuration().refresh();
        assertEquals("G", configuration().getAppConfigurationEntry("late")[0].getLoginModuleName());
    }

    @Test
    public void unknownControlFlagThrows() throws Exception {
        // Flag matching ignores case but accepts only the four JAAS flag names.
        write("<application name=\"bad\"><loginmodule class=\"F\" controlFlag=\"sometimes\"/></application>");
        try {
            configuration().refresh();
            fail();
        } catch (IllegalArgumentException e) {
            // The message is the offending flag text alone.
            assertEquals("sometimes", e.getMessage());
        }
    }
}
