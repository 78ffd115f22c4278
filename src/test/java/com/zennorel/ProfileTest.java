/*
 * Drives Profile through Login's new, edit and delete buttons, and hands each finished Profile's
 * result back to Login by hand. Each session lives in its own SharedPreferences file named after
 * it, and its name is listed through Profile.setProfiles. Before each test, one session "old" is
 * stored and Login is built from it. The tests check saved fields, renaming, deleting, the key
 * file chooser, and the rules that refuse a save.
 */
package com.zennorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sessions are made, edited, deleted and given a key, from Login's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Login login;

    @Before
    public void saveOneSession() {
        Context context = RuntimeEnvironment.getApplication();
        // The session file is written and listed before Login is built, so the spinner starts with
        // "old".
        context.getSharedPreferences("old", Context.MODE_PRIVATE).edit()
                .putString("session", "old").putString("host", "old.example").putInt("port", 21).commit();
        Profile.setProfiles(context, Arrays.asList("old"));
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    private Profile open(int button) {
        login.findViewById(button).performClick();
        // The click only records the intent started for a result; building Profile from that
        // intent stands in for the system starting it.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Profile.class, intent).setup().get();
    }

    private static View tab(Profile profile, int tab) {
        profile.getTabHost().setCurrentTab(tab);
        return profile.getTabHost().getCurrentView();
    }

    private static void type(View tab, int id, String text) {
        ((EditText) tab.findViewById(id)).setText(text);
    }

    private static void mode(Profile profile, int position) {
        ((Spinner) tab(profile, 0).findViewById(R.id.ftp_mode)).setSelection(position);
        // Spinner selection is delivered through the main looper, so it is idled for 100 ms before
        // the port and the key row are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Saves, and hands the result back to Login as Android does. */
    private void save(Profile profile) {
        // The save button is on tab 1.
        tab(profile, 1).findViewById(R.id.save).performClick();
        ShadowActivity shadow = shadowOf((Activity) profile);
        // Only a Profile that finishes has a result to deliver; a refused save leaves it open and
        // gives Login nothing.
        if (profile.isFinishing())
            shadowOf(login).receiveResult(profile.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Saves, and expects the alert with the message instead. */
    private void refused(Profile profile, int message) {
        save(profile);
        assertFalse(profile.isFinishing());
        assertEquals(login.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private String[] sessions() {
        Spinner spinner = login.findViewById(R.id.sessions);
        String[] names = new String[spinner.getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = (String) spinner.getItemAtPosition(i);
        return names;
    }

    private static SharedPreferences session(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void newSessionSavesBothTabs() {
        Profile profile = open(R.id.new_session);
        View common = tab(profile, 0);
        type(common, R.id.session_name, "mine");
        type(common, R.id.host, "127.0.0.1");
        type(common, R.id.user, "me");
        type(common, R.id.password, "secret");
        // The assertion later expects passive to be false, so this click turns off a box that
        // starts checked.
        common.findViewById(R.id.passive).performClick();
        View extra = tab(profile, 1);
        type(extra, R.id.port, "2121");
        type(extra, R.id.remote_path, "/pub");
        type(extra, R.id.local_path, "/tmp");
        ((Spinner) extra.findViewById(R.id.charset)).setSelection(3);
        save(profile);

        SharedPreferences saved = session("mine");
        assertEquals("127.0.0.1", saved.getString("host", null));
        assertEquals("me", saved.getString("user", null));
        assertEquals("secret", saved.getString("password", null));
        // savePassword and binary come out true without being touched, so both default to true.
        assertTrue(saved.getBoolean("savePassword", false));
        assertEquals("FTP", saved.getString("mode", null));
        assertEquals(2121, saved.getInt("port", 0));
        assertFalse(saved.getBoolean("passive", true));
        assertTrue(saved.getBoolean("binary", false));
        assertEquals("/pub", saved.getString("remotePath", null));
        assertEquals("/tmp", saved.getString("localPath", null));
        assertEquals("ISO-8859-1", saved.getString("charset", null));
        assertEquals(Arrays.asList("old", "mine"), Arrays.asList(sessions()));
    }

    @Test
    public void editWithANewNameDropsTheOld() {
        Profile profile = open(R.id.edit);
        View common = tab(profile, 0);
        assertEquals("old.example", ((TextView) common.findViewById(R.id.host)).getText().toString());
        type(common, R.id.session_name, "renamed");
        save(profile);

        assertEquals(Arrays.asList("renamed"), Arrays.asList(sessions()));
        assertEquals("old.example", session("renamed").getString("host", null));
        // Renaming moves the values to the new session's file and empties the old one.
        assertFalse(session("old").contains("host"));
    }

    @Test
    public void deleteAsksThenDropsTheSession() {
        login.findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.message_deleting_profile_confirm, "old"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the positive button run before the spinner and the file
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, sessions().length);
        assertTrue(session("old").getAll().isEmpty());
    }

    @Test
    public void keyChooserGoesUpAndPicksAFile() throws Exception {
        File dir = Files.createTempDirectory("keys").toFile();
        File key = new File(dir, "id_rsa");
        // An empty file is enough, since only its path is taken.
        assertTrue(key.createNewFile());

        Profile profile = open(R.id.new_session);
        // Position 3 is the SFTP mode, the one that shows the key row.
        mode(profile, 3);
        tab(profile, 0).findViewById(R.id.button_private_key_browse).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(R.id.list);
        TextView header = chooser.findViewById(R.id.header_text);
        // Up from the start folder, then down to the key.
        String start = header.getText().toString();
        click(list, "..");
        // After ".." the header shows the parent of the start folder.
        assertEquals(new File(start).getParentFile().getAbsolutePath(), header.getText().toString());
        // The leading "/" is cut off before splitting, and the walk goes down one segment per
        // click, clicking only while the header is not yet dir.
        for (String name : dir.getAbsolutePath().substring(1).split("/"))
            if (!header.getText().toString().equals(dir.getAbsolutePath()))
                click(list, name);
        click(list, "id_rsa");
        chooser.findViewById(R.id.ok).performClick();

        assertEquals(key.getAbsolutePath(),
                ((TextView) tab(profile, 0).findViewById(R.id.text_private_key)).getText().toString());
    }

    private static void click(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                // A null view with the position passed as the id is enough for the list's click
                // listener.
                list.performItemClick(null, i, i);
                return;
            }
        // Fails the test if no listed File has that name.
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void profileRules() {
        // The mode sets the port, and SFTP shows the key row.
        Profile profile = open(R.id.new_session);
        View common = tab(profile, 0);
        mode(profile, 3);
        // The port follows the mode: 22 at position 3, 990 at 1, 21 at 0.
        assertEquals("22", ((TextView) tab(profile, 1).findViewById(R.id.port)).getText().toString());
        assertEquals(View.VISIBLE, common.findViewById(R.id.private_key_row).getVisibility());
        mode(profile, 1);
        assertEquals("990", ((TextView) tab(profile, 1).findViewById(R.id.port)).getText().toString());
        assertEquals(View.GONE, common.findViewById(R.id.private_key_row).getVisibility());
        mode(profile, 0);
        assertEquals("21", ((TextView) tab(profile, 1).findViewById(R.id.port)).getText().toString());

        // No session name: the must-have alert, and nothing is saved.
        type(common, R.id.host, "example.org");
        // The host is typed but the session name is still empty.
        refused(profile, R.string.message_must_have_fields);
        assertEquals(Arrays.asList("old"), Arrays.asList(sessions()));

        // A new session named as one that exists: the duplicate alert.
        type(common, R.id.session_name, "old");
        refused(profile, R.string.message_duplicate_profile);
        // The stored "old" keeps its host, so the refused save wrote nothing.
        assertEquals("old.example", session("old").getString("host", null));

        // Editing: the name of another session gets the duplicate alert, and a port too long for
        // a number the must-have alert. Both sessions stay as they were.
        session("other").edit().putString("session", "other").putString("host", "other.example").commit();
        // The list now holds two sessions; the edit below opens "old".
        Profile.setProfiles(login, Arrays.asList("old", "other"));
        Profile edit = open(R.id.edit);
        type(tab(edit, 0), R.id.session_name, "other");
        refused(edit, R.string.message_duplicate_profile);
        assertEquals("other.example", session("other").getString("host", null));
        type(tab(edit, 0), R.id.session_name, "old");
        // 99999999999 is above Integer.MAX_VALUE (2147483647), so the port does not parse and the
        // must-have alert comes instead.
        type(tab(edit, 1), R.id.port, "99999999999");
        refused(edit, R.string.message_must_have_fields);
        assertEquals("old.example", session("old").getString("host", null));
    }
}
