/*
 * Runs every test twice, once with mode FTP and once with SFTP, against a server serving home with
 * hello.txt and sub/inner.txt. connect starts the server, gets a connected Login from
 * App.connected, and starts Main through a controller. The controller is kept so that one test can
 * send Main to the background. Most tests work the UI: browsing, the title bar, uploads and
 * downloads, what to do when a file exists, cancelling, a cut-off transfer, reconnecting, remote
 * file commands, properties, opening and link sharing. The file-exist tests call the static
 * Login.FTP directly with a Handler on the main looper. All servers stop after each test.
 */
package com.zennorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennorel.ftp.Ftp;
import com.zennorel.ftp.FtpTransferInitiationException;
import com.zennorel.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The remote tab and its transfers against an FTP and an SFTP server, from Login's connect. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RemoteTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> modes() {
        return Arrays.asList(new Object[] { "FTP" }, new Object[] { "SFTP" });
    }

    private final String mode;
    private File home;
    private File local;
    private Servers.Server server;
    private Login login;
    private ActivityController<Main> controller;
    private Main main;
    private RemoteFileChooser remote;

    /**
     * The runner passes the single element of each parameter array here.
     */
    public RemoteTest(String mode) {
        this.mode = mode;
    }

    @Before
    public void folders() throws Exception {
        home = Files.createTempDirectory("server").toFile();
        write(new File(home, "hello.txt"), "hello");
        write(new File(home, "sub/inner.txt"), "inner");
        local = Files.createTempDirectory("local").toFile();
    }

    @After
    public void stop() throws Exception {
        Servers.stopAll();
    }

    /**
     * Makes missing parent folders first, so nested paths such as sub/inner.txt can be written in
     * one call.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private void connect() throws Exception {
        // The SFTP host key file sits at the fixed relative path target/host.key, unlike
        // ConnectTest's per-test file.
        server = mode.equals("FTP") ? Servers.ftp(home, null) : Servers.sftp(home, new File("target/host.key"));
        login = App.connected(mode, server.port, local);
        // Keeps the controller so aTransferThatEndsInTheBackgroundNotifies can pause and stop
        // Main.
        controller = App.start(login);
        main = controller.get();
        remote = App.remote(main);
    }

    private void awaitListed(String name) {
        // The remote list may fill in after the call that asked for it has returned, so this polls
        // until the name shows.
        App.await(name + " listed", () -> App.names(remote).contains(name));
    }

    private void go(String path) {
        EditText titleBar = main.findViewById(R.id.titleBar);
        titleBar.setText(path);
        // IME_ACTION_GO makes the title bar open the typed path, as the keyboard's Go key would.
        titleBar.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void titleBarOpensAPath() throws Exception {
        connect();
        go("/sub");
        awaitListed("inner.txt");
        assertEquals("/sub", ((TextView) main.findViewById(R.id.titleBar)).getText().toString());

        ((TextView) main.findViewById(R.id.titleBar)).setText("/");
        // The title icon opens the typed path just as GO does.
        main.findViewById(R.id.titleIcon).performClick();
        awaitListed("hello.txt");
    }

    @Test
    public void browseRemote() throws Exception {
        connect();
        App.open(remote, "sub");
        awaitListed("inner.txt");
        assertEquals("/sub", RemoteFileChooser.CURRENT_DIR);
        // The message log shows the folder that was opened.
        assertTrue(((TextView) remote.findViewById(R.id.message_log)).getText().toString().contains("/sub"));

        // Back and forward come from the cache, which knows no file that is new on the server.
        write(new File(home, "new.txt"), "new");
        remote.findViewById(R.id.chooser_back).performClick();
        assertEquals(Arrays.asList("sub", "hello.txt"), App.names(remote));
        remote.findViewById(R.id.chooser_forward).performClick();
        assertEquals(Arrays.asList("inner.txt"), App.names(remote));
        remote.onLowMemory();
        // onLowMemory drops the history, so up has to list the folder from the server and new.txt
        // appears.
        assertFalse(remote.findViewById(R.id.chooser_back).isEnabled());
        remote.findViewById(R.id.chooser_up).performClick();
        awaitListed("new.txt");

        write(new File(home, "fresh.txt"), "fresh");
        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_REFRESH);
        awaitListed("fresh.txt");

        // ".." from the root gives the top-level toast instead of moving.
        go("..");
        App.await("the top", () -> remote.getString(R.string.message_top_level_reached).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void uploadFilesAndFolders() throws Exception {
        write(new File(local, "up.txt"), "up");
        write(new File(local, "tree/deep/t2.txt"), "two");
        write(new File(local, "tree/t1.txt"), "one");
        write(new File(local, "ctx.txt"), "context");
        connect();
        // Tab 0 is the local tab, whose send button uploads the marked items.
        main.getTabHost().setCurrentTab(0);
        LocalFileChooser chooser = App.local(main);

        App.mark(chooser, "up.txt");
        chooser.findViewById(R.id.chooser_button).performClick();
        App.transfer(R.string.dialog_progress_transfer_complete);
        assertEquals("up", read(new File(home, "up.txt")));

        App.mark(chooser, "tree");
        // A marked folder uploads with its subfolders, here tree/deep/t2.txt.
        shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_UPLOAD);
        App.transfer(R.string.dialog_progress_transfer_complete);
        assertEquals("one", read(new File(home, "tree/t1.txt")));
        assertEquals("two", read(new File(home, "tree/deep/t2.txt")));

        App.contextMenu(chooser, "ctx.txt", R.string.cmenu_upload);
        App.transfer(R.string.dialog_progress_transfer_complete);
        assertEquals("context", read(new File(home, "ctx.txt")));
        // The remote list is refreshed after the upload, so it is polled for.
        awaitListed("ctx.txt");
        assertTrue(App.names(remote).containsAll(Arrays.asList("up.txt", "tree")));
    }

    @Test
    public void downloadFilesAndFolders() throws Exception {
        write(new File(home, "sub/deep/d.txt"), "deep");
        write(new File(home, "ctx.txt"), "context");
        connect();
        LocalFileChooser chooser = App.local(main);

        App.mark(remote, "hello.txt");
        remote.findViewById(R.id.chooser_button).performClick();
        App.transfer(R.string.dialog_progress_transfer_complete);
        assertEquals("hello", read(new File(local, "hello.txt")));

        App.mark(remote, "sub");
        // Downloading sub brings both the existing sub/inner.txt and the new sub/deep/d.txt.
        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_DOWNLOAD);
        App.transfer(R.string.dialog_progress_transfer_complete);
        assertEquals("inner", read(new File(local, "sub/inner.txt")));
        assertEquals("deep", read(new File(local, "sub/deep/d.txt")));

        App.contextMenu(remote, "ctx.txt", R.string.cmenu_download);
        App.transfer(R.string.dialog_progress_transfer_complete);
        assertEquals("context", read(new File(local, "ctx.txt")));
        App.await("the local list", () -> App.names(chooser).containsAll(Arrays.asList("sub", "hello.txt", "ctx.txt")));

        // Gone from the server since it was listed: the download fails and the local copy stays.
        setting("feAction", Login.FileExistAction.OVERWRITE.name());
        new File(home, "hello.txt").delete();
        App.mark(remote, "hello.txt");
        remote.findViewById(R.id.chooser_button).performClick();
        App.transfer(R.string.dialog_progress_transfer_failed_title);
        assertEquals("hello", read(new File(local, "hello.txt")));
    }

    private static void setting(String key, String value) {
        // Settings are stored as strings; actions go in by their enum names.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString(key, value).commit();
    }

    @Test
    public void askShowsTheDialogWhoseCheckboxKeepsTheChoice() throws Exception {
        // The local hello.txt differs from the server's "hello", so the upload meets a file that
        // exists.
        write(new File(local, "hello.txt"), "hello there");
        connect();
        setting("feAction", "ASK");
        main.getTabHost().setCurrentTab(0);
        LocalFileChooser chooser = App.local(main);
        App.mark(chooser, "hello.txt");
        chooser.findViewById(R.id.chooser_button).performClick();

        App.await("the question", () -> main.getString(R.string.label_fe_actions_title)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) ask.findViewById(R.id.fe_actions)).setSelection(Login.FileExistAction.RENAME.ordinal());
        // Checking the box saves the choice, so Login.FE_ACTION is RENAME afterwards.
        ask.findViewById(R.id.checkbox_save_fe_action).performClick();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.transfer(R.string.dialog_progress_transfer_complete);

        assertEquals("hello", read(new File(home, "hello.txt")));
        // The renamed upload goes to hello_1.txt and the server's file is left as it was.
        assertEquals("hello there", read(new File(home, "hello_1.txt")));
        assertEquals(Login.FileExistAction.RENAME, Login.FE_ACTION);
    }

    /**
     * Each action, on a download and an upload, with a source of 10 bytes that is older than a
     * destination of its first 5.
     */
    @Test
    public void fileExistActionsUpAndDown() throws Exception {
        connect();
        Ftp ftp = Login.FTP;
        Handler progress = new Handler(Looper.getMainLooper());
        // One day is 24 × 3600 × 1000 = 86,400,000 ms.
        long day = 24 * 3600 * 1000L;
        // Dropping the milliseconds keeps every time set below a whole second; for example
        // 1,234,567 becomes 1,234,000.
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (Login.FileExistAction action : Login.FileExistAction.values()) {
            // ASK needs the dialog, so it is left to askShowsTheDialogWhoseCheckboxKeepsTheChoice.
            if (action == Login.FileExistAction.ASK)
                continue;
            setting("feAction", action.name());
            // RESUME counts as replacing because each destination is the first 5 bytes of its
            // source: resuming adds bytes 5 to 9 and gives "0123456789".
            boolean replaced = action == Login.FileExistAction.OVERWRITE || action == Login.FileExistAction.OVERWRITE_IF_DIFF
                    || action == Login.FileExistAction.RESUME;
            // Index 0 is the remote source and 1 the local destination of the download; 2 is the
            // local source and 3 the remote destination of the upload. Even indexes hold the 10
            // bytes and are a day old; odd ones hold 5 bytes and are dated now.
            File[] files = { new File(home, "a.txt"), new File(local, "a.txt"), new File(local, "b.txt"), new File(home, "b.txt") };
            for (int i = 0; i < 4; i++) {
                write(files[i], i % 2 == 0 ? "0123456789" : "01234");
                files[i].setLastModified(i % 2 == 0 ? now - day : now);
            }
            // Clears the _1 copies left by an earlier RENAME, so the exists checks below speak
            // only for this action.
            new File(local, "a_1.txt").delete();
            new File(home, "b_1.txt").delete();

            // stat is given a bare FTPFile built from the name and type, and returns the one that
            // get uses.
            FTPFile remoteA = ftp.stat("/", Utils.makeFTPFile("a.txt", FTPFile.FILE_TYPE));
            // get and put return true even when the action keeps the destination.
            assertTrue(ftp.get(remoteA, local, "/", progress));
            assertTrue(ftp.put(files[2], local, "/", progress));

            // Any other action, including OVERWRITE_IF_SRC_NEWER with this day-older source, must
            // leave the 5 bytes.
            String expected = replaced ? "0123456789" : "01234";
            assertEquals(action + " down", expected, read(files[1]));
            assertEquals(action + " up", expected, read(files[3]));
            boolean renamed = action == Login.FileExistAction.RENAME;
            assertEquals(action + " down renamed", renamed, new File(local, "a_1.txt").exists());
            assertEquals(action + " up renamed", renamed, new File(home, "b_1.txt").exists());
            if (renamed) {
                // RENAME puts the whole 10-byte source beside the kept destination.
                assertEquals("0123456789", read(new File(local, "a_1.txt")));
                assertEquals("0123456789", read(new File(home, "b_1.txt")));
            }
        }
    }

    /**
     * Away from UTC, "overwrite if the source is newer" replaces a destination 2 h older than its
     * source and keeps one 2 h newer, down and up.
     */
    @Test
    public void overwriteIfNewerReadsServerTimesAsUtc() throws Exception {
        // The default zone is saved and restored in finally, so later tests in the same JVM see
        // the zone they started with.
        TimeZone zone = TimeZone.getDefault();
        // New York is 4 or 5 h from UTC. If server times were read as local, a source 2 h newer
        // could look 2 to 3 h older, and the outcome would flip.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            connect();
            setting("feAction", Login.FileExistAction.OVERWRITE_IF_SRC_NEWER.name());
            Handler progress = new Handler(Looper.getMainLooper());
            long now = System.currentTimeMillis() / 1000 * 1000;
            // +2 h makes the source newer, so it replaces the destination; −2 h makes it older, so
            // the destination stays.
            for (long shift : new long[] { 2 * 3600 * 1000L, -2 * 3600 * 1000L }) {
                File[] down = { new File(home, "d.txt"), new File(local, "d.txt") };
                File[] up = { new File(local, "u.txt"), new File(home, "u.txt") };
                // In each pair, index 0 is the source and index 1 the destination.
                for (File[] pair : new File[][] { down, up }) {
                    write(pair[0], "source");
                    write(pair[1], "destination");
                    pair[0].setLastModified(now + shift);
                    pair[1].setLastModified(now);
                }
                assertTrue(Login.FTP.get(Login.FTP.stat("/", Utils.makeFTPFile("d.txt", FTPFile.FILE_TYPE)), local, "/", progress));
                assertTrue(Login.FTP.put(up[0], local, "/", progress));
                String expected = shift > 0 ? "source" : "destination";
                assertEquals(shift + " down", expected, read(down[1]));
                assertEquals(shift + " up", expected, read(up[1]));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void downloadRefusesNamesOutsideTheLocalFolder() throws Exception {
        connect();
        // A name of "../x" would lead out of the local folder; get must throw
        // FtpTransferInitiationException before writing anything.
        FTPFile outside = Utils.makeFTPFile("../x", FTPFile.FILE_TYPE);
        outside.setSize(5);
        try {
            Login.FTP.get(outside, local, "/", new Handler(Looper.getMainLooper()));
            // Reached only if get returned instead of refusing.
            throw new AssertionError("downloaded " + outside.getName());
        } catch (FtpTransferInitiationException expected) {
            assertFalse(new File(local.getParentFile(), "x").exists());
        }
    }

    @Test
    public void cancelStopsTheTransferAndTheSessionGoesOn() throws Exception {
        // 4 << 20 is 4,194,304 NUL characters, written as that many bytes under a UTF-8 default
        // charset; the size leaves time to cancel mid-transfer.
        write(new File(home, "big.bin"), new String(new char[4 << 20]));
        connect();
        App.mark(remote, "big.bin");
        remote.findViewById(R.id.chooser_button).performClick();
        // Polls until the progress dialog's button is enabled and reads Cancel, so the click lands
        // while the transfer is running.
        App.await("the cancel button", () -> {
            TextView button = App.progress() == null ? null : App.progress().findViewById(R.id.button);
            return button != null && button.isEnabled() && remote.getString(R.string.button_cancel).contentEquals(button.getText());
        });
        App.progress().findViewById(R.id.button).performClick();
        App.transfer(R.string.dialog_progress_transfer_abort_success);
        // The local file is shorter than 4,194,304 bytes, so the transfer stopped before the end.
        assertTrue(new File(local, "big.bin").length() < 4 << 20);

        write(new File(home, "after.txt"), "after");
        // A refresh that lists a new file shows that the session still works after the cancel.
        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_REFRESH);
        awaitListed("after.txt");
    }

    /** A download, then an upload, that the server cuts off: each says so and stops reporting. */
    @Test
    public void aTransferCutOffFailsAndStopsReporting() throws Exception {
        write(new File(home, "down.bin"), new String(new char[4 << 20]));
        write(new File(local, "up.bin"), new String(new char[4 << 20]));
        connect();
        // The remote chooser gives a download, the local one an upload.
        for (AbstractFileChooser<?> chooser : Arrays.asList(remote, App.local(main))) {
            String name = chooser == remote ? "down.bin" : "up.bin";
            main.getTabHost().setCurrentTab(chooser == remote ? 1 : 0);
            App.mark(chooser, name);
            chooser.findViewById(R.id.chooser_button).performClick();
            // Waits until some progress is shown, so the drop cuts the transfer midway.
            App.await("bytes on the way", () -> App.progress() != null && App.progress().isShowing()
                    && ((ProgressBar) App.progress().findViewById(R.id.progress_bar)).getProgress() > 0);
            server.drop();
            App.await("the closed connection", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && remote.getString(R.string.exception_connection_closed_title)
                            .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            // Dismissing the alert lets the next round's wait see a new one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // The transfer's statistics thread is named "Stats"; no such thread should be left
            // running.
            App.await("the progress reports to stop", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("Stats")));
        }
    }

    @Test
    public void aTransferThatEndsInTheBackgroundNotifies() throws Exception {
        // 1 << 20 is 1,048,576 bytes, checked as the downloaded length below.
        write(new File(home, "note.bin"), new String(new char[1 << 20]));
        connect();
        App.mark(remote, "note.bin");
        remote.findViewById(R.id.chooser_button).performClick();
        // Main is paused and stopped right after the download starts, so the transfer ends in the
        // background and has to post a notification.
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        App.await("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertEquals(1 << 20, new File(local, "note.bin").length());
    }

    @Test
    public void aDroppedSessionReconnectsAndAGoneServerSaysSo() throws Exception {
        connect();
        // After the drop, a refresh that lists back.txt and an open of sub show that the session
        // reconnected.
        server.drop();
        write(new File(home, "back.txt"), "back");
        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_REFRESH);
        awaitListed("back.txt");
        App.open(remote, "sub");
        awaitListed("inner.txt");
        assertTrue(((TextView) remote.findViewById(R.id.message_log)).getText().toString().contains("/sub"));

        // With the server stopped, the refresh ends with the connection-closed alert.
        server.stop();
        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_REFRESH);
        App.await("the closed connection", () -> remote.getString(R.string.exception_connection_closed_title)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void remoteMarkRenameDeleteAndNewFolder() throws Exception {
        write(new File(home, "sub/deep/d.txt"), "deep");
        connect();
        App.markAndSelectAll(remote, "hello.txt");
        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_DOWNLOAD);
        // After App.markAndSelectAll, the download menu item gives the select-something toast
        // instead of starting a transfer.
        assertEquals(remote.getString(R.string.message_download_select_something), ShadowToast.getTextOfLatestToast());

        App.contextMenu(remote, "hello.txt", R.string.cmenu_rename);
        // App.answer fills the prompt for the new name; the same helper gives the folder name
        // below.
        App.answer("renamed.txt");
        awaitListed("renamed.txt");
        assertEquals("hello", read(new File(home, "renamed.txt")));

        shadowOf(remote).clickMenuItem(AbstractFileChooser.MENU_MKDIR);
        App.answer("made");
        awaitListed("made");
        assertTrue(new File(home, "made").isDirectory());

        App.contextMenu(remote, "sub", R.string.cmenu_delete);
        // The positive button confirms the delete, and sub goes with its contents.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.await("the deletion", () -> !App.names(remote).contains("sub"));
        assertFalse(new File(home, "sub").exists());
    }

    @Test
    public void remotePropertiesOpenAndShareLink() throws Exception {
        // The space in the name is what the share link below must encode as %20.
        write(new File(home, "my file.txt"), "mine");
        connect();
        App.contextMenu(remote, "my file.txt", R.string.cmenu_file_properties);
        AlertDialog properties = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("my file.txt", ((TextView) properties.findViewById(R.id.file_name)).getText().toString());
        // Checks only owner read, owner write and group read, which gives rw-r----- (octal 640).
        for (int id : new int[] { R.id.owner_read, R.id.owner_write, R.id.owner_execute, R.id.group_read,
                R.id.group_write, R.id.group_execute, R.id.other_read, R.id.other_write, R.id.other_execute })
            ((CheckBox) properties.findViewById(id)).setChecked(id == R.id.owner_read
                    || id == R.id.owner_write || id == R.id.group_read);
        properties.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.await("the permissions", () -> remote.getString(R.string.message_setting_perms_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("rw-r-----", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(home, "my file.txt").toPath())));

        App.contextMenu(remote, "my file.txt", R.string.cmenu_open);
        // Open fetches the file first, so the polling waits for the viewer intent; its data path
        // is the local copy.
        App.await("the viewer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mine", read(new File(view.getData().getPath())));

        App.contextMenu(remote, "my file.txt", R.string.cmenu_share_link);
        // The share link goes through a chooser whose EXTRA_INTENT carries the text.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        // The scheme is the mode in lower case, ftp or sftp, followed by host and port, with the
        // space encoded as %20.
        assertEquals(mode.toLowerCase() + "://127.0.0.1:" + server.port + "/my%20file.txt",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
