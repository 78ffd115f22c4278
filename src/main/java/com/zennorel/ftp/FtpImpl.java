/*
 * Implements the connection on Apache Commons Net. connect() builds either a plain FTPClient or an
 * FTPSClient, then applies encoding and timeouts, connects, reads the FEAT list, logs in, and sets
 * the data mode and file type. isConnected() runs connect() again when a NOOP fails. Most
 * operations pass straight to the client. put and get both go through copyStreams, which probes
 * the remote file with SIZE and MDTM, settles what to do with an existing copy (possibly by asking
 * the user), then pumps bytes while a helper thread posts progress to the caller's Handler.
 * abort() only sets a flag that copyStreams polls.
 */
package com.zennorel.ftp;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zennorel.AbstractFileChooser;
import com.zennorel.Login;
import com.zennorel.R;
import com.zennorel.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCommand;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.KeyManagerUtils;

public class FtpImpl extends Ftp {

    /**
     * Features from this server's FEAT reply, kept by each instance.
     */
    private boolean sizeSupported = false;
    /**
     * Set from the FEAT reply. clntSupported and utf8Supported decide whether CLNT and OPTS UTF8
     * ON are sent after login.
     */
    private boolean clntSupported = false;
    private boolean utf8Supported = false;
    private boolean mdtmSupported = false;
    private boolean mlstSupported = false;

    /**
     * Replaced on every connect(), so listeners, encoding, mode and file type are reapplied there
     * each time.
     */
    private FTPClient ftp;
    private String user;
    private String pass;
    private String host;
    private int port;
    /**
     * Written by abort() from another thread and polled during a transfer, hence volatile.
     * copyStreams clears it at the start of each file.
     */
    private volatile boolean aborted;
    private boolean passive;
    private boolean binary;
    /**
     * Bytes of the current file done so far, starting at the resume offset; the stats thread reads
     * it.
     */
    private long total;
    /**
     * Bytes moved in this run only, excluding any resume offset, so the rate and ETA reflect real
     * throughput.
     */
    private long sessionTotal;
    private String charset;
    /**
     * null selects plain FTP. Any other value makes an FTPSClient and is passed as its
     * implicit-TLS flag.
     */
    private Boolean implicit;
    // Kept for the new client that each connect() makes.
    private final List<ProtocolCommandListener> commandListeners
            = new ArrayList<ProtocolCommandListener>(2);


    /**
     * Stores the settings and connects at once, so a constructed instance is already logged in.
     * Any failure from connect() propagates out of the constructor.
     */
    public FtpImpl(String host, final String user, final String pass,
                   final int port, final Boolean implicit, final boolean passive,
                   final boolean binary, final String charset) throws Exception {

        this.host = host;
        this.user = user;
        this.pass = pass;
        this.port = port;
        this.implicit = implicit;
        this.passive = passive;
        this.binary = binary;
        this.charset = charset;

        connect();
    }

    /**
     * Order matters here. Encoding and timeouts are set before connecting, FEAT is read before
     * login, and UTF-8 negotiation, data mode and file type come after login.
     */
    private void connect() throws Exception {

        if (this.implicit == null) {
            ftp = new FTPClient();
        } else {
            final FTPSClient ftps = new FTPSClient(implicit);
            // Loads the bundled raw keystore as BKS through the BC provider and gives the FTPS
            // client a key manager built from it.
            final KeyStore keyStore = KeyStore.getInstance("BKS", "BC");
            final InputStream keyStream =
                    Login.APP_CONTEXT.getResources().openRawResource(R.raw.store);
            final char[] keyPwd = "password".toCharArray();
            keyStore.load(keyStream, keyPwd);
            keyStream.close();
            ftps.setKeyManager(KeyManagerUtils.createClientKeyManager(keyStore,
                    "foo", "password"));
            ftp = ftps;
        }
        // A new client starts without listeners, so those registered earlier are attached again.
        for (ProtocolCommandListener l : commandListeners) {
            ftp.addProtocolCommandListener(l);
        }

        // An empty value or "auto" starts as UTF-8. "auto" may fall back to the platform default
        // after login if the server lacks UTF8.
        if (charset.equals("")
                || charset.equalsIgnoreCase("auto")) {
            ftp.setControlEncoding("UTF-8");
        } else if (charset.equalsIgnoreCase("default")) {
            ftp.setControlEncoding(Charset.defaultCharset().name());
        } else {
            ftp.setControlEncoding(charset);
        }

        ftp.setListHiddenFiles(Login.SHOW_HIDDEN);
        // The Login timeout values are multiplied by 1000, so they are read as seconds and passed
        // on as milliseconds.
        ftp.setConnectTimeout(Login.SOCKET_CONNECTION_TIMEOUT * 1000);
        ftp.setDefaultTimeout(Login.SOCKET_READ_TIMEOUT * 1000);

        try {
            ftp.connect(this.host, this.port);

            // PBSZ 0 is sent before PROT, which selects the data channel: C for clear, P for
            // protected.
            if (ftp instanceof FTPSClient) {
                ((FTPSClient) ftp).execPBSZ(0);

                // With TRY_CLEAR_FIRST set, a clear channel is tried first, and P is used if that
                // exchange throws SSLException.
                if (Login.TRY_CLEAR_FIRST) {
                    try {
                        ((FTPSClient) ftp).execPROT("C");
                    } catch (SSLException se) {
                        // fall back to a private data channel
                        ((FTPSClient) ftp).execPROT("P");
                    }
                } else {
                    ((FTPSClient) ftp).execPROT("P");
                }
            }

            ftp.setDataTimeout(Login.SOCKET_READ_TIMEOUT * 1000);

        } catch (final SocketTimeoutException e) {
            throw e;
        } catch (final UnknownHostException e) {
            throw e;
        }

        // Checks the reply code left by connect. A non-2xx code closes the connection and fails
        // before any login attempt.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            close();
            throw new IOException("FTP server refused connection.");
        }

        if (FTPReply.isPositiveCompletion(ftp.sendCommand("FEAT"))) {
            // The multi-line FEAT reply is split into lines. Each line is trimmed and compared
            // without regard to case, so " SIZE" sets sizeSupported.
            final String [] features = ftp.getReplyString().split("\\r?\\n");
            for (final String s : features) {
                if (s.trim().equalsIgnoreCase("size")) {
                    sizeSupported = true;
                } else if (s.trim().equalsIgnoreCase("utf8")) {
                    utf8Supported = true;
                } else if (s.trim().equalsIgnoreCase("clnt")) {
                    clntSupported = true;
                } else if (s.trim().equalsIgnoreCase("mdtm")) {
                    mdtmSupported = true;
                } else if (s.trim().toLowerCase().startsWith("mlst")) {
                    mlstSupported = true;
                }
            }
        }

        // A rejected login closes the connection and throws FtpInvalidUserException, which callers
        // must catch apart from IOException.
        if (!ftp.login(this.user, this.pass)) {
            close();
            throw new FtpInvalidUserException("Invalid username or password.");
        }

        if (charset.equalsIgnoreCase("UTF-8")
                || charset.equalsIgnoreCase("auto")) {
            if (clntSupported) {
                ftp.sendCommand("CLNT " + user);
            }

            if (utf8Supported) {
                ftp.sendCommand("OPTS UTF8 ON");
            } else if (charset.equalsIgnoreCase("auto")) {
                ftp.setControlEncoding(Charset.defaultCharset().name());
            }
        }

        if (passive) {
            ftp.enterLocalPassiveMode();
        } else {
            ftp.enterLocalActiveMode();
        }

        ftp.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
    }

    @Override
    public boolean changeRemoteDirectory(final String dir) throws IOException {
        return ftp.changeWorkingDirectory(dir);
    }

    @Override
    public String getWorkingDirectory() throws IOException {
        return ftp.printWorkingDirectory();
    }

    @Override
    public boolean put(final File file, final File localDir, final String remoteDir,
                       final Handler progressHandler) throws IOException {
        // Only file's name is used, resolved against localDir. Its length is the transfer size, so
        // an empty file returns true at once in copyStreams.
        return copyStreams(false, file.getName(), localDir,
                remoteDir, progressHandler, file.length());
    }

    @Override
    public boolean get(final FTPFile file, final File localDir, final String remoteDir,
                       final Handler progressHandler) throws IOException {

        // For a link, the target is looked up and its size copied into file, so the transfer size
        // and progress follow the target rather than the link entry.
        if (file.isSymbolicLink()) {
            if (file.getLink() == null) {
                throw new FtpTransferInitiationException("Could not get link destination info.");
            }

            final FTPFile realFile = stat(file.getLink());

            if (realFile != null && realFile.isFile()) {
                file.setSize(realFile.getSize());
            } else {
                throw new FtpTransferInitiationException("Could not get linked file.");
            }
        }

        // Rejects a remote name that would resolve outside localDir, such as one containing "../",
        // before any local file is opened.
        if (!isInsideDirectory(localDir, new File(localDir, file.getName()))) {
            throw new FtpTransferInitiationException("Invalid remote file name.");
        }

        return copyStreams(true, file.getName(), localDir,
                remoteDir, progressHandler, file.getSize());
    }

    /**
     * Compares canonical paths, which resolves "." and "..". Example: dir /sdcard/dl and target
     * /sdcard/dl/../x give /sdcard/x, which does not start with /sdcard/dl/, so the result is
     * false. A null dir means the current working directory.
     */
    private static boolean isInsideDirectory(final File dir, final File target)
            throws IOException {
        final File baseDir = dir != null ? dir : new File("").getAbsoluteFile();
        final String base = baseDir.getCanonicalPath();
        final String path = target.getCanonicalPath();
        // The separator is appended so that /sdcard/dl does not match a sibling such as
        // /sdcard/dl2/x by prefix.
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Moves one file between localDir and remoteDir in the direction given by get. It returns true
     * when the transfer completes or is skipped and false on abort; failures throw.
     * transferFileSize drives the progress and ETA figures.
     */
    private boolean copyStreams(final boolean get, final String file,
                                final File localDir, final String remoteDir,
                                final Handler progressHandler, final long transferFileSize)
            throws IOException {

        // A zero size returns true before any stream is opened, so no empty file is created on
        // either side.
        if (transferFileSize == 0) {
            return true;
        }

        aborted = false;
        File localFile = new File(localDir, file);
        // Example: remoteDir "/" gives "/a.txt", while "/pub" gives "/pub/a.txt".
        final String remotePath =
                remoteDir + (remoteDir.equals("/") ? "" : "/");
        String remoteFile = remotePath + file;
        long remoteFileSize = 0;
        long offset = 0;
        long remoteModTime = 0;

        Login.FileExistAction feAction = Login.FE_ACTION;

        // do this for get and put
        if (feAction != Login.FileExistAction.OVERWRITE) {
            if (FTPReply.isPositiveCompletion(ftp.sendCommand("SIZE " + remoteFile))) {
                try {
                    // Takes the reply's second token, for example 1234 from "213 1234".
                    remoteFileSize = Long.parseLong(ftp.getReplyString().split("\\s+")[1]);
                } catch (Exception e) {
                    // no op
                }
            }

            if (FTPReply.isPositiveCompletion(ftp.sendCommand("MDTM " + remoteFile))) {
                try {
                    final String rs = ftp.getReplyString().split("\\s+")[1];
                    // MDTM replies in UTC (RFC 3659).
                    final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    remoteModTime = df.parse(rs).getTime();
                } catch (Exception e) {
                    // no op
                }
            }
        }

        // An abort during the probes stops here, before any data connection is opened.
        if (aborted) {
            progressHandler.sendMessage(progressHandler.obtainMessage(
                    AbstractFileChooser.MESSAGE_PROGRESS_ABORT_SUCCESS));
            return false;
        }

        final OutputStream out;
        final InputStream in;

        if (get) {
            // An empty local file counts as absent, so it is simply overwritten.
            final boolean localExists = localFile.exists() && localFile.length() > 0;
            // Both SIZE and MDTM must have produced a value. Otherwise the download proceeds as if
            // the local file were new.
            final boolean remoteInfoExists = remoteFileSize > 0 && remoteModTime > 0;

            boolean append = false;

            // determine how to deal with overwrite issues
            if (localExists && remoteInfoExists) {

                // ASK is resolved once per file. The dialog excludes ASK, so the answer is handled
                // by the rules below.
                if (feAction == Login.FileExistAction.ASK) {
                    feAction = getFileExistAction(progressHandler);
                }

                // Download resume rules: a local copy older than the remote one is fully replaced;
                // a shorter one continues from its length; otherwise the file is skipped. Example:
                // a local file of 400 bytes with a remote file of 1000 bytes sets REST 400 and
                // opens the local file in append mode.
                if (feAction == Login.FileExistAction.RESUME) {
                    if (localFile.lastModified() < remoteModTime) {
                        feAction = Login.FileExistAction.OVERWRITE;
                    } else if (localFile.length() < remoteFileSize) {
                        offset = localFile.length();
                        ftp.setRestartOffset(offset);
                        append = true;
                    } else {
                        feAction = Login.FileExistAction.SKIP;
                    }
                }

                if (feAction == Login.FileExistAction.RENAME) {
                    int index = 0;
                    final File parent = localFile.getParentFile();
                    final String base = Utils.getBasename(localFile.getName());
                    final String ext = Utils.getExtension(localFile.getName());
                    // Adds a counter until the name is free. If Utils gives "a" and "txt", this
                    // tries a_1.txt, then a_2.txt, and so on.
                    while (localFile.exists()) {
                        localFile = new File(parent, base + "_" + ++index + (ext.equals("") ? "" : "." + ext));
                    }
                } else if (!shouldOverwrite(feAction,
                        remoteFileSize, localFile.length(),
                        remoteModTime, localFile.lastModified())) {
                    // A skip is reported, and still counts as success.
                    progressHandler.sendMessage(
                            progressHandler.obtainMessage(
                                    AbstractFileChooser.MESSAGE_PROGRESS_TRANSFER_SKIPPED));
                    return true;
                }
            }

            // The local file is opened, and so truncated, only once the server has accepted.
            in = ftp.retrieveFileStream(remoteFile);
            try {
                // A null stream means the server refused the file. out stays null, and the
                // reply-code check below raises the failure.
                out = in == null ? null : new FileOutputStream(localFile, append);
            } catch (final IOException e) {
                closeStreams(in, null);
                // Finishes the pending command so the control connection can take the next command
                // before the error propagates.
                ftp.completePendingCommand();
                throw e;
            }
        } else {
            final boolean remoteInfoExists = remoteFileSize > 0 && remoteModTime > 0;

            // determine how to deal with overwrite issues
            if (remoteInfoExists) {

                if (feAction == Login.FileExistAction.ASK) {
                    feAction = getFileExistAction(progressHandler);
                }

                if (feAction == Login.FileExistAction.RESUME) {
                    // Upload resume mirrors the download rules: a newer local file overwrites, a
                    // longer one resumes from the remote size, and anything else is skipped.
                    // Example: a remote size of 400 with a local size of 1000 sends REST 400 and
                    // skips the first 400 local bytes.
                    if (localFile.lastModified() > remoteModTime) {
                        feAction = Login.FileExistAction.OVERWRITE;
                    } else if (localFile.length() > remoteFileSize) {
                        ftp.setRestartOffset(offset = remoteFileSize);
                    } else {
                        feAction = Login.FileExistAction.SKIP;
                    }
                }

                if (feAction == Login.FileExistAction.RENAME) {
                    int index = 0;
                    String base, ext;
                    // Sends SIZE on candidate names until the server reports none, for example
                    // a.txt, then a_1.txt, then a_2.txt.
                    while (FTPReply.isPositiveCompletion(
                            ftp.sendCommand("SIZE " + remoteFile))) {
                        base = Utils.getBasename(file);
                        ext = Utils.getExtension(file);
                        remoteFile = remotePath + base + "_" + (++index) +
                                (ext.equals("") ? "" : "." + ext);
                    }
                } else if (!shouldOverwrite(feAction,
                        localFile.length(), remoteFileSize,
                        localFile.lastModified(), remoteModTime)) {
                    progressHandler.sendMessage(
                            progressHandler.obtainMessage(
                                    AbstractFileChooser.MESSAGE_PROGRESS_TRANSFER_SKIPPED));
                    return true;
                }
            }

            in = new FileInputStream(localFile);

            if (offset > 0) {
                // Moves the local stream past the bytes the server already holds, to match the
                // REST offset.
                in.skip(offset);
            }

            out = ftp.storeFileStream(remoteFile);
        }

        // This is the reply to the retrieve or store command that opened the stream.
        int rc = ftp.getReplyCode();

        // A 1xx or 3xx reply means the data transfer has begun. Any other reply closes whatever
        // opened and throws.
        if (FTPReply.isPositivePreliminary(rc)
                || FTPReply.isPositiveIntermediate(rc)) {

            final byte[] buf = new byte[Login.BUFFER_SIZE];
            int bytesRead = -1;
            total = offset;
            sessionTotal = 0L;
            final long start = SystemClock.uptimeMillis();

            // Every 500 ms this thread posts bytes done, rate, size, ETA and elapsed time.
            // Example: after 2 s with 1048576 bytes moved and no offset, the rate is
            // 1048576/1024/2 = 512 KiB/s.
            final Thread statsThread = new Thread("Stats") {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(500L);
                        } catch (final InterruptedException e) {
                            Log.i("foo", "Stats thread interrupted.");
                            return;
                        }

                        final float seconds = (SystemClock.uptimeMillis() - start) / 1000.0F;
                        final double kbps = sessionTotal / 1024.0D / seconds;

                        final Message msg = progressHandler.obtainMessage(
                                AbstractFileChooser.MESSAGE_PROGRESS_UPDATE);
                        msg.getData().putLong("bytesRead", total);
                        msg.getData().putDouble("kbps", kbps);
                        msg.getData().putLong("filesize", transferFileSize);

                        // Remaining time is seconds per byte times the bytes left. Continuing the
                        // example with a 4194304-byte file: 2/1048576 × 3145728 = 6 s. It stays 0
                        // until the first bytes arrive.
                        final long eta = sessionTotal == 0 ? 0 :
                                (long) ((seconds / sessionTotal) * (transferFileSize - total));
                        msg.getData().putLong("eta", eta);

                        msg.getData().putLong("elapsed", (long) seconds);

                        // An interrupt that lands while the message is being built stops the
                        // thread before it posts.
                        if (isInterrupted()) {
                            return;
                        }

                        progressHandler.sendMessage(msg);
                    }
                }
            };
            statsThread.start();

            try {
                while ((bytesRead = in.read(buf)) != -1) {
                    out.write(buf, 0, bytesRead);
                    total += bytesRead;
                    sessionTotal += bytesRead;

                    // The flag is checked after each buffer is written. On abort the streams are
                    // closed, the stats thread is stopped, the reply is consumed, and
                    // ABORT_SUCCESS is sent.
                    if (aborted) {
                        closeStreams(in, out);
                        statsThread.interrupt();
                        ftp.completePendingCommand();

                        progressHandler.sendMessage(progressHandler.obtainMessage(
                                AbstractFileChooser.MESSAGE_PROGRESS_ABORT_SUCCESS));
                        return false;
                    }
                }
            } catch (final IOException e) {
                // On a read or write failure the stats thread is stopped before the exception
                // propagates.
                closeStreams(in, out);
                statsThread.interrupt();
                throw e;
            }

            closeStreams(in, out);
            statsThread.interrupt();

            // A last update with the final byte count is sent, because the periodic ticks may have
            // stopped short of the end.
            final Message msg = progressHandler.obtainMessage(
                    AbstractFileChooser.MESSAGE_PROGRESS_UPDATE);
            msg.getData().putLong("bytesRead", total);
            msg.getData().putLong("filesize", transferFileSize);
            msg.getData().putLong("eta", 0);
            msg.getData().putLong("elapsed", (SystemClock.uptimeMillis() - start) / 1000);
            progressHandler.sendMessage(msg);

            // The streams are closed first, then this reads the server's final reply; only a
            // positive one makes the transfer succeed.
            if (!ftp.completePendingCommand()) {
                throw new IOException("Failed to complete transfer command.");
            }

            return true;

        } else {
            closeStreams(in, out);
            throw new FtpTransferInitiationException("File transfer initiation failed.");
        }
    }

    @Override
    public FTPFile[] listFiles() throws IOException {
        return ftp.listFiles();
    }

    @Override
    public FTPFile[] listFiles(final String pathname)
            throws IOException {
        return ftp.listFiles(pathname);
    }

    @Override
    public FTPFile stat(final String parent, final FTPFile file)
            throws IOException {
        // Lists the full path and returns its first entry, or null when the listing is empty.
        final FTPFile[] files =
                listFiles(Utils.getFullPath(parent, file.getName()));

        return files.length > 0 ? files[0] : null;
    }

    @Override
    public String getAddress() {
        return "ftp://" + host + ":" + port;
    }

    /**
     * Same lookup by a plain path, used by get to resolve link targets.
     */
    public FTPFile stat(final String path) throws IOException {
        final FTPFile[] files = listFiles(path);
        return files.length > 0 ? files[0] : null;
    }

    @Override
    public boolean rename(final String from, final String to)
            throws IOException {
        return ftp.rename(from, to);
    }

    @Override
    public boolean removeDirectory(final String pathname)
            throws IOException {
        return ftp.removeDirectory(pathname);
    }

    @Override
    public boolean setPermissions(final String parent, final FTPFile file,
                                  final String perms) throws IOException {

        final String path = Utils.getFullPath(parent, file.getName());

        // Sends, for example, "SITE CHMOD 755 /pub/a.txt"; only a 2xx reply counts as success.
        final int reply = ftp.sendCommand(FTPCommand.SITE, "CHMOD " + perms + " " + path);
        return FTPReply.isPositiveCompletion(reply);
    }

    @Override
    public boolean deleteFile(final String pathname)
            throws IOException {
        return ftp.deleteFile(pathname);
    }

    @Override
    public boolean makeDirectory(final String name)
            throws IOException {
        return ftp.makeDirectory(name);
    }

    @Override
    public void addProtocolCommandListener(final ProtocolCommandListener l) {
        // The listener is also stored so that connect() can attach it to each new client.
        commandListeners.add(l);
        ftp.addProtocolCommandListener(l);
    }

    /**
     * Either stream may be null, for example after a refused retrieve. Each close is tried
     * separately, and any exception, including NullPointerException, is ignored.
     */
    private void closeStreams(final InputStream in, final OutputStream out) {
        try {
            in.close();
        } catch (final Exception e) {
            // no op
        }
        try {
            out.close();
        } catch (final Exception e) {
            // no op
        }
    }

    @Override
    public void abort() {
        // Only sets the flag. A running transfer notices it after its current buffer.
        aborted = true;
    }

    @Override
    public boolean isConnected() {
        return isConnected(null);
    }

    @Override
    public boolean isConnected(final String startPath) {
        // A failed or throwing NOOP triggers a full close and reconnect, and connect() also
        // replays the listeners.
        boolean connected = false;

        try {
            connected = ftp.sendNoOp();
        } catch (final Exception e) {
            // no op
        }

        if (!connected) {
            try {
                close();
                connect();
                connected = true;

                if (startPath != null) {
                    // The result of this call is ignored, so the connection reports as connected
                    // even when startPath cannot be entered.
                    ftp.changeWorkingDirectory(startPath);
                }
            } catch (final Exception e) {
                connected = false;
            }
        }

        return connected;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the connection when the object is collected, in case close() was never called.
        close();
    }

    @Override
    public void close() {
        try {
            // Logout and disconnect are tried separately, so disconnect still runs when logout
            // fails on a dead link.
            ftp.logout();
        } catch (final Exception e) {
            // no op
        }

        try {
            ftp.disconnect();
        } catch (final Exception e) {
            // no op
        }
    }
}
