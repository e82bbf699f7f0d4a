/*
 * SyncHostStub: a stand-in for the desktop sync host that the app syncs folders with over Wi-Fi.
 * The real host program is not to be had; this one is written from the app's client code alone
 * (WiFiSyncClient, RequestBuilder, WifiSocketClient, ByteReader, ObjectSerializer, DirSyncInfo,
 * FileSyncInfo, HostInfo, Commands, HostDiscovery) and does the real work on the disk of this
 * machine. It serves one folder on 127.0.0.1, a thread a connection, and sends no datagram: the
 * app reaches it as a manually added host (127.0.0.1 and its port).
 *
 *   java com.valrezo.hoststub.SyncHostStub <folder> <port> [password]   (port 0 = any free port)
 *
 * Host paths: the served folder is the virtual root "/<folder name>". Every path the stand-in
 * sends lies under it and uses '/' (it announces itself as a Mac host, so the app builds paths
 * with '/'); every path it receives must lie under it, and maps into the served folder only.
 */
package com.valrezo.hoststub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SyncHostStub {
    // Command bytes: the ordinals of the app's Commands enum.
    static final int IDENTIFY = 14, PASSWORD_REQUIRED = 16, START_SYNC = 17, DEFAULT_FOLDER = 18,
            PARENT_FOLDER = 19, PATH_EXISTS = 20, FOLDER_INFO = 21, FOLDERS = 22, FILES = 23,
            ALL_FILES = 24, DOWNLOAD = 26, UPLOAD = 27, CREATE_DIRS = 28, DELETE_FILES = 29,
            DELETE_FOLDERS = 30, RENAME = 31, FREE_SPACE = 32, FINISH_SYNC = 33;
    /** The salt the app hashes host passwords with (SyncSettings sets Md5Hasher.salt). */
    public static final String SALT = "YOUR_SALT_HERE";
    /** The announced version: the lowest one HostInfo.validate accepts from a host. */
    public static final String VERSION = "1.0.1";
    static final String MAC_PREFIX = "CheetahSync4Mac ";
    /** Suffix of a file still being uploaded; such files are kept out of every listing. */
    static final String PARTIAL = ".Cheetah";
    /** The client's request buffer size: no request can be longer. */
    static final int MAX_PAYLOAD = 1024 * 6000;
    /** FileKind ordinals by extension, as the app's FileKind and SyncFileHelper list them. */
    static final String[] KINDS = { "7z gz pkg rar tar zip zipx",
            "aac aif aiff au flac iff mid m4a m4p mp3 mpa ogg wav wma",
            "c class cpp cs dtd h java m pl py vb vbs",
            "csv doc docx log pdf pps ppt pptx rtf txt wps xls xlsx xml", "png gif bmp psd", "",
            "jpg jpeg tif tiff", "3gp m4v avi mpg",
            "asp aspx cgi css htm html js jsp php rss shtml xhtml" };
    static final int KIND_OTHER = 5;

    private final Path folder;
    private final String root;
    private final String hashedPassword;
    private final String doubleHashedPassword;
    private final int requestedPort;
    private final String hostName = "SyncHostStub";
    private final String userName = System.getProperty("user.name", "user").replace(":", "");
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private Thread acceptor;
    public boolean verbose = false;

    /** Serves folder on 127.0.0.1:port (0 = any free port); password is the plain host password. */
    public SyncHostStub(File folder, int port, String password) {
        this.folder = folder.toPath().toAbsolutePath().normalize();
        Path name = this.folder.getFileName();
        this.root = "/" + (name == null ? "host" : name.toString());
        this.requestedPort = port;
        this.hashedPassword = md5Hex((SALT + password).getBytes(StandardCharsets.UTF_8));
        this.doubleHashedPassword = md5Hex(hashedPassword.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: SyncHostStub <folder> <port> [password]");
            System.exit(2);
        }
        SyncHostStub stub = new SyncHostStub(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : "Password");
        stub.verbose = true;
        stub.start();
        System.out.println("Serving " + stub.folder + " as " + stub.root + " on 127.0.0.1:" + stub.getPort());
        stub.acceptor.join();
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        acceptor = new Thread(this::acceptLoop, "SyncHostStub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the port and every open connection; the port is closed when this returns. */
    public synchronized void stop() {
        try {
            if (server != null)
                server.close();
            if (acceptor != null)
                acceptor.join(5000); // the close completes as the blocked accept returns
        } catch (IOException | InterruptedException e) {
            log("stop: " + e);
        }
        for (Socket s : openSockets)
            closeQuietly(s);
    }

    /** The bound TCP port. */
    public int getPort() {
        return server.getLocalPort();
    }

    /** The host path of the served folder, e.g. "/share". */
    public String getRootPath() {
        return root;
    }

    /** The announcement string IdentifyHost answers, in the form HostInfo parses. */
    public String getAnnouncement() {
        return MAC_PREFIX + VERSION + ":" + hostName + ":" + userName + ":127.0.0.1:" + getPort() + ":"
                + doubleHashedPassword;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                openSockets.add(s);
                Thread t = new Thread(() -> serve(s), "SyncHostStub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed())
                    log("accept: " + e);
            }
        }
    }

    // One connection: requests until the client closes it (the app sends one a connection, and
    // its address probe closes without sending anything). An error ends the connection.
    private void serve(Socket socket) {
        try {
            Connection c = new Connection(socket);
            while (c.next()) {
            }
        } catch (Exception e) {
            log("connection: " + e);
        } finally {
            openSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    private class Connection {
        final InputStream in;
        final OutputStream out;
        int command;
        boolean headSent;

        Connection(Socket s) throws IOException {
            in = new BufferedInputStream(s.getInputStream());
            out = new BufferedOutputStream(s.getOutputStream());
        }

        /** Reads and answers one request; false when the connection is to be closed. */
        boolean next() throws IOException {
            command = in.read();
            if (command < 0)
                return false;
            long length = readLong(in);
            if (length < 0 || length > MAX_PAYLOAD)
                throw new IOException("bad request length " + length);
            Request r = new Request(readFully(in, (int) length));
            String password;
            try {
                password = r.string();
            } catch (RuntimeException e) {
                password = null;
            }
            if (command != IDENTIFY && !hashedPassword.equals(password)) {
                log(command + ": wrong password");
                out.write(PASSWORD_REQUIRED);
                out.flush();
                return false;
            }
            headSent = false;
            try {
                answer(r);
                out.flush();
                log(command + ": ok");
                return true;
            } catch (Exception e) {
                log(command + ": " + e);
                if (!headSent) {
                    head(1, e.getMessage() == null ? e.toString() : e.getMessage());
                    out.flush();
                }
                return false;
            }
        }

        void head(int code, String message) throws IOException {
            Buffer b = new Buffer();
            b.write(command);
            b.write(code);
            b.string(message);
            b.writeTo(out);
            headSent = true;
        }

        /** The OK head, the data length, then the body. */
        void ok(Buffer body) throws IOException {
            head(0, "");
            writeLong(out, Math.max(1, body.size()));
            body.writeTo(out);
        }

        void answer(Request r) throws Exception {
            Buffer body = new Buffer();
            switch (command) {
                case IDENTIFY:
                    body.string(getAnnouncement());
                    break;
                case START_SYNC:
                case FINISH_SYNC:
                    head(0, ""); // these two replies carry no data length
                    return;
                case DEFAULT_FOLDER:
                    body.string(root);
                    break;
                case PARENT_FOLDER: {
                    Path p = resolve(r.string());
                    body.string(hostPathOf(p.equals(folder) ? p : p.getParent()));
                    break;
                }
                case PATH_EXISTS: {
                    Path p;
                    try {
                        p = resolve(r.string());
                    } catch (IOException e) {
                        p = null; // a path outside the served folder does not exist here
                    }
                    body.bool(p != null && Files.exists(p));
                    break;
                }
                case FOLDER_INFO: {
                    Path p = directory(r.string());
                    body.record(dirRecord(p, hostPathOf(p), children(p, false).size()));
                    break;
                }
                case FOLDERS: {
                    List<Path> dirs = children(directory(r.string()), true);
                    body.writeLong(dirs.size());
                    for (Path d : dirs)
                        body.record(dirRecord(d, hostPathOf(d), children(d, false).size()));
                    break;
                }
                case FILES: {
                    List<Path> files = children(directory(r.string()), false);
                    body.writeLong(files.size());
                    for (Path f : files)
                        body.record(fileRecord(f, hostPathOf(f), md5Hex(f)));
                    break;
                }
                case ALL_FILES: {
                    Path p = directory(r.string());
                    walk(p, r.bool(), body);
                    body.record(dirRecord(null, "", 0)); // the empty path ends the list
                    break;
                }
                case CREATE_DIRS: {
                    boolean ok = true;
                    while (r.more()) {
                        Path p = resolve(r.string());
                        try {
                            Files.createDirectories(p);
                        } catch (IOException e) {
                            ok = false;
                        }
                    }
                    body.bool(ok);
                    break;
                }
                case DELETE_FILES: {
                    boolean ok = true;
                    while (r.more()) {
                        Path p = resolve(r.string());
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            ok = false;
                        }
                    }
                    body.bool(ok);
                    break;
                }
                case DELETE_FOLDERS: {
                    boolean ok = true;
                    while (r.more()) {
                        Path p = resolve(r.string());
                        ok &= !p.equals(folder) && deleteTree(p);
                    }
                    body.bool(ok);
                    break;
                }
                case RENAME: {
                    boolean ok = true;
                    while (r.more()) {
                        Path from = resolve(r.string()), to = resolve(r.string());
                        ok &= rename(from, to);
                    }
                    body.bool(ok);
                    break;
                }
                case FREE_SPACE:
                    resolve(r.string());
                    body.writeLong(Files.getFileStore(folder).getUsableSpace());
                    break;
                case DOWNLOAD:
                    download(r);
                    return;
                case UPLOAD:
                    upload(r);
                    return;
                default:
                    throw new IOException("unsupported command " + command);
            }
            ok(body);
        }

        // Requests (path, offset) pairs and a closing byte; answers each file's record, its path
        // as asked, then its bytes from the offset, in the order asked.
        void download(Request r) throws Exception {
            List<String> paths = new ArrayList<>();
            List<Long> offsets = new ArrayList<>();
            while (r.remaining() > 1) {
                paths.add(r.string());
                offsets.add(r.readLong());
            }
            List<Path> files = new ArrayList<>();
            List<byte[]> records = new ArrayList<>();
            long total = 0;
            for (int i = 0; i < paths.size(); i++) {
                Path f = resolve(paths.get(i));
                if (!Files.isRegularFile(f))
                    throw new IOException("no such file: " + paths.get(i));
                files.add(f);
                records.add(fileRecord(f, paths.get(i), ""));
                total += 8 + records.get(i).length + Math.max(0, Files.size(f) - offsets.get(i));
            }
            head(0, "");
            writeLong(out, Math.max(1, total));
            byte[] buffer = new byte[65536];
            for (int i = 0; i < files.size(); i++) {
                writeLong(out, records.get(i).length);
                out.write(records.get(i));
                long offset = Math.max(0, offsets.get(i));
                long left = Math.max(0, Files.size(files.get(i)) - offset);
                try (InputStream is = Files.newInputStream(files.get(i))) {
                    is.skipNBytes(Math.min(offset, Files.size(files.get(i))));
                    while (left > 0) {
                        int n = is.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0)
                            throw new EOFException("file shrank: " + paths.get(i));
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                }
            }
        }

        // Requests a flag, then (path, size, modified seconds) records; answers the offset of
        // each file (the length of a partial copy kept from an earlier try), then takes each
        // file's remaining bytes, puts it in place with its time and acknowledges the count.
        void upload(Request r) throws Exception {
            r.bool(); // sent as false; its meaning is not given by the client
            List<Path> targets = new ArrayList<>();
            List<Long> sizes = new ArrayList<>(), times = new ArrayList<>(), offsets = new ArrayList<>();
            while (r.more()) {
                Path p = resolve(r.string());
                if (p.equals(folder) || Files.isDirectory(p))
                    throw new IOException("not a file path: " + hostPathOf(p));
                targets.add(p);
                sizes.add(r.readLong());
                times.add(r.readLong());
            }
            head(0, "");
            writeLong(out, Math.max(1, 8L * targets.size()));
            for (int i = 0; i < targets.size(); i++) {
                Path partial = partialOf(targets.get(i));
                long offset = Files.isRegularFile(partial) && Files.size(partial) <= sizes.get(i)
                        ? Files.size(partial) : 0;
                offsets.add(offset);
                writeLong(out, offset);
            }
            out.flush();
            byte[] buffer = new byte[65536];
            for (int i = 0; i < targets.size(); i++) {
                Path target = targets.get(i), partial = partialOf(target);
                Files.createDirectories(target.getParent());
                long count = 0, left = sizes.get(i) - offsets.get(i);
                try (FileOutputStream os = new FileOutputStream(partial.toFile(), offsets.get(i) > 0)) {
                    while (left > 0) {
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0)
                            throw new EOFException("upload ended early: " + hostPathOf(target));
                        os.write(buffer, 0, n);
                        left -= n;
                        count += n;
                    }
                    os.getFD().sync();
                }
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                Files.setLastModifiedTime(target, FileTime.from(times.get(i), TimeUnit.SECONDS));
                writeLong(out, count);
                out.flush();
            }
        }
    }

    // ---- the served folder ----

    /** Maps a host path under the virtual root into the served folder; refuses any other. */
    Path resolve(String hostPath) throws IOException {
        String normalized = hostPath.replace('\\', '/').replaceAll("/+", "/");
        if (!normalized.equals(root) && !normalized.startsWith(root + "/"))
            throw new IOException("path is not under " + root + ": " + hostPath);
        Path p = folder;
        for (String segment : normalized.substring(root.length()).split("/")) {
            if (segment.equals(".."))
                throw new IOException("path leaves " + root + ": " + hostPath);
            if (!segment.isEmpty() && !segment.equals("."))
                p = p.resolve(segment);
        }
        return p;
    }

    Path directory(String hostPath) throws IOException {
        Path p = resolve(hostPath);
        if (!Files.isDirectory(p))
            throw new IOException("folder not found: " + hostPath);
        return p;
    }

    /** The host path of a path inside the served folder: no trailing '/'. */
    String hostPathOf(Path p) {
        String relative = folder.relativize(p).toString().replace(File.separatorChar, '/');
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    String nameOf(Path p) {
        return p.equals(folder) ? root.substring(1) : p.getFileName().toString();
    }

    String parentOf(Path p) {
        return hostPathOf(p.equals(folder) ? p : p.getParent());
    }

    /** Subfolders (symbolic links to folders left out) or regular files, partial uploads left out. */
    static List<Path> children(Path dir, boolean folders) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(c -> folders ? Files.isDirectory(c, LinkOption.NOFOLLOW_LINKS)
                    : Files.isRegularFile(c) && !c.getFileName().toString().endsWith(PARTIAL))
                    .sorted(Comparator.comparing(c -> c.getFileName().toString()))
                    .collect(Collectors.toList());
        }
    }

    /** The folder first, then its files, then each subfolder the same way (parents first). */
    void walk(Path dir, boolean withMd5, Buffer body) throws Exception {
        List<Path> files = children(dir, false);
        body.record(dirRecord(dir, hostPathOf(dir), files.size()));
        for (Path f : files)
            body.record(fileRecord(f, hostPathOf(f), withMd5 ? md5Hex(f) : ""));
        for (Path d : children(dir, true))
            walk(d, withMd5, body);
    }

    /** DirSyncInfo's wire layout; a null dir gives the list's empty end record. */
    byte[] dirRecord(Path dir, String hostPath, int fileCount) throws IOException {
        Buffer b = new Buffer();
        b.string(hostPath);
        b.string(dir == null ? "" : parentOf(dir));
        b.string(dir == null ? "" : nameOf(dir));
        b.writeLong(0); // transferred
        b.writeLong(dir == null ? 0 : Files.getLastModifiedTime(dir).to(TimeUnit.SECONDS));
        b.bool(dir != null && Files.isSymbolicLink(dir));
        b.bool(false); // pending
        b.bool(false); // conflict
        b.bool(dir != null && !dir.equals(folder) && Files.isHidden(dir));
        b.bool(dir != null && !Files.isWritable(dir));
        b.bool(false); // checked
        b.writeLong(fileCount);
        return b.toByteArray();
    }

    /** FileSyncInfo's wire layout; note carries the content's MD5 (always in FILES, when asked for in ALL_FILES). */
    byte[] fileRecord(Path f, String hostPath, String note) throws IOException {
        String name = f.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        Buffer b = new Buffer();
        b.string(hostPath);
        b.string(parentOf(f));
        b.string(name);
        b.string(ext);
        b.write(kindOf(ext));
        b.writeLong(Files.size(f));
        b.writeLong(0); // transferred
        b.writeLong(Files.getLastModifiedTime(f).to(TimeUnit.SECONDS));
        b.bool(Files.isSymbolicLink(f));
        b.bool(false); // pending
        b.bool(false); // conflict
        b.bool(Files.isHidden(f));
        b.bool(!Files.isWritable(f));
        b.bool(false); // checked
        b.string(note);
        return b.toByteArray();
    }

    static int kindOf(String ext) {
        String padded = " " + ext.toLowerCase() + " ";
        for (int i = 0; i < KINDS.length; i++)
            if (!ext.isEmpty() && (" " + KINDS[i] + " ").contains(padded))
                return i;
        return KIND_OTHER;
    }

    static Path partialOf(Path target) {
        return target.resolveSibling(target.getFileName() + PARTIAL);
    }

    static boolean deleteTree(Path p) {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS))
            return true;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.delete(q);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** No overwrite; a rename already done (source gone, target there) counts as done. */
    static boolean rename(Path from, Path to) {
        if (!Files.exists(from, LinkOption.NOFOLLOW_LINKS))
            return Files.exists(to, LinkOption.NOFOLLOW_LINKS);
        if (Files.exists(to, LinkOption.NOFOLLOW_LINKS))
            return false;
        try {
            Files.createDirectories(to.getParent());
            Files.move(from, to);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- wire encodings: i64 little-endian, bool one byte, string = i64 byte length + UTF-8 ----

    /** A request's payload, read field by field. */
    static class Request {
        private final byte[] data;
        private int position;

        Request(byte[] data) {
            this.data = data;
        }

        int remaining() {
            return data.length - position;
        }

        boolean more() {
            return remaining() > 0;
        }

        long readLong() {
            if (remaining() < 8)
                throw new IllegalArgumentException("request too short");
            long v = 0;
            for (int i = 7; i >= 0; i--)
                v = (v << 8) | (data[position + i] & 0xff);
            position += 8;
            return v;
        }

        boolean bool() {
            if (remaining() < 1)
                throw new IllegalArgumentException("request too short");
            return data[position++] != 0;
        }

        String string() {
            long n = readLong();
            if (n < 0 || n > remaining())
                throw new IllegalArgumentException("bad string length " + n);
            String s = new String(data, position, (int) n, StandardCharsets.UTF_8);
            position += (int) n;
            return s;
        }
    }

    /** A reply body or record being built. */
    static class Buffer extends ByteArrayOutputStream {
        void writeLong(long v) {
            for (int i = 0; i < 8; i++)
                write((int) (v >>> (8 * i)));
        }

        void bool(boolean b) {
            write(b ? 1 : 0);
        }

        void string(String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeLong(bytes.length);
            write(bytes, 0, bytes.length);
        }

        void record(byte[] record) {
            writeLong(record.length);
            write(record, 0, record.length);
        }
    }

    static void writeLong(OutputStream out, long v) throws IOException {
        Buffer b = new Buffer();
        b.writeLong(v);
        b.writeTo(out);
    }

    static long readLong(InputStream in) throws IOException {
        return new Request(readFully(in, 8)).readLong();
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length != n)
            throw new EOFException("connection closed mid-request");
        return b;
    }

    static String md5Hex(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[65536];
        try (InputStream is = Files.newInputStream(file)) {
            for (int n; (n = is.read(buffer)) > 0;)
                md.update(buffer, 0, n);
        }
        return toHex(md.digest());
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void log(String message) {
        if (verbose)
            System.err.println("[SyncHostStub] " + message);
    }
}
