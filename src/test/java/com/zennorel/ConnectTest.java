/*
 * Connects a Login screen to an FTP, FTPS or SFTP server started through Servers, then checks what
 * follows: the tab and listing Main opens on, the commands the server recorded, host keys kept in
 * known_hosts, password and keyboard prompts, one alert per kind of connection error, cancelling,
 * and a file shared in by ACTION_SEND. Before each test, two fresh temporary folders are made, one
 * served by the server and one for the local side, plus a listening socket that never replies.
 * After each test, Servers.stopAll and closing that socket release the ports.
 */
package com.zennorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Connecting from Login's button, and a file shared from another app. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Served as the server's folder; hello.txt is written here first, so several tests find it in
     * the remote listing.
     */
    private File home;
    /**
     * The local side: the session's local path, and the place where the SFTP host key files are
     * written.
     */
    private File local;

    @Before
    public void folders() throws Exception {
        home = Files.createTempDirectory("server").toFile();
        Files.write(new File(home, "hello.txt").toPath(), "hello".getBytes());
        local = Files.createTempDirectory("local").toFile();
    }

    /** A server that takes connections and never answers. */
    private ServerSocket silent;

    @Before
    public void silentServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort. Nothing
        // ever calls accept, so a client's connect can complete in the backlog of 5 but no byte
        // ever comes back. The read timeout case and the cancel case rely on that.
        silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void stop() throws Exception {
        // stopAll is static, so this one call reaches every server that the test started,
        // whichever helper started it.
        Servers.stopAll();
        silent.close();
    }

    private Main connect(String mode, int port) throws Exception {
        // App.connected takes the mode label, the port and the local folder and gives a Login,
        // which App.main turns into the Main activity. Tests that need other session settings
        // write the session with App.session themselves.
        return App.main(App.connected(mode, port, local));
    }

    @Test
    public void ftp() throws Exception {
        new File(home, "pub").mkdir();
        Files.write(new File(home, "pub/in.txt").toPath(), "in".getBytes());
        // commit writes the session "s" at once, so the Login built on the next line reads the
        // remote path /pub and the local folder.
        App.session("s", "FTP", Servers.ftp(home, null).port).putString("localPath", local.getAbsolutePath())
                .putString("remotePath", "/pub").commit();
        Login login = App.login();
        App.connect(login);
        Main main = App.main(login);
        // Tab 1 holds the remote list; a connect with no shared file lands there, while
        // aSharedFileOpensChecked expects tab 0.
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertEquals(Arrays.asList("in.txt"), App.names(App.remote(main)));
        assertEquals("/pub", ((TextView) main.findViewById(R.id.titleBar)).getText().toString());
        // Both sides are made canonical because the temporary folder's path may pass through a
        // symbolic link.
        assertEquals(local.getCanonicalFile(), LocalFileChooser.CURRENT_DIR.getCanonicalFile());
    }

    @Test
    public void ftpsImplicitWithAPrivateDataChannel() throws Exception {
        // The third argument is true here, false in the explicit test and null for plain FTP. PROT
        // P among the recorded commands shows that a protected data channel was asked for.
        Main main = connect("FTPS implicit", Servers.ftp(home, true).port);
        assertTrue(App.names(App.remote(main)).contains("hello.txt"));
        assertTrue(Servers.COMMANDS.contains("PROT P"));
    }

    @Test
    public void ftpsExplicitTriesAClearDataChannel() throws Exception {
        // With tryClearFirst set, the run has to send AUTH TLS and then PROT C, the clear data
        // channel level.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putBoolean("tryClearFirst", true).commit();
        Main main = connect("FTPS explicit", Servers.ftp(home, false).port);
        assertTrue(App.names(App.remote(main)).contains("hello.txt"));
        assertTrue(Servers.COMMANDS.contains("AUTH TLS"));
        assertTrue(Servers.COMMANDS.contains("PROT C"));
    }

    @Test
    public void sftpWithPassword() throws Exception {
        // The host key file is written into the local folder, so every test gets a new one.
        Main main = connect("SFTP", Servers.sftp(home, new File(local, "host.key")).port);
        assertTrue(App.names(App.remote(main)).contains("hello.txt"));
    }

    @Test
    public void sftpKeyboardInteractive() throws Exception {
        // With the saved password emptied, the login goes through the keyboard-interactive prompt,
        // which is answered with Servers.PASSWORD.
        App.session("s", "SFTP", Servers.sftp(home, new File(local, "host.key")).port).putString("password", "").commit();
        Login login = App.login();
        App.connect(login);
        // Accepts the server's unknown host key; the prompt waited for next comes only after this.
        App.hostKey(login, true);
        // Polls until the latest alert's title ends with the keyboard-interactive label;
        // String.valueOf turns a missing title into "null" instead of throwing.
        App.await("the prompt", () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())
                .endsWith(login.getString(R.string.label_key_interactive)));
        App.answer(Servers.PASSWORD);
        assertTrue(App.names(App.remote(App.main(login))).contains("hello.txt"));
    }

    @Test
    public void sftpWithAKey() throws Exception {
        // The password is emptied and keyPath points at Servers.KEY, so the connect has to succeed
        // through the key file.
        App.session("s", "SFTP", Servers.sftp(home, new File(local, "host.key")).port)
                .putString("password", "").putString("keyPath", Servers.KEY.getAbsolutePath()).commit();
        Login login = App.login();
        App.connect(login);
        App.hostKey(login, true);
        assertTrue(App.names(App.remote(App.main(login))).contains("hello.txt"));
    }

    @Test
    public void hostKeyIsAskedOnceAndKept() throws Exception {
        App.session("s", "SFTP", Servers.sftp(home, new File(local, "host.key")).port).commit();
        Login login = App.login();
        App.connect(login);
        App.hostKey(login, true);
        App.main(login);
        // After the first accepted key, known_hosts in the app's files folder starts with the host
        // and the key type.
        assertTrue(new String(Files.readAllBytes(login.getFileStreamPath("known_hosts").toPath())).startsWith("127.0.0.1 ssh-rsa "));

        // A new process reads the key from known_hosts and asks nothing.
        login = App.login();
        // No App.hostKey answer is given this time, unlike the first connect.
        App.connect(login);
        App.main(login);

        // Another key on the same host is asked about; refusing ends the connect.
        App.session("s", "SFTP", Servers.sftp(home, new File(local, "other.key")).port).commit();
        App.connect(login);
        App.hostKey(login, false);
        App.alert(login.getString(R.string.exception_key_not_accepted));
    }

    @Test
    public void anUnsavedPasswordIsAskedFor() throws Exception {
        // savePassword false with an empty password makes Login ask with message_type_password
        // before it connects.
        App.session("s", "FTP", Servers.ftp(home, null).port).putBoolean("savePassword", false).putString("password", "").commit();
        Login login = App.login();
        App.connect(login);
        assertEquals(login.getString(R.string.message_type_password),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        App.answer(Servers.PASSWORD);
        assertTrue(App.names(App.remote(App.main(login))).contains("hello.txt"));
    }

    @Test
    public void eachConnectionErrorHasItsMessage() throws Exception {
        // These timeouts are kept as strings in the default preferences; "1" keeps the
        // silent-server case short.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit()
                .putString("socketConnectionTimeout", "1").putString("socketReadTimeout", "1").commit();
        int ftp = Servers.ftp(home, null).port;
        // Only the password is wrong, so the invalid-login alert is the one expected.
        App.session("s", "FTP", ftp).putString("password", "wrong").commit();
        Login login = App.login();
        App.connect(login);
        App.alert(login.getString(R.string.exception_invalid_login));

        // The .invalid top-level domain is reserved and never resolves, so the lookup fails and
        // the unknown-host alert is shown.
        App.session("s", "FTP", ftp).putString("host", "nohost.invalid").commit();
        App.connect(login);
        App.alert(login.getString(R.string.exception_unknown_host));

        // The silent socket accepts and never answers, so the read times out.
        App.session("s", "FTP", silent.getLocalPort()).commit();
        App.connect(login);
        App.alert(login.getString(R.string.exception_socket_timeout));

        int closed;
        // Closing the socket right after binding it leaves a port that nothing listens on, so the
        // connect is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = free.getLocalPort();
        }
        App.session("s", "FTP", closed).commit();
        App.connect(login);
        // exception_connecting formatted with an empty string gives the fixed start of the
        // message; the shown message adds the cause after it, hence startsWith.
        App.await("the refusal", () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith(login.getString(R.string.exception_connecting, "")));
    }

    @Test
    public void cancellingTheConnectingDialogCancels() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit()
                .putString("socketConnectionTimeout", "1").putString("socketReadTimeout", "1").commit();
        // The silent server keeps the connect waiting, so the connecting dialog is still up when
        // it is cancelled.
        App.session("s", "FTP", silent.getLocalPort()).commit();
        Login login = App.login();
        App.connect(login);
        ShadowDialog.getLatestDialog().cancel();
        AlertDialog cancelled = App.alert(login.getString(R.string.message_connection_cancelled));
        // The sleep gives the abandoned connect time to reach its short timeout. Idling the main
        // looper then runs anything it posted. assertSame shows that no later alert replaced the
        // cancelled one, and that no activity was started.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(cancelled, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aSharedFileOpensChecked() throws Exception {
        File shared = new File(local, "shared.txt");
        Files.write(shared.toPath(), "to send".getBytes());
        App.session("s", "FTP", Servers.ftp(home, null).port).commit();
        // ACTION_SEND with a file Uri in EXTRA_STREAM, as a share from another app arrives.
        Login login = App.login(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        App.connect(login);
        Main main = App.main(login);

        // A shared file opens Main on tab 0, the local tab, in the file's folder, with the file
        // checked and the send button enabled.
        assertEquals(0, main.getTabHost().getCurrentTab());
        LocalFileChooser chooser = App.local(main);
        assertEquals(shared.getParentFile().getCanonicalFile(), LocalFileChooser.CURRENT_DIR.getCanonicalFile());
        // indexOf gives -1 for a missing name, and isItemChecked(-1) is false, so a missing file
        // fails here too.
        assertTrue(chooser.getListView().isItemChecked(App.names(chooser).indexOf("shared.txt")));
        assertTrue(chooser.findViewById(R.id.chooser_button).isEnabled());
    }
}
