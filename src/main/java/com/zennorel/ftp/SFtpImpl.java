/*
 * Provides an SFTP client behind the app's Ftp interface. It opens an SSH connection checked
 * against a known_hosts file in app storage, and logs in with a key file, a password or
 * keyboard-interactive prompts. It then serves listing, file operations and transfers through an
 * SFTPv3Client. Each operation posts its command and outcome to the registered
 * ProtocolCommandListeners on the UI handler, as FTP-style command and reply lines. get and put
 * settle existing targets through the shared FileExistAction setting and copy in Login.BUFFER_SIZE
 * chunks at explicit offsets, while a side thread reports progress. The shared fields total,
 * sessionTotal and abort tie the copy loop, its stats thread and abort() together.
 */
package com.zennorel.ftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SFTPException;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3DirectoryEntry;
import ch.ethz.ssh2.SFTPv3FileAttributes;
import ch.ethz.ssh2.SFTPv3FileHandle;

import com.zennorel.AbstractFileChooser;
import com.zennorel.Login;
import com.zennorel.Login.FileExistAction;
import com.zennorel.R;
import com.zennorel.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Implements InteractiveCallback so that connect() can pass itself to keyboard-interactive
 * authentication, which then calls replyToChallenge on the connection's thread.
 */
public class SFtpImpl extends Ftp implements InteractiveCallback {
    /**
     * Path of a private key file. The empty string means no key is tried. It must not be null,
     * since connect() calls length() on it.
     */
    private String keyPath;
    private Context context;
    private Connection conn;
    private SFTPv3Client sftp;
    /**
     * Read only inside runnables posted to Login.HANDLER, so listeners are always called on that
     * handler's thread.
     */
    private List<ProtocolCommandListener> commandListeners
            = new ArrayList<ProtocolCommandListener>(2);
    /**
     * Byte position within the current transfer, including any resume offset. It is the offset
     * passed to each SFTP read or write and the "bytesRead" value in progress reports.
     */
    private long total;
    /**
     * Bytes moved by this call only, without the resume offset, so the reported speed and ETA
     * describe the current session rather than data copied earlier.
     */
    private long sessionTotal;
    /**
     * Volatile so that abort(), called from another thread, is seen by the transfer loop at its
     * next check between chunks.
     */
    private volatile boolean abort;
    /**
     * Null until changeRemoteDirectory succeeds. After that, listFiles() and getWorkingDirectory()
     * use it instead of asking the server. connect() leaves it alone, so it survives a reconnect.
     */
    private String cwd;
    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * "UTF-8" or "auto", compared case-insensitively, switches the SFTP client's charset to UTF-8.
     * Any other value leaves the client's default in place.
     */
    private String charset;

    /**
     * Connects and authenticates before returning, so a caller never gets an instance without a
     * session. Timeouts, unknown hosts, rejected host keys and failed logins all surface as
     * exceptions.
     */
    public SFtpImpl(String host, int port, String username, String password,
                    String keyPath, String charset, Context context) 
        throws Exception {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.keyPath = keyPath;
        this.charset = charset;
        this.context = context;
        connect();
    }

    /**
     * Builds a new Connection and SFTPv3Client from the stored host, port and credentials. It is
     * called once from the constructor and again by isConnected when the session has dropped.
     */
    private void connect() throws Exception {
        conn = new Connection(host, port);
        try {
            File hostsFile = context.getFileStreamPath("known_hosts");
            // The two numbers are the connect timeout and the key-exchange timeout in
            // milliseconds: 10 s to reach the host and 40 s to finish the key exchange.
            conn.connect(new HostVerifier(hostsFile, context), 10000, 40000);
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            // A rejected host key surfaces as an IOException that starts with this text: ganymed
            // 262 throws it as it is, older builds as the cause. It is turned into
            // HostVerificationException carrying the innermost message available.
            Throwable cause = String.valueOf(e.getMessage()).startsWith("Key exchange was not finished") ? e : e.getCause();
            if (cause != null && cause.getMessage().startsWith("Key exchange was not finished")) {
                throw new HostVerificationException(
                    cause.getCause() == null ? cause.getMessage() : cause.getCause().getMessage());
            } else {
                throw e;
            }
        }
        
        // A key file is used only when a path was given and the file exists. Otherwise login goes
        // straight to password or keyboard-interactive.
        File key = null;
        if (keyPath.length() > 0)
           key = new File(keyPath);

        // The server's remaining methods for this user are fetched up front. The fallback below
        // offers only what the server will accept.
        List<String> methods = 
            Arrays.asList(conn.getRemainingAuthMethods(username));
        boolean isAuthenticated = false;
        if (key != null && key.exists()) {
            // The password doubles as the passphrase for the key file.
            isAuthenticated = conn.authenticateWithPublicKey(
                username, key, password);
        }
        
        // Fallback order: a non-blank password, if the server accepts "password"; otherwise
        // keyboard-interactive, if offered. For example, a blank password and a server offering
        // only keyboard-interactive leads to the prompt dialog.
        if (!isAuthenticated) {
            if (methods.contains("password") && 
                password != null && password.trim().length() > 0) {
                isAuthenticated = conn.authenticateWithPassword(
                    username, password);
            } else if (methods.contains("keyboard-interactive")) {
                isAuthenticated = conn.authenticateWithKeyboardInteractive(
                    username, this);
            }
        }

        if (!isAuthenticated) {
            // The connection is closed before throwing, so a failed login does not leave the
            // socket open.
            conn.close();
            throw new FtpInvalidUserException("Authentication failed.");
        } else {
            sftp = new SFTPv3Client(conn);
            // Reads go at explicit offsets, one at a time, so an aborted download leaves no reply
            // in flight.
            sftp.setRequestParallelism(1);
            if (charset.equalsIgnoreCase("UTF-8") ||
                charset.equalsIgnoreCase("auto")) {
                sftp.setCharset("UTF-8");
            }
        }        
    }
    
    /**
     * Runs on the SSH library's thread. The dialog is built on the UI thread through
     * Login.HANDLER, and this thread waits on lock until OK, Cancel or back dismisses it. OK
     * returns one reply per prompt, in prompt order. Cancel or back returns an empty array,
     * because replies is never filled.
     */
    public String[] replyToChallenge(final String name, 
                                     final String instruction,
                                     int numPrompts, 
                                     final String[] prompt, 
                                     final boolean[] echo)
        throws Exception {
        String[] result;
        if (numPrompts == 0) {
            // With no prompts there is nothing to ask, so no dialog is shown.
            result = new String[0];
        } else {
            final Object lock = new Object();
            final List<String> replies = new ArrayList<String>();
            Login.HANDLER.post(new Runnable() {
                    public void run() {
                        // The server-supplied name, when present, prefixes the localized label,
                        // for example "name - label". Otherwise the label stands alone.
                        String title = (name == null || name.length() == 0) ? "" : name + " - ";
                        title += context.getResources().
                            getString(R.string.label_key_interactive);
                        AlertDialog.Builder builder = 
                            new AlertDialog.Builder(context).
                            setTitle(title);
                        ScrollView scroll = new ScrollView(context);
                        builder.setView(scroll);
                        LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        scroll.addView(layout);
                        TextView instructionView = new TextView(context);
                        instructionView.setText(instruction);
                        layout.addView(instructionView);
                        // Index i of replyTexts, prompt and echo refer to the same prompt, which
                        // keeps the replies in the order the server asked.
                        final EditText[] replyTexts = new EditText[prompt.length];
                        for (int i=0; i < prompt.length ; i++) {
                            TextView promptView = new TextView(context);
                            promptView.setTextColor(Color.WHITE);
                            promptView.setText(prompt[i]);
                            layout.addView(promptView);
                            EditText replyText = new EditText(context);
                            replyText.setSingleLine();
                            // Prompts the server marks as not echoed get masked input.
                            if (!echo[i]) {
                                replyText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                replyText.setTransformationMethod(new PasswordTransformationMethod());
                            }
                            layout.addView(replyText);
                            replyTexts[i] = replyText;
                        }
                        
                        builder.setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The replies are added before notifyAll, so the waiting
                                    // thread finds them complete when it wakes.
                                    for (EditText e : replyTexts) {
                                        replies.add(e.getText().toString());
                                    }
                                    dialog.dismiss();
                                    synchronized (lock) {
                                        lock.notifyAll();
                                    }
                                }
                            });
                        builder.setNegativeButton(R.string.button_cancel, 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    synchronized (lock) {
                                        lock.notifyAll();
                                    }
                                }
                            });
                        // Dismissing with back also has to wake the waiting thread. Without this,
                        // the authentication call would stay blocked.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                    synchronized (lock) {
                                        lock.notifyAll();
                                    }
                                }
                            });
                        builder.show();
                    }
                });
            synchronized (lock) {
                // Blocks the SSH thread until one of the three listeners calls notifyAll.
                lock.wait();
            }
            
            // An empty list, left by cancel, becomes a zero-length answer array.
            result = replies.toArray(new String[0]);
        }
        return result;
    }

    /**
     * Posts to the UI handler, so logging never blocks the calling thread. A sent entry carries
     * the text as the message with a null command. A reply entry carries reply code 0 and the
     * text.
     */
    private void logCommand(final boolean send, final String command) {
        Login.HANDLER.post(new Runnable() {
                public void run() {
                    for (ProtocolCommandListener l : commandListeners) {
                        if (send)
                            l.protocolCommandSent(new ProtocolCommandEvent(sftp, null, command));
                        else
                            l.protocolReplyReceived(new ProtocolCommandEvent(sftp, 0, command));
                    }
                }
            });
    }

    public String getAddress() {
        return "sftp://" + host + ":" + port;
    }

    /**
     * Only raises the flag: a running get or put notices it after its current chunk, closes both
     * ends and returns false. Each get and put clears the flag when it starts.
     */
    public void abort() {
        abort = true;
        logCommand(true, "abort");
    }

    public void addProtocolCommandListener(ProtocolCommandListener l) {
        commandListeners.add(l);
        // The connection was made in the constructor, before anyone could listen. So the first
        // listener is sent a replayed "connect" and "OK" pair.
        if (commandListeners.size() == 1) {
            logCommand(true, "connect " + host);
            logCommand(false, "OK");
        }
    }

    public boolean changeRemoteDirectory(String dir) throws IOException {
        logCommand(true, "cd " + dir);
        boolean success = false;
        try {
            // The path is resolved by the server, and stat follows links, so a symlink to a
            // directory is accepted. cwd keeps the argument as given, not the resolved path.
            String path = sftp.canonicalPath(dir);
            SFTPv3FileAttributes attr = sftp.stat(path);
            if (attr.isDirectory()) {
                cwd = dir;
                success = true;
            }
        } catch (SFTPException e) {
            // Server-side failures are logged with their verbose code and reported as false. Other
            // IOExceptions propagate to the caller.
            logCommand(false, e.getServerErrorCodeVerbose());
            return false;
        }
        logCommand(false, success ? "OK" : "FAILED");
        return success;
    }

    public void close() {
        // Errors are swallowed, so this can be called on a connection that is already dead, as
        // isConnected does before reconnecting.
        try {
            conn.close();
        } catch (Exception e) {}
    }

    public boolean deleteFile(String pathname) throws IOException {
        logCommand(true, "rm " + pathname);
        try {
            sftp.rm(pathname);
        } catch (SFTPException e) {
            logCommand(false, e.getServerErrorCodeVerbose());
            return false;
        }
        logCommand(false, "OK");
        return true;
    }

    /**
     * Downloads one remote file into localDir. It returns true when the file is fetched, skipped
     * or empty, and false when aborted. It throws if the transfer cannot start or if reading or
     * writing fails.
     */
    public boolean get(FTPFile file, final File localDir, String remoteDir, 
                       final Handler progressHandler)							   
        throws IOException {
        logCommand(true, "get " + file.getName());
        abort = false;

        // Check for symbolic links. 
        if (file.isSymbolicLink()) { 
            String name = file.getName();
            // The canonical path resolves the link, so lstat here returns the target's attributes.
            // The size and time used below are the target's, not the link's.
            String path = sftp.canonicalPath(Utils.getFullPath(remoteDir,name));
            SFTPv3FileAttributes attr = sftp.lstat(path);
            if (attr.isDirectory())
            {
                logCommand(true, "Will not download links to directories.");
                throw new FtpTransferInitiationException("Will not download links to directories.");               
            } else {
                file = new FTPFile();
                file.setName(name);
                setFTPFileAttributes(file, attr); 
                // An initial zero-progress report tells the UI the target's size before any data
                // moves.
                Message msg = progressHandler.obtainMessage(
                        AbstractFileChooser.MESSAGE_PROGRESS_UPDATE);
                msg.getData().putInt("bytesRead", 0);
                msg.getData().putDouble("kbps", 0);
                msg.getData().putLong("filesize", file.getSize());
                progressHandler.sendMessage(msg);
            }
        }
    
        // Empty files are not transferred.
        if (file.getSize() != 0) {
            // Set up the local file.
            if (!isPlainFileName(file.getName())) {
                // Names such as "..", "a/b" or "../x" are refused, so the download cannot land
                // outside localDir.
                logCommand(false, "Invalid file name: " + file.getName());
                throw new FtpTransferInitiationException(
                    "Invalid file name: " + file.getName());
            }
            File localFile = new File(localDir, file.getName());

            // Set up some things with default values - assume we are 
            // overwriting an existing file or starting out fresh.
            long offset = 0;
            long remoteFileSize = file.getSize();
            long remoteModTime = file.getTimestamp().getTimeInMillis();
            boolean append = false;
            
            // Only a non-empty local file triggers the exist-action decision. A missing or
            // zero-length local file is simply written from the start.
            if (localFile.exists() && localFile.length() > 0) {
                FileExistAction feAction = Login.FE_ACTION;

                if (feAction == FileExistAction.ASK) {
                    // ASK is resolved by asking the user through progressHandler. The answer
                    // applies to this file only.
                    feAction = getFileExistAction(progressHandler);
                }
                
                // Resuming continues from the end of the local file.
                if (feAction == FileExistAction.RESUME) {
                    // Resume rules: a local file older than the remote is overwritten, a shorter
                    // one continues from its own length, and anything else is skipped. For
                    // example, remote 1000 bytes and local 400 bytes, with local not older, gives
                    // offset 400 and append.
                    if (localFile.lastModified() < remoteModTime) {
                        feAction = FileExistAction.OVERWRITE;
                    } else if (localFile.length() < remoteFileSize) {
                        offset = localFile.length();
                        append = true;
                    } else {
                        feAction = FileExistAction.SKIP;
                    }
                }

                // Counts up until a free name is found: with "photo.jpg" taken, photo_1.jpg is
                // tried, then photo_2.jpg, and so on. "README" becomes README_1.
                if (feAction == FileExistAction.RENAME) {
                    int i = 0;
                    File parent = localFile.getParentFile();
                    String base = Utils.getBasename(localFile.getName());
                    String ext = Utils.getExtension(localFile.getName());
                    ext = ext.equals("") ? "" : ("." + ext);
                    while (localFile.exists()) {
                        localFile = new File(parent, base + "_" + ++i + ext);
                    }
                    // New file is fresh - no offset or append
                } else if (!shouldOverwrite(feAction, remoteFileSize, localFile.length(), 
					    remoteModTime, localFile.lastModified() )) {
                    progressHandler.sendMessage(progressHandler.obtainMessage(
                        AbstractFileChooser.MESSAGE_PROGRESS_TRANSFER_SKIPPED));
                    return true;
                }
            }
            
            SFTPv3FileHandle handle;
            try {
                // The remote file is opened before the local stream. A failed open therefore
                // leaves any existing local file untouched.
                handle = sftp.openFileRO(
                    Utils.getFullPath(remoteDir, file.getName()));
            } catch (SFTPException e) {
                logCommand(false, e.getServerErrorCodeVerbose());
                throw new FtpTransferInitiationException(e.getMessage());
            }
            // append keeps the existing bytes only when resuming. Otherwise the local file is
            // truncated, once the remote file is open.
            final FileOutputStream local;
            try {
                local = new FileOutputStream(localFile, append);
            } catch (IOException e) {
                // The remote handle is released if the local file cannot be opened, since nothing
                // else will close it.
                sftp.closeFile(handle);
                throw e;
            }

            // Starting total at the resume offset makes the first read continue where the local
            // file ends, and makes progress count the earlier bytes.
            total = offset;
            final long transferFileSize = file.getSize();
            final byte[] buffer = new byte[Login.BUFFER_SIZE];
            sessionTotal = 0;

            final long start = SystemClock.uptimeMillis();
            // Every 500 ms it reports bytes done, speed and ETA from the shared counters. For
            // example, after 2 s with 1,048,576 bytes this session and 3,145,728 remaining, kbps
            // is 512 and eta is 6 seconds.
            Thread statsThread = new Thread("Stats") {
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                Log.i("foo", "Stats thread interrupted.");
                                return;
                            }
                            float seconds = 
                                (SystemClock.uptimeMillis() - start) / 1000.0f;
                            double kbps = sessionTotal / 1024.0 / seconds;
                            Message msg = progressHandler.obtainMessage(
                                AbstractFileChooser.MESSAGE_PROGRESS_UPDATE);
                            msg.getData().putLong("bytesRead", total);
                            msg.getData().putDouble("kbps", kbps);
                            msg.getData().putLong("filesize", transferFileSize);
                            // The ETA is seconds per byte so far times the bytes left. It is
                            // reported as 0 before any byte has moved, to avoid dividing by zero.
                            msg.getData().putLong("eta", sessionTotal == 0 ? 0 :
                               (long)((seconds / sessionTotal) 
                               * (transferFileSize - total)));
                            msg.getData().putLong("elapsed", (long)seconds);     
                            // Checked after building the message, so the thread stops without
                            // sending once the transfer has interrupted it.
                            if (isInterrupted())
                                return;
                            progressHandler.sendMessage(msg);
                        }
                    }
                };

            statsThread.start();

            int read;
            try {
                do {
                    // Reads at the absolute offset total, up to one buffer. The result is -1 at
                    // end of file.
                    read = sftp.read(handle, total, buffer, 0, buffer.length);
					
                    // At end of file, both ends are closed, the stats thread is stopped, and a
                    // final report with eta 0 and whole elapsed seconds is sent.
                    if (read == -1) {
                        sftp.closeFile(handle);
    		            local.close();
                        statsThread.interrupt();
                        Message msg = progressHandler.obtainMessage(
                            AbstractFileChooser.MESSAGE_PROGRESS_UPDATE);
                        msg.getData().putLong("bytesRead", total);
                        msg.getData().putLong("filesize", transferFileSize);
                        msg.getData().putLong("eta", 0);
                        msg.getData().putLong("elapsed", 
                                              (SystemClock.uptimeMillis() - start) / 1000);
                        progressHandler.sendMessage(msg);
                        logCommand(false, "OK");
                        return true;
                    }
			
    		        local.write(buffer, 0, read);
                    // total and sessionTotal advance together after each write, so the next read
                    // offset always matches the bytes written.
                    total += read;
                    sessionTotal += read;
                } while (!abort);
            } catch (IOException e) {
                // Stops the reports and closes both ends before the original exception is
                // rethrown.
                closeAfterFailure(statsThread, local, handle);
                throw e;
            }
            
            // Reached only on abort: the partial local file is kept, and the UI is told the abort
            // completed.
            sftp.closeFile(handle);
            local.close();
            statsThread.interrupt();
            progressHandler.sendMessage(progressHandler.obtainMessage(
                    AbstractFileChooser.MESSAGE_PROGRESS_ABORT_SUCCESS));
            logCommand(false, "OK");
            return false;
        } else {
            // Empty remote files are neither opened nor created locally, and no progress messages
            // are sent.
            return true;
        }
    }

    /**
     * Uploads one local file into remoteDir. It returns true when sent, skipped or empty, and
     * false when aborted, and it throws if the transfer cannot start or fails midway.
     */
    public boolean put(File file, File localDir, String remoteDir,
                       final Handler progressHandler)
	        throws IOException 
	{
        logCommand(true, "put " + file.getName());
        abort = false;	
            
        if (file.length() != 0) {
            // The bytes sent are read from localDir joined with file's name. file itself supplies
            // that name and the length used for the empty check and for progress.
            File localFile = new File(localDir, file.getName());
            long offset = 0;
    		
            String remoteFile = Utils.getFullPath(remoteDir, file.getName());
            long remoteFileSize = 0;
            long remoteModTime = 0;
            SFTPv3FileHandle handle = null;
            
            try {
	            // A failed lstat, usually because no remote file exists, leaves size and time at
	            // 0, so no exist-action decision is made.
	            SFTPv3FileAttributes attr = sftp.lstat(remoteFile);
                remoteFileSize = attr.size;
                remoteModTime = attr.mtime * 1000L;
    		} catch (Exception e) { }
		
            // Both size and time must be positive. An existing but empty remote file is simply
            // truncated and rewritten below.
            if (remoteFileSize > 0 && remoteModTime > 0) 
            {
	            FileExistAction feAction = Login.FE_ACTION;

                if (feAction == FileExistAction.ASK) {
                    feAction = getFileExistAction(progressHandler);
                }
                    
                if (feAction == FileExistAction.RESUME) {
                    // Resume rules for upload: a local file newer than the remote overwrites it, a
                    // longer one continues from the remote size through a read-write handle, and
                    // anything else is skipped. For example, local 5000 bytes and remote 2000
                    // bytes, with local not newer, gives offset 2000.
                    if (localFile.lastModified() > remoteModTime) {
                        feAction = FileExistAction.OVERWRITE;
                    } else if (localFile.length() > remoteFileSize) {
                        offset = remoteFileSize;
                        try {
                            handle = sftp.openFileRW(remoteFile);
                        } catch (SFTPException e) {
                            logCommand(false, e.getServerErrorCodeVerbose());
                            throw new FtpTransferInitiationException(e.getMessage());
                        }
                    } else {
                        feAction = FileExistAction.SKIP;
                    }
                }

                if (feAction == FileExistAction.RENAME) {
                    int i = 0;
                    String base = Utils.getBasename(file.getName());
                    String ext = Utils.getExtension(file.getName());
                    ext = ext.equals("") ? "" : ("." + ext);
                    // Each candidate is probed with lstat: success means the name is taken, and
                    // the first failure ends the loop with that name.
                    while (true) {
                        String name = base + "_" + ++i + ext;
                        remoteFile = Utils.getFullPath(remoteDir, name);
                        try {
                            sftp.lstat(remoteFile);
                        } catch (Exception e) {
                            // Remote file not found, so the name is free.
                            break;
                        }
                    }
                    // New file is fresh - no offset
                } else if (!shouldOverwrite(feAction, localFile.length(), 
					        remoteFileSize, localFile.lastModified(), 
					        remoteModTime)) {
                    progressHandler.sendMessage(progressHandler.obtainMessage(
                        AbstractFileChooser.MESSAGE_PROGRESS_TRANSFER_SKIPPED));
                    return true;
                }
		    }
		        
            // handle is set here only by resume. Every other path creates the remote file or
            // empties an existing one.
            if (handle == null) {
                try { 
                    handle = sftp.createFileTruncate(remoteFile);
                } catch (SFTPException e) {
                    logCommand(false, e.getServerErrorCodeVerbose());
                    throw new FtpTransferInitiationException(e.getMessage());
                }
            }

            final FileInputStream local = new FileInputStream(localFile);
            // Skips the local bytes already on the server, so the local position lines up with the
            // remote write offset.
            local.skip(offset);

            total = offset;
            final long transferFileSize = file.length();
            final byte[] buffer = new byte[Login.BUFFER_SIZE];
            sessionTotal = 0;

            final long start = SystemClock.uptimeMillis();
            Thread statsThread = new Thread("Stats") {
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                Log.i("foo", "Stats thread interrupted.");
                                return;
                            }
                            float seconds = (SystemClock.uptimeMillis() - 
                                start) / 1000.0f;
                            double kbps = sessionTotal / 1024.0 / seconds;
                            Message msg = progressHandler.obtainMessage(
                                AbstractFileChooser.MESSAGE_PROGRESS_UPDATE);
                            msg.getData().putLong("bytesRead", total);
                            msg.getData().putDouble("kbps", kbps);
                            msg.getData().putLong("filesize", transferFileSize);
                            msg.getData().putLong("eta", (sessionTotal == 0) ? 0 :
                                (long)((seconds / sessionTotal) * 
                                (transferFileSize - total)));
                            msg.getData().putLong("elapsed", (long)seconds);
                            if (isInterrupted())
                                return;
                            progressHandler.sendMessage(msg);
                        }
                    }
                };

            statsThread.start();

            int read;
            try {
                do {
                    // Reads the next chunk of local data. The result is -1 once the local file is
                    // exhausted.
                    read = local.read(buffer);
                    if (read == -1) {
                        sftp.closeFile(handle);
    		            local.close();
                        statsThread.interrupt();
                        Message msg = progressHandler.obtainMessage(
                            AbstractFileChooser.MESSAGE_PROGRESS_UPDATE);
                        msg.getData().putLong("bytesRead", total);
                        msg.getData().putLong("filesize", transferFileSize);
                        msg.getData().putLong("eta", 0);
                        msg.getData().putLong("elapsed", 
                            (SystemClock.uptimeMillis() - start) / 1000);
                        progressHandler.sendMessage(msg);
                        logCommand(false, "OK");
                        return true;
                    }
		  	     
    		        // Writes at the absolute offset total, so a resumed upload appends after the
    		        // existing remote bytes.
    		        sftp.write(handle, total, buffer, 0, read);
                    total += read;
                    sessionTotal += read;
                } while (!abort);
            } catch (IOException e) {
                // Stops the reports and closes both ends before the original exception is
                // rethrown.
                closeAfterFailure(statsThread, local, handle);
                throw e;
            }
           
            // Reached only on abort: the partial remote file stays on the server.
            sftp.closeFile(handle);
            local.close();
            statsThread.interrupt();
            progressHandler.sendMessage(progressHandler.obtainMessage(
                    AbstractFileChooser.MESSAGE_PROGRESS_ABORT_SUCCESS));
            logCommand(false, "OK");
            return false;
        } else {
            return true;
        }
    }

    public String getWorkingDirectory() throws IOException {
        // Without a successful cd, the server's canonical form of "." is returned.
        return cwd == null ? sftp.canonicalPath(".") : cwd ;
    }

    public boolean isConnected() {
        return isConnected(null);
    }

    /**
     * Probes the session with lstat("."). On failure it closes and reconnects. A non-null
     * startPath then replaces cwd, and otherwise the old cwd is kept. It returns false only if the
     * reconnect also fails.
     */
    public boolean isConnected(String startPath) {
        boolean connected = false;
        try {
            sftp.lstat(".");
            connected = true;
        } catch (Exception e) {
        }
        
        if (!connected) {
            try {
                logCommand(true, "Disconnected, trying to reconnect.");
                close();
                connect();
                connected = true;
                if (startPath != null) {
                    cwd = startPath;
                }
                logCommand(true, "Connected");
            } catch (Exception e) {
                connected = false;
                logCommand(true, "Not connected");
            }
        }
        
        return connected;
    }
    
    public FTPFile[] listFiles() throws IOException {
        return cwd == null ? listFiles(".") : listFiles(cwd);
    }

    /**
     * Fills the given FTPFile in place from lstat of parent/name and returns it. It returns null
     * when the server reports an error.
     */
    public FTPFile stat(String parent, FTPFile file) throws IOException {
        logCommand(true, "ls " + file.getName());
        try {
            SFTPv3FileAttributes attr = 
                sftp.lstat(Utils.getFullPath(parent, file.getName()));
            setFTPFileAttributes(file, attr);
            logCommand(false, "OK");
        } catch (SFTPException e) {
            logCommand(false, e.getServerErrorCodeVerbose());
            file = null;
        }
        return file;
    }
    
    public FTPFile[] listFiles(String pathname) throws IOException {
        logCommand(true, "ls " + pathname);        
        boolean error = false;
        // Starts empty, so after a server error the loop adds nothing and an empty array is
        // returned.
        List<SFTPv3DirectoryEntry> entries = new Vector<SFTPv3DirectoryEntry>();
        try {
            entries = sftp.ls(pathname);
        } catch (SFTPException e) {
            error = true;
            logCommand(false, e.getServerErrorCodeVerbose());
        }
        List<FTPFile> ftpFiles = new ArrayList<FTPFile>();        
        for (SFTPv3DirectoryEntry f : entries) {
            // Unless hidden files are shown, names beginning with "." are dropped, which also
            // covers "." and ".." if the server lists them.
            if (!Login.SHOW_HIDDEN && f.filename.startsWith(".")) { 
                continue;
            } else {
                FTPFile file = new FTPFile();
                file.setName(f.filename);
                file.setRawListing(f.longEntry);
                setFTPFileAttributes(file, f.attributes);
                ftpFiles.add(file);
            }
        }
        if (!error) {
            logCommand(false, "OK");
        }
        return ftpFiles.toArray(new FTPFile[0]);
    }

    public boolean makeDirectory(String name) throws IOException {
        logCommand(true, "mkdir " + name);        
        // Octal 0755 gives owner rwx, and group and others r-x.
        int perm = 0755;
        try {
            sftp.mkdir(name, perm);
        } catch (SFTPException e) {
            logCommand(false, e.getServerErrorCodeVerbose());
            return false;
        }
        logCommand(false, "OK");
        return true;
    }

    public boolean removeDirectory(String pathname) throws IOException {
        logCommand(true, "rmdir " + pathname);
        try {
            sftp.rmdir(pathname);
        } catch (SFTPException e) {
            logCommand(false, e.getServerErrorCodeVerbose());
            return false;
        }
        logCommand(false, "OK");
        return true;
    }

    public boolean rename(String from, String to) throws IOException {
        logCommand(true, "mv " + from + " " + to);
        try {
            sftp.mv(from, to);
        } catch (SFTPException e) {
            logCommand(false, e.getServerErrorCodeVerbose());
            return false;
        }
        logCommand(false, "OK");
        return true;
    }

    /**
     * perms is read as an octal string. For example, "644" gives 0644: owner read and write, and
     * read for group and others.
     */
    public boolean setPermissions(String parent, FTPFile file, String perms) 
        throws IOException {
        logCommand(true, "chmod " + perms + " " + file.getName());
        SFTPv3FileAttributes oldAttr;
        try {
            oldAttr = sftp.lstat(Utils.getFullPath(parent, file.getName()));
        } catch (SFTPException e) {
            logCommand(false, e.getServerErrorCodeVerbose());
            return false;
        }
        SFTPv3FileAttributes attr = new SFTPv3FileAttributes();
        // Setting all nine bits before the mask means the result is exactly the nine permission
        // bits of perms. For example, "644" yields 0644 whatever the old mode was. Only the
        // permissions field of attr is filled for setstat.
        oldAttr.permissions |= 0x1FF;
        attr.permissions = oldAttr.permissions & Integer.parseInt(perms, 8);
        try {
            sftp.setstat(Utils.getFullPath(parent, file.getName()), attr);
        } catch (SFTPException e) {
            logCommand(false, e.getServerErrorCodeVerbose());
            return false;
        }
        logCommand(false, "OK");
        return true;
    }

    /**
     * A failed read or write also stops the progress reports and closes both ends. A failure to
     * close the remote handle is ignored, since the connection may be gone.
     */
    private void closeAfterFailure(Thread statsThread, Closeable local, SFTPv3FileHandle handle)
        throws IOException {
        // The stats thread is interrupted first, so no progress report follows the failure.
        statsThread.interrupt();
        local.close();
        try {
            sftp.closeFile(handle);
        } catch (IOException closing) {
        }
    }

    private static boolean isPlainFileName(String name) {
        // The final check catches anything File would still treat as a path rather than a bare
        // name.
        return name != null && name.length() > 0
            && !name.equals(".") && !name.equals("..")
            && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
            && new File(name).getName().equals(name);
    }

    /**
     * Copies SFTP attributes onto an FTPFile: type, size, time, the nine permission bits and the
     * numeric owner ids.
     */
    private void setFTPFileAttributes(FTPFile file, SFTPv3FileAttributes attr) {
        // Symlink is tested before directory, since attributes from lstat describe the link
        // itself.
        if (attr.isSymlink()) {
            file.setType(FTPFile.SYMBOLIC_LINK_TYPE);
        } else if (attr.isDirectory()) {
            file.setType(FTPFile.DIRECTORY_TYPE);
        } else {
            file.setType(FTPFile.FILE_TYPE);
        }
        
        file.setSize(attr.size);

        // mtime is seconds since the epoch.
        Calendar mtime = Calendar.getInstance();
        mtime.setTimeInMillis(attr.mtime * 1000L);
        file.setTimestamp(mtime);
        // The masks run from 0x100 (octal 0400, owner read) down to 0x01 (world execute), one bit
        // per permission.
        file.setPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION, 
            (attr.permissions & 0x100) == 0x100);
        file.setPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION, 
            (attr.permissions & 0x80) == 0x80);
        file.setPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION, 
            (attr.permissions & 0x40) == 0x40);
        file.setPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION, 
            (attr.permissions & 0x20) == 0x20);
        file.setPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION, 
            (attr.permissions & 0x10) == 0x10);
        file.setPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION, 
            (attr.permissions & 0x08) == 0x08);
        file.setPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION, 
            (attr.permissions & 0x04) == 0x04);
        file.setPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION, 
            (attr.permissions & 0x02) == 0x02);
        file.setPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION, 
            (attr.permissions & 0x01) == 0x01);
        // uid and gid are stored as decimal text, with no lookup of user or group names.
        file.setUser("" + attr.uid);
        file.setGroup("" + attr.gid);
    }

}
