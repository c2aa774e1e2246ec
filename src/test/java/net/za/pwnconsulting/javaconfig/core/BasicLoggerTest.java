/*
 * Checks the three logging back ends BasicLogger can be set up with: LogMon over UDP, LogMon
 * through a client bound in JNDI, and log4j. Each test loads a generated document whose logger
 * element picks the back end, then logs through BasicLogger.getBasicLogger(). That logger is
 * shared by the whole JVM, so whichever document was loaded last decides where records go, and the
 * @After method resets it.
 */
package net.za.pwnconsulting.javaconfig.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import net.za.pwnconsulting.javaconfig.TestSupport;
import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI;
import net.za.pwnconsulting.logmon.clientapi.LogMonOwner;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

public class BasicLoggerTest {

    private final Logger mLogger = Logger.getLogger(BasicLoggerTest.class);

    /** Back to log4j for the other tests */
    @After
    public void restoreLog4j() {
        new BasicLogger().init(null);
    }

    @Test
    public void logMonUDPLoggerSendsDatagrams() throws Exception {
        // Port 0 takes any free port on the loopback address; the 5 second timeout makes a lost
        // datagram fail the test instead of hanging it.
        DatagramSocket vSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        vSocket.setSoTimeout(5000);
        // ${CurrentHostName} in nodeid is replaced, and the expected owner below uses the
        // canonical host name after SYS.
        TestSupport.load("version=\"2.0\" app_name=\"UDP\"", "<LogMonlogger udp_ip=\"127.0.0.1\" udp_port=\"" +
                         vSocket.getLocalPort() + "\" systemid=\"SYS\" nodeid=\"${CurrentHostName}\"/>", "");

        assertTrue(BasicLogger.getBasicLogger().isUsingLogMon());
        BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_JAVACONFIG, "hello");
        BasicLogger.getBasicLogger().performance(mLogger, LMS.OWNER_DBLAYER, new LogMonPerfCounter[] { new LogMonPerfCounter("queries", 3) });

        String vOwner = "SYS|" + InetAddress.getLocalHost().getCanonicalHostName();
        // Records are pipe separated: level, system id, node, owner name, message and detail, with
        // the detail left empty here.
        assertEquals("INFO|" + vOwner + "|JavaConfig|hello|", receive(vSocket, "hello"));
        // Performance counters are written as [name=value].
        assertEquals("PERF|" + vOwner + "|DBLayer|[queries=3]", receive(vSocket, "PERF"));
        vSocket.close();
    }

    @Test
    public void logMonJNDILoggerHandsRecordsToBoundClient() throws Exception {
        final List vRecords = new ArrayList();
        // The bound client records only warnings and errors, so their messages can be checked in
        // the order they were logged.
        new InitialContext().rebind("logmon", new LogMonClientAPI() {
            public void logInfo(LogMonOwner pOwner, String pMessage, String pDetail) { }
            public void logWarning(LogMonOwner pOwner, String pMessage, String pDetail) { vRecords.add(pOwner + "|" + pMessage); }
            public void logError(LogMonOwner pOwner, String pMessage, String pDetail) { vRecords.add(pOwner + "|" + pMessage + "|" + pDetail); }
            public void logDebug(LogMonOwner pOwner, String pMessage, String pDetail) { }
            public void logPerformance(LogMonOwner pOwner, LogMonPerfCounter[] pCounters) { }
        });
        // ${CurrentIP} becomes the local host address, as the first expected record shows.
        TestSupport.load("version=\"2.0\" app_name=\"JNDI\"",
                         "<LogMonlogger jndi_name=\"logmon\" systemid=\"SYS\" nodeid=\"${CurrentIP}\" fail_on_error=\"true\"/>", "");

        BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_WEBMVC, "careful");
        BasicLogger.getBasicLogger().error(mLogger, LMS.OWNER_WEBMVC, "failed", new IllegalStateException("cause"));
        assertEquals("SYS|" + InetAddress.getLocalHost().getHostAddress() + "|WebMVC|careful", vRecords.get(0));
        // An error record carries the exception's string form as its detail.
        assertTrue(((String)vRecords.get(1)).contains("failed|java.lang.IllegalStateException: cause"));

        try {
            // With fail_on_error set, a JNDI name with nothing bound refuses the document and
            // names the missing binding.
            TestSupport.load("version=\"2.0\" app_name=\"JNDI\"",
                             "<LogMonlogger jndi_name=\"unbound\" systemid=\"SYS\" nodeid=\"N\" fail_on_error=\"true\"/>", "");
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage().contains("unbound"));
        }
    }

    @Test
    public void log4jLoggerWritesToLog4j() throws Exception {
        TestSupport.load("version=\"2.0\" app_name=\"Log4j\"", TestSupport.LOG4J, "");
        StringWriter vWriter = new StringWriter();
        // SimpleLayout writes "LEVEL - message", which the assertion below matches.
        mLogger.addAppender(new WriterAppender(new SimpleLayout(), vWriter));

        assertFalse(BasicLogger.getBasicLogger().isUsingLogMon());
        BasicLogger.getBasicLogger().warn(mLogger, LMS.OWNER_JAVACONFIG, "to log4j");
        assertEquals("WARN - to log4j", vWriter.toString().trim());
    }

    /** The first datagram that holds pText */
    private static String receive(DatagramSocket pSocket, String pText) throws Exception {
        // Datagrams without the text are skipped, since other records may arrive first; if none
        // match, the socket timeout ends the wait with an exception.
        while (true) {
            DatagramPacket vPacket = new DatagramPacket(new byte[4096], 4096);
            pSocket.receive(vPacket);
            String vRecord = new String(vPacket.getData(), 0, vPacket.getLength(), "UTF-8");
            if (vRecord.contains(pText)) {
                return vRecord;
            }
        }
    }
}
