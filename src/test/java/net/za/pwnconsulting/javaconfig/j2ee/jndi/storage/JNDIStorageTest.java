/*
 * Runs the same store, look-up, enumerate and remove sequence against HAJNDIStorage and
 * LAJNDIStorage, each under its own key prefix. A third test checks that HAJNDIStorage's
 * transacted set and remove only queue statements in an SQLBatch, which take effect once the batch
 * is submitted through the TestApp DB layer. A fourth checks that LAJNDIStorage throws
 * UnsupportedOperationException for both transacted calls. Every test first boots the application
 * context from /app.xml, which the DB layer lookup depends on.
 */
package net.za.pwnconsulting.javaconfig.j2ee.jndi.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.javaconfig.TestSupport;
import net.za.pwnconsulting.javaconfig.exceptions.NoMatchFoundException;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;
import net.za.pwnconsulting.javaconfig.utils.Pair;

import org.junit.Before;
import org.junit.Test;

public class JNDIStorageTest {

    @Before
    public void boot() {
        // Runs before each test so that the context ApplicationContextLocator hands out, and its
        // TestApp DB layer, exist.
        TestSupport.boot("/app.xml");
    }

    @Test
    public void storesObjectsInTable() throws Exception {
        // The "ha." and "la." prefixes keep the two runs' names apart, and the closing
        // removeAllObjects(prefix) clears only that run's names.
        exerciseStorage(new HAJNDIStorage(), "ha.");
    }

    @Test
    public void storesObjectsInJNDITree() throws Exception {
        exerciseStorage(new LAJNDIStorage(), "la.");
    }

    @Test
    public void tableStorageTransactedAndQuotedNames() throws Exception {
        JNDIStorage vStorage = new HAJNDIStorage();
        SQLBatch vBatch = new SQLBatch(true, "test");
        // The name holds a single quote, so quoting in the generated SQL is exercised; the insert
        // is only added to vBatch, so the name does not exist yet.
        vStorage.setObjectTransacted("tx.o'neil", "value", vBatch);
        assertFalse(vStorage.exists("tx.o'neil"));
        // Submitting the batch on its "test" pool commits the queued insert in one transaction,
        // after which the value can be read.
        new ApplicationContextLocator().getApplicationContext().getDBLayer("TestApp").submitTransaction(vBatch);
        assertEquals("value", vStorage.getObject("tx.o'neil"));

        vBatch = new SQLBatch(true, "test");
        // The delete is only queued and the batch is never submitted, so the name must still
        // exist.
        vStorage.removeObjectTransacted("tx.o'neil", vBatch);
        assertTrue(vStorage.exists("tx.o'neil"));

        // Unlike the transacted calls, removal by content acts at once without a batch.
        vStorage.removeObjectByContent("tx.", "value");
        assertFalse(vStorage.exists("tx.o'neil"));
        // nothing matches: the delete gets an empty in list
        vStorage.removeObjectByContent("tx.", "value");
    }

    @Test
    public void jndiStorageRefusesTransactedCalls() throws Exception {
        try {
            // fail() is reached only if no UnsupportedOperationException is thrown.
            new LAJNDIStorage().setObjectTransacted("tx", "value", new SQLBatch(true, "test"));
            fail();
        } catch (UnsupportedOperationException e) {
            // expected
        }
        try {
            new LAJNDIStorage().removeObjectTransacted("tx", new SQLBatch(true, "test"));
            fail();
        } catch (UnsupportedOperationException e) {
            // expected
        }
    }

    /**
     * Stores three objects, two under prefix + "ports." and one outside it, so enumerating
     * "ports." must give 2 and enumerating the bare prefix 3; the value "it's" checks quoting of
     * content.
     */
    private static void exerciseStorage(JNDIStorage pStorage, String pPrefix) throws Exception {
        pStorage.setObject(pPrefix + "ports.a", new Integer(8080));
        pStorage.setObject(pPrefix + "ports.b", "it's");
        pStorage.setObject(pPrefix + "other", new Integer(8080));

        assertEquals(new Integer(8080), pStorage.getObject(pPrefix + "ports.a"));
        assertTrue(pStorage.exists(pPrefix + "ports.b"));
        assertFalse(pStorage.exists(pPrefix + "ports.c"));
        // Content look-ups search only names under the given prefix; 9090 is stored under no name,
        // so it is absent.
        assertTrue(pStorage.existsObjectByContent(pPrefix + "ports.", "it's"));
        assertFalse(pStorage.existsObjectByContent(pPrefix + "ports.", new Integer(9090)));
        assertEquals("it's", pStorage.getObjectByContent(pPrefix + "ports.", "it's"));

        // Each element is a Pair of stored name (getValue1) and value (getValue2); each value is
        // checked against getObject of that name.
        List vPairs = pStorage.enumerateObjects(pPrefix + "ports.");
        assertEquals(2, vPairs.size());
        for (int i = 0; i < vPairs.size(); i++) {
            Pair vPair = (Pair)vPairs.get(i);
            // LAJNDIStorage names carry its __Storage__ prefix
            assertEquals(pStorage.getObject(((String)vPair.getValue1()).replaceFirst("^__Storage__", "")), vPair.getValue2());
        }

        // Setting an existing name replaces its value rather than adding an entry: the count under
        // the prefix stays 3.
        pStorage.setObject(pPrefix + "ports.a", new Integer(8081));
        assertEquals(new Integer(8081), pStorage.getObject(pPrefix + "ports.a"));
        assertEquals(3, pStorage.enumerateObjects(pPrefix).size());

        // A missing name throws NoMatchFoundException rather than returning null; the same holds
        // for a content look-up with no match.
        try {
            pStorage.getObject(pPrefix + "ports.c");
            fail();
        } catch (NoMatchFoundException e) {
            // expected
        }
        try {
            pStorage.getObjectByContent(pPrefix + "ports.", new Integer(9090));
            fail();
        } catch (NoMatchFoundException e) {
            // expected
        }

        // Removes by content, then by name, then everything under the prefix; "other" must survive
        // the first two.
        pStorage.removeObjectByContent(pPrefix + "ports.", "it's");
        assertFalse(pStorage.exists(pPrefix + "ports.b"));
        pStorage.removeObject(pPrefix + "ports.a");
        assertFalse(pStorage.exists(pPrefix + "ports.a"));
        assertTrue(pStorage.exists(pPrefix + "other"));
        pStorage.removeAllObjects(pPrefix);
        assertFalse(pStorage.exists(pPrefix + "other"));
    }
}
