// Stand-in for the payment terminal (a device) that the library talks to. It is NOT part of the library:
// the tests run it on loopback (TCP, TLS, raw-HTTP text) or as the peer of the USB/Bluetooth/serial stand-ins.
// Frame layouts follow the library's own packers/unpackers (PaymentPacker, ManagePacker/ManageUnpacker,
// BatchPacker/BatchResponseUnpacker, ReportPacker/ReportUnpacker, CustomizeForm*, Multiple*, Payload*, Proxy).
// It serves every command that a request of the library packs: each reply is computed from the request and from what
// the terminal holds, and carries the fields that the library reads for that command; what a person supplies at a real
// terminal (signature, card, typed text, bar code) comes from setters that the run calls. A request that lacks what
// the command needs, or whose input no one supplied, gets 100003. Only a command that no request of the library packs gets 100001. Only a frame that
// arrives while a request is pending is read as a cancel; other bytes are recorded and ignored.
package terminal;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Payment-terminal simulator.
 * <p>Text forms used in this class: a frame "body" is the text between STX and ETX (exclusive), e.g.
 * {@code "T00\u001c1.54\u001c01\u001c100..."} or, for a packet of a multi-packet request,
 * {@code "1\u001cM00\u001c1.62..."}. {@link #received()} returns the bodies of what arrived, in order
 * (anything that was not an STX..ETX frame, such as the library's blank cancel frame, is kept as its raw text).
 * Result codes: "000000" success, "100001" a command it does not serve / blank or malformed frame, "100002" aborted
 * by a cancel frame, "100003" invalid request data (e.g. missing amount, unknown original transaction or file) or no
 * input where a person supplies it (no card at the reader, no signature drawn, no bar code shown).
 */
public class TerminalSimulator implements Closeable {
    public static final char STX = 2, ETX = 3, EOT = 4, ACK = 6, NAK = 0x15, FS = 0x1C, GS = 0x1D, US = 0x1F;
    public static final String OK = "000000", UNKNOWN = "100001", ABORTED = "100002", INVALID = "100003";
    static final String VER = "1.62";
    static final int PACKET_SIZE = 3000;
    static final String[] EDC_NAMES = {"ALL", "CREDIT", "DEBIT", "EBT", "GIFT", "LOYALTY", "CASH", "CHECK"};
    // Request command of each tender, in the order of the report groups (credit, debit, ebt, gift, loyalty, cash, check).
    static final String[] TENDER_CMDS = {"T00", "T02", "T04", "T06", "T08", "T10", "T12"};
    static final int[] EDC_OF_TENDER = {1, 2, 3, 4, 5, 6, 7};
    // Number of '='-separated totals per tender group, as ReportUnpacker reads them.
    static final int[] GROUP_WIDTH = {12, 4, 8, 22, 16, 6, 6};
    // Position (count index; amount is +1) of sale/return/auth/postauth/forced/void per group, -1: not reported.
    static final int[][] GROUP_POS = {
            {0, 4, 6, 8, 2, 10}, {0, 2, -1, -1, -1, -1}, {0, 2, -1, -1, -1, 6}, {0, 12, 2, 4, 14, 20},
            {0, 6, -1, -1, 8, 14}, {0, 2, -1, -1, -1, 4}, {0, -1, -1, -1, -1, 4}};

    /** One approved payment kept for batch totals and reports, or a refused one kept for the failed report. */
    static final class Txn {
        int tender; String transType, amount, refNum = "", authCode = "", hostRef = "", trace = "", batch = "", ecrRef, invNum,
                timestamp, account, pan, ecrTransId;
        String result; // host information of a refused payment
        boolean voided;
        int kind() { // 0 sale, 1 return, 2 auth, 3 postauth, 4 forced
            switch (transType) { case "02": return 1; case "03": return 2; case "04": return 3; case "05": return 4; default: return 0; }
        }
    }

    private final List<String> received = new CopyOnWriteArrayList<>();
    // the open batch, the closed batches, payments stored while the host was down (SAF), refused payments
    private final List<Txn> txns = new ArrayList<>(), closedBatches = new ArrayList<>(), saf = new ArrayList<>(), failed = new ArrayList<>();
    private final Map<String, String> vars = new HashMap<>(), formVars = new HashMap<>(), blocks = new HashMap<>(), tlvs = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Closeable> servers = new CopyOnWriteArrayList<>();
    private final StringBuilder httpPending = new StringBuilder();
    private int seq = 0, batchNo = 1;
    private volatile long replyDelayMs = 0;
    private volatile int[] statuses = new int[0];
    private volatile boolean closed;
    private volatile String protocol = "OLD", pjPacketSize = "4096";
    private volatile String[] inlineProxy;
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private byte[] uploaded;
    private final Map<String, String[]> tokens = new LinkedHashMap<>(); // token -> {token SN, account, expiry}
    private final String[] safParams = Collections.nCopies(11, "").toArray(new String[0]); // as A54 set them
    private volatile String signature, typedText;
    private volatile String[] card, barcode;
    private volatile boolean hostOnline = true;
    private String lastClose = "";
    private long ksnCounter = 1;

    // ------------------------------------------------------------------ options / inspection
    /** A35 status frames sent (each alone, about 300 ms apart) before every payment (Txx) reply. */
    public void setStatusReports(int... s) { statuses = s == null ? new int[0] : s.clone(); }
    /** Wait this long before replying; a frame arriving meanwhile is a cancel (reply code 100002), other bytes are ignored. */
    public void setReplyDelayMs(long ms) { replyDelayMs = ms; }
    /** Bodies (text between STX and ETX, no LRC; the JSON of a PJ request) of every frame received, in order. */
    public List<String> received() { return new ArrayList<>(received); }
    /** What the I01 reply names: "PJ" (the JSON protocol, read as such by ProtocolInitUnpacker) or "OLD", and the packet size. */
    public void setProtocol(String type, int packetSize) { protocol = type; pjPacketSize = String.valueOf(packetSize); }
    /**
     * Before each payment (Txx) reply on a cable link, play the terminal's side of a relay to host:port: P00 (ACKed, then
     * EOT), P02 with hexData, P04 for as many bytes, P06; the POS's P01/P03/P05/P07 land in {@link #received()}.
     */
    public void setInlineProxy(String host, int port, String hexData) { inlineProxy = new String[]{host, String.valueOf(port), hexData}; }
    /** The file put together from the chunks (A18 or PJ UploadResourceFile) of the last upload that ended (flag "0"), or null. */
    public synchronized byte[] uploadedFile() { return uploaded == null ? null : uploaded.clone(); }
    /** Puts a file on the terminal, where CheckFile (A38) finds it by name. */
    public synchronized void putFile(String name, byte[] data) { files.put(name, data.clone()); }

    // What a person does at the terminal, which a real terminal reads from its pad, reader, keys or camera.
    /** The signature the customer draws (kept as the text given), which DOSIGNATURE (A20) and GETSIGNATURE (A08) read. */
    public void setSignature(String data) { signature = data; }
    /**
     * The card at the reader: entry mode ("0" keyed, "1" swiped, "2" tapped, "3" scanned, "4" inserted), account and
     * expiry (MMYY). INPUTACCOUNT (A30), CARDINSERTDETECTION (A64) and TOKENADMINISTRATIVE (A66) read it; REMOVECARD
     * (A44) takes it away.
     */
    public void setCard(String entryMode, String pan, String expiry) { card = new String[]{entryMode, pan, expiry}; }
    /** The text the customer types at INPUTTEXT's (A36) prompt; without it the request's default value stands. */
    public void setTypedText(String text) { typedText = text; }
    /** The bar code shown to the camera that A70 reads. */
    public void setScannedBarcode(String type, String data) { barcode = new String[]{type, data}; }
    /** While the host is down, approved payments wait in the store-and-forward (SAF) store instead of the batch. */
    public void setHostOnline(boolean online) { hostOnline = online; }

    // ------------------------------------------------------------------ servers
    public int startTcp() throws IOException { return serve(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), false); }
    public int startTls(SSLContext ctx) throws IOException { return serve(tlsServer(ctx), false); }
    public int startHttp() throws IOException { return serve(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), true); }
    public int startHttps(SSLContext ctx) throws IOException { return serve(tlsServer(ctx), true); }

    private static ServerSocket tlsServer(SSLContext ctx) throws IOException {
        return ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    private int serve(ServerSocket ss, boolean http) {
        servers.add(ss);
        Thread t = new Thread(() -> {
            while (!closed) {
                try {
                    Socket s = ss.accept();
                    servers.add(s);
                    Thread c = new Thread(() -> {
                        try (Socket sock = s) {
                            Link l = new Link(sock.getInputStream(), sock.getOutputStream(), sock);
                            if (http) serveHttp(l); else serveStream(l, false);
                        } catch (IOException ignored) {
                        } finally { servers.remove(s); }
                    }, "terminal-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { return; }
            }
        }, "terminal-accept");
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** Cable link (USB / Bluetooth / serial stand-ins): runs until the input stream ends. */
    public void serveCable(InputStream in, OutputStream out) throws IOException { serveStream(new Link(in, out, null), true); }

    public Thread startCable(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> { try { serveCable(in, out); } catch (IOException ignored) { } }, "terminal-cable");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void close() {
        closed = true;
        for (Closeable c : servers) try { c.close(); } catch (IOException ignored) { }
        servers.clear();
    }

    // ------------------------------------------------------------------ byte link
    /** A byte stream with read timeouts (socket timeout, or polling available() on plain streams). */
    static final class Link {
        final InputStream in; final OutputStream out; final Socket sock;
        Link(InputStream in, OutputStream out, Socket sock) { this.in = in; this.out = out; this.sock = sock; }

        /** Next byte, -1 at end of stream, -2 on timeout (timeoutMs <= 0: wait for ever). */
        int read(long timeoutMs) throws IOException {
            if (sock != null) {
                sock.setSoTimeout(timeoutMs <= 0 ? 0 : (int) Math.max(1, timeoutMs));
                try { return in.read(); } catch (SocketTimeoutException e) { return -2; }
            }
            if (timeoutMs <= 0) return in.read();
            long end = System.currentTimeMillis() + timeoutMs;
            while (in.available() <= 0) {
                if (System.currentTimeMillis() >= end) return -2;
                try { Thread.sleep(5); } catch (InterruptedException e) { throw new InterruptedIOException(); }
            }
            return in.read();
        }

        void write(byte[] b) throws IOException { out.write(b); out.flush(); }
        void write(int b) throws IOException { out.write(b); out.flush(); }
    }

    /** Result of reading one unit from the link. */
    static final class Unit {
        String body;      // frame body when an STX..ETX LRC frame was read
        boolean lrcOk;
        String raw;       // text of something that was not a frame (e.g. the blank cancel frame)
        String pjIndex;   // packet index when a PJ frame was read (body holds its JSON)
    }

    /** Reads one frame (STX..ETX+LRC); bytes before STX are returned as raw text once the line goes quiet. */
    static Unit readUnit(Link l, long firstTimeoutMs) throws IOException {
        ByteArrayOutputStream junk = new ByteArrayOutputStream(), buf = new ByteArrayOutputStream();
        int b = l.read(firstTimeoutMs);
        if (b < 0) return b == -1 ? null : new Unit();
        while (b != STX) {
            junk.write(b);
            if (junk.size() == 2 && junk.toString(StandardCharsets.ISO_8859_1).equals("PJ")) return readPj(l);
            b = l.read(150);
            if (b == -1) return null;
            if (b == -2) { Unit u = new Unit(); u.raw = junk.toString(StandardCharsets.UTF_8); return u; }
        }
        while (true) {
            b = l.read(5000);
            if (b < 0) return null;
            if (b == ETX) break;
            buf.write(b);
        }
        int lrc = l.read(5000);
        if (lrc < 0) return null;
        byte[] body = buf.toByteArray();
        Unit u = new Unit();
        u.body = new String(body, StandardCharsets.UTF_8);
        u.lrcOk = (byte) lrc == (byte) (lrc(body) ^ ETX); // LRC covers the ETX too
        return u;
    }

    /** The rest of a bare PJ frame after "PJ": "015", 6-digit body length, 3-digit index, flag, body. */
    static Unit readPj(Link l) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (int b; head.size() < 13; head.write(b)) if ((b = l.read(5000)) < 0) return null;
        String h = head.toString(StandardCharsets.ISO_8859_1);
        if (!h.matches("015[0-9]{9}.")) { Unit u = new Unit(); u.raw = "PJ" + h; return u; }
        for (int b, n = Integer.parseInt(h.substring(3, 9)); body.size() < n; body.write(b)) if ((b = l.read(5000)) < 0) return null;
        Unit u = new Unit();
        u.pjIndex = h.substring(9, 12);
        u.body = body.toString(StandardCharsets.UTF_8);
        return u;
    }

    /** A bare PJ frame: "PJ015", body length, index, flag "0", body (an ACK is the one-byte body 0x06). */
    static byte[] pjFrame(String index, String body) {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        return ("PJ015" + String.format("%06d", b.length) + index + "0" + body).getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ socket / cable session
    private void serveStream(Link l, boolean cable) throws IOException {
        StringBuilder pending = new StringBuilder();
        int packets = 0;
        while (!closed) {
            Unit u = readUnit(l, 0);
            if (u == null) return;
            if (u.pjIndex != null) { // PJ frame (bare, on TCP): the POS's ACK/EOT has a one-byte body
                if (u.body.length() <= 1) continue;
                received.add(u.body);
                l.write(pjFrame(u.pjIndex, String.valueOf(ACK)));
                l.write(pjFrame(u.pjIndex, processJson(u.body)));
                continue;
            }
            if (u.body == null) {
                if (u.raw == null || u.raw.chars().allMatch(c -> c == ACK || c == EOT || c == NAK)) continue;
                received.add(u.raw); // not a frame (e.g. the blank cancel / log-upload literal): error reply
                l.write(ACK);
                sendAcked(l, frame("0" + FS + process("")));
                if (cable) l.write(EOT);
                continue;
            }
            if (!u.lrcOk) { l.write(NAK); continue; }
            received.add(u.body);
            l.write(ACK);
            String body = u.body;
            if (isPacket(body)) {
                pending.append(body.substring(2));
                packets++;
                if (body.charAt(0) == '1') continue;
                body = pending.toString();
                pending.setLength(0);
            }
            boolean multi = packets > 1;
            packets = 0;
            if (cable && inlineProxy != null && body.startsWith("T")) relay(l, inlineProxy);
            List<String> reply = prepare(l, body, multi, cable, false);
            for (String p : reply) {
                if (!sendAcked(l, frame(p))) break;
            }
            if (cable) l.write(EOT);
        }
    }

    /** Sends one frame and waits for the POS's ACK; resends on NAK (at most 3 sends). */
    private boolean sendAcked(Link l, byte[] frame) throws IOException {
        for (int attempt = 0; attempt < 3; attempt++) {
            l.write(frame);
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                int b = l.read(end - System.currentTimeMillis());
                if (b == ACK) return true;
                if (b == NAK) break;
                if (b == -1) return false;
            }
            if (System.currentTimeMillis() >= end) return false;
        }
        return false;
    }

    static boolean isPacket(String body) {
        return body.length() >= 2 && (body.charAt(0) == '0' || body.charAt(0) == '1') && body.charAt(1) == FS;
    }

    /**
     * Status frames, reply delay (with cancel detection), then the reply split into packets.
     * Returns packet bodies (each starting with the flag and FS).
     */
    private List<String> prepare(Link l, String body, boolean multi, boolean cable, boolean http) throws IOException {
        boolean cancelled = false;
        if (body.startsWith("T")) {
            for (int s : statuses) {
                String a35 = "0" + FS + "A35" + FS + VER + FS + OK + FS + "STATUS REPORT" + FS + s;
                if (http) l.write(httpResponse(frame(a35))); else l.write(frame(a35));
                if (waitForCancel(l, 300)) { cancelled = true; break; }
            }
        }
        if (!cancelled && replyDelayMs > 0) cancelled = waitForCancel(l, replyDelayMs);
        // A cancelled request is not carried out (no sale is stored).
        String reply = cancelled ? error(nextCmd(command(body)), ABORTED, "ABORTED") : process(body);
        List<String> out = new ArrayList<>();
        int size = http ? Integer.MAX_VALUE : multi ? Math.min(PACKET_SIZE, Math.max(1, (reply.length() + 1) / 2)) : PACKET_SIZE;
        for (int i = 0; i < reply.length(); i += size) {
            boolean last = i + size >= reply.length();
            out.add((last ? "0" : "1") + FS + reply.substring(i, Math.min(reply.length(), i + size)));
        }
        return out;
    }

    /**
     * Waits up to ms; a frame from the POS meanwhile (STX..ETX with a good LRC) means "cancel". Other bytes, such as the
     * library's blank cancel frame (its checksum byte alone), are recorded in received() and ignored.
     */
    private boolean waitForCancel(Link l, long ms) throws IOException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Unit u = readUnit(l, Math.max(1, end - System.currentTimeMillis()));
            if (u == null) return false;
            if (u.body == null && u.raw == null) continue; // nothing arrived yet
            received.add(u.body != null ? u.body : u.raw);
            if (u.body != null && u.lrcOk) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ raw HTTP text
    private void serveHttp(Link l) throws IOException {
        ByteArrayOutputStream acc = new ByteArrayOutputStream();
        byte[] frame = null;
        long idleSince = System.currentTimeMillis();
        while (frame == null) {
            int b = l.read(50);
            if (b == -1) break;
            if (b >= 0) {
                acc.write(b);
                idleSince = System.currentTimeMillis();
                String t = acc.toString(StandardCharsets.ISO_8859_1);
                if (t.startsWith("POST /POSLinkJSON ") && t.endsWith("\r\n\r\n")) { servePost(l, t); return; }
                frame = httpFrame(t);
                continue;
            }
            if (acc.size() > 0 && System.currentTimeMillis() - idleSince > 1000) break;
            if (acc.size() == 0 && System.currentTimeMillis() - idleSince > 30000) return;
        }
        String text = acc.toString(StandardCharsets.ISO_8859_1);
        if (text.startsWith("POST ") || text.startsWith("PUT ")) { // JSON protocol is served on /POSLinkJSON only
            l.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        String body;
        if (frame == null || frame[frame.length - 1] != lrc(Arrays.copyOfRange(frame, 1, frame.length - 1))) {
            received.add(text);
            body = "";
        } else {
            body = new String(frame, 1, frame.length - 3, StandardCharsets.UTF_8);
            received.add(body);
        }
        boolean multi = false;
        if (isPacket(body)) {
            synchronized (httpPending) {
                httpPending.append(body.substring(2));
                if (body.charAt(0) == '1') {
                    String cmd = command(httpPending.toString());
                    l.write(httpResponse(frame("0" + FS + nextCmd(cmd) + FS + VER + FS + OK + FS + "PACKET RECEIVED")));
                    return;
                }
                body = httpPending.toString();
                httpPending.setLength(0);
                multi = true;
            }
        }
        for (String p : prepare(l, body, multi, false, true)) l.write(httpResponse(frame(p)));
    }

    /** PJ over HTTP: the JSON request of "POST /POSLinkJSON" (Content-Length bytes) answered with 200 and the JSON reply. */
    private void servePost(Link l, String head) throws IOException {
        Matcher m = Pattern.compile("(?i)\r\ncontent-length:\\s*([0-9]+)").matcher(head);
        int n = m.find() ? Integer.parseInt(m.group(1)) : 0;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; body.size() < n; body.write(b)) if ((b = l.read(5000)) < 0) return;
        String json = body.toString(StandardCharsets.UTF_8);
        received.add(json);
        byte[] reply = processJson(json).getBytes(StandardCharsets.UTF_8);
        l.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        l.write(reply);
    }

    /** The frame inside "http://ip:port?BASE64" (or "GET /?BASE64 HTTP/1.1"), or null while it is incomplete. */
    static byte[] httpFrame(String text) {
        int q = text.indexOf('?');
        if (q < 0) return null;
        String b64 = text.substring(q + 1).split("[\\s]", 2)[0];
        if (b64.length() % 4 != 0) return null;
        try {
            byte[] f = Base64.getDecoder().decode(b64);
            return f.length >= 3 && f[0] == STX && f[f.length - 2] == ETX ? f : null;
        } catch (IllegalArgumentException e) { return null; }
    }

    static byte[] httpResponse(byte[] frame) {
        byte[] head = ("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + frame.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = Arrays.copyOf(head, head.length + frame.length);
        System.arraycopy(frame, 0, all, head.length, frame.length);
        return all;
    }

    // ------------------------------------------------------------------ frames
    public static byte lrc(byte[] b) { byte x = 0; for (byte v : b) x ^= v; return x; }

    /** STX + body + ETX + LRC (body in UTF-8; LRC = XOR of the bytes after STX, ETX included). */
    public static byte[] frame(String body) {
        byte[] b = (body + ETX).getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[b.length + 2];
        f[0] = STX;
        System.arraycopy(b, 0, f, 1, b.length);
        f[f.length - 1] = lrc(b);
        return f;
    }

    /**
     * Answers one request without any link (for the AIDL / Messenger stand-ins): takes a full frame text
     * (STX..ETX LRC, or just the body) and returns the full reply frame text, LRC as one ISO-8859-1 char.
     */
    public String handleFrame(String frameText) {
        String body = frameText;
        if (body.startsWith(String.valueOf(STX))) body = body.substring(1);
        int e = body.lastIndexOf(ETX);
        if (e >= 0) body = body.substring(0, e);
        received.add(body);
        if (isPacket(body)) body = body.substring(2);
        return new String(frame("0" + FS + process(body)), StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------ command logic
    static String command(String body) {
        String c = body.split(String.valueOf(FS), 2)[0];
        return c.matches("[A-Z][0-9]{2}") ? c : "";
    }

    static String nextCmd(String cmd) {
        if (cmd.isEmpty()) return "ERR";
        return cmd.charAt(0) + String.format("%02d", (Integer.parseInt(cmd.substring(1)) + 1) % 100);
    }

    static String error(String rspCmd, String code, String txt) { return rspCmd + FS + VER + FS + code + FS + txt; }

    static String join(char sep, String... parts) { return String.join(String.valueOf(sep), parts); }

    static String f(String[] a, int i) { return i < a.length ? a[i] : ""; }

    /** Reply body (without the leading flag) for a complete request body. */
    public synchronized String process(String body) {
        String cmd = command(body);
        String[] fl = body.split(String.valueOf(FS), -1);
        if (cmd.isEmpty() || Integer.parseInt(cmd.substring(1)) % 2 != 0) return error(nextCmd(cmd), UNKNOWN, "UNKNOWN COMMAND");
        String r = nextCmd(cmd), ver = fl.length > 1 && !fl[1].isEmpty() ? fl[1] : VER;
        String head = r + FS + ver + FS + OK + FS + "OK";
        switch (cmd.charAt(0)) {
            case 'T': return payment(cmd, fl, r, ver);
            case 'A': return manage(cmd, fl, head, r, ver);
            case 'B': return batch(cmd, fl, head, r);
            case 'R': return report(cmd, fl, head, r, ver);
            case 'D': return form(cmd, fl, head, r);
            case 'M': return cmd.equals("M00") ? multiple(fl, head) : error(r, UNKNOWN, "UNKNOWN COMMAND");
            case 'X': return cmd.equals("X00") ? head + FS + f(fl, 2) : error(r, UNKNOWN, "UNKNOWN COMMAND");
            case 'I': return cmd.equals("I00") ? head + FS + protocol + FS + pjPacketSize : error(r, UNKNOWN, "UNKNOWN COMMAND");
            default: return error(r, UNKNOWN, "UNKNOWN COMMAND");
        }
    }

    /**
     * PJ protocol: {"version","request":[{"command","properties":{..}}]} answered with {"version","response":[{"command",
     * "properties":{"responseCode","responseMessage"}}]}. UploadResourceFile chunks (offset, flag, base64 data) go to chunk().
     */
    public synchronized String processJson(String json) {
        String command = "", code = OK, msg = "OK";
        try {
            JsonObject req = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("request").get(0).getAsJsonObject();
            command = req.get("command").getAsString();
            JsonObject p = req.getAsJsonObject("properties");
            if (!command.equals("UploadResourceFile")) { code = UNKNOWN; msg = "UNKNOWN COMMAND"; }
            else {
                msg = chunk(p.get("offset").getAsString(), p.get("data").getAsString(), p.get("flag").getAsString());
                if (msg == null) msg = "OK"; else code = INVALID;
            }
        } catch (RuntimeException e) { code = INVALID; msg = "INVALID REQUEST"; }
        JsonObject status = new JsonObject(), item = new JsonObject(), reply = new JsonObject();
        status.addProperty("responseCode", code);
        status.addProperty("responseMessage", msg);
        item.addProperty("command", command);
        item.add("properties", status);
        JsonArray list = new JsonArray();
        list.add(item);
        reply.addProperty("version", VER);
        reply.add("response", list);
        return reply.toString();
    }

    /**
     * T01..T15: [cmd, ver, ResultCode, ResultTxt, HostInformation, TransType, AmountInformation,
     * AccountInformation, TraceInformation, AVS, Commercial, MOTO/eCommerce, Additional(ExtData)].
     * HostInformation = HostResponse US HostMessage US AuthCode US HostRefNum US TraceNumber US BatchNumber;
     * Amount = ApprovedAmount US AmountDue US Tip US CashBack US MerchantFee US Tax US Balance1 US Balance2;
     * Account = Account US EntryMode US ExpDate US EBTType US VoucherNum US NewAccount US CardType US CardHolder
     * US CVResponse US CVMessage US CardPresent; Trace = RefNum US ECRRefNum US Timestamp US InvNum.
     * (Sub-field orders are the ones ReportUnpacker reads for a transaction record.)
     */
    private String payment(String cmd, String[] fl, String r, String ver) {
        int tender = Arrays.asList(TENDER_CMDS).indexOf(cmd);
        if (tender < 0 && !cmd.equals("T14")) return error(r, UNKNOWN, "UNKNOWN COMMAND");
        String transType = f(fl, 2);
        String[] amounts = f(fl, 3).split(String.valueOf(US), -1);
        boolean noAccount = cmd.equals("T10") || cmd.equals("T14");
        String[] account = noAccount ? new String[0] : f(fl, 4).split(String.valueOf(US), -1);
        String[] trace = f(fl, noAccount ? 4 : 5).split(String.valueOf(US), -1);
        String amount = amounts[0], origRef = f(trace, 3), acct = f(account, 0);
        if (!transType.matches("[0-9]{2}")) return error(r, INVALID, "INVALID TRANS TYPE");
        Txn t = new Txn();
        t.tender = Math.max(tender, 0);
        t.transType = transType;
        t.pan = acct;
        t.account = acct.length() >= 4 ? acct.substring(acct.length() - 4) : noAccount ? "" : "0000";
        t.ecrRef = f(trace, 0);
        t.invNum = f(trace, 1);
        t.ecrTransId = f(trace, 5);
        t.timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Txn orig = null;
        String refused = null, balance = "";
        if (transType.equals("16") || transType.equals("04") || transType.equals("06") && !origRef.isEmpty()) {
            for (Txn o : txns) if (o.refNum.equals(origRef) && !o.voided) orig = o;
            if (orig == null && !(transType.equals("04") && origRef.isEmpty())) refused = "ORIGINAL TRANSACTION NOT FOUND";
            else if (amount.isEmpty() && orig != null) amount = orig.amount;
        }
        // Unlike a real terminal, which asks the host, the balance here is summed from the
        // payments this class holds, so an account never used here reads 0.
        if (transType.equals("23")) { // balance inquiry: no amount; the balance of the account from the transactions held
            if (acct.isEmpty()) refused = "ACCOUNT REQUIRED";
            else balance = String.valueOf(balance(acct));
        } else if (refused == null && !amount.matches("[0-9]{1,12}")) refused = "AMOUNT REQUIRED";
        t.amount = amount;
        if (refused != null) { // kept for the failed report
            t.result = join(US, INVALID, refused, "", "", "", String.valueOf(batchNo));
            failed.add(t);
            return error(r, INVALID, refused);
        }
        long value = amount.isEmpty() ? 0 : Long.parseLong(amount);
        // No host is asked: every request that passes the checks above is approved, where on a
        // real terminal the host may decline. Auth code, host reference and trace come from the
        // sequence number and amount; e.g. seq 1 and amount 100 give auth code 004851 and host
        // reference HR0000001100.
        seq++;
        t.refNum = String.valueOf(seq);
        t.trace = String.format("%06d", seq);
        t.authCode = String.format("%06d", Math.floorMod((seq * 7919L) ^ value * 31L, 1000000L));
        t.hostRef = "HR" + String.format("%010d", seq * 1000L + Math.floorMod(value, 1000L));
        t.batch = String.valueOf(batchNo);
        if (transType.equals("16") && orig != null) orig.voided = true;
        // 16 (void) and 23 (inquiry) are not stored; while the host is down, the rest waits in the SAF store.
        if (!transType.equals("16") && !transType.equals("23")) (hostOnline ? txns : saf).add(t);
        String amt = join(US, amount, "0", f(amounts, 1), f(amounts, 2), "0", f(amounts, 4), balance, "");
        String acc = noAccount ? "" : join(US, t.account, "0", f(account, 1), f(account, 3), f(account, 4), "",
                cmd.equals("T00") ? "01" : "", "", "", "", "1");
        return join(FS, r, ver, OK, "APPROVED", hostInfo(t), transType, amt, acc, traceInfo(t), "", "", "", "");
    }

    /** What was activated (08), issued (09) or reloaded (10) on the account, less what was spent (01 sale, 04, 05). */
    private long balance(String pan) {
        long sum = 0;
        for (List<Txn> list : Arrays.asList(txns, closedBatches, saf))
            for (Txn t : list) {
                if (t.voided || !t.pan.equals(pan)) continue;
                if (t.transType.matches("0[89]|10")) sum += Long.parseLong(t.amount);
                else if (t.transType.matches("0[145]")) sum -= Long.parseLong(t.amount);
            }
        return sum;
    }

    static String hostInfo(Txn t) {
        return t.result != null ? t.result : join(US, "00", "APPROVAL", t.authCode, t.hostRef, t.trace, t.batch);
    }

    static String accountInfo(Txn t) { return join(US, t.account, "0", "", "", "", "", t.tender == 0 ? "01" : "", "", "", "", "1"); }

    static String traceInfo(Txn t) { return join(US, t.refNum, t.ecrRef, t.timestamp, t.invNum); }

    /**
     * The A-commands of the library's jobs. Reply items after the result text: A01 SN, model, firmware, MAC, lines, chars,
     * ExtData, touchscreen; A03 values; A07 and A57 button number; A09 total length, length, signature data; A29 PIN
     * block, KSN; A31 entry mode, track 1-3, PAN, expiry, QR code, KSN, ExtData; A37 text; A39 checksum; A41
     * authorization result, signature flag, PIN bypass, PIN block, KSN, EMV data; A43 authorization result, EMV data; A45
     * ExtData; A47 EMV data; A49 tag list; A51 EMV data as item 18 (the card fields before it stay empty: no card is
     * read); A65 card-slot status; A67 token, token SN, masked PAN, expiry; A69 label; A71 bar code data, type; A77 block
     * value; A79 the SAF parameters; A85 MAC, KSN; A87 key-slot counts, master, session and DUKPT keys; A89 KSN.
     */
    private String manage(String cmd, String[] fl, String head, String r, String ver) {
        switch (cmd) {
            // A fixed identity (serial number, model, firmware, MAC address, display size) is
            // reported, where a real terminal reports that of the device.
            case "A00": return join(FS, head, "SIM" + String.format("%07d", 4242), "SIMTERM", "1.00.00", "00:11:22:33:44:55", "8", "32", "", "Y");
            case "A02": {
                StringBuilder sb = new StringBuilder(head);
                for (int i = 3; i <= 7; i++) sb.append(FS).append(vars.getOrDefault(f(fl, i), ""));
                if (f(fl, 3).isEmpty()) return error(r, INVALID, "VARIABLE NAME REQUIRED");
                return sb.append(FS).toString();
            }
            case "A04": {
                if (f(fl, 3).isEmpty()) return error(r, INVALID, "VARIABLE NAME REQUIRED");
                for (int i = 3; i + 1 <= 12; i += 2) if (!f(fl, i).isEmpty()) vars.put(f(fl, i), f(fl, i + 1));
                return head + FS;
            }
            case "A06": return button(fl, 3, 1, 4, head, r); // [A06, ver, title, button 1..4, ..]
            case "A56": return button(fl, 4, 2, 3, head, r); // [A56, ver, title, text, button 1, colour 1, .., button 3, colour 3, ..]
            case "A18": { // old protocol: [A18, ver, offset, base64 chunk, flag, file type, target]
                String err = chunk(f(fl, 2), f(fl, 3), f(fl, 4));
                return err == null ? head : error(r, INVALID, err);
            }
            case "A28": // [A28, ver, account, ..]
                return f(fl, 2).matches("[0-9]{12,19}") ? join(FS, head, pinBlock(f(fl, 2)), "") : error(r, INVALID, "ACCOUNT REQUIRED");
            case "A38": { // [A38, ver, file name]
                byte[] file = files.get(f(fl, 2));
                if (file == null) return error(r, INVALID, "FILE NOT FOUND");
                CRC32 crc = new CRC32();
                crc.update(file);
                return head + FS + String.format("%08X", crc.getValue());
            }
            case "A40": return tlvReply(f(fl, 11), 5, head, r); // [A40, ver, amount, .., tag list, ..]
            case "A42": return tlvReply(f(fl, 8), 1, head, r); // [A42, ver, online result, response code, .., tag list, ..]
            case "A44": card = null; return head + FS; // card removed: [ExtData]
            case "A46": return tlvReply(f(fl, 3), 0, head, r); // [A46, ver, TLV type, tag list, ..]
            case "A48": { // [A48, ver, TLV type, TLVs, ..]
                Map<String, String> given = parseTlv(f(fl, 3));
                if (given == null || given.isEmpty()) return error(r, INVALID, "INVALID TLV DATA");
                tlvs.putAll(given);
                return head + FS + String.join("", given.keySet());
            }
            case "A50": return tlvReply(f(fl, 21), 14, head, r); // [A50, ver, .., tag list, ..]
            // Nothing is printed; only a non-empty print data field is checked, where a real
            // terminal prints it.
            case "A60": return f(fl, 3).isEmpty() ? error(r, INVALID, "PRINT DATA REQUIRED") : head; // [A60, ver, copies, data]
            case "A74": return f(fl, 3).isEmpty() ? error(r, INVALID, "VAS MODE REQUIRED") : head; // [A74, ver, program, mode, ..]
            case "A76": { // [A76, ver, M1Command, BlockNo, Password, PasswordType, BlockValue, UpdateBlockNo, TimeOut]
                String block = f(fl, 3), value = f(fl, 6);
                if (f(fl, 2).equals("1")) blocks.put(block, value);
                else if (!f(fl, 2).equals("0") && !value.isEmpty()) blocks.put(f(fl, 7).isEmpty() ? block : f(fl, 7), value);
                // No card is touched: blocks live in a map, and one never written reads as 32 zero
                // digits, where a real terminal reads and writes the block on the card at the
                // reader.
                return head + FS + blocks.getOrDefault(block, "00000000000000000000000000000000");
            }
            case "A80": return join(FS, head, "", ""); // log upload: no SFTP parameter can be produced (key is a placeholder)
            case "A08": { // [A08, ver, offset, max length]
                String sig = signature;
                if (sig == null) return error(r, INVALID, "NO SIGNATURE");
                int from = Math.min(sig.length(), parse(f(fl, 2), 0)), to = Math.min(sig.length(), from + parse(f(fl, 3), sig.length()));
                return join(FS, head, String.valueOf(sig.length()), String.valueOf(to - from), sig.substring(from, to));
            }
            case "A20": return signature == null ? error(r, INVALID, "NO SIGNATURE") : head; // [A20, ver, upload, HRefNum, ..]
            // Nothing is displayed; only a non-empty message is checked, where a real terminal
            // shows it.
            case "A10": return f(fl, 2).isEmpty() ? error(r, INVALID, "MESSAGE REQUIRED") : head; // [A10, ver, message, title, ..]
            case "A22": // [A22, ver, image name]
                if (f(fl, 2).isEmpty()) return error(r, INVALID, "IMAGE NAME REQUIRED");
                return files.remove(f(fl, 2)) == null ? error(r, INVALID, "FILE NOT FOUND") : head;
            // Acknowledged with OK and nothing more: nothing held here changes, while a real
            // terminal carries each of these out.
            case "A12": case "A16": case "A24": case "A26": case "A32": case "A52": case "A62": return head;
            case "A30": { // [A30, ver, swipe, keyed, tapped, scanned (flags "1": allowed), ..]
                String[] c = card;
                if (c == null) return error(r, INVALID, "NO CARD");
                int mode = "0123".indexOf(c[0]);
                if (c[0].length() != 1 || mode < 0 || !f(fl, new int[]{3, 2, 4, 5}[mode]).equals("1")) return error(r, INVALID, "ENTRY MODE NOT ALLOWED");
                String yymm = c[2].length() == 4 ? c[2].substring(2) + c[2].substring(0, 2) : "";
                boolean track = mode == 1 || mode == 2, scanned = mode == 3;
                return join(FS, head, c[0], track ? "B" + c[1] + "^^" + yymm : "", track ? c[1] + "=" + yymm : "", "",
                        scanned ? "" : c[1], c[2], scanned ? c[1] : "", "", "");
            }
            case "A36": { // [A36, ver, title, input type, min, max, default value, ..]
                String text = typedText;
                return head + FS + (text != null ? text : f(fl, 6));
            }
            case "A54": // [A54, ver, SAF mode, start, end, days, max number, total ceiling, per card type, HALO, upload mode, interval, delete confirmation]
                if (f(fl, 2).isEmpty()) return error(r, INVALID, "SAF MODE REQUIRED");
                for (int i = 0; i < safParams.length; i++) safParams[i] = f(fl, i + 2);
                return head;
            case "A78": return head + FS + String.join(String.valueOf(FS), safParams);
            case "A58": { // [A58, ver, last receipt, EDC, RefNum, AuthCode, ECRRefNum, ..]
                List<Txn> all = new ArrayList<>(closedBatches);
                all.addAll(txns);
                if (f(fl, 2).equals("1")) return all.isEmpty() ? error(r, INVALID, "TRANSACTION NOT FOUND") : head;
                if ((f(fl, 4) + f(fl, 5) + f(fl, 6)).isEmpty()) return error(r, INVALID, "TRANSACTION REQUIRED");
                return select(all, f(fl, 3), "", f(fl, 4), f(fl, 5), f(fl, 6), "").isEmpty() ? error(r, INVALID, "TRANSACTION NOT FOUND") : head;
            }
            case "A64": { // card-slot status: 1 while a card is inserted
                String[] c = card;
                return head + FS + (c != null && c[0].equals("4") ? "1" : "0");
            }
            case "A66": { // [A66, ver, EDC, token command, token, token SN, expiry]: a token for the card at the reader, or the one named
                String[] held = tokens.get(f(fl, 4)), c = card;
                if (!f(fl, 4).isEmpty() && held == null) return error(r, INVALID, "TOKEN NOT FOUND");
                String token = f(fl, 4);
                if (held == null) {
                    if (c == null || c[1].isEmpty()) return error(r, INVALID, "NO CARD");
                    CRC32 crc = new CRC32();
                    crc.update(c[1].getBytes(StandardCharsets.US_ASCII));
                    token = String.format("TK%08X", crc.getValue());
                    held = tokens.computeIfAbsent(token, k -> new String[]{String.valueOf(tokens.size() + 1), c[1], c[2]});
                }
                if (!f(fl, 6).isEmpty()) held[2] = f(fl, 6);
                String masked = held[1].replaceAll(".(?=.{4})", "*");
                return join(FS, head, token, held[0], masked, held[2]);
            }
            case "A68": // [A68, ver, title, label 1, property 1, .., label 4, property 4, ..]: the customer picks the first label
                for (int i = 3; i <= 9; i += 2) if (!f(fl, i).isEmpty()) return head + FS + f(fl, i);
                return error(r, INVALID, "NO LABEL");
            case "A70": { // [A70, ver, camera, timeout]
                String[] b = barcode;
                return b == null ? error(r, INVALID, "NO BARCODE") : join(FS, head, b[1], b[0]);
            }
            case "A72": return f(fl, 3).isEmpty() ? error(r, INVALID, "VAS MODE REQUIRED") : head; // [A72, ver, program, mode, ..]
            case "A82": return f(fl, 6).isEmpty() ? error(r, INVALID, "KEY VALUE REQUIRED") : head; // [A82, .., destination key value, ..]
            case "A84": // [A84, ver, input data, encryption bitmap, MAC key slot, ..]
                if (f(fl, 2).isEmpty()) return error(r, INVALID, "INPUT DATA REQUIRED");
                if (!f(fl, 4).isEmpty() && !f(fl, 4).equals("1")) return error(r, INVALID, "KEY NOT FOUND");
                return join(FS, head, mac(f(fl, 2)), ksn());
            case "A86": // the terminal holds the MAC key (TAK, slot 1) and one DUKPT key (slot 1)
                return join(FS, head, KEY_SLOTS + "," + (KEY_SLOTS - 1) + "," + (KEY_SLOTS - 1), "",
                        GS + "1," + kcv(MAC_KEY) + GS, "1," + ksn() + "," + kcv(DUKPT_KEY));
            case "A88": ksnCounter++; return head + FS + ksn();
            default: return error(r, UNKNOWN, "UNKNOWN COMMAND");
        }
    }

    /** The number of the first button that the request offers (fields first, first+step, ..), which the customer presses. */
    private static String button(String[] fl, int first, int step, int count, String head, String r) {
        for (int i = 0; i < count; i++) if (!f(fl, first + i * step).isEmpty()) return head + FS + (i + 1);
        return error(r, INVALID, "NO BUTTON");
    }

    /** Adds an upload chunk: offset 0 starts a file, another offset must be where the file ends; flag "0" ends it. */
    private String chunk(String offset, String base64, String flag) {
        try {
            byte[] data = Base64.getDecoder().decode(base64);
            int at = Integer.parseInt(offset);
            if (at == 0) upload.reset();
            if (at != upload.size()) return "WRONG OFFSET";
            upload.write(data, 0, data.length);
            if (flag.equals("0")) uploaded = upload.toByteArray();
            return null;
        } catch (IllegalArgumentException e) { return "INVALID REQUEST"; }
    }

    /** Length in hex digits of the BER tag at i (two bytes when the low five bits of the first are all set). */
    static int tagLength(String hex, int i) { return (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2; }

    /** Tag → TLV (hex) of each BER-TLV in hex text (one-byte lengths); null if it does not parse. */
    static Map<String, String> parseTlv(String hex) {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            for (int i = 0, v, end; i < hex.length(); i = end) {
                v = i + tagLength(hex, i) + 2;
                end = v + 2 * Integer.parseInt(hex.substring(v - 2, v), 16);
                m.put(hex.substring(i, v - 2).toUpperCase(), hex.substring(i, end));
            }
        } catch (RuntimeException e) { return null; }
        return m;
    }

    /** The held TLVs of the tags asked for, as the reply item after `before` empty ones; an error for a tag not held. */
    private String tlvReply(String tagList, int before, String head, String r) {
        StringBuilder data = new StringBuilder();
        try {
            for (int i = 0, end; i < tagList.length(); i = end) {
                end = i + tagLength(tagList, i);
                String tlv = tlvs.get(tagList.substring(i, end).toUpperCase());
                if (tlv == null) return error(r, INVALID, "TAG NOT FOUND");
                data.append(tlv);
            }
        } catch (RuntimeException e) { return error(r, INVALID, "INVALID TAG LIST"); }
        return head + String.join("", Collections.nCopies(before + 1, String.valueOf(FS))) + data;
    }

    /**
     * ISO 9564 format-0 PIN block, in the clear (no key is loaded), of the four digits that the cardholder types at the
     * payment-app stand-in, taken as 1234.
     */
    static String pinBlock(String pan) {
        String digits = "000000000000" + pan;
        long panField = Long.parseLong(digits.substring(digits.length() - 13, digits.length() - 1), 16);
        return String.format("%016X", 0x041234FFFFFFFFFFL ^ panField);
    }

    static int parse(String s, int otherwise) { return s.matches("[0-9]{1,9}") ? Integer.parseInt(s) : otherwise; }

    /** The key serial number of the terminal's DUKPT key; INCREASEKSN (A88) moves it on by one. */
    private String ksn() { return String.format("FFFF0000000000%06X", ksnCounter); }

    static final int KEY_SLOTS = 10; // per key kind (master, session, DUKPT)
    /** The keys this stand-in holds (double-length 3DES), made up for it. */
    static final byte[] MAC_KEY = hex("0123456789ABCDEFFEDCBA9876543210"), DUKPT_KEY = hex("F0E1D2C3B4A5968778695A4B3C2D1E0F");

    static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** 3DES (k1 k2 k1) of the blocks, CBC with a zero IV; the last block in hex. */
    static String desCbc(byte[] key, byte[] data) {
        try {
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] out = c.doFinal(data);
            StringBuilder sb = new StringBuilder();
            for (int i = out.length - 8; i < out.length; i++) sb.append(String.format("%02X", out[i]));
            return sb.toString();
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /** The MAC that A84 computes over the text sent: CBC-MAC with the MAC key, the bytes padded with zeros to whole blocks. */
    public static String mac(String data) {
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        return desCbc(MAC_KEY, Arrays.copyOf(b, (b.length + 7) / 8 * 8));
    }

    /** Key check value: the first three bytes of a zero block encrypted with the key. */
    static String kcv(byte[] key) { return desCbc(key, new byte[8]).substring(0, 6); }

    /** Counts and amounts per tender (credit..check, QR) of the approved payments: returns subtract, auths and voids are left out. */
    static long[][] totals(List<Txn> list) {
        long[][] v = new long[2][8];
        for (Txn t : list) {
            if (t.voided || t.kind() == 2) continue;
            v[0][t.tender]++;
            v[1][t.tender] += (t.kind() == 1 ? -1 : 1) * Long.parseLong(t.amount);
        }
        return v;
    }

    static String joined(long[] v, int n) {
        StringJoiner j = new StringJoiner("=");
        for (int i = 0; i < n; i++) j.add(String.valueOf(v[i]));
        return j.toString();
    }

    static String edcCode(Txn t) { return String.format("%02d", EDC_OF_TENDER[t.tender]); }

    /** The payments that match the EDC type, payment type, RefNum, AuthCode, ECRRefNum and ECRTransID given (blank: any). */
    static List<Txn> select(List<Txn> from, String edcType, String payType, String refNum, String authCode, String ecrRef, String ecrTransId) {
        int edcIdx = Arrays.asList(EDC_NAMES).indexOf(edcName(edcType));
        List<Txn> list = new ArrayList<>();
        for (Txn t : from) {
            if (edcIdx > 0 && EDC_OF_TENDER[t.tender] != edcIdx) continue;
            if (!payType.isEmpty() && !payType.equals("00") && !payType.equals(t.transType)) continue;
            if (!refNum.isEmpty() && !refNum.equals(t.refNum) || !authCode.isEmpty() && !authCode.equals(t.authCode)) continue;
            if (!ecrRef.isEmpty() && !ecrRef.equals(t.ecrRef) || !ecrTransId.isEmpty() && !ecrTransId.equals(t.ecrTransId)) continue;
            list.add(t);
        }
        return list;
    }

    /** Closes the open batch: its payments join the closed batches that the host and history reports total. */
    private void closeBatch(String ts) {
        closedBatches.addAll(txns);
        txns.clear();
        batchNo++;
        lastClose = ts;
    }

    /**
     * B01 [.., HostInfo, counts '=' (credit..check, QR), amounts '=', timestamp, TID, MID] and B03 (forced close) [..,
     * HostInfo, -, lines, timestamp, TID, MID] close the batch; B07 (purge, as B03) empties it; B05 clears the payments of
     * the EDC type; B09 [.., SAF count, amount, timestamp, uploaded count, amount, failed count, amount] forwards the SAF
     * store into the batch; B11 [.., deleted count] empties the store; B13 removes the payment that the request names.
     */
    private String batch(String cmd, String[] fl, String head, String r) {
        String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Closing, purging and forwarding never reach a host: the host result is always "00", and
        // the TID and MID below are fixed, unlike a real terminal, which settles with its host
        // under its own IDs.
        String host = join(US, "00", cmd.equals("B06") ? "BATCH PURGED" : "BATCH CLOSED", "", "", String.format("%06d", seq), String.valueOf(batchNo));
        switch (cmd) {
            case "B00": {
                long[][] v = totals(txns);
                closeBatch(ts);
                return join(FS, head, host, joined(v[0], 8), joined(v[1], 8), ts, "SIMTID01", "SIMMID0001");
            }
            case "B02": closeBatch(ts); return join(FS, head, host, "", "", ts, "SIMTID01", "SIMMID0001");
            case "B06": txns.clear(); return join(FS, head, host, "", "", ts, "SIMTID01", "SIMMID0001");
            case "B04": { // [B04, ver, EDC type]
                int edcIdx = Arrays.asList(EDC_NAMES).indexOf(edcName(f(fl, 2)));
                txns.removeIf(t -> edcIdx == 0 || EDC_OF_TENDER[t.tender] == edcIdx);
                return head;
            }
            case "B08": {
                long sum = 0;
                for (Txn t : saf) sum += Long.parseLong(t.amount);
                String n = String.valueOf(saf.size()), amount = String.valueOf(sum);
                // Every stored payment counts as uploaded and none as failed, where a real host
                // may reject some.
                txns.addAll(saf);
                saf.clear();
                return join(FS, head, n, amount, ts, n, amount, "0", "0");
            }
            case "B10": {
                String n = String.valueOf(saf.size());
                saf.clear();
                return head + FS + n;
            }
            case "B12": { // [B12, ver, EDC, payment type, card type, record number, RefNum, AuthCode, ECRRefNum, ..]
                if ((f(fl, 5) + f(fl, 6) + f(fl, 7) + f(fl, 8)).isEmpty()) return error(r, INVALID, "TRANSACTION REQUIRED");
                List<Txn> match = select(txns, f(fl, 2), f(fl, 3), f(fl, 6), f(fl, 7), f(fl, 8), "");
                int n = parse(f(fl, 5), 0);
                if (n >= match.size()) return error(r, INVALID, "TRANSACTION NOT FOUND");
                txns.remove(match.get(n));
                return head;
            }
            default: return error(r, UNKNOWN, "UNKNOWN COMMAND");
        }
    }

    /**
     * R01 [.., EDCType code, totals, ext]; R03 one record of the open batch; R05 [.., HostInfo, EDC, payment type, amounts,
     * account, trace] the latest refused payment; R07 [.., -, lines, report type, timestamp] and R09 [.., counts '=',
     * amounts '=' (credit..check), timestamp, batch number] the totals of the closed batches; R11 [.., counts '=', amounts
     * '=' per card type] the SAF store (every credit card here is reported as type 01, the first); R13 one record of the
     * closed batches.
     */
    private String report(String cmd, String[] fl, String head, String r, String ver) {
        switch (cmd) {
            case "R00": {
                int edcIdx = Arrays.asList(EDC_NAMES).indexOf(edcName(f(fl, 2)));
                StringJoiner groups = new StringJoiner("&");
                for (int g = 0; g < 7; g++) {
                    long[] v = new long[GROUP_WIDTH[g]];
                    for (Txn t : txns) {
                        if (t.tender != g) continue;
                        int pos = GROUP_POS[g][t.voided ? 5 : t.kind()];
                        if (pos < 0 || pos + 1 >= v.length) continue;
                        v[pos]++;
                        v[pos + 1] += Long.parseLong(t.amount);
                    }
                    StringJoiner j = new StringJoiner("=");
                    for (long x : v) j.add(String.valueOf(x));
                    if (edcIdx == 0) groups.add(j.toString());
                    else if (EDC_OF_TENDER[g] == edcIdx) return join(FS, head, String.format("%02d", edcIdx), j.toString(), "");
                }
                return join(FS, head, String.format("%02d", edcIdx), edcIdx == 0 ? groups.toString() : "", "");
            }
            case "R02": { // [R02, ver, EDC, PaymentType, CardType, RecordNum, RefNum, AuthCode, ECRRefNum, ...]
                List<Txn> list = select(txns, f(fl, 2), f(fl, 3), f(fl, 6), f(fl, 7), f(fl, 8), "");
                int n = parse(f(fl, 5), 0);
                if (list.isEmpty()) return join(FS, head, "0", String.valueOf(n));
                if (n >= list.size()) return error(r, INVALID, "RECORD NOT FOUND");
                Txn t = list.get(n);
                return join(FS, head, String.valueOf(list.size()), String.valueOf(n), hostInfo(t), edcCode(t), t.transType, "",
                        join(US, t.amount, "0"), accountInfo(t), traceInfo(t), "", "", "", "");
            }
            case "R04": {
                if (failed.isEmpty()) return head;
                Txn t = failed.get(failed.size() - 1);
                return join(FS, head, hostInfo(t), edcCode(t), t.transType, join(US, t.amount, "0"), accountInfo(t), traceInfo(t));
            }
            case "R06": {
                long[][] v = totals(closedBatches);
                StringJoiner lines = new StringJoiner(String.valueOf(US));
                for (int i = 0; i < 7; i++) if (v[0][i] > 0) lines.add(EDC_NAMES[EDC_OF_TENDER[i]] + " COUNT=" + v[0][i] + " AMOUNT=" + v[1][i]);
                return join(FS, head, "", lines.toString(), "HOST", lastClose);
            }
            case "R08": {
                long[][] v = totals(closedBatches);
                return join(FS, head, joined(v[0], 7), joined(v[1], 7), lastClose, closedBatches.isEmpty() ? "" : closedBatches.get(closedBatches.size() - 1).batch);
            }
            case "R10": {
                long[][] v = new long[2][16];
                for (Txn t : saf) {
                    if (t.tender != 0) continue;
                    v[0][0]++;
                    v[1][0] += Long.parseLong(t.amount);
                }
                return join(FS, head, joined(v[0], 16), joined(v[1], 16));
            }
            case "R12": { // [R12, ver, EDC, PaymentType, CardType, AuthCode, ECRTransID, ..]
                List<Txn> list = select(closedBatches, f(fl, 2), f(fl, 3), "", f(fl, 5), "", f(fl, 6));
                if (list.isEmpty()) return error(r, INVALID, "RECORD NOT FOUND");
                Txn t = list.get(0);
                return join(FS, head, hostInfo(t), edcCode(t), t.transType, "", join(US, t.amount, "0"), accountInfo(t), traceInfo(t),
                        "", "", "", "", "", "", "");
            }
            default: return error(r, UNKNOWN, "UNKNOWN COMMAND");
        }
    }

    static String edcName(String code) {
        if (Arrays.asList(EDC_NAMES).contains(code)) return code;
        if (code.matches("0[0-7]")) return EDC_NAMES[code.charAt(1) - '0'];
        return "ALL";
    }

    /** D01 FormList, D03 VarList (name=value US ...), D05 (stores), D07 RunFormResult. */
    private String form(String cmd, String[] fl, String head, String r) {
        switch (cmd) {
            // A fixed list, not the forms stored on a device.
            case "D00": return head + FS + join(US, "SIGNATURE", "TEXTINPUT", "MESSAGE", "OPTIONS");
            case "D02": {
                StringJoiner j = new StringJoiner(String.valueOf(US));
                for (String n : f(fl, 2).split("[\\x1f,&;]")) if (!n.isEmpty()) j.add(n + "=" + formVars.getOrDefault(n, ""));
                return head + FS + j;
            }
            case "D04":
                for (String p : f(fl, 2).split("[\\x1f&;]")) {
                    int e = p.indexOf('=');
                    if (e > 0) formVars.put(p.substring(0, e), p.substring(e + 1));
                }
                return head;
            case "D06": return f(fl, 2).isEmpty() ? error("D07", INVALID, "FORM NAME REQUIRED") : head + FS + f(fl, 2);
            default: return error(r, UNKNOWN, "UNKNOWN COMMAND");
        }
    }

    /** M01: each sub-request (base64 of STX..ETX without LRC) answered alone, reply base64("0" FS body ETX). */
    private String multiple(String[] fl, String head) {
        StringBuilder sb = new StringBuilder(head);
        for (int i = 2; i < fl.length; i++) {
            if (fl[i].isEmpty()) continue;
            String sub;
            try { sub = new String(Base64.getDecoder().decode(fl[i]), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { sub = ""; }
            if (sub.startsWith(String.valueOf(STX))) sub = sub.substring(1);
            int e = sub.lastIndexOf(ETX);
            if (e >= 0) sub = sub.substring(0, e);
            String rsp = "0" + FS + process(sub) + ETX;
            sb.append(FS).append(Base64.getEncoder().encodeToString(rsp.getBytes(StandardCharsets.UTF_8)));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ proxy (terminal side of the relay)
    /**
     * Sends the P0x frame (body such as "P02" FS "1.62" FS hexdata; a leading "0"/"1" FS flag is added if missing)
     * and returns the body of the POS's reply frame (P01/P03/P05/P07), or null if none came within 20 s.
     */
    public String proxyExchange(InputStream in, OutputStream out, String cmdFrameBody) throws IOException {
        String body = isPacket(cmdFrameBody) ? cmdFrameBody : "0" + FS + cmdFrameBody;
        Link l = new Link(in, out, null);
        l.write(frame(body));
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Unit u = readUnit(l, end - System.currentTimeMillis());
            if (u == null) return null;
            if (u.body != null) { received.add(u.body); return u.body; }
        }
        return null;
    }

    /** The relay a terminal runs inside a cable transaction (see setInlineProxy). */
    private void relay(Link l, String[] p) throws IOException {
        if (!sendAcked(l, frame(join(FS, "0", "P00", VER, p[0], p[1], "5000")))) return;
        l.write(EOT);
        Unit u = readUnit(l, 20000);
        if (u == null || u.body == null) return;
        received.add(u.body);
        proxyExchange(l.in, l.out, join(FS, "P02", VER, p[2]));
        proxyExchange(l.in, l.out, join(FS, "P04", VER, String.valueOf(p[2].length() / 2), "5000"));
        proxyExchange(l.in, l.out, join(FS, "P06", VER));
    }

    // ------------------------------------------------------------------ TLS key made at run time
    /** A TLS context with a fresh RSA key and self-signed certificate (CN=localhost, IP 127.0.0.1), made by keytool. */
    public static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("termkey");
        Path ks = dir.resolve("k.p12");
        char[] pw = "simulator".toCharArray();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "terminal", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", ks.toString(), "-storepass", new String(pw), "-keypass", new String(pw))
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, pw); }
        Files.deleteIfExists(ks);
        Files.deleteIfExists(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
