/*
 * Decides whether to trust an SSH server's host key by checking it against an in-memory
 * known-hosts database that every instance shares, and which each constructor extends from the
 * given file when that file exists. Known keys pass at once. For a new or changed key, the check
 * posts a dialog to the UI handler and blocks the calling thread until the user answers. The
 * dialog's listeners record the answer and wake the waiting thread. An accepted key is added to
 * the database and, if the box is ticked, also appended to the file.
 */
package com.zennorel.ftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.ServerHostKeyVerifier;

import com.zennorel.Login;
import com.zennorel.R;

import java.io.File;
import java.io.IOException;

class HostVerifier implements ServerHostKeyVerifier
{
    /**
     * Static, so a key accepted through one verifier is recognised by every later instance in the
     * same process.
     */
    private static KnownHosts database = new KnownHosts();
    private Context context;
    private File knownHostsFile;
    /**
     * Written by the dialog listeners on the handler's thread, and read by the waiting thread
     * after it is woken.
     */
    private boolean allow;

    public HostVerifier(File knownHostsFile, Context context) throws IOException
    {
        this.knownHostsFile = knownHostsFile;
        this.context = context;
        // A missing file leaves the database as it is; each construction with an existing file
        // adds that file's keys to the shared database again.
        if (knownHostsFile.exists())
            database.addHostkeys(knownHostsFile);
    }

    public boolean verifyServerHostKey(final String hostname, int port, final String serverHostKeyAlgorithm,
            final byte[] serverHostKey) throws Exception
    {
        // The port is not passed, so a key is matched by host name and algorithm only.
        int result = database.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey);

        switch (result)
        {
            case KnownHosts.HOSTKEY_IS_OK:
                return true;
            case KnownHosts.HOSTKEY_IS_NEW:
            // A changed key takes the same path as a new one; only the message text differs.
            case KnownHosts.HOSTKEY_HAS_CHANGED:
            {
                // The dialog is built and shown on the handler's thread, while this thread goes on
                // to the wait below.
                Login.HANDLER.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int m = R.string.message_accept_new_host_key;
                        if (result == KnownHosts.HOSTKEY_HAS_CHANGED)
                            m = R.string.message_accept_changed_host_key;

                        String msg = context.getString(m, hostname, serverHostKeyAlgorithm,
                                KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey));

                        AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(
                                R.string.message_accept_new_host_key_title).setMessage(msg);

                        final CheckBox check = new CheckBox(context);
                        // Saving to the file is the default. Unticking the box still accepts the
                        // key for the rest of this process, because it is first added to the
                        // in-memory database.
                        check.setChecked(true);
                        check.setText(R.string.message_save_new_host_key);
                        b.setView(check);
                        b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    database.addHostkey(new String[] { hostname }, serverHostKeyAlgorithm, serverHostKey);
                                    if (check.isChecked())
                                    {
                                        KnownHosts.addHostkeyToFile(knownHostsFile, new String[] { hostname },
                                                serverHostKeyAlgorithm, serverHostKey);
                                    }
                                }
                                catch (Exception e)
                                {
                                    // failing to remember the key does not prevent accepting it
                                }
                                // Set before notifyAll, so the woken thread reads this answer.
                                allow = true;
                                synchronized (HostVerifier.this)
                                {
                                    HostVerifier.this.notifyAll();
                                }
                            }
                        });
                        b.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                allow = false;
                                synchronized (HostVerifier.this)
                                {
                                    HostVerifier.this.notifyAll();
                                }
                            }
                        });
                        // Dismissing the dialog without pressing a button counts as a refusal, so
                        // the waiting thread is still released.
                        b.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                allow = false;
                                synchronized (HostVerifier.this)
                                {
                                    HostVerifier.this.notifyAll();
                                }
                            }
                        });
                        b.show();
                    }
                });
                // block until the user has answered the dialog
                synchronized (this)
                {
                    // Waits on this object's monitor, the same one each listener locks before
                    // calling notifyAll.
                    wait();
                }
                return allow;
            }
            default:
                // Any other result code from the database is thrown as an error rather than
                // returned as a refusal.
                throw new IllegalStateException();
        }
    }
}
