/*
 * Connects Main to a local FTP or SFTP server, then checks the local tab (order, text size, icons,
 * back, forward, up and refresh), the title bar used as a path entry, the trial's replacement
 * text, and the order of the remote list. Each test builds a local folder with two subfolders and
 * two files of 3 and 10 bytes, and stops all servers after it.
 */
package com.zennorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The title bar, the local tab, the trial ads and the remote sorter, from Login's connect. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private File home;
    private File local;

    @Before
    public void folders() throws Exception {
        home = Files.createTempDirectory("server").toFile();
        local = Files.createTempDirectory("local").toFile();
        // b is made before a, so the sorted order expected below comes from the chooser, not from
        // creation order.
        new File(local, "b").mkdir();
        new File(local, "a").mkdir();
        Files.write(new File(local, "a/in_a.txt").toPath(), "a".getBytes());
        Files.write(new File(local, "z.txt").toPath(), "zzz".getBytes());
        // The files are 1 (a/in_a.txt), 3 (z.txt) and 10 (y.mp3) bytes long.
        Files.write(new File(local, "y.mp3").toPath(), "yyyyyyyyyy".getBytes());
    }

    @After
    public void stop() throws Exception {
        Servers.stopAll();
    }

    private Main connect(String mode, Servers.Server server) throws Exception {
        return App.main(App.connected(mode, server.port, local));
    }

    private static int icon(LocalFileChooser chooser, String name) {
        TextView text = App.row(chooser, name).findViewById(R.id.listrow_text1);
        // Index 0 of getCompoundDrawables is the left drawable; the shadow gives the resource id
        // it was made from.
        return shadowOf(text.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void browseLocal() throws Exception {
        Main main = connect("FTP", Servers.ftp(home, null));
        main.getTabHost().setCurrentTab(0);
        LocalFileChooser chooser = App.local(main);
        assertEquals(Arrays.asList("a", "b", "y.mp3", "z.txt"), App.names(chooser));
        // The list's text size setting is in dp: 18 at density 1.5 is 27 px.
        assertEquals(27f, ((TextView) App.row(chooser, "a").findViewById(R.id.listrow_text1)).getTextSize(), 0f);
        assertEquals(R.drawable.folder, icon(chooser, "a"));
        assertEquals(R.drawable.mime_audio, icon(chooser, "y.mp3"));
        assertEquals(R.drawable.mime_txt, icon(chooser, "z.txt"));

        App.open(chooser, "a");
        assertEquals(Arrays.asList("in_a.txt"), App.names(chooser));
        assertEquals(new File(local, "a").getCanonicalPath(), ((TextView) main.findViewById(R.id.titleBar)).getText().toString());
        // Back returns to the local folder; forward then returns to a.
        chooser.findViewById(R.id.chooser_back).performClick();
        assertEquals(local.getCanonicalFile(), LocalFileChooser.CURRENT_DIR);
        chooser.findViewById(R.id.chooser_forward).performClick();
        assertEquals(Arrays.asList("in_a.txt"), App.names(chooser));
        chooser.onLowMemory();
        // After onLowMemory the back button is disabled, so the history is gone.
        assertFalse(chooser.findViewById(R.id.chooser_back).isEnabled());
        chooser.findViewById(R.id.chooser_up).performClick();
        assertEquals(local.getCanonicalFile(), LocalFileChooser.CURRENT_DIR);
        // Going up clears the forward step, so forward is disabled.
        assertEquals(false, chooser.findViewById(R.id.chooser_forward).isEnabled());

        Files.write(new File(local, "new.txt").toPath(), "new".getBytes());
        // Refresh re-reads the folder, so a file written after the listing shows up.
        shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_REFRESH);
        assertTrue(App.names(chooser).contains("new.txt"));
    }

    @Test
    public void titleBarOpensALocalPathOrSaysItIsInvalid() throws Exception {
        Main main = connect("FTP", Servers.ftp(home, null));
        main.getTabHost().setCurrentTab(0);
        EditText titleBar = main.findViewById(R.id.titleBar);
        titleBar.setText(new File(local, "b").getAbsolutePath());
        // IME_ACTION_GO on an absolute path opens that folder.
        titleBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(new File(local, "b").getCanonicalFile(), LocalFileChooser.CURRENT_DIR);

        // "../a" is read against the current folder b; the title icon click does what GO does.
        titleBar.setText("../a");
        main.findViewById(R.id.titleIcon).performClick();
        assertEquals(Arrays.asList("in_a.txt"), App.names(App.local(main)));

        // A path to a file, not a folder, is refused with the "Invalid path" toast.
        titleBar.setText(new File(local, "z.txt").getAbsolutePath());
        titleBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Invalid path", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trialShowsTheReplacementTextThatOpensTheMarket() throws Exception {
        Main main = connect("FTP", Servers.ftp(home, null));
        // Idling runs the main-thread work posted after connecting, so the ad area has settled
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        View replacement = main.findViewById(R.id.admobReplText);
        assertEquals(View.VISIBLE, replacement.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        replacement.performClick();
        // The click starts an ACTION_VIEW with the app's market details URI.
        Intent market = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.zennorel"), market.getData());
    }

    /** Folders, then links, then files; each kind by the sorting setting. */
    @Test
    public void remoteSorter() throws Exception {
        // link is a symbolic link to dir. The files are 10 (big), 1 (a) and 5 (mid) bytes long.
        new File(home, "dir").mkdir();
        Files.createSymbolicLink(new File(home, "link").toPath(), new File(home, "dir").toPath());
        Files.write(new File(home, "big.txt").toPath(), "0123456789".getBytes());
        Files.write(new File(home, "a.txt").toPath(), "0".getBytes());
        Files.write(new File(home, "mid.txt").toPath(), "01234".getBytes());
        // Sorting "1" gives name order within each kind.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("sorting", "1").commit();
        Main main = connect("SFTP", Servers.sftp(home, new File("target/host.key")));
        RemoteFileChooser remote = App.remote(main);
        assertEquals(Arrays.asList("dir", "link", "a.txt", "big.txt", "mid.txt"), App.names(remote));

        // Sorting "3" gives size order: a.txt (1), mid.txt (5), big.txt (10). The refresh lands
        // later, so the order is polled for.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("sorting", "3").commit();
        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_REFRESH);
        App.await("the size order", () -> App.names(remote).equals(Arrays.asList("dir", "link", "a.txt", "mid.txt", "big.txt")));

        // A hundred files of three sizes, many of a size: still in size order.
        for (int i = 0; i < 100; i++)
            Files.write(new File(home, "dir/" + i).toPath(), new byte[i % 3]);
        App.open(remote, "dir");
        // Polls until at least 100 names are listed; only plain files are counted below, so dir's
        // own entries do not add sizes.
        App.await("the hundred files", () -> App.names(remote).size() >= 100);
        List<Long> sizes = new ArrayList<>();
        for (int i = 0; i < remote.getListAdapter().getCount(); i++) {
            FTPFile file = (FTPFile) remote.getListAdapter().getItem(i);
            if (file.isFile())
                sizes.add(file.getSize());
        }
        assertEquals(100, sizes.size());
        // The list equals its sorted copy, so the sizes never decrease.
        assertEquals(sizes.stream().sorted().collect(Collectors.toList()), sizes);
    }
}
