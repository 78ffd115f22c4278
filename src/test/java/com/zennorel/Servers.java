/*
 * Starts loopback FTP, FTPS and SFTP servers for the tests and registers each in a shared list so
 * that stopAll can shut them all down. ftp and sftp each bind port 0, then return an anonymous
 * Server whose constructor adds it to that list; drop cuts the open sessions and stop shuts the
 * server down. The FTP servers append every command line to COMMANDS through an ftplet, and the
 * SFTP server sleeps on each chunk it reads or writes. stopAll closes Login.FTP first, then stops
 * each server and empties both lists.
 */
package com.zennorel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Real FTP, FTPS and SFTP servers for the tests, on 127.0.0.1 only. They move data at about
 * 1 MB/s, so that a transfer of a few MB runs long enough to be cancelled.
 */
final class Servers {
    static final String USER = "me";
    static final String PASSWORD = "secret";
    /** The client key that the SFTP server accepts (PEM, as ssh-keygen -m PEM writes it). */
    static final File KEY = new File("target/test-classes/id_rsa");
    /** The command lines that the FTP servers received. */
    static final List<String> COMMANDS = new CopyOnWriteArrayList<>();

    /**
     * Filled only by the Server constructor, so every server that ftp or sftp returns stays here
     * until stopAll stops it and clears the list.
     */
    private static final List<Server> running = new ArrayList<>();

    /** A running server. */
    abstract static class Server {
        /**
         * Both factories ask for port 0, so this is the free port the system picked, read back
         * after the server started.
         */
        final int port;

        /**
         * Registering here means no subclass can be made without stopAll later reaching it.
         */
        Server(int port) {
            this.port = port;
            running.add(this);
        }

        /** Drops the open sessions; the server goes on. */
        abstract void drop() throws Exception;

        /**
         * Ends the server itself; stopAll calls it for each registered server.
         */
        abstract void stop() throws Exception;
    }

    private Servers() {
    }

    /** Starts FTP: plain when implicit is null, else FTPS with implicit or explicit TLS. */
    static Server ftp(File home, Boolean implicit) throws Exception {
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not clash.
        listenerFactory.setPort(0);
        if (implicit != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(new File("target/test-classes/server.jks"));
            ssl.setKeystorePassword("password");
            listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
            // True makes clients start TLS on connect; false keeps a plain connection that a
            // client upgrades with AUTH.
            listenerFactory.setImplicitSsl(implicit);
        }
        // The listener is kept so its bound port and active sessions can be read after the server
        // starts.
        Listener listener = listenerFactory.createListener();
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener);

        Map<String, Ftplet> ftplets = new HashMap<>();
        // Runs before each command and records its full request line; returning DEFAULT lets the
        // command run normally.
        ftplets.put("log", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                COMMANDS.add(request.getRequestLine());
                return FtpletResult.DEFAULT;
            }
        });
        factory.setFtplets(ftplets);

        // FtpServer hands "SITE X" to the command named SITE_X; this one sets POSIX permissions.
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("SITE_CHMOD", (session, context, request) -> {
            // For "SITE CHMOD 754 my file" the argument is "CHMOD 754 my file"; the limit of 3
            // keeps spaces in the name, so args[1] is the mode and args[2] the path.
            String[] args = request.getArgument().split(" ", 3);
            // Resolves the path through the session's file view, so it is relative to the user's
            // home or current folder.
            File file = (File) session.getFileSystemView().getFile(args[2]).getPhysicalFile();
            StringBuilder rwx = new StringBuilder();
            // Each octal digit becomes three characters: 754 gives rwx, r-x, r--, that is
            // "rwxr-xr--"; fromString needs exactly nine, so the mode must have three digits.
            for (char digit : args[1].toCharArray()) {
                int bits = digit - '0';
                rwx.append((bits & 4) != 0 ? 'r' : '-').append((bits & 2) != 0 ? 'w' : '-').append((bits & 1) != 0 ? 'x' : '-');
            }
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(rwx.toString()));
            session.write(new DefaultFtpReply(200, "SITE CHMOD command successful."));
        });
        factory.setCommandFactory(commands.createCommandFactory());

        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // Write permission allows uploads, deletes and renames; the rate cap of 1 << 20, that is
        // 1048576 bytes per second, applies to both downloads and uploads.
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new TransferRatePermission(1 << 20, 1 << 20)));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return new Server(listener.getPort()) {
            void drop() {
                // Closes every session on the listener at once; the listener keeps accepting new
                // connections.
                for (FtpIoSession session : listener.getActiveSessions())
                    session.closeNow();
            }

            void stop() {
                server.stop();
            }
        };
    }

    /** Starts SFTP on root, with the RSA host key kept in hostKey (made when missing). */
    static Server sftp(File root, File hostKey) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // Reads the host key from hostKey, or generates one and writes it there when the file is
        // missing, so runs reuse the same key.
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(hostKey.toPath());
        hostKeys.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        sshd.setKeyPairProvider(hostKeys);
        // The client speaks only SHA-1 key exchange and ssh-rsa host keys.
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Arrays.asList(BuiltinDHFactories.dhgex, BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1),
                ServerBuilder.DH2KEX));
        // Only ssh-rsa signatures are offered, matching the RSA host key set above.
        sshd.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsa));
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // Prompts for the password and checks the answer with the password authenticator above.
        sshd.setKeyboardInteractiveAuthenticator(new DefaultKeyboardInteractiveAuthenticator());
        // Takes the first key pair found in KEY; an empty file makes next() throw.
        KeyPair client = new FileKeyPairProvider(Paths.get(KEY.getAbsolutePath())).loadKeys(null).iterator().next();
        // Accepts only USER presenting the public half of that key.
        sshd.setPublickeyAuthenticator((user, key, session) ->
                USER.equals(user) && KeyUtils.compareKeys(client.getPublic(), key));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        // Both callbacks run before each chunk moves, so the sleep in slow paces every read and
        // write.
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void reading(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
                    byte[] data, int dataOffset, int dataLen) throws java.io.IOException {
                slow(dataLen);
            }

            @Override
            public void writing(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
                    byte[] data, int dataOffset, int dataLen) throws java.io.IOException {
                slow(dataLen);
            }
        });
        sshd.setSubsystemFactories(Arrays.asList(sftp));
        // Maps the session's file system onto root, so clients see root as "/".
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        return new Server(sshd.getPort()) {
            void drop() throws Exception {
                // Closing with true drops each session at once instead of waiting for pending
                // writes.
                for (Session session : sshd.getActiveSessions())
                    session.close(true);
            }

            void stop() throws Exception {
                sshd.stop(true);
            }
        };
    }

    /** About 1 MB/s. */
    private static void slow(int bytes) throws java.io.InterruptedIOException {
        try {
            // Sleeps one millisecond per 1024 bytes: a 32768-byte chunk waits 32 ms, about 1 MB
            // per second; chunks under 1024 bytes do not wait.
            Thread.sleep(bytes >> 10);
        } catch (InterruptedException e) {
            // Turns the interrupt into an IOException subtype, which the SFTP callbacks are
            // allowed to throw.
            throw new java.io.InterruptedIOException();
        }
    }

    static void stopAll() throws Exception {
        // Closed while its server still answers; else FtpImpl's finalizer may later send QUIT, and
        // a chooser of this test logs it during another test.
        if (Login.FTP != null)
            Login.FTP.close();
        // Stops servers in start order; an exception here leaves the rest running and the list
        // uncleared.
        for (Server server : running)
            server.stop();
        running.clear();
        // Clearing both lists lets the next test start with no servers and an empty command log.
        COMMANDS.clear();
    }
}
