/*
 * Checks the rules that transfers and lists depend on: FtpImpl's overwrite decision for each
 * FileExistAction, the order LocalFileChooser's sorter gives under each Login.SORTING value, and
 * Utils' size, time, permission and path helpers. Each test sets up its own inputs and compares
 * against fixed expected values.
 */
package com.zennorel.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennorel.LocalFileChooser;
import com.zennorel.Login;
import com.zennorel.Login.FileExistAction;
import com.zennorel.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sun.misc.Unsafe;

/** The rules the transfers and lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** An FtpImpl that is not connected: shouldOverwrite needs no connection. */
    private static Ftp ftp() throws Exception {
        // theUnsafe has no public accessor, so it is read reflectively; allocateInstance then
        // makes an FtpImpl without running any constructor, leaving every field at its default.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (Ftp) ((Unsafe) field.get(null)).allocateInstance(FtpImpl.class);
    }

    @Test
    public void shouldOverwrite() throws Exception {
        Ftp ftp = ftp();
        // Each of these four actions gives true even when all four numbers are equal.
        for (FileExistAction a : new FileExistAction[] { FileExistAction.OVERWRITE, FileExistAction.RESUME,
                FileExistAction.RENAME, FileExistAction.ASK })
            assertTrue(a.name(), ftp.shouldOverwrite(a, 1, 1, 1, 1));
        // SKIP gives false even when both pairs differ.
        assertFalse(ftp.shouldOverwrite(FileExistAction.SKIP, 1, 2, 2, 1));

        // The first pair differs (100 against 99), so this is true; an equal pair of 100 gives
        // false.
        assertTrue(ftp.shouldOverwrite(FileExistAction.OVERWRITE_IF_DIFF, 100, 99, 1, 2));
        assertFalse(ftp.shouldOverwrite(FileExistAction.OVERWRITE_IF_DIFF, 100, 100, 2, 1));

        // True when the third number is above the fourth (2 against 1); equal third and fourth
        // values give false.
        assertTrue(ftp.shouldOverwrite(FileExistAction.OVERWRITE_IF_SRC_NEWER, 1, 1, 2, 1));
        assertFalse(ftp.shouldOverwrite(FileExistAction.OVERWRITE_IF_SRC_NEWER, 1, 2, 1, 1));

        // Needs both: the first pair differing and the third above the fourth; dropping either
        // makes it false.
        assertTrue(ftp.shouldOverwrite(FileExistAction.OVERWRITE_IF_DIFF_AND_SRC_NEWER, 1, 2, 2, 1));
        assertFalse(ftp.shouldOverwrite(FileExistAction.OVERWRITE_IF_DIFF_AND_SRC_NEWER, 1, 1, 2, 1));
        assertFalse(ftp.shouldOverwrite(FileExistAction.OVERWRITE_IF_DIFF_AND_SRC_NEWER, 1, 2, 1, 1));
    }

    @Test
    public void localSorterPutsFoldersFirstThenTheSetting() throws Exception {
        // Two folders, "a" newer than "B", and two files, "small" with 1 byte and newer than "Big"
        // with 5 bytes.
        File dir = Files.createTempDirectory("sort").toFile();
        File b = new File(dir, "B");
        File a = new File(dir, "a");
        File small = new File(dir, "small");
        File big = new File(dir, "Big");
        b.mkdir();
        a.mkdir();
        Files.write(small.toPath(), "1".getBytes());
        Files.write(big.toPath(), "12345".getBytes());
        small.setLastModified(2000000000000L);
        big.setLastModified(1000000000000L);
        a.setLastModified(2000000000000L);
        b.setLastModified(1000000000000L);
        List<File> files = new ArrayList<>(Arrays.asList(small, b, big, a));

        // Setting 1 sorts folders first, then by name ignoring case: a before B, Big before small.
        Login.SORTING = 1;
        files.sort(LocalFileChooser.sorter);
        assertEquals(Arrays.asList(a, b, big, small), files);
        // Setting 2 sorts by time, older first: B before a, Big before small.
        Login.SORTING = 2;
        files.sort(LocalFileChooser.sorter);
        assertEquals(Arrays.asList(b, a, big, small), files);
        // Folders are the same size to the sorter, so they keep their order.
        Login.SORTING = 3;
        files.sort(LocalFileChooser.sorter);
        // Files go by size, small (1 byte) before Big (5 bytes); the folders keep B, a from the
        // previous sort because List.sort is stable.
        assertEquals(Arrays.asList(b, a, small, big), files);
    }

    @Test
    public void utilsSizesTimesPermissionsAndPaths() {
        // 1024 stays in bytes and 1536 becomes 1.50 KB; 3 << 30 is 3221225472 bytes, 3.00 GB.
        assertEquals("1024" + sep() + "00 B", Utils.formatSize(1024));
        assertEquals("1" + sep() + "50 KB", Utils.formatSize(1536));
        assertEquals("3" + sep() + "00 GB", Utils.formatSize(3L << 30));

        // Under 5 seconds reads "<5s" and under 60 "<60s"; 150 seconds, 2.5 minutes, rounds to ~2m
        // while 151 gives ~3m; these strings end in a space.
        assertEquals("0s", Utils.formatSecondsDescriptive(0));
        assertEquals("<5s", Utils.formatSecondsDescriptive(4));
        assertEquals("<60s", Utils.formatSecondsDescriptive(59));
        assertEquals("~2m ", Utils.formatSecondsDescriptive(150));
        assertEquals("~3m ", Utils.formatSecondsDescriptive(151));
        assertEquals("~1h 1m ", Utils.formatSecondsDescriptive(3660));
        // Fixed two-digit fields, with leading hour and minute fields dropped when they are zero.
        assertEquals("01h 02m 05s", Utils.formatSeconds(3725));
        assertEquals("01m 05s", Utils.formatSeconds(65));
        assertEquals("09s", Utils.formatSeconds(9));

        // Nine flags in owner, group, others order, each as read, write, execute: true true true
        // is 7, true false true is 5, true false false is 4.
        assertEquals("754", Utils.getPermissions(true, true, true, true, false, true, true, false, false));
        assertEquals("001", Utils.getPermissions(false, false, false, false, false, false, false, false, true));
        assertEquals("000", Utils.getPermissions(false, false, false, false, false, false, false, false, false));

        // The last folder keeps its slash, and "/" stays "/".
        assertEquals("/b", Utils.getLastDir("/a/b"));
        assertEquals("/", Utils.getLastDir("/"));
        // ".." drops the last part but never climbs above "/", and joining onto "/" adds no second
        // slash.
        assertEquals("/a", Utils.getFullPath("/a/b", ".."));
        assertEquals("/", Utils.getFullPath("/a", ".."));
        assertEquals("/x", Utils.getFullPath("/", "x"));
        assertEquals("/a/x", Utils.getFullPath("/a", "x"));
        assertTrue(Utils.isFullPath("/a"));
        assertFalse(Utils.isFullPath("a"));
        // Only the last dot splits the name, and a name with no dot has an empty extension.
        assertEquals("a.tar", Utils.getBasename("a.tar.gz"));
        assertEquals("gz", Utils.getExtension("a.tar.gz"));
        assertEquals("a", Utils.getBasename("a"));
        assertEquals("", Utils.getExtension("a"));
    }

    /**
     * Uses the default locale's decimal separator, so the expected sizes match formatSize when it
     * formats under that same locale.
     */
    private static String sep() {
        return String.valueOf(new java.text.DecimalFormatSymbols().getDecimalSeparator());
    }
}
