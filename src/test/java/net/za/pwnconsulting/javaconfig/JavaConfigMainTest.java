/*
 * Checks that running the main entry point with no arguments prints a banner that starts with the
 * configured version text.
 */
package net.za.pwnconsulting.javaconfig;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.za.pwnconsulting.javaconfig.core.JavaConfigConstants;

import org.junit.Test;

public class JavaConfigMainTest {

    @Test
    public void printsVersionBanner() {
        // System.out is swapped for a byte buffer and put back in the finally block, so a failing
        // main cannot leave later tests writing into the buffer.
        PrintStream vOut = System.out;
        ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(vBytes));
        try {
            JavaConfigMain.main(new String[0]);
        } finally {
            System.setOut(vOut);
        }
        assertTrue(vBytes.toString().startsWith("JavaConfig v" + JavaConfigConstants.JAVACONFIG_VERSION + "."));
    }
}
