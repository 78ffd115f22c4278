/*
 * Robolectric tests that drive the whole program as a user does, against local FTP or SFTP servers
 * started through Servers. Before each test, a temporary server folder gets a hidden file and two
 * text files, and a local folder gets doc.txt and a nested dir/deep/x.txt. After each test, all
 * servers are stopped. The tests cover the local tab's file actions, settings reaching Login's
 * statics and the remote list, About from both menus, and leaving Main by back and by logout.
 */
package com.zennorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Local file actions, settings, about, exit and back. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * The folder that the server serves.
     */
    private File home;
    private File local;
    private Login login;

    @Before
    public void folders() throws Exception {
        home = Files.createTempDirectory("server").toFile();
        // The sizes are 3 bytes for .hidden, 1 for small.txt and 5 for big.txt, so sorting by size
        // gives small.txt, .hidden, big.txt.
        Files.write(new File(home, ".hidden").toPath(), "hhh".getBytes());
        Files.write(new File(home, "small.txt").toPath(), "1".getBytes());
        Files.write(new File(home, "big.txt").toPath(), "12345".getBytes());
        local = Files.createTempDirectory("local").toFile();
        Files.write(new File(local, "doc.txt").toPath(), "doc".getBytes());
        // Creates dir and dir/deep, so deleting "dir" must remove a folder that is not empty.
        new File(local, "dir/deep").mkdirs();
        Files.write(new File(local, "dir/deep/x.txt").toPath(), "x".getBytes());
    }

    @After
    public void stop() throws Exception {
        Servers.stopAll();
    }

    private Main connect(String mode) throws Exception {
        // "FTP" gets an FTP server, and any other mode gets SFTP with the host key read from
        // target/host.key, relative to the working directory.
        Servers.Server server = mode.equals("FTP") ? Servers.ftp(home, null) : Servers.sftp(home, new File("target/host.key"));
        // Kept in a field so that exitAndBack can reconnect from the same Login, and the settings
        // test can check its orientation.
        login = App.connected(mode, server.port, local);
        return App.main(login);
    }

    private static Intent started() {
        // Each call takes the next started intent off the queue, so two calls return two different
        // intents.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void localFileActions() throws Exception {
        // Maps "txt" so that the open and share intents below carry text/plain.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        Main main = connect("FTP");
        main.getTabHost().setCurrentTab(0);
        LocalFileChooser chooser = App.local(main);
        // This leaves nothing checked, because select-all is pressed twice. Each menu action below
        // therefore shows its "select something" toast.
        App.markAndSelectAll(chooser, "doc.txt");

        // Nothing marked: each action says so.
        shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_RENAME);
        assertEquals(chooser.getString(R.string.message_rename_select_something), toast());
        shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_DELETE);
        assertEquals(chooser.getString(R.string.message_delete_select_something), toast());
        shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_UPLOAD);
        assertEquals(chooser.getString(R.string.message_upload_select_something), toast());

        App.contextMenu(chooser, "doc.txt", R.string.cmenu_rename);
        // Renaming to the same name is refused with a toast.
        App.answer("doc.txt");
        assertEquals(chooser.getString(R.string.message_rename_same_names), toast());
        App.contextMenu(chooser, "doc.txt", R.string.cmenu_rename);
        App.answer("renamed.txt");
        assertEquals("doc", new String(Files.readAllBytes(new File(local, "renamed.txt").toPath())));
        assertTrue(App.names(chooser).contains("renamed.txt"));
        // A name that another file has: refused, and that file is kept.
        Files.write(new File(local, "kept.txt").toPath(), "kept".getBytes());
        App.contextMenu(chooser, "renamed.txt", R.string.cmenu_rename);
        App.answer("kept.txt");
        assertEquals(chooser.getString(R.string.message_renaming_file_failed_exist, "renamed.txt"), toast());
        assertEquals("kept", new String(Files.readAllBytes(new File(local, "kept.txt").toPath())));

        shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_MKDIR);
        App.answer("");
        assertEquals(chooser.getString(R.string.message_mkdir_empty_name), toast());
        shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_MKDIR);
        App.answer("made");
        assertTrue(new File(local, "made").isDirectory());
        assertTrue(App.names(chooser).contains("made"));

        App.contextMenu(chooser, "dir", R.string.cmenu_delete);
        // The deletion finishes after the confirmation. await runs the main looper until the
        // refreshed list has lost "dir".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.await("the deletion", () -> !App.names(chooser).contains("dir"));
        assertFalse(new File(local, "dir").exists());

        App.contextMenu(chooser, "renamed.txt", R.string.cmenu_file_properties);
        AlertDialog properties = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("renamed.txt", ((TextView) properties.findViewById(R.id.file_name)).getText().toString());
        // "doc" is 3 bytes.
        assertEquals("3 B", ((TextView) properties.findViewById(R.id.file_size)).getText().toString());
        properties.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        App.contextMenu(chooser, "renamed.txt", R.string.cmenu_open);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // CURRENT_DIR is the local tab's current folder, which is still the local root here.
        assertEquals(Uri.fromFile(new File(LocalFileChooser.CURRENT_DIR, "renamed.txt")), open.getData());

        App.contextMenu(chooser, "renamed.txt", R.string.cmenu_share);
        // Sharing starts a chooser, and the ACTION_SEND intent is wrapped in its EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
    }

    @Test
    public void settingsReachLoginAndShow() throws Exception {
        Main main = connect("SFTP");
        RemoteFileChooser remote = App.remote(main);
        // By default the hidden file is left out and the names are sorted alphabetically, so
        // big.txt comes before small.txt.
        assertEquals(Arrays.asList("big.txt", "small.txt"), App.names(remote));

        // From the local menu, only the started component is checked, and reading it removes that
        // intent. The remote menu's intent is then the one built below.
        shadowOf(App.local(main)).clickMenuItem(AbstractFileChooser.MENU_PREFERENCES);
        assertEquals(Preferences.class.getName(), started().getComponent().getClassName());
        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_PREFERENCES);
        Preferences settings = Robolectric.buildActivity(Preferences.class, started()).setup().get();
        // Setting a preference widget writes the default preferences, which fires Login's
        // listener.
        for (String key : new String[] { "showHidden", "tryClearFirst" })
            ((CheckBoxPreference) settings.findPreference(key)).setChecked(true);
        for (String key : new String[] { "useBackButton", "playNotifications" })
            ((CheckBoxPreference) settings.findPreference(key)).setChecked(false);
        String[][] lists = { { "sorting", "3" }, { "bufferSize", "32768" }, { "socketConnectionTimeout", "10" },
                { "socketReadTimeout", "120" }, { "listTextSize", "22" }, { "listRowSize", "wide" },
                { "ellipsize", "END" }, { "screenOrientation", "landscape" }, { "feAction", "RESUME" } };
        for (String[] list : lists)
            ((ListPreference) settings.findPreference(list[0])).setValue(list[1]);

        assertTrue(Login.SHOW_HIDDEN);
        assertTrue(Login.TRY_CLEAR_FIRST);
        assertFalse(Login.USE_BACK_BUTTON);
        assertFalse(Login.PLAY_NOTIFICATIONS);
        assertEquals(3, Login.SORTING);
        assertEquals(32768, Login.BUFFER_SIZE);
        assertEquals(10, Login.SOCKET_CONNECTION_TIMEOUT);
        assertEquals(120, Login.SOCKET_READ_TIMEOUT);
        assertEquals(22, Login.LIST_FONT_SIZE);
        assertEquals("wide", Login.ROW_SIZE);
        assertEquals(TextUtils.TruncateAt.END, Login.ELLIPSIZE);
        assertEquals(Login.FileExistAction.RESUME, Login.FE_ACTION);
        // Landscape reaches Login through its listener, and the same requested orientation shows
        // on the settings screen and on Main.
        for (android.app.Activity activity : new android.app.Activity[] { settings, main, login })
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // A refresh is needed before the new hidden-file and sort settings show in the remote
        // list.
        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_REFRESH);
        // Sorting by size is 3, with small.txt at 1 byte, .hidden at 3 and big.txt at 5.
        App.await("the hidden file, by size", () -> App.names(remote).equals(Arrays.asList("small.txt", ".hidden", "big.txt")));
        TextView name = App.row(remote, "big.txt").findViewById(R.id.listrow_text1);
        assertEquals(TextUtils.TruncateAt.END, name.getEllipsize());
    }

    @Test
    public void aboutFromBothMenus() throws Exception {
        Main main = connect("FTP");
        for (AbstractFileChooser<?> chooser : new AbstractFileChooser<?>[] { App.local(main), App.remote(main) }) {
            shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_ABOUT);
            TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            // TRIAL is true, so both menus show the trial text.
            assertEquals(chooser.getString(R.string.label_about_text_trial), about.getText().toString());
        }
    }

    private static void back(Main main) {
        // A back press needs both the down and the up event.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void exitAndBack() throws Exception {
        Main main = connect("FTP");
        main.getTabHost().setCurrentTab(0);
        LocalFileChooser chooser = App.local(main);
        App.open(chooser, "dir");
        back(main);
        // Compared as canonical files, the form that CURRENT_DIR holds.
        assertEquals(local.getCanonicalFile(), LocalFileChooser.CURRENT_DIR);
        // At the local root, back only shows the "at the top" toast. The third back finishes Main.
        back(main);
        assertEquals(chooser.getString(R.string.message_at_the_top), toast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());

        // The commit fires Login's listener, so USE_BACK_BUTTON is already false when Main starts
        // again.
        android.preference.PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putBoolean("useBackButton", false).commit();
        // The same Login is used, and its spinner still has session "s" selected.
        App.connect(login);
        main = App.main(login);
        back(main);
        assertTrue(main.isFinishing());

        App.connect(login);
        main = App.main(login);
        // Logging out from the remote menu also finishes Main.
        shadowOf(App.remote(main)).clickMenuItem(AbstractFileChooser.MENU_LOGOUT);
        assertTrue(main.isFinishing());
    }
}
