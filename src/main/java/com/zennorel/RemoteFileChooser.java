/*
 * Runs an Android list screen that browses a remote FTP server and acts on its entries: opening
 * directories, marking, downloading, opening with a viewer, renaming, deleting, creating
 * directories, changing permissions and sharing a link. Network calls run on short-lived worker
 * threads, and most of their results come back to the UI thread through handler posts.
 * displayFiles is the hub: it lists a directory from the server or restores it from cache, sets
 * the static CURRENT_DIR, and maintains the cursor history, the per-path cache and the saved
 * scroll positions that the back and forward buttons rely on. Downloads go into LocalFileChooser's
 * current directory, or into a per-instance temporary directory when a file is opened, and
 * onDestroy removes that directory.
 */
package com.zennorel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennorel.ftp.FtpTransferInitiationException;
import com.zennorel.utils.Pair;
import com.zennorel.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;

public class RemoteFileChooser
        extends AbstractFileChooser<FTPFile>
{
    /**
     * Set to the most recently created instance in onCreate, so it refers to the activity that was
     * created last.
     */
    public static RemoteFileChooser instance;
    /**
     * Absolute remote path of the directory on screen. Worker threads read it as the parent for
     * every remote path they build. A fresh listing replaces it with the server's reported working
     * directory, and a cache restore replaces it with the cached key.
     */
    public static String CURRENT_DIR = "/";

    private Button downloadButton;
    private Button backButton;
    private Button forwardButton;
    private Button upButton;
    private ArrayAdapter<FTPFile> fileAdapter;
    private File tmpDir;
    private View filePropsView;
    /**
     * Index of CURRENT_DIR in cursor. A newly visited directory is inserted right after this
     * index, and onLowMemory resets it to 0.
     */
    private int cursorIndex;
    /**
     * Starting directory from the launching intent. An empty extra is treated as absent. The first
     * listing consumes it and sets it back to null, so it is used only once.
     */
    private String remotePath;
    /**
     * Set after the first back press at the top of the history shows a warning, so that the second
     * press finishes. A successful back step clears it.
     */
    private boolean exitWarned;

    /**
     * Synthetic ".." directory entry passed by the up button. displayFiles resolves its name
     * against CURRENT_DIR like any relative name, except at "/", where it only shows a toast.
     */
    private FTPFile goUpFile = new FTPFile();
    /**
     * Sorted listings keyed by the absolute path the server reported. Only back and forward
     * navigation read it (useCache true). Entries for paths pruned from cursor are removed with
     * them.
     */
    private Map<String, List<FTPFile>> cache = new HashMap<String, List<FTPFile>>();
    /**
     * For each path, the first visible row index and the pixel offset of the top child, saved when
     * leaving that directory. They are restored only when a listing comes back from cache. A fresh
     * listing always scrolls to the top.
     */
    private Map<String, Pair<Integer, Integer>> scrollPositions = new HashMap<String, Pair<Integer, Integer>>();
    /**
     * Navigation history in visit order, with no duplicate paths, because a path is added only
     * when it is not already present. Back takes the entry before CURRENT_DIR and forward takes
     * the one after it. Everything after CURRENT_DIR is dropped whenever a directory is listed
     * from the server.
     */
    private LinkedList<String> cursor = new LinkedList<String>();
    /**
     * Directories come first, then symbolic links, then plain files, and within a group the order
     * follows Login.SORTING. For example, a file, a link and a directory sort as directory, link,
     * file. When both entries are links, the comparison falls through to the Login.SORTING rule.
     */
    private Comparator<FTPFile> sorter = new Comparator<FTPFile>()
    {
        @Override
        public int compare(FTPFile f1, FTPFile f2)
        {
            // A directory and a file decide the order at once. Any other pairing, including two
            // directories or two files, reaches the link checks and the sort key.
            if (f1.isDirectory() && f2.isFile())
                return -1;
            else if (f1.isFile() && f2.isDirectory())
                return 1;
            else
            {
                // A link sorts after a directory and before a file. Two links reach the
                // Login.SORTING comparison.
                if (f1.isSymbolicLink())
                {
                    if (f2.isDirectory())
                        return 1;
                    else if (f2.isFile())
                        return -1;
                }
                if (f2.isSymbolicLink())
                {
                    if (f1.isDirectory())
                        return -1;
                    else if (f1.isFile())
                        return 1;
                }
                // 1 compares names ignoring case, 3 compares sizes, 2 compares timestamps in
                // milliseconds, and any other value returns 0. For example, with SORTING 3, sizes
                // 10 and 20 give -1, so the smaller entry comes first. The caller catches any
                // Throwable thrown while sorting.
                if (Login.SORTING == 1)
                    return f1.getName().compareToIgnoreCase(f2.getName());
                else if (Login.SORTING == 3)
                    return f1.getSize() < f2.getSize() ? -1 : (f1.getSize() == f2.getSize() ? 0 : 1);
                else if (Login.SORTING == 2)
                    return f1.getTimestamp().getTimeInMillis() < f2.getTimestamp().getTimeInMillis() ? -1
                            : (f1.getTimestamp().getTimeInMillis() == f2.getTimestamp().getTimeInMillis() ? 0 : 1);
                else
                    return 0;
            }
        }
    };

    /**
     * Builds the screen and starts the first listing. The listing's button update is posted
     * through handler, so it runs after this method has finished assigning the button fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        // The temporary directory name carries the creation time, so each instance gets its own
        // directory. It is created only when a file is opened, and onDestroy deletes it.
        tmpDir = new File(Environment.getExternalStorageDirectory(), ".tmp" + System.currentTimeMillis());
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused by every properties dialog. The dialog's dismiss listener
        // detaches it so that it can be attached again.
        filePropsView = inflater.inflate(R.layout.ftpfile_props, null);

        // The ".." entry must be a directory: displayFiles ignores entries for which isFile is
        // true.
        goUpFile.setName("..");
        goUpFile.setType(FTPFile.DIRECTORY_TYPE);
        goUpFile.setRawListing("..");

        ListView listView = getListView();

        // Multiple choice lets several rows be checked at once. The checked rows feed the download
        // button, the menu actions and select-all.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        fileAdapter = new MyArrayAdapter<FTPFile>(this, R.layout.listrow, new ArrayList<FTPFile>());
        setListAdapter(fileAdapter);

        remotePath = getIntent().getStringExtra("remotePath");

        // An empty string counts as no start path, so the first listing falls back to the server's
        // current working directory.
        if ("".equals(remotePath))
            remotePath = null;

        // A null target passes the directory check, and useCache is false here, so this always
        // goes to the server: it changes to remotePath when one was given, or lists the current
        // working directory otherwise.
        displayFiles(null);

        downloadButton = (Button) findViewById(R.id.chooser_button);
        downloadButton.setText(R.string.button_download);
        downloadButton.setEnabled(false);
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hands the checked rows to the transfer thread, then clears the checks straight
                // away without waiting for the transfer to finish.
                downloadFile(getCheckedItems());
                getListView().clearChoices();
                fileAdapter.notifyDataSetChanged();
                downloadButton.setEnabled(false);
            }
        });

        backButton = (Button) findViewById(R.id.chooser_back);
        backButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBackDirectory();
            }
        });

        forwardButton = (Button) findViewById(R.id.chooser_forward);
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Takes the path that follows CURRENT_DIR in the history. The button is enabled
                // only while CURRENT_DIR is not the last entry, and useCache true restores the
                // listing from cache when it is there.
                String dir = cursor.get(cursor.indexOf(CURRENT_DIR) + 1);
                FTPFile f = Utils.makeFTPFile(dir, FTPFile.DIRECTORY_TYPE);
                displayFiles(f, true, true);
            }
        });

        upButton = (Button) findViewById(R.id.chooser_up);
        upButton.setEnabled(false);
        upButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Goes up one level by passing the ".." entry. At "/" this only shows the
                // top-level toast.
                displayFiles(goUpFile);
            }
        });

        ((Main) getParent()).addTitlebarListener(new Main.TitlebarListener()
        {
            // A new title text is taken as a directory path and opened, but only while the list is
            // visible. The title is set to CURRENT_DIR after every listing, so this also runs for
            // changes the screen makes itself.
            @Override
            public void titleChanged(String title)
            {
                if (getListView().isShown())
                {
                    FTPFile f = Utils.makeFTPFile(title, FTPFile.DIRECTORY_TYPE);
                    displayFiles(f);
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The shared title shows the application name while this screen is not in front, and
        // onResume puts the path back.
        setTitle(Login.APP_NAME);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setTitle(CURRENT_DIR);
        // adjustScroll runs 500 ms after resuming instead of immediately.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                adjustScroll();
            }
        }, 500);
    }

    /**
     * Drops history, cache and scroll state, but keeps the current listing on screen. Back and
     * forward turn off, since the cursor is empty.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        cache.clear();
        cursor.clear();
        scrollPositions.clear();
        // With the cursor empty, the next listing appends CURRENT_DIR as the first history entry,
        // and building a new history starts from that entry.
        cursorIndex = 0;
        updateButtons();
    }

    /**
     * Opens the path before CURRENT_DIR in the history. The back button and onBackPressed call it
     * only when the cursor's first entry is not CURRENT_DIR, which means a predecessor exists.
     */
    private void goBackDirectory()
    {
        String dir = cursor.get(cursor.indexOf(CURRENT_DIR) - 1);
        FTPFile f = Utils.makeFTPFile(dir, FTPFile.DIRECTORY_TYPE);
        displayFiles(f, true, true);
    }

    private void downloadFile(List<FTPFile> files)
    {
        // Bulk download into the local chooser's current directory, with no callback.
        downloadFile(null, LocalFileChooser.CURRENT_DIR, files.toArray(new FTPFile[0]));
    }

    /**
     * Decides whether name, joined to parent, still resolves inside parent after canonicalization.
     * For example, with parent /sdcard/dl, the name "a" gives /sdcard/dl/a and true, while "../x"
     * gives /sdcard/x and false. The separator is appended so that a sibling such as /sdcard/dl2
     * does not match the prefix /sdcard/dl. IOException from canonicalization reaches the caller.
     */
    private static boolean isInsideDirectory(File parent, String name)
            throws IOException
    {
        String base = parent.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return new File(parent, name).getCanonicalPath().startsWith(base);
    }

    /**
     * Shows the progress dialog, then transfers on its own thread. files may mix files,
     * directories and links. The callback runs on that thread after a successful batch.
     */
    private void downloadFile(final Runnable callback, final File localDirectory, final FTPFile... files)
    {
        // The progress dialog opens on the calling UI thread before the worker starts, and the
        // worker's handler messages drive and close it.
        showDialog(PROGRESS_DIALOG);

        new Thread(new Runnable()
        {
            // currentFile counts the files actually sent to ftp.get and numbers them for the
            // progress display. totalFiles starts as the number of selected entries, but becomes
            // -1 once any selected entry is a directory, because the recursive file count is not
            // known in advance.
            private int currentFile = 0;
            private int totalFiles = files.length;

            // Walks one selected entry depth first. Links met here are skipped and count as
            // success. Each directory is created locally, then listed remotely, and every child
            // except "." and ".." is visited. Plain files go to download. A false result returns
            // straight up the recursion and ends the whole batch.
            private boolean walkNdownload(FTPFile path, File localParent, String remoteParent)
                    throws Exception
            {
                if (path.isSymbolicLink())
                    return true;
                else if (path.isDirectory())
                {
                    // A directory whose local name would resolve outside localParent is skipped,
                    // along with all of its contents, and the batch continues.
                    if (!isInsideDirectory(localParent, path.getName()))
                        return true;
                    File dir = new File(localParent, path.getName());
                    // The mkdir result is not checked, so an existing local directory is reused as
                    // it is.
                    dir.mkdir();
                    // Joins the remote path without doubling the root slash: parent "/" and name
                    // "pub" give "/pub", while parent "/pub" and name "a" give "/pub/a".
                    String dirPath = (remoteParent.equals("/") ? "" : remoteParent) + "/" + path.getName();
                    FTPFile files[] = ftp.listFiles(dirPath);
                    for (int i = 0; i < files.length; i++)
                    {
                        if (!files[i].getName().equals(".") && !files[i].getName().equals(".."))
                            if (!walkNdownload(files[i], dir, dirPath))
                                return false;
                    }
                    return true;
                }
                else
                    return download(path, localParent, remoteParent);
            }

            // Returns the transfer result, and false aborts the batch. The new-file message carries
            // the name, size and counts for the progress display.
            private boolean download(FTPFile f, File localDir, String remoteDir)
                    throws Exception
            {
                // A file whose local name would resolve outside localDir is skipped without
                // increasing currentFile, and the batch goes on.
                if (!isInsideDirectory(localDir, f.getName()))
                    return true;
                Message msg = handler.obtainMessage(MESSAGE_PROGRESS_NEW_FILE);
                Bundle b = msg.getData();
                b.putString("filename", f.getName());
                b.putLong("filesize", f.getSize());
                b.putInt("totalfiles", totalFiles);
                // The counter is increased before the message is sent, so the first file is
                // reported as 1.
                b.putInt("currentfile", ++currentFile);
                b.putBoolean("download", true);
                handler.sendMessage(msg);
                return ftp.get(f, localDir, remoteDir, handler);
            }

            @Override
            public void run()
            {
                // When the connection check fails, the progress dialog is dismissed and the
                // closed-connection dialog is shown. Nothing is transferred.
                if (!ftp.isConnected(CURRENT_DIR))
                {
                    handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_DISMISS));
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                        }
                    });
                }
                else
                    try
                    {
                        // The wake lock, and the Wi-Fi lock when one exists, are held for the
                        // whole batch. The finally block releases them on every exit from the try,
                        // including the early return after an abort.
                        wakeLock.acquire();
                        if (wifiLock != null)
                            wifiLock.acquire();
                        boolean aborted = false;
                        // A single directory in the selection is enough to make the total unknown.
                        for (int i = 0; i < files.length; i++)
                            if (files[i].isDirectory())
                            {
                                totalFiles = -1;
                                break;
                            }
                        for (int i = 0; i < files.length; i++)
                        {
                            // A link selected at the top level is fetched as a file through
                            // download, while links found inside selected directories are skipped
                            // by walkNdownload.
                            if (files[i].isSymbolicLink())
                                aborted = !download(files[i], localDirectory, CURRENT_DIR);
                            else
                                aborted = !walkNdownload(files[i], localDirectory, CURRENT_DIR);
                            // An aborted batch refreshes the local listing so that partly written
                            // files show up, and then stops. The finally block still runs.
                            if (aborted)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (LocalFileChooser.instance != null)
                                            LocalFileChooser.instance.displayFiles(null);
                                    }
                                });
                                return;
                            }
                        }
                        // Zero means nothing was fetched, for example when only empty directories
                        // or links were selected. That case gets the empty-transfer message
                        // instead of the completion message.
                        if (currentFile > 0)
                        {
                            handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_TRANSFER_FINISHED));
                            playNotification();
                            if (callback != null)
                            {
                                handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_DISMISS));
                                // The callback runs on this download thread, after the dismiss
                                // message, and only when at least one file was fetched.
                                callback.run();
                            }
                        }
                        else
                            handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_EMPTY_TRANSFER));
                        // Refreshes the local chooser on the UI thread after the batch, whether or
                        // not any file was fetched.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (LocalFileChooser.instance != null)
                                    LocalFileChooser.instance.displayFiles(null);
                            }
                        });
                    }
                    catch (final FtpTransferInitiationException e)
                    {
                        // A transfer that could not be started is reported through the handler's
                        // transfer-failed message.
                        handler.sendMessage(handler.obtainMessage(MESSAGE_TRANSFER_FAILED));
                    }
                    catch (final FileNotFoundException e)
                    {
                        handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_DISMISS));
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showDialog(FILE_NOT_FOUND_DIALOG_CHECK_WRITE);
                            }
                        });
                    }
                    catch (final IOException e)
                    {
                        handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_DISMISS));
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isFinishing())
                                {
                                    showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                                    errorAlert.setMessage(e.getMessage());
                                    playNotification(getString(R.string.exception_connection_closed_title),
                                                     getString(R.string.exception_connection_closed));
                                }
                            }
                        });
                    }
                    catch (final Exception e)
                    {
                        handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_DISMISS));
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isFinishing())
                                {
                                    showDialog(ERROR_DIALOG);
                                    errorAlert.setMessage(e.getMessage());
                                    playNotification(getString(R.string.exception_generic),
                                                     getString(R.string.exception_generic_title));
                                }
                            }
                        });
                    }
                    finally
                    {
                        // Runs after success, abort and every caught failure alike. The button
                        // update is posted, because the checked state and the history may have
                        // changed while the batch was running.
                        wakeLock.release();
                        if (wifiLock != null)
                            wifiLock.release();
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isFinishing())
                                    updateButtons();
                            }
                        });
                    }
            }
        }, "download").start();
    }

    /**
     * Sends new permission bits for one entry of CURRENT_DIR on a worker thread. On success, it
     * fetches the entry again with stat and swaps it into the adapter at the same position, so the
     * directory is not listed again.
     */
    private void setPermissions(final FTPFile file, final String perms)
    {
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.message_setting_perms,
                                                                              file.getName()), true);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!ftp.isConnected(CURRENT_DIR))
                {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                        }
                    });
                }
                else
                {
                    try
                    {
                        // perms is the string that Utils.getPermissions built from the nine
                        // checkboxes of the properties dialog.
                        final boolean success = ftp.setPermissions(CURRENT_DIR, file, perms);
                        FTPFile f = null;
                        if (success)
                            f = ftp.stat(CURRENT_DIR, file);
                        // The final copy is needed for the posted Runnable. It stays null when
                        // setPermissions fails, so the list is left as it was.
                        final FTPFile updatedFile = f;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (updatedFile != null)
                                {
                                    // The position is read before removal so that the updated
                                    // entry goes back into the same row.
                                    int pos = fileAdapter.getPosition(file);
                                    fileAdapter.remove(file);
                                    fileAdapter.insert(updatedFile, pos);
                                    fileAdapter.notifyDataSetChanged();
                                }
                                if (dialog.isShowing())
                                    dialog.dismiss();
                                String s = (success ? getString(R.string.message_setting_perms_success) :
                                        getString(R.string.message_setting_perms_failed, file.getName()));
                                Toast.makeText(RemoteFileChooser.this, s, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                                showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                                showDialog(ERROR_DIALOG);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Renames an entry of CURRENT_DIR on the server. Identical names are rejected with a toast and
     * never reach the server. Both names are resolved against CURRENT_DIR. On success the
     * directory is listed again from the server, so the new name shows in sorted order.
     */
    private void renameFile(final String from, final String to)
    {
        if (from.equals(to))
            Toast.makeText(this, R.string.message_rename_same_names, Toast.LENGTH_LONG).show();
        else
        {
            final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.message_renaming_file),
                                                              true);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!ftp.isConnected(CURRENT_DIR))
                    {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                            }
                        });
                    }
                    else
                    {
                        try
                        {
                            // The target is also taken as relative to CURRENT_DIR, so the rename
                            // stays within the current directory unless Utils.getFullPath treats
                            // the typed name as a full path.
                            final boolean success = ftp.rename(Utils.getFullPath(CURRENT_DIR, from),
                                                               Utils.getFullPath(CURRENT_DIR, to));
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                    String s = success ?
                                            getString(R.string.message_renaming_file_success, from) :
                                            getString(R.string.message_renaming_file_failed, from);
                                    Toast.makeText(RemoteFileChooser.this, s, Toast.LENGTH_LONG).show();
                                    if (success)
                                    {
                                        FTPFile f = Utils.makeFTPFile(CURRENT_DIR, FTPFile.DIRECTORY_TYPE);
                                        displayFiles(f);
                                    }
                                }
                            });
                        }
                        catch (IOException e)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                    showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                    showDialog(ERROR_DIALOG);
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Deletes the given entries of CURRENT_DIR on a worker thread. Directories are emptied depth
     * first before they are removed. The list is re-read from the server only when every top-level
     * deletion reports success.
     */
    private void deleteFiles(final List<FTPFile> files)
    {
        final ProgressDialog dialog = ProgressDialog.show(this, "", (files.size() == 1 ?
                getString(R.string.message_deleting_file, files.get(0).getName()) :
                getString(R.string.message_deleting_files)), true);
        new Thread(new Runnable()
        {
            // Builds the full path, for example parent "/" and name "tmp" give "/tmp". For a
            // directory, each child except "." and ".." is deleted first and their results are not
            // collected. The value returned is that of the final directory removal or file
            // deletion.
            private boolean delete(FTPFile path, String parentPath)
                    throws IOException
            {
                String fullPath = (parentPath.equals("/") ? "" : parentPath) + "/" + path.getName();
                if (path.isDirectory())
                {
                    FTPFile files[] = ftp.listFiles(fullPath);
                    for (int i = 0; i < files.length; i++)
                    {
                        if (!files[i].getName().equals(".") && !files[i].getName().equals(".."))
                            delete(files[i], fullPath);
                    }
                    return ftp.removeDirectory(fullPath);
                }
                else
                    return ftp.deleteFile(fullPath);
            }

            @Override
            public void run()
            {
                if (!ftp.isConnected(CURRENT_DIR))
                {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                        }
                    });
                }
                else
                {
                    boolean success = false;
                    try
                    {
                        // The reported result is false when any file fails. An empty list
                        // reports failure.
                        success = !files.isEmpty();
                        // &= does not short-circuit, so every entry is attempted even after an
                        // earlier one has failed.
                        for (FTPFile f : files)
                            success &= delete(f, CURRENT_DIR);
                        final boolean result = success;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                                String message = result ? getString(R.string.message_deleting_file_success) :
                                        getString(R.string.message_deleting_file_failed);
                                Toast.makeText(RemoteFileChooser.this, message, Toast.LENGTH_LONG).show();
                                // On failure the old listing stays on screen, even though some
                                // entries may already be gone from the server.
                                if (result)
                                {
                                    FTPFile f = Utils.makeFTPFile(CURRENT_DIR, FTPFile.DIRECTORY_TYPE);
                                    displayFiles(f);
                                }
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                                if (!isFinishing())
                                    showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                                if (!isFinishing())
                                    showDialog(ERROR_DIALOG);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Creates a directory named name inside CURRENT_DIR. An empty name is rejected with a toast
     * before any network call. On success the directory is listed again from the server so that
     * the new entry appears.
     */
    private void mkDir(final String name)
    {
        if (name.length() == 0)
            Toast.makeText(this, R.string.message_mkdir_empty_name, Toast.LENGTH_LONG).show();
        else
        {
            final ProgressDialog dialog = ProgressDialog.show(this, "",
                                                              getString(R.string.message_mkdir_progress, name), true);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!ftp.isConnected(CURRENT_DIR))
                    {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                            }
                        });
                    }
                    else
                    {
                        try
                        {
                            // Path join: CURRENT_DIR "/" and name "new" give "/new", while
                            // CURRENT_DIR "/pub" gives "/pub/new".
                            final boolean success = ftp.makeDirectory(((CURRENT_DIR.equals("/") ? "" : CURRENT_DIR) +
                                    "/" + name));
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                    String s =
                                            (success ? getString(R.string.message_mkdir_success, name) :
                                                    getString(R.string.message_mkdir_failed, name));
                                    Toast.makeText(RemoteFileChooser.this, s, Toast.LENGTH_LONG).show();
                                    if (success)
                                    {
                                        FTPFile f = Utils.makeFTPFile(CURRENT_DIR, FTPFile.DIRECTORY_TYPE);
                                        displayFiles(f);
                                    }
                                }
                            });
                        }
                        catch (IOException e)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                    showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                    showDialog(ERROR_DIALOG);
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Derives every button's state from CURRENT_DIR, the checked rows and the cursor, so it has to
     * run after any of them change. Callers on worker threads post it to the UI thread. For
     * example, with cursor [/, /pub, /pub/a] and CURRENT_DIR /pub, both back and forward are
     * enabled, while at /pub/a forward is disabled.
     */
    @Override
    void updateButtons()
    {
        upButton.setEnabled(!CURRENT_DIR.equals("/"));
        downloadButton.setEnabled(getCheckedItems().size() > 0);
        backButton.setEnabled(!cursor.isEmpty() && !cursor.getFirst().equals(CURRENT_DIR));
        forwardButton.setEnabled(!cursor.isEmpty() && !cursor.getLast().equals(CURRENT_DIR));
        getListView().requestFocus();
    }

    /**
     * The default path always lists from the server with a progress dialog. Cached listings are
     * used only for back and forward.
     */
    @Override
    void displayFiles(FTPFile directory)
    {
        displayFiles(directory, true, false);
    }

    /**
     * Opens directory, or, when it is null, the start path or the server's current directory.
     * Plain files are ignored. With useCache, the cached listing is restored synchronously on the
     * UI thread. Otherwise a worker thread changes directory, lists, sorts, caches, updates the
     * cursor, and then posts the new rows. The scroll position of the directory being left is
     * saved first, under the old CURRENT_DIR key.
     */
    void displayFiles(final FTPFile directory, final boolean showProgress, boolean useCache)
    {
        if ((directory == null) || !directory.isFile())
        {
            View v = getListView().getChildAt(0);
            // An empty list has no child view, so the saved offset is 0.
            int top = (v == null) ? 0 : v.getTop();
            scrollPositions.put(CURRENT_DIR, new Pair<Integer, Integer>(getListView().getFirstVisiblePosition(), top));
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.message_getting_content));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            if (showProgress)
                dialog.show();
            if (useCache)
            {
                // Cache keys are absolute paths, so back and forward pass the full paths taken
                // from cursor. A relative name would not match any key.
                String path = directory.getName();
                List<FTPFile> cFiles = cache.get(path);
                if (cFiles != null)
                {
                    getListView().clearChoices();
                    fileAdapter.clear();
                    for (FTPFile f : cFiles)
                        fileAdapter.add(f);
                    fileAdapter.notifyDataSetChanged();
                    CURRENT_DIR = path;
                    setTitle(CURRENT_DIR);
                    // CURRENT_DIR is already in cursor here, since it came from the history, so
                    // the index is its existing position and the history is not trimmed.
                    cursorIndex = cursor.indexOf(CURRENT_DIR);
                    updateButtons();
                    Pair<Integer, Integer> lastLocation = scrollPositions.get(CURRENT_DIR);
                    if (lastLocation != null)
                        getListView().setSelectionFromTop(lastLocation.first, lastLocation.second);
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            }
            else
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!ftp.isConnected(CURRENT_DIR))
                        {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                                }
                            });
                        }
                        else
                        {
                            try
                            {
                                if (directory != null)
                                {
                                    // At the root, ".." only shows the top-level toast.
                                    // CURRENT_DIR, the list and the cursor stay unchanged.
                                    if (directory.getName().equals("..") && CURRENT_DIR.equals("/"))
                                    {
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(RemoteFileChooser.this,
                                                               R.string.message_top_level_reached,
                                                               Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        return;
                                    }
                                    else
                                    {
                                        String path = directory.getName();
                                        // A name that Utils.isFullPath rejects is joined to
                                        // CURRENT_DIR with Utils.getFullPath before the server
                                        // changes to it.
                                        if (!Utils.isFullPath(path))
                                            path = Utils.getFullPath(CURRENT_DIR, path);
                                        // When the server refuses the change, the screen stays on
                                        // the old directory. The toast wording depends on whether
                                        // the target was a symbolic link.
                                        if (!ftp.changeRemoteDirectory(path))
                                        {
                                            if (dialog.isShowing())
                                                dialog.dismiss();
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    int i = (directory.isSymbolicLink() ?
                                                            R.string.message_couldNot_change_dir_symlink :
                                                            R.string.message_couldNot_change_dir);
                                                    Toast.makeText(RemoteFileChooser.this, i,
                                                                   Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            return;
                                        }
                                    }
                                }
                                else if (remotePath != null)
                                {
                                    // The result is not checked: whatever directory the server is
                                    // in afterwards gets listed. Clearing remotePath makes later
                                    // null targets list the current working directory.
                                    ftp.changeRemoteDirectory(remotePath);
                                    remotePath = null;
                                }
                                // The path comes from the server, not from the request, and it is
                                // the key that the cache, the cursor and the scroll map use.
                                CURRENT_DIR = ftp.getWorkingDirectory();
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (getListView().isShown())
                                            setTitle(CURRENT_DIR);
                                    }
                                });
                                // "." and ".." are dropped here, so the rows shown are the real
                                // entries only. The up button covers moving to the parent.
                                final List<FTPFile> files = new ArrayList<FTPFile>();
                                for (FTPFile f : ftp.listFiles())
                                    if (!f.getName().equals(".") && !f.getName().equals(".."))
                                        files.add(f);
                                try
                                {
                                    Collections.sort(files, sorter);
                                }
                                catch (Throwable e)
                                {
                                    // a failed sort leaves the listing in server order
                                }
                                cache.put(CURRENT_DIR, files);
                                // A new path is inserted just after the current history position.
                                // For example, with cursor [/, /pub, /pub/a] and cursorIndex 0
                                // after going back to "/", opening /etc gives [/, /etc, /pub,
                                // /pub/a]. The loop below then drops /pub/a and /pub, together
                                // with their cache and scroll entries. A path already in the
                                // history is not inserted again, and everything after it is
                                // dropped.
                                if (!cursor.contains(CURRENT_DIR))
                                    if (cursor.size() > cursorIndex)
                                        cursor.add(cursorIndex + 1, CURRENT_DIR);
                                    else
                                        cursor.add(CURRENT_DIR);
                                cursorIndex = cursor.indexOf(CURRENT_DIR);
                                // The loop ends because CURRENT_DIR is now in cursor.
                                while (!cursor.getLast().equals(CURRENT_DIR))
                                {
                                    String s = cursor.removeLast();
                                    cache.remove(s);
                                    scrollPositions.remove(s);
                                }
                                // The adapter is changed only on the UI thread. Checks are cleared
                                // because row positions refer to the new contents, and a fresh
                                // listing always starts at the top.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        getListView().clearChoices();
                                        fileAdapter.clear();
                                        for (FTPFile f : files)
                                            fileAdapter.add(f);
                                        fileAdapter.notifyDataSetChanged();
                                        getListView().setSelectionFromTop(0, 0);
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                        updateButtons();
                                    }
                                });
                            }
                            catch (final IOException e)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                        if (!isFinishing())
                                        {
                                            showDialog(FTP_CONNECTION_CLOSED_DIALOG);
                                            errorAlert.setMessage(e.getMessage());
                                        }
                                    }
                                });
                            }
                            catch (final Exception e)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                        if (!isFinishing())
                                        {
                                            showDialog(ERROR_DIALOG);
                                            errorAlert.setMessage(e.getMessage());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Item ids follow onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row that was long-pressed. All the actions below work on its entry f.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final FTPFile f = (FTPFile) getListView().getItemAtPosition(info.position);
        int id = item.getItemId();
        if (id == CMENU_MARK)
        {
            // Marking from the menu changes the same checked state as a tap does, so the button
            // update follows it.
            getListView().setItemChecked(info.position, true);
            updateButtons();
            return true;
        }
        else if (id == CMENU_UNMARK)
        {
            getListView().setItemChecked(info.position, false);
            updateButtons();
            return true;
        }
        else if (id == CMENU_DOWNLOAD)
        {
            // Single-entry download into the local chooser's directory. A directory here is walked
            // recursively.
            downloadFile(null, LocalFileChooser.CURRENT_DIR, f);
            return true;
        }
        else if (id == CMENU_OPEN)
        {
            // The temporary directory is created on first use. If it still does not exist
            // afterwards, the file is not opened.
            tmpDir.mkdirs();
            if (!tmpDir.exists())
            {
                Toast.makeText(RemoteFileChooser.this, R.string.message_cannot_write_tmp, Toast.LENGTH_LONG).show();
                return true;
            }
            // Downloads f into tmpDir. The callback then starts a viewer on the downloaded copy.
            // It runs on the download thread, only when at least one file was fetched.
            downloadFile(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    MimeTypeMap map = MimeTypeMap.getSingleton();
                    String ext = Utils.getExtension(f.getName()).toLowerCase();
                    if (map.hasExtension(ext))
                        i.setDataAndType(Uri.fromFile(new File(tmpDir, f.getName())), map.getMimeTypeFromExtension(ext));
                    else
                        i.setDataAndType(Uri.fromFile(new File(tmpDir, f.getName())), "*/*");
                    try
                    {
                        startActivity(i);
                    }
                    catch (final Throwable e)
                    {
                        // A failure to start the viewer is reported as a toast posted to the UI
                        // thread, because this callback runs on the download thread.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }, tmpDir, f);
            return true;
        }
        else if (id == CMENU_RENAME)
        {
            // The prompt text depends on whether the entry is a directory. The input starts with
            // the current name, and renameFile rejects it if it is left unchanged.
            int i = f.isDirectory() ? R.string.message_rename_input_dir : R.string.message_rename_input_file;
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(R.string.message_rename_input_title)
                    .setMessage(i);
            final EditText input = new EditText(this);
            input.setSingleLine();
            input.setText(f.getName());
            b.setView(input);
            b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    renameFile(f.getName(), input.getText().toString());
                }
            });
            b.setNegativeButton(R.string.button_cancel, null);
            b.show();
            return true;
        }
        else if (id == CMENU_DELETE)
        {
            String msg = getString(R.string.message_deleting_file_confirm, f.getName());
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(R.string.message_deleting_file_title)
                    .setMessage(msg);
            b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // deleteFiles takes a list, so the single entry is wrapped in one.
                    List<FTPFile> l = new ArrayList<FTPFile>();
                    l.add(f);
                    deleteFiles(l);
                }
            });
            b.setNegativeButton(R.string.button_cancel, null);
            b.show();
            return true;
        }
        else if (id == CMENU_SHARE_LINK)
        {
            // Builds an absolute path, then URL-encodes it and puts the slashes back, and a space
            // as %20. Example: "/pub/my file.txt" encodes to "%2Fpub%2Fmy+file.txt" and ends up
            // as "/pub/my%20file.txt". If encoding fails, the raw path is used.
            String path = (CURRENT_DIR.equals("/") ? "/" : CURRENT_DIR + "/") + f.getName();
            try
            {
                path = URLEncoder.encode(path, "UTF-8");
                path = path.replace("%2F", "/").replace("+", "%20");
            }
            catch (Exception e)
            {
            }
            // The encoded path is appended to the string that ftp.getAddress returns, and the
            // result is offered through the system share chooser as plain text.
            path = ftp.getAddress() + path;
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_share_link_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, path);
            try
            {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.label_share_link_title)));
            }
            catch (Throwable e)
            {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            return true;
        }
        else if (id == CMENU_FILE_PROPS)
        {
            // Fills the shared properties view with the entry's name, size, type, time, owner,
            // group and nine permission checkboxes. Pressing OK turns the boxes back into a
            // permission string and applies it with setPermissions.
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(R.string.message_file_properties_title);
            TextView name, size, type, time, owner, group;
            CheckBox owner_read, owner_write, owner_execute;
            CheckBox group_read, group_write, group_execute;
            CheckBox other_read, other_write, other_execute;
            name = (TextView) filePropsView.findViewById(R.id.file_name);
            name.setText(f.getName());
            size = (TextView) filePropsView.findViewById(R.id.file_size);
            // Size is shown as a raw byte count, for example 2048 B.
            size.setText(f.getSize() + " B");
            type = (TextView) filePropsView.findViewById(R.id.file_type);
            // Directory wins over link when both tests hold, and anything else is shown as a file.
            type.setText(getString(f.isDirectory() ? R.string.label_file_type_dir :
                                           (f.isSymbolicLink() ? R.string.label_file_type_link :
                                                   R.string.label_file_type_file)));
            time = (TextView) filePropsView.findViewById(R.id.file_time);
            time.setText(Utils.MEDIUM_DATE_FORMAT.format(f.getTimestamp().getTime()));
            owner = (TextView) filePropsView.findViewById(R.id.file_owner);
            owner.setText(f.getUser());
            owner_read = (CheckBox) filePropsView.findViewById(R.id.owner_read);
            owner_read.setChecked(f.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION));
            owner_write = (CheckBox) filePropsView.findViewById(R.id.owner_write);
            owner_write.setChecked(f.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION));
            owner_execute = (CheckBox) filePropsView.findViewById(R.id.owner_execute);
            owner_execute.setChecked(f.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION));
            group = (TextView) filePropsView.findViewById(R.id.file_group);
            group.setText(f.getGroup());
            group_read = (CheckBox) filePropsView.findViewById(R.id.group_read);
            group_read.setChecked(f.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION));
            group_write = (CheckBox) filePropsView.findViewById(R.id.group_write);
            group_write.setChecked(f.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION));
            group_execute = (CheckBox) filePropsView.findViewById(R.id.group_execute);
            group_execute.setChecked(f.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION));
            other_read = (CheckBox) filePropsView.findViewById(R.id.other_read);
            other_read.setChecked(f.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION));
            other_write = (CheckBox) filePropsView.findViewById(R.id.other_write);
            other_write.setChecked(f.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION));
            other_execute = (CheckBox) filePropsView.findViewById(R.id.other_execute);
            other_execute.setChecked(f.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION));
            b.setView(filePropsView);
            b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The checkbox states are passed in owner, group, other order, each group as
                    // read, write, execute.
                    String perms = Utils.getPermissions(owner_read.isChecked(), owner_write.isChecked(),
                                                        owner_execute.isChecked(), group_read.isChecked(),
                                                        group_write.isChecked(), group_execute.isChecked(),
                                                        other_read.isChecked(), other_write.isChecked(),
                                                        other_execute.isChecked());
                    setPermissions(f, perms);
                }
            });
            b.setNegativeButton(R.string.button_cancel, null);
            AlertDialog ad = b.create();
            // An Android view can have only one parent at a time. Detaching the shared view on
            // dismiss lets the next properties dialog call setView with it again.
            ad.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    ((ViewGroup) filePropsView.getParent()).removeView(filePropsView);
                }
            });
            ad.show();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        // No menu is built for the ".." row. Only plain files get Open, and Mark or Unmark follows
        // the row's current checked state.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        FTPFile f = (FTPFile) getListView().getItemAtPosition(info.position);
        if (!f.getName().equals(".."))
        {
            if (getListView().isItemChecked(info.position))
                menu.add(0, CMENU_UNMARK, 0, R.string.cmenu_unmark);
            else
                menu.add(0, CMENU_MARK, 0, R.string.cmenu_mark);
            menu.add(0, CMENU_DOWNLOAD, 0, R.string.cmenu_download);
            if (f.isFile())
                menu.add(0, CMENU_OPEN, 0, R.string.cmenu_open);
            menu.add(0, CMENU_RENAME, 0, R.string.cmenu_rename);
            menu.add(0, CMENU_DELETE, 0, R.string.cmenu_delete);
            menu.add(0, CMENU_SHARE_LINK, 0, R.string.cmenu_share_link);
            menu.add(0, CMENU_FILE_PROPS, 0, R.string.cmenu_file_properties);
        }
    }

    /**
     * Option ids are the MENU_ ids, not the context menu's CMENU_ ones.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The third argument is the display order, 0 to 8, so items appear in the order they are
        // added.
        menu.add(0, MENU_DOWNLOAD, 0, R.string.menu_download)
                .setIcon(R.drawable.ic_menu_move_down);
        menu.add(0, MENU_RENAME, 1, R.string.menu_rename)
                .setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, MENU_DELETE, 2, R.string.menu_delete)
                .setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MENU_MKDIR, 3, R.string.menu_mkdir)
                .setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, MENU_REFRESH, 4, R.string.menu_refresh)
                .setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(0, MENU_SELECT_ALL, 5, R.string.menu_select_all);
        menu.add(0, MENU_ABOUT, 6, R.string.menu_about);
        menu.add(0, MENU_PREFERENCES, 7, R.string.pref_preferences);
        menu.add(0, MENU_LOGOUT, 8, R.string.menu_exit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The checked rows are read once, when the item is chosen. The delete confirmation reads
        // them again when OK is pressed.
        final List<FTPFile> list = getCheckedItems();
        int id = item.getItemId();
        if (id == MENU_DOWNLOAD)
        {
            if (list.size() > 0)
                downloadFile(list);
            else
                Toast.makeText(this, R.string.message_download_select_something, Toast.LENGTH_LONG).show();
            return true;
        }
        else if (id == MENU_RENAME)
        {
            // Rename needs exactly one checked entry. More than one gives a warning, and none
            // gives a prompt to select something.
            if (list.size() > 1)
                Toast.makeText(this, R.string.message_rename_warning, Toast.LENGTH_LONG).show();
            else if (list.size() == 1)
            {
                final FTPFile f = list.get(0);
                int i = f.isDirectory() ? R.string.message_rename_input_dir : R.string.message_rename_input_file;
                AlertDialog.Builder b = new AlertDialog.Builder(this)
                        .setTitle(R.string.message_rename_input_title)
                        .setMessage(i);
                final EditText input = new EditText(this);
                input.setSingleLine();
                input.setText(f.getName());
                b.setView(input);
                b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        renameFile(f.getName(), input.getText().toString());
                    }
                });
                b.setNegativeButton(R.string.button_cancel, null);
                b.show();
            }
            else
                Toast.makeText(this, R.string.message_rename_select_something, Toast.LENGTH_LONG).show();
            return true;
        }
        else if (id == MENU_DELETE)
        {
            if (list.size() > 0)
            {
                String s = list.size() == 1 ?
                        getString(R.string.message_deleting_file_confirm, list.get(0).getName()) :
                        getString(R.string.message_deleting_files_confirm);
                AlertDialog.Builder b = new AlertDialog.Builder(this)
                        .setTitle(R.string.message_deleting_file_title)
                        .setMessage(s);
                b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Reads the checked rows at confirmation time, not the list captured when
                        // the menu opened.
                        deleteFiles(getCheckedItems());
                    }
                });
                b.setNegativeButton(R.string.button_cancel, null);
                b.show();
            }
            else
                Toast.makeText(this, R.string.message_delete_select_something, Toast.LENGTH_LONG).show();
            return true;
        }
        else if (id == MENU_MKDIR)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(R.string.message_mkdir_input_title)
                    .setMessage(getString(R.string.message_mkdir_input));
            final EditText input = new EditText(this);
            input.setSingleLine();
            b.setView(input);
            b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    mkDir(input.getText().toString());
                }
            });
            b.setNegativeButton(R.string.button_cancel, null);
            b.show();
            return true;
        }
        else if (id == MENU_REFRESH)
        {
            // A refresh bypasses the cache and lists CURRENT_DIR from the server again.
            displayFiles(Utils.makeFTPFile(CURRENT_DIR, FTPFile.DIRECTORY_TYPE));
            return true;
        }
        else if (id == MENU_SELECT_ALL)
        {
            ListView l = getListView();
            // Checks all files when fewer than half the rows are checked, and unchecks them
            // otherwise, using integer division. For example, with 10 rows and 3 checked, 3 < 5
            // checks every file, while 6 checked unchecks them. Directories and links keep their
            // state.
            boolean check = getCheckedItems().size() < (getListAdapter().getCount() / 2);
            for (int i = 0; i < getListAdapter().getCount(); i++)
            {
                FTPFile f = (FTPFile) l.getItemAtPosition(i);
                if (f.isFile())
                    l.setItemChecked(i, check);
            }
            // Select-all changes the checked rows, so the download button has to be re-evaluated.
            updateButtons();
            return true;
        }
        else if (id == MENU_PREFERENCES)
        {
            startActivity(new Intent(this, Preferences.class));
            return true;
        }
        else if (id == MENU_LOGOUT)
        {
            finish();
            return true;
        }
        else if (id == MENU_ABOUT)
        {
            Login.showAbout(this, 0);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // When Login.USE_BACK_BUTTON is set, back walks the history while an earlier entry exists.
        // At the first entry, one press shows a warning and the next press finishes. When the
        // setting is off, back always finishes.
        if (Login.USE_BACK_BUTTON)
        {
            if (!cursor.isEmpty() && !cursor.getFirst().equals(CURRENT_DIR))
            {
                goBackDirectory();
                exitWarned = false;
            }
            else if (exitWarned)
                finish();
            else
            {
                Toast.makeText(this, R.string.message_at_the_top, Toast.LENGTH_LONG).show();
                exitWarned = true;
            }
        }
        else
            finish();
    }

    @Override
    protected void onDestroy()
    {
        // Removes this instance's temporary directory on a separate thread after destruction,
        // ignoring every error, including the case where the directory was never created.
        super.onDestroy();
        new Thread(new Runnable()
        {

            // Deletes depth first and stops at the first child that cannot be removed. Returns
            // whether f itself was deleted.
            public boolean delete(File f)
                    throws Exception
            {
                if (f.isDirectory())
                {
                    String children[] = f.list();
                    for (int i = 0; i < children.length; i++)
                    {
                        boolean success = delete(new File(f, children[i]));
                        if (!success)
                            return false;
                    }
                }
                return f.delete();
            }

            @Override
            public void run()
            {
                try
                {
                    // Any Throwable from the walk is swallowed, so leftover temporary files stay
                    // on external storage without notice.
                    delete(tmpDir);
                }
                catch (Throwable e)
                {
                    // ignore
                }
            }
        }).start();
    }
}
