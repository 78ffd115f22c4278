package com.zennorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListAdapter;

import ch.ethz.ssh2.KnownHosts;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Drives the program as a user does: Login's buttons, then Main and its two tabs. */
final class App {
    private App() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, which background threads post to, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                throw new AssertionError("timed out waiting for " + what + "; the latest alert: "
                        + (latest == null ? null : shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage()));
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Saves a session under Profile's keys, for the test user on 127.0.0.1. */
    static SharedPreferences.Editor session(String name, String mode, int port) {
        List<String> names = Profile.getProfiles(context());
        names.add(name);
        Profile.setProfiles(context(), names);
        return context().getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                .putString("session", name).putString("host", "127.0.0.1").putInt("port", port)
                .putString("mode", mode).putString("user", Servers.USER).putString("password", Servers.PASSWORD)
                .putBoolean("savePassword", true).putString("keyPath", "").putString("charset", "UTF-8")
                .putBoolean("passive", true).putBoolean("binary", true)
                .putString("remotePath", "").putString("localPath", "");
    }

    /** Starts Login as a new process would, with no host key in memory yet. */
    static Login login(Intent intent) throws Exception {
        ReflectionHelpers.setStaticField(Class.forName("com.zennorel.ftp.HostVerifier"), "database", new KnownHosts());
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    static Login login() throws Exception {
        return login(new Intent(Intent.ACTION_MAIN));
    }

    /** Waits for an alert with the given message to show. */
    static AlertDialog alert(String message) {
        await("the alert " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the host key question. */
    static void hostKey(Login login, boolean accept) {
        await("the host key question", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing()
                    && login.getString(R.string.message_accept_new_host_key_title).equals(String.valueOf(shadowOf(d).getTitle()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /**
     * Saves a session for the server with the local folder, connects it from a new Login and
     * accepts an SFTP host key.
     */
    static Login connected(String mode, int port, File local) throws Exception {
        session("s", mode, port).putString("localPath", local.getAbsolutePath()).commit();
        Login login = login();
        connect(login);
        if (mode.equals("SFTP"))
            hostKey(login, true);
        return login;
    }

    /** Connects the chosen session. */
    static void connect(Login login) {
        login.findViewById(R.id.connect).performClick();
    }

    /** Waits for Login to start Main, then starts it as Android does, until the remote tab lists. */
    static ActivityController<Main> start(Login login) {
        await("Main", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup().visible();
        Main main = controller.get();
        if (main.getTabHost().getCurrentTab() == 1)
            await("the remote list", () -> !ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    static Main main(Login login) {
        return start(login).get();
    }

    static RemoteFileChooser remote(Main main) {
        return (RemoteFileChooser) main.getLocalActivityManager().getActivity("remote");
    }

    static LocalFileChooser local(Main main) {
        return (LocalFileChooser) main.getLocalActivityManager().getActivity("local");
    }

    /** The first view of the type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Types into the latest dialog's text field and presses OK. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of a listed name, laid out. */
    static View row(ListActivity chooser, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = chooser.getListView();
        int position = names(chooser).indexOf(name);
        if (position < 0)
            throw new AssertionError(name + " is not listed in " + names(chooser));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row, which opens a folder. */
    static void open(ListActivity chooser, String name) {
        ListView list = chooser.getListView();
        int position = names(chooser).indexOf(name);
        list.performItemClick(row(chooser, name), position, list.getItemIdAtPosition(position));
    }

    /** Ticks a row's check box. */
    static void mark(ListActivity chooser, String name) {
        row(chooser, name).findViewById(R.id.check).performClick();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    static void contextMenu(ListActivity chooser, String name, int title) {
        row(chooser, name).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (chooser.getString(title).equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        throw new AssertionError("no context menu item " + chooser.getString(title));
    }

    /** The transfer progress dialog, which later dialogs may cover. */
    static Dialog progress() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).findViewById(R.id.progress_bar) != null)
                return shown.get(i);
        return null;
    }

    /**
     * Marks and unmarks the only file of the list from the context menu, then selects all files,
     * and none, from the option menu.
     */
    static void markAndSelectAll(AbstractFileChooser<?> chooser, String file) {
        int position = names(chooser).indexOf(file);
        contextMenu(chooser, file, R.string.cmenu_mark);
        assertTrue(chooser.getListView().isItemChecked(position));
        contextMenu(chooser, file, R.string.cmenu_unmark);
        assertFalse(chooser.getListView().isItemChecked(position));
        shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_SELECT_ALL);
        assertEquals(Arrays.asList(chooser.getListAdapter().getItem(position)), chooser.getCheckedItems());
        shadowOf(chooser).clickMenuItem(AbstractFileChooser.MENU_SELECT_ALL);
        assertTrue(chooser.getCheckedItems().isEmpty());
    }

    /** Waits until the progress dialog has the title, then presses its button. */
    static void transfer(int title) {
        await("the transfer", () -> progress() != null && progress().isShowing()
                && progress().getContext().getString(title).equals(String.valueOf(shadowOf(progress()).getTitle())));
        progress().findViewById(R.id.button).performClick();
    }

    /** The names a chooser lists, in order. */
    static List<String> names(ListActivity chooser) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = chooser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            names.add(item instanceof java.io.File ? ((java.io.File) item).getName()
                    : ((org.apache.commons.net.ftp.FTPFile) item).getName());
        }
        return names;
    }
}
