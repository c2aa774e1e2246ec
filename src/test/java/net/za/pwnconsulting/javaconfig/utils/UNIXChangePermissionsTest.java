/*
 * Tests UNIXChangePermissions on a temporary directory tree and reads the results back through
 * java.nio POSIX attributes, so a POSIX file system is needed. One test changes directory and file
 * modes recursively, then passes a very long invalid directory mode that must return without
 * hanging and leave the modes as they were. It then changes ownership to the current owner and
 * expects an IOException for an unknown user. The other test expects IllegalArgumentException for
 * the root directory, a path resolving to it, an empty owner and an empty permission.
 */
package net.za.pwnconsulting.javaconfig.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UNIXChangePermissionsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The timeout turns a blocked call into a failure rather than a stuck build; the invalid-mode
     * call is the one that could block.
     */
    @Test(timeout = 60000)
    public void changesPermissionsAndOwnership() throws Exception {
        File vRoot = mFolder.newFolder("tree");
        File vSub = new File(vRoot, "sub");
        vSub.mkdir();
        File vFile = new File(vSub, "file.txt");
        vFile.createNewFile();
        ChangePermissions vCP = new UNIXChangePermissions();

        // The first mode applies to files and the second to directories: 640 gives rw-r----- on
        // file.txt, 750 gives rwxr-x--- on sub.
        vCP.changePermission(vRoot, "640", "750");
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(vSub.toPath())));
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(vFile.toPath())));
        // every chmod that find starts writes the invalid mode to the error output, more than a pipe holds
        StringBuffer vInvalidMode = new StringBuffer();
        for (int i = 0; i < 40000; i++) {
            vInvalidMode.append('x');
        }
        // No exception is expected, and the directory keeps the mode set before.
        vCP.changePermission(vRoot, "640", vInvalidMode.toString());
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(vSub.toPath())));

        PosixFileAttributes vAttributes = Files.readAttributes(vFile.toPath(), PosixFileAttributes.class);
        // Reusing the file's current owner and group lets the change succeed without extra
        // privileges.
        vCP.changeOwnership(vRoot, vAttributes.owner().getName(), vAttributes.group().getName(), true);
        assertEquals(vAttributes.owner(), Files.getOwner(vFile.toPath()));

        try {
            // A user name that does not exist makes the chown fail, reported as an IOException
            // whose message names the chown process.
            vCP.changeOwnership(vRoot, "no_such_user_here", vAttributes.group().getName(), false);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("chown process failed"));
        }
    }

    @Test
    public void unsafeOrIncompleteRequestsAreRefused() throws Exception {
        ChangePermissions vCP = new UNIXChangePermissions();
        File vRoot = mFolder.getRoot();
        // "/tmp/.." resolves to "/", so it must be refused like "/" itself.
        assertRefused(vCP, new File("/"), "root", "root", "644");
        assertRefused(vCP, new File("/tmp/.."), "root", "root", "644");
        assertRefused(vCP, vRoot, "", "root", "644");
        assertRefused(vCP, vRoot, "root", "root", "");
    }

    private static void assertRefused(ChangePermissions pCP, File pPath, String pOwner, String pGroup, String pPermission) throws Exception {
        try {
            // An empty permission sends the request to changePermission as the file mode; every
            // other case goes to changeOwnership, so the root path and empty owner cases test
            // ownership refusals.
            if (pPermission.equals("")) {
                pCP.changePermission(pPath, pPermission, "755");
            } else {
                pCP.changeOwnership(pPath, pOwner, pGroup, false);
            }
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
