/*
 * Declares the operations a remote file connection offers: directory changes, listing, stat,
 * upload and download, rename, delete, mkdir, chmod, listener registration, abort and connection
 * checks. It also holds two helpers that subclasses use when a transfer meets an existing file.
 * shouldOverwrite turns a FileExistAction plus source and destination sizes and modification times
 * into a yes or no. getFileExistAction asks the user for that action by posting a dialog to the
 * given Handler's thread, then blocks the calling thread until the dialog is confirmed or
 * cancelled. It must therefore be called from a thread other than the one that Handler runs on,
 * because the posted dialog could never run while that thread waits.
 */
package com.zennorel.ftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zennorel.Login;
import com.zennorel.Main;
import com.zennorel.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPFile;

public abstract class Ftp {

    public abstract String getAddress();

    public abstract boolean changeRemoteDirectory(String dir)
            throws IOException;

    public abstract String getWorkingDirectory()
            throws IOException;

    public abstract boolean put(File file, File localDir, String remoteDir,
                                Handler progressHandler) throws IOException;

    public abstract boolean get(FTPFile file, File localDir, String remoteDir,
                                Handler progressHandler) throws IOException;

    public abstract FTPFile[] listFiles()
            throws IOException;

    public abstract FTPFile[] listFiles(String pathname)
            throws IOException;

    public abstract FTPFile stat(String startPath, FTPFile file) throws IOException;

    public abstract boolean rename(String from, String to)
            throws IOException;

    public abstract boolean removeDirectory(String pathname)
            throws IOException;

    public abstract boolean setPermissions(String startPath, FTPFile file,
                                           String mode) throws IOException;

    public abstract boolean deleteFile(String pathname)
            throws IOException;

    public abstract boolean makeDirectory(String name)
            throws IOException;

    public abstract void addProtocolCommandListener(ProtocolCommandListener l);

    public abstract void abort();

    public abstract boolean isConnected();

    public abstract boolean isConnected(String startPath);

    public abstract void close();

    /**
     * Decides whether a transfer replaces the existing copy. Here "src" is the side being read:
     * FtpImpl passes the remote file for a download and the local file for an upload. Actions with
     * no branch below, such as OVERWRITE, RESUME or RENAME, keep the default of true. Example:
     * OVERWRITE_IF_DIFF_AND_SRC_NEWER with sizes 100 and 100 gives false even when the source is
     * newer, because both tests must hold.
     */
    boolean shouldOverwrite (Login.FileExistAction feAction,
                             long srcSize,
                             long destSize,
                             long srcModified,
                             long destModified) {
        boolean overwrite = true;

        if (feAction ==  Login.FileExistAction.OVERWRITE_IF_DIFF) {
            overwrite = srcSize != destSize;
        } else if (feAction == Login.FileExistAction.OVERWRITE_IF_SRC_NEWER) {
            // Newer means strictly greater, so equal timestamps do not overwrite.
            overwrite = srcModified > destModified;
        } else if (feAction == Login.FileExistAction.OVERWRITE_IF_DIFF_AND_SRC_NEWER) {
            overwrite = srcSize != destSize && srcModified > destModified;
        } else if (feAction == Login.FileExistAction.SKIP) {
            overwrite = false;
        }

        return overwrite;
    }

    /**
     * Returns the action the user picks for one existing file. On OK the pick is saved as
     * lastFeAction, and also as feAction when the checkbox is ticked, both in the default
     * SharedPreferences.
     */
    Login.FileExistAction getFileExistAction (Handler handler) {
        final Context ctx = Main.INSTANCE;
        // lock is the monitor the dialog callbacks and this waiting thread share. The StringBuffer
        // carries the chosen enum name from the UI thread back to the caller.
        final Object lock = new Object();
        final StringBuffer actionString = new StringBuffer();

        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.label_fe_actions_title);
                LayoutInflater inflater =
                        (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fe_dialog, null);
                b.setView(ll);
                final CheckBox always = (CheckBox) ll.findViewById(R.id.checkbox_save_fe_action);
                final Spinner actions = (Spinner) ll.findViewById(R.id.fe_actions);
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
                // The previous pick is read here so it can preselect the spinner below.
                String lastFeAction = pref.getString("lastFeAction", "");

                final ArrayList<String> feLabels = new ArrayList<String>();
                feLabels.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.fe_actions_labels)));
                final ArrayList<String> feValues = new ArrayList<String>();
                feValues.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.fe_actions_values)));
                // remove ASK option
                int pos = feValues.indexOf("ASK");
                // The same index is removed from both lists so that labels and values stay matched
                // by position. The OK handler relies on this to map a label back to its value.
                feValues.remove(pos);
                feLabels.remove(pos);

                ArrayAdapter<String> ad =
                        new ArrayAdapter<String>(ctx,
                                android.R.layout.simple_spinner_item, feLabels);
                ad.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
                actions.setAdapter(ad);
                actions.setSelection(feValues.indexOf(lastFeAction));

                b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // Maps the selected label to its value through the shared index, giving an
                        // enum name such as SKIP.
                        final String last = feValues.get(feLabels.indexOf(actions.getSelectedItem()));
                        pref.edit().putString("lastFeAction", last).commit();
                        if (always.isChecked()) {
                            // Only a ticked checkbox stores the choice as the standing feAction.
                            // Otherwise it is remembered just for the next preselection.
                            pref.edit().putString("feAction", last).commit();
                        }

                        actionString.append(last);

                        d.dismiss();
                        synchronized (lock) {
                            // Wakes the thread blocked in lock.wait() below.
                            lock.notifyAll();
                        }

                    }
                });
                b.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // Cancelling fires the cancel listener below, so the Cancel button also
                        // yields SKIP and wakes the caller.
                        d.cancel();
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        actionString.append(Login.FileExistAction.SKIP.toString());
                        d.dismiss();
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                });
                b.show();
            }
        });

        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                // Unanswered: the interrupt is kept for the caller, and the file is skipped.
                Thread.currentThread().interrupt();
                return Login.FileExistAction.SKIP;
            }
        }

        // valueOf needs the appended text to be an exact enum name. On OK that is the
        // fe_actions_values entry, and on cancel it is SKIP.
        return Login.FileExistAction.valueOf(actionString.toString());
    }

}
