/*
 * Stand-in for the desktop program (we do not rebuild the real one): a host that commands the
 * phone. It plays the desktop's side of the wire protocol over loopback:
 * announces itself on UDP 23458 and listens there for the phone's DeviceInfo (nearby search,
 * four-digit code), answers the phone's QR report as the relay server, opens the command WebSocket
 * with CONN, holds the presence link to fonePort, runs a SCAN and prints what arrives, PULLs,
 * PUSHes and fetches MMS parts over the transfer port, and closes. The desktop uses its own
 * loopback address (127.0.0.2 by default), the phone is 127.0.0.1. Every reply is built from what
 * the phone really sent. Run it with stubs/desktop/run (see main); tests use the public methods.
 */
package desktop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class Desktop {
    public static final int LAN_PORT = 23458, RELAY_PORT = 23900, USB_SOCKET_PORT = 23800;
    public static final String RELAY_HOST = "127.0.0.1";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final String id, name;
    private final InetAddress self;
    private String phoneIp;
    private long timeoutMs = 30000;
    private DatagramSocket lan;
    private Timer announcer;
    private boolean announced, usb;
    private HttpServer relay;
    private final Map<String, String> reports = new HashMap<>();
    private Ws cmd;
    private Socket presence;

    public Desktop(String id, String name, String selfIp, String phoneIp) throws IOException {
        this.id = id;
        this.name = name;
        this.self = InetAddress.getByName(selfIp);
        this.phoneIp = phoneIp;
    }

    /** A fresh id like PC-1a2b3c4d, desktop 127.0.0.2, phone 127.0.0.1. */
    public Desktop() throws IOException {
        this("PC-" + UUID.randomUUID().toString().substring(0, 8), "Desktop stand-in", "127.0.0.2", "127.0.0.1");
    }

    /** How long to wait for each answer, connection or transfer (default 30 s). */
    public Desktop timeout(long ms) {
        timeoutMs = ms;
        return this;
    }

    static void log(String s) { System.out.println("[desktop] " + s); }

    /** Sends the announcement once, from the desktop address to the phone's UDP 23458. */
    public void announce(boolean leaving) throws IOException {
        Map<String, Object> m = map("deviceId", id, "deviceName", name, "platform", "PC", "protocolVersion", 3);
        if (leaving) m.put("online", "-1");
        byte[] data = GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(self, 0))) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(phoneIp), LAN_PORT));
        }
        announced = true;
    }

    /** Nearby search: announces every second until stopAnnouncing. */
    public synchronized void startAnnouncing() throws IOException {
        lan();
        if (announcer != null) return;
        announcer = new Timer("desktop-announce", true);
        announcer.schedule(new TimerTask() {
            @Override public void run() {
                try { announce(false); } catch (IOException e) { log("announce failed: " + e); }
            }
        }, 0, 1000);
        log("announcing " + id + " every second to " + phoneIp + ":" + LAN_PORT);
    }

    public synchronized void stopAnnouncing() {
        if (announcer != null) announcer.cancel();
        announcer = null;
    }

    /** The listener for the phone's answers: desktop address, port 23458, address reuse. */
    private synchronized DatagramSocket lan() throws IOException {
        if (lan == null) {
            lan = new DatagramSocket(null);
            lan.setReuseAddress(true);
            lan.bind(new InetSocketAddress(self, LAN_PORT));
        }
        return lan;
    }

    /** Waits for the phone's DeviceInfo JSON whose t is t (the desktop id or the code). */
    public Map<String, Object> awaitPhone(String t, long timeoutMs) throws IOException {
        DatagramSocket s = lan();
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[4096];
        while (true) {
            // Throws SocketTimeoutException when the time is up
            s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            Map<String, Object> m = parse(text);
            if (m != null && t.equals(m.get("t"))) {
                log("phone " + p.getAddress().getHostAddress() + " answered: " + text);
                return m;
            }
            log("ignored on " + LAN_PORT + ": " + text);
        }
    }

    /** The QR relay: takes POST /qrc/v1/?p=w&t=TOKEN, keeps the body, answers status. Returns the port. */
    public int startRelay(int port, int status) throws IOException {
        relay = HttpServer.create(new InetSocketAddress(RELAY_HOST, port), 0);
        relay.createContext("/qrc/v1/", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), t = q.get("t");
            boolean ok = "POST".equals(ex.getRequestMethod()) && "w".equals(q.get("p")) && t != null;
            if (ok) log("relay got report t=" + t + ": " + body + " -> " + status);
            // The phone keeps the token only once it has the answer: answer first, then hand the report on
            ex.sendResponseHeaders(ok ? status : 400, -1);
            ex.close();
            if (ok) synchronized (reports) {
                reports.put(t, body);
                reports.notifyAll();
            }
        });
        relay.start();
        log("relay on http://" + RELAY_HOST + ":" + relay.getAddress().getPort());
        return relay.getAddress().getPort();
    }

    /** Waits for the report posted with token; returns its body (the phone's DeviceInfo) parsed. */
    public Map<String, Object> awaitReport(String token, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (reports) {
            while (!reports.containsKey(token)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new SocketTimeoutException("no QR report for t=" + token);
                reports.wait(left);
            }
            return parse(reports.get(token));
        }
    }

    /** The text the desktop's QR code holds (needs the relay started). */
    public String qrText(String token) {
        return "http://" + RELAY_HOST + ":" + relay.getAddress().getPort() + "/fonego?t=" + token;
    }

    /** Opens the command WebSocket, sends CONN wifi with token, returns the CONN answer JSON. */
    public String connect(String phoneIp, int wsPort, String token) throws Exception {
        this.phoneIp = phoneIp;
        cmd = open(phoneIp, wsPort);
        usb = false;
        cmd.send(request("CONN", "subcmd", "wifi", "token", token));
        String answer = cmd.await("CONN", timeoutMs);
        log("CONN answer: " + answer);
        return answer;
    }

    /** USB mode: commands go on the WebSocket to the (forwarded) scan port. */
    public void openUsb(int scanPort) throws Exception {
        cmd = open(phoneIp, scanPort);
        usb = true;
    }

    /** Opens and keeps the TCP presence link to fonePort. */
    public void holdPresence(String phoneIp, int fonePort) throws Exception {
        presence = tcp(phoneIp, fonePort);
        log("holding presence link to " + phoneIp + ":" + fonePort);
    }

    /** One scan of the given types; returns the DATA messages in the order they came. */
    public List<String> scan(int... types) throws Exception {
        cmd.send(request("SCAN", "subcmd", "start", "types", types));
        String reply = cmd.await("SCAN", timeoutMs);
        log("SCAN answer: " + reply);
        Map<String, Object> r = body(parse(reply));
        // Over USB the scan port is the socket the commands already go on
        Ws data = usb ? cmd : open(phoneIp, num(r, "port"));
        data.send(request("CONN", "subcmd", "wifi", "token", r.get("token")));
        List<String> list = new ArrayList<>();
        while (true) {
            String m = data.next(timeoutMs);
            Map<String, Object> msg = parse(m);
            Object c = msg == null ? null : msg.get("cmd"), sub = msg == null ? null : body(msg).get("subcmd");
            if ("CONN".equals(c)) {
                log("scan CONN answer: " + m);
                if (!"accept".equals(sub)) throw new IOException("scan connection refused: " + m);
            } else if ("DATA".equals(c)) {
                list.add(m);
            } else if ("SCAN".equals(c) && "end".equals(sub)) {
                log("scan end, " + list.size() + " DATA message(s)");
                break;
            } else {
                log("ignored on scan socket: " + m);
            }
        }
        if (!usb) {
            data.send(request("CONN", "subcmd", "close"));
            data.closeBlocking();
        }
        return list;
    }

    /** PULL: returns the bytes of the file at path. */
    public byte[] pull(String id, String path, int socketPort) throws Exception {
        cmd.send(request("PULL", "id", id, "path", path));
        return transfer(id, null, socketPort);
    }

    /** MMSP: returns the bytes of MMS part number part. */
    public byte[] mmsp(String id, String part, int socketPort) throws Exception {
        cmd.send(request("MMSP", "id", id, "part", part));
        return transfer(id, null, socketPort);
    }

    /** PUSH: sends data to be saved at path; returns when the phone has closed the transfer. */
    public void push(String id, String path, byte[] data, int socketPort) throws Exception {
        cmd.send(request("PUSH", "id", id, "path", path));
        transfer(id, data, socketPort);
    }

    /** After the order had time to arrive: connect, send "ID\n" (and data), read until the phone closes. */
    private byte[] transfer(String id, byte[] data, int socketPort) throws Exception {
        Thread.sleep(300);
        try (Socket s = tcp(phoneIp, socketPort)) {
            OutputStream out = s.getOutputStream();
            out.write((id + "\n").getBytes(StandardCharsets.UTF_8));
            if (data != null) out.write(data);
            out.flush();
            if (data != null) s.shutdownOutput();
            return s.getInputStream().readAllBytes();
        }
    }

    /** Sends one message, as it is, on the command link. */
    public void send(String message) {
        cmd.send(message);
    }

    /** Sends CONN close and leaves the links open: the phone is the one to close them. */
    public void disconnect() {
        cmd.send(request("CONN", "subcmd", "close"));
    }

    /** True while the command WebSocket is open and the phone has not closed the presence link. */
    public boolean linked() {
        if (cmd == null || !cmd.isOpen() || presence == null) return false;
        try {
            presence.setSoTimeout(1);
            try {
                return presence.getInputStream().read() >= 0;
            } catch (SocketTimeoutException e) {
                return true;
            } finally {
                presence.setSoTimeout((int) timeoutMs);
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends CONN close, then closes the sockets and the relay, and announces leaving if it announced. */
    public void close() {
        try {
            if (cmd != null && cmd.isOpen()) {
                disconnect();
                cmd.closeBlocking();
            }
            if (presence != null) presence.close();
            stopAnnouncing();
            if (announced) announce(true);
        } catch (Exception e) {
            log("close: " + e);
        }
        if (lan != null) lan.close();
        if (relay != null) relay.stop(0);
        cmd = null; presence = null; lan = null; relay = null;
        log("closed");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** {"cmd":cmd,"request":{k:v,...}} */
    static String request(String cmd, Object... kv) {
        return GSON.toJson(map("cmd", cmd, "request", map(kv)));
    }

    /** A JSON object as a map (numbers are Doubles), or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(String json) {
        try { return GSON.fromJson(json, Map.class); } catch (RuntimeException e) { return null; }
    }

    /** The response (or request) object of a command message. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> body(Map<String, Object> msg) {
        Object b = msg.get("response") != null ? msg.get("response") : msg.get("request");
        return b instanceof Map ? (Map<String, Object>) b : new HashMap<>();
    }

    public static int num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).intValue();
    }

    /** A socket bound to the desktop address, so the phone sees one peer IP on every link. */
    private Socket bound() throws IOException {
        Socket s = new Socket();
        s.bind(new InetSocketAddress(self, 0));
        return s;
    }

    /** TCP from the desktop address, retried until the timeout while the phone does not listen yet. */
    private Socket tcp(String host, int port) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Socket s = bound();
            try {
                s.connect(new InetSocketAddress(host, port), (int) timeoutMs);
                s.setSoTimeout((int) timeoutMs);
                return s;
            } catch (IOException e) {
                s.close();
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(300);
            }
        }
    }

    /** WebSocket from the desktop address, retried the same way. */
    @SuppressWarnings("deprecation")
    private Ws open(String host, int port) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Ws ws = new Ws(new URI("ws://" + host + ":" + port));
            ws.setSocket(bound());
            if (ws.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS)) return ws;
            if (System.currentTimeMillis() > end) throw new IOException("cannot open ws://" + host + ":" + port);
            Thread.sleep(300);
        }
    }

    /** A WebSocket to the phone that queues what arrives, heartbeats "0" left out. */
    static final class Ws extends WebSocketClient {
        private static final String CLOSED = new String("<closed>");
        private final BlockingQueue<String> in = new LinkedBlockingQueue<>();
        private volatile boolean opened;

        Ws(URI uri) { super(uri); }
        @Override public void onOpen(ServerHandshake h) { opened = true; }
        @Override public void onMessage(String m) { if (!"0".equals(m)) in.add(m); }
        @Override public void onClose(int code, String reason, boolean remote) { in.add(CLOSED); }
        @Override public void onError(Exception e) { if (opened) log("websocket " + getURI() + ": " + e); }

        /** The next message; IOException on timeout or close. */
        String next(long ms) throws IOException, InterruptedException {
            String m = in.poll(ms, TimeUnit.MILLISECONDS);
            if (m == null) throw new SocketTimeoutException("nothing from " + getURI());
            if (m == CLOSED) {
                in.add(CLOSED);
                throw new IOException("phone closed " + getURI());
            }
            return m;
        }

        /** The next message whose cmd is cmd; others are logged and dropped. */
        String await(String cmd, long ms) throws IOException, InterruptedException {
            while (true) {
                String m = next(ms);
                Map<String, Object> p = parse(m);
                if (p != null && cmd.equals(p.get("cmd"))) return m;
                log("ignored: " + m);
            }
        }
    }

    static final String USAGE = "usage: stubs/desktop/run [--id ID] [--name NAME] [--desktop 127.0.0.2]"
            + " [--phone 127.0.0.1] [--timeout S] [--pair-timeout S]\n"
            + "  nearby | code <4 digits> | qr <token> [relayPort] [status] | usb <fonePort> <scanPort> [socketPort]\n"
            + "  [then <command>]...   commands, also one per line on stdin (EOF = close):\n"
            + "  scan 1,5 | pull ID PATH OUTFILE | push ID PATH INFILE | mmsp ID PART OUTFILE | wait SECONDS | close";

    public static void main(String[] argv) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(argv));
        Desktop dflt = new Desktop();
        String id = dflt.id, name = dflt.name, self = "127.0.0.2", phone = "127.0.0.1";
        long timeout = 30000, pairTimeout = 120000;
        while (a.size() > 1 && a.get(0).startsWith("--")) {
            String k = a.remove(0), v = a.remove(0);
            switch (k) {
                case "--id": id = v; break;
                case "--name": name = v; break;
                case "--desktop": self = v; break;
                case "--phone": phone = v; break;
                case "--timeout": timeout = Long.parseLong(v) * 1000; break;
                case "--pair-timeout": pairTimeout = Long.parseLong(v) * 1000; break;
                default: throw new IllegalArgumentException("unknown option " + k);
            }
        }
        List<List<String>> parts = new ArrayList<>(List.of(new ArrayList<>()));
        for (String s : a) {
            if (s.equals("then")) parts.add(new ArrayList<>());
            else parts.get(parts.size() - 1).add(s);
        }
        if (parts.get(0).isEmpty()) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Desktop d = new Desktop(id, name, self, phone).timeout(timeout);
        int code = 0;
        try {
            int socketPort = d.pair(parts.get(0), pairTimeout);
            boolean open = true;
            for (int i = 1; i < parts.size() && open; i++) open = d.command(parts.get(i), socketPort);
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while (open && (line = r.readLine()) != null) {
                if (!line.isBlank()) open = d.command(Arrays.asList(line.trim().split("\\s+")), socketPort);
            }
        } catch (Exception e) {
            log("failed: " + e);
            code = 1;
        } finally {
            d.close();
        }
        System.exit(code);
    }

    /** Pairs as the mode says (nearby, code, qr, usb); returns the phone's transfer port. */
    int pair(List<String> m, long pairTimeout) throws Exception {
        Map<String, Object> info;
        String token, ip = phoneIp;
        switch (m.get(0)) {
            case "nearby":
                startAnnouncing();
                log("tap '" + name + "' in the phone's nearby list");
                info = awaitPhone(token = id, pairTimeout);
                stopAnnouncing();
                break;
            case "code":
                lan();
                log("type the code " + m.get(1) + " on the phone");
                info = awaitPhone(token = m.get(1), pairTimeout);
                break;
            case "qr":
                token = m.get(1);
                startRelay(m.size() > 2 ? Integer.parseInt(m.get(2)) : RELAY_PORT, m.size() > 3 ? Integer.parseInt(m.get(3)) : 200);
                log("QR text: " + qrText(token));
                info = awaitReport(token, pairTimeout);
                ip = (String) info.get("ip");
                break;
            case "usb":
                holdPresence(phoneIp, Integer.parseInt(m.get(1)));
                openUsb(Integer.parseInt(m.get(2)));
                return m.size() > 3 ? Integer.parseInt(m.get(3)) : USB_SOCKET_PORT;
            default:
                throw new IllegalArgumentException("unknown mode " + m.get(0));
        }
        String answer = connect(ip, num(info, "wsPort"), token);
        if (!"accept".equals(body(parse(answer)).get("subcmd"))) throw new IOException("phone refused: " + answer);
        holdPresence(ip, num(info, "fonePort"));
        return num(info, "socketPort");
    }

    /** Runs one command line; false after close. */
    boolean command(List<String> c, int socketPort) throws Exception {
        log("> " + String.join(" ", c));
        switch (c.get(0)) {
            case "scan":
                for (String m : scan(Arrays.stream(c.get(1).split(",")).mapToInt(Integer::parseInt).toArray())) log("DATA " + m);
                return true;
            case "pull":
            case "mmsp":
                byte[] got = c.get(0).equals("pull") ? pull(c.get(1), c.get(2), socketPort) : mmsp(c.get(1), c.get(2), socketPort);
                Files.write(Paths.get(c.get(3)), got);
                log("got " + got.length + " bytes of " + (c.get(0).equals("pull") ? "" : "MMS part ") + c.get(2) + " into " + c.get(3));
                return true;
            case "push":
                byte[] data = Files.readAllBytes(Paths.get(c.get(3)));
                push(c.get(1), c.get(2), data, socketPort);
                log("pushed " + data.length + " bytes of " + c.get(3) + " to " + c.get(2));
                return true;
            case "wait":
                Thread.sleep((long) (Double.parseDouble(c.get(1)) * 1000));
                return true;
            case "close":
                return false;
            default:
                log("unknown command " + c.get(0));
                return true;
        }
    }
}
