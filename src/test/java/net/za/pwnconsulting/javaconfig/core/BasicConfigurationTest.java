/*
 * Loads configuration documents and checks what BasicConfiguration makes of them: the application
 * name, parameters with host-specific overrides, path lookups into the document, roles with their
 * privileges, and the reasons a document is refused. /app.xml is the shared fixture; the other
 * documents are written by TestSupport.load, so each case differs from a minimal valid document by
 * one attribute or element.
 */
package net.za.pwnconsulting.javaconfig.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import net.za.pwnconsulting.javaconfig.TestSupport;
import net.za.pwnconsulting.javaconfig.security.Privilege;
import net.za.pwnconsulting.javaconfig.security.Role;

import org.junit.Test;

public class BasicConfigurationTest {

    @Test
    public void loadsApplicationConfiguration() {
        BasicConfiguration vConfiguration = new BasicConfiguration();
        vConfiguration.init("/app.xml");

        assertEquals("TestApp", vConfiguration.getAppName());
        assertEquals("dd-MM-yyyy", vConfiguration.getSettings().getParameterByName("DateTimeFormat"));
        // the * host entry overrides the global value
        assertEquals("blue", vConfiguration.getSettings().getParameterByName("Colour"));
        // A path step with @ selects an attribute, so this returns the app_name value itself.
        assertEquals("TestApp", vConfiguration.getSpecificNode("/j2ee-app/@app_name"));
        assertTrue(vConfiguration.existsSpecificNode("/j2ee-app/security"));
        assertFalse(vConfiguration.existsSpecificNode("/j2ee-app/nothing"));

        // The role keeps its privileges in document order, so WRITE is the second entry, and the
        // privilege list resolves WRITE to the value 2.
        Role vRole = vConfiguration.getRoles().getRoleByName("Editor");
        assertEquals(7, vRole.getUniqueId());
        assertTrue(vRole.isVisible());
        assertEquals(2, vRole.getPrivileges().size());
        assertEquals("WRITE", ((Privilege)vRole.getPrivileges().get(1)).getName());
        assertEquals(2, vConfiguration.getPrivileges().getPrivilegeByName("WRITE").getValue());

        // After shutdown the configuration no longer hands out a bean factory.
        vConfiguration.shutdown();
        assertNull(vConfiguration.getBeanFactory());
    }

    @Test
    public void unknownParameterAndNodeAreRefused() {
        BasicConfiguration vConfiguration = new BasicConfiguration();
        vConfiguration.init("/app.xml");
        // The silent lookup returns null for an unknown name, while getParameterByName throws with
        // the name in its message.
        assertNull(vConfiguration.getSettings().getParameterByNameSilent("Missing"));
        assertFalse(vConfiguration.getSettings().existsParameterByName("Missing"));
        try {
            vConfiguration.getSettings().getParameterByName("Missing");
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage().contains("Missing"));
        }
        try {
            vConfiguration.getSpecificNode("/j2ee-app/nothing");
            fail();
        } catch (ConfigurationException e) {
            // expected
        }
    }

    @Test
    public void ownHostEntryWinsOverStarEntry() throws Exception {
        // The local host name is lowercased and put in a comma-separated list, so the match has to
        // split the list and trim its entries.
        String vHost = InetAddress.getLocalHost().getHostName().toLowerCase();
        BasicConfiguration vConfiguration = TestSupport.load("version=\"2.0\" app_name=\"Hosts\"", TestSupport.LOG4J,
            "<parameters><param name=\"Colour\" value=\"red\"/></parameters><host_specific_parameters>" +
            "<host name=\"*\"><param name=\"Colour\" value=\"star\"/></host>" +
            "<host name=\"other-host, " + vHost + "\"><param name=\"Colour\" value=\"mine\"/></host>" +
            "</host_specific_parameters>");
        assertEquals("mine", vConfiguration.getSettings().getParameterByName("Colour"));
    }

    @Test
    public void invalidDocumentsAreRefused() throws Exception {
        // %s is filled with a privilege name; only READ is defined, so READ loads and DELETE is
        // refused with its name in the message.
        String vSecurity = "<security><privileges><privilege name=\"READ\" value=\"1\"/></privileges><roles>" +
                           "<role name=\"R\" unique-id=\"1\"><privilege_name>%s</privilege_name></role></roles></security>";
        assertRefused("version=\"2.0\" app_name=\"A\"", TestSupport.LOG4J, String.format(vSecurity, "READ"), null);
        // Version 3.0 is newer and 1.9 has an older major number; both are refused, while 2.0
        // loads.
        assertRefused("version=\"3.0\" app_name=\"A\"", TestSupport.LOG4J, "", "newer version");
        assertRefused("version=\"1.9\" app_name=\"A\"", TestSupport.LOG4J, "", "older major version");
        // Host-specific parameters that name no entry for this host and no * entry make the load
        // fail.
        assertRefused("version=\"2.0\" app_name=\"A\"", TestSupport.LOG4J,
                      "<host_specific_parameters><host name=\"no-such-host\"/></host_specific_parameters>", "Could not locate the current host");
        assertRefused("version=\"2.0\" app_name=\"A\"", TestSupport.LOG4J, String.format(vSecurity, "DELETE"), "DELETE");
        assertRefused("version=\"2.0\" app_name=\"A\"", TestSupport.LOG4J, "<unknown/>", "unknown");
        // A non-numeric UDP port and a missing log4j file are refused while the logger element is
        // read.
        assertRefused("version=\"2.0\" app_name=\"A\"", "<LogMonlogger udp_ip=\"127.0.0.1\" udp_port=\"abc\" systemid=\"S\" nodeid=\"N\"/>",
                      "", "udp_port");
        assertRefused("version=\"2.0\" app_name=\"A\"", "<log4jlogger configfile_path=\"/missing.properties\"/>", "", "does not exist");
    }

    /** Loads the document; pMessage null means it must load, else it must be refused with that text */
    private static void assertRefused(String pAttributes, String pLogger, String pRest, String pMessage) throws Exception {
        try {
            TestSupport.load(pAttributes, pLogger, pRest);
            // assertNull throws AssertionError, not ConfigurationException, so a document that
            // wrongly loads is not caught below.
            assertNull(pMessage);
        } catch (ConfigurationException e) {
            // A refusal counts only if one was expected and its message holds the expected text.
            assertTrue(e.getMessage(), pMessage != null && e.getMessage().contains(pMessage));
        }
    }
}
