/*
 * Replacement server for tests and the start command. It stands in for the operator's customer API
 * (paths under /miyoigo-backend/), the app's version service and its problem-report endpoint, which
 * can't be reached here. Plain JDK, one file, listening on 127.0.0.1. It answers from its own data
 * (lines.txt beside this file, or the file named by -Dstubserver.data): lines with a PIN, a tariff
 * and usage records dated relative to today. Problem reports go to target/stub-reports.txt
 * (or -Dstubserver.reports). Run from the repository root: java stubs/stubserver/ReplacementServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ReplacementServer {
    static final ZoneId ZONE = ZoneId.of("Europe/Madrid");
    static final String COOKIE = "JSESSIONID";
    static final double SMS = 0.10, MMS = 0.30, MINUTE = 0.10, MB = 0.01;
    static final String[] ITEMS = {"Cuota mensual", "Llamadas", "SMS", "MMS", "Datos", "Servicios premium"};

    static class Line {
        String msisdn, pin, tariff;
        double fee;
        int dataMb, voiceMin;
        boolean infinite;
        List<Rec> recs = new ArrayList<>();
    }

    static class Rec {
        int monthsAgo, day;
        String time, kind, number;
        double qty, price;
        LocalDateTime at;
    }

    private final HttpServer http;
    private final Map<String, Line> lines = new LinkedHashMap<>();
    private final Map<String, Line> sessions = new HashMap<>();
    private final Random random = new Random();
    private final Path reports = Paths.get(System.getProperty("stubserver.reports", "target/stub-reports.txt"));
    private int latest = 1, minimum = 1;

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    /** Starts on a free port of 127.0.0.1 with the lines of the data file. */
    public static ReplacementServer start() throws IOException {
        return start(0);
    }

    static ReplacementServer start(int port) throws IOException {
        ReplacementServer s = new ReplacementServer(port);
        s.http.start();
        return s;
    }

    private ReplacementServer(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The line's current PIN (as the SMS would tell it), or null for an unknown number. */
    public synchronized String pin(String msisdn) {
        Line l = lines.get(msisdn);
        return l == null ? null : l.pin;
    }

    /** The version codes the version check compares with: newer than latest is current, below minimum is forced. */
    public synchronized void setVersions(int latest, int minimum) {
        this.latest = latest;
        this.minimum = minimum;
    }

    /** The file the problem reports are appended to. */
    public Path reports() {
        return reports;
    }

    private void load() throws IOException {
        String name = System.getProperty("stubserver.data");
        Path p = Paths.get(name != null ? name : "stubs/stubserver/lines.txt");
        List<String> text;
        if (Files.exists(p) || name != null) {
            text = Files.readAllLines(p);
        } else {
            try (InputStream in = ReplacementServer.class.getResourceAsStream("lines.txt")) {
                if (in == null) throw new IOException("no data file: " + p.toAbsolutePath());
                text = List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
            }
        }
        Line line = null;
        for (String s : text) {
            String[] t = s.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].equals("versions")) {
                latest = Integer.parseInt(t[1]);
                minimum = Integer.parseInt(t[2]);
            } else if (t[0].equals("line")) {
                line = new Line();
                line.msisdn = t[1];
                line.pin = t[2];
                line.fee = Double.parseDouble(t[3]);
                line.dataMb = Integer.parseInt(t[4]);
                line.voiceMin = Integer.parseInt(t[5]);
                line.infinite = t[6].equals("yes");
                line.tariff = String.join(" ", List.of(t).subList(7, t.length));
                lines.put(line.msisdn, line);
            } else if (t.length == 6) {
                Rec r = new Rec();
                r.monthsAgo = Integer.parseInt(t[0]);
                r.day = Integer.parseInt(t[1]);
                r.time = t[2];
                r.kind = t[3];
                r.number = t[4].equals("-") ? "" : t[4];
                r.qty = Double.parseDouble(t[5]);
                line.recs.add(r);
            }
        }
    }

    /** The records of one month in time order, each priced by the line's tariff. */
    private List<Rec> month(Line l, YearMonth ym) {
        LocalDate today = LocalDate.now(ZONE);
        List<Rec> out = new ArrayList<>();
        for (Rec r : l.recs) {
            YearMonth m = YearMonth.from(today).minusMonths(r.monthsAgo);
            int day = Math.min(r.day, r.monthsAgo == 0 ? today.getDayOfMonth() : m.lengthOfMonth());
            r.at = LocalDateTime.of(m.atDay(day), LocalTime.parse(r.time));
            if (m.equals(ym)) out.add(r);
        }
        out.sort(Comparator.comparing(r -> r.at));
        double minutes = 0, mb = 0;
        for (Rec r : out) {
            switch (r.kind) {
                case "call":
                    double m = Math.ceil(r.qty / 60);
                    r.price = l.infinite ? 0 : Math.max(0, Math.min(m, minutes + m - l.voiceMin)) * MINUTE;
                    minutes += m;
                    break;
                case "data":
                    r.price = Math.max(0, Math.min(r.qty, mb + r.qty - l.dataMb)) * MB;
                    mb += r.qty;
                    break;
                case "sms": r.price = SMS; break;
                case "mms": r.price = MMS; break;
                default: r.price = r.qty; // premium: the quantity is its price
            }
        }
        return out;
    }

    /** The bill items of a month in ITEMS order; the fee first. */
    private double[] items(Line l, List<Rec> recs) {
        double[] a = new double[ITEMS.length];
        a[0] = l.fee;
        for (Rec r : recs) a[List.of("", "call", "sms", "mms", "data", "premium").indexOf(r.kind)] += r.price;
        return a;
    }

    private static double total(double[] items) {
        double t = 0;
        for (double d : items) t += Math.round(d * 100) / 100.0;
        return t;
    }

    private static String n(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static String q(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private void handle(HttpExchange x) throws IOException {
        int status = 200;
        String type = "application/json", body;
        byte[] bytes = null;
        try {
            Map<String, String> f = form(x.getRequestURI().getRawQuery());
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            f.putAll(form(text));
            String path = x.getRequestURI().getPath();
            synchronized (this) {
                Line l = sessions.get(cookie(x.getRequestHeaders().getFirst("Cookie")));
                YearMonth now = YearMonth.now(ZONE);
                if (path.startsWith("/miandroigov2/public/version/v1/free/")) {
                    int v = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                    body = "{\"success\":true,\"content\":{\"updateAvailable\":" + (v < latest) + ",\"forceUpdate\":" + (v < minimum) + "}}";
                } else if (path.equals("/miandroigov2/public/report/v1")) {
                    StringBuilder r = new StringBuilder("--- report " + LocalDateTime.now(ZONE) + "\n");
                    f.forEach((k, v) -> r.append(k).append(": ").append(v).append('\n'));
                    if (reports.getParent() != null) Files.createDirectories(reports.getParent());
                    Files.writeString(reports, r, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    body = "{\"success\":true}";
                } else if (path.equals("/miyoigo-backend/authMobile")) {
                    Line u = lines.get(f.get("username"));
                    boolean ok = u != null && u.pin != null && u.pin.equals(f.get("password"));
                    if (ok) {
                        String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                        sessions.put(id, u);
                        x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; HttpOnly");
                    }
                    body = "{\"success\":" + ok + "}";
                } else if (path.startsWith("/miyoigo-backend/mopen/")) {
                    String num = f.getOrDefault("numerodemovil", "");
                    Line u = lines.get(num);
                    int fail = 0;
                    if (path.endsWith("/register")) {
                        if (u != null) fail = 1; // already registered
                        else if (!num.matches("[67][0-9]{8}")) fail = 2;
                        else {
                            u = new Line();
                            Line first = lines.values().iterator().next();
                            u.msisdn = num;
                            u.tariff = first.tariff;
                            u.fee = first.fee;
                            u.dataMb = first.dataMb;
                            u.voiceMin = first.voiceMin;
                            lines.put(num, u);
                        }
                    } else if (u == null) fail = 2; // reset of an unknown number
                    if (fail == 0) {
                        // A new PIN ends the line's sessions: the next request logs in again.
                        final Line reset = u;
                        sessions.values().removeIf(s -> s == reset);
                        u.pin = String.format("%04d", random.nextInt(10000));
                        System.out.println("SMS to " + num + ": your PIN is " + u.pin);
                    }
                    body = fail == 0 ? "{\"success\":true}" : "{\"success\":false,\"status\":" + fail + "}";
                } else if (path.startsWith("/miyoigo-backend/mobile/") && l == null) {
                    status = 401;
                    body = "{\"success\":false}";
                } else if (path.startsWith("/miyoigo-backend/mobile/")) {
                    List<Rec> recs = month(l, now);
                    double[] items = items(l, recs);
                    double minutes = 0, mb = 0;
                    for (Rec r : recs) {
                        if (r.kind.equals("call")) minutes += Math.ceil(r.qty / 60);
                        if (r.kind.equals("data")) mb += r.qty;
                    }
                    StringBuilder b = new StringBuilder();
                    switch (path.substring(24)) {
                        case "consumBalance":
                            body = "{\"success\":true,\"consumption\":" + n(total(items)) + "}";
                            break;
                        case "detailedConsumptionGroup":
                            for (int i = 0; i < ITEMS.length; i++)
                                b.append(i > 0 ? "," : "").append("{\"text\":").append(q(ITEMS[i])).append(",\"amount\":").append(n(items[i])).append('}');
                            body = "{\"consumption\":" + n(total(items)) + ",\"consumptionDetails\":[" + b + "]}";
                            break;
                        case "voiceConsum":
                            body = "[{\"minutesLimit\":" + l.voiceMin + ",\"minutesUsage\":" + (int) minutes + "}]";
                            break;
                        case "dataConsum":
                            body = "{\"maximum\":" + l.dataMb + ",\"consumed\":" + n(mb) + "}";
                            break;
                        case "myTariff":
                            body = "{\"name\":" + q(l.tariff) + ",\"infiniteCalls\":" + l.infinite + "}";
                            break;
                        case "userInfo":
                            body = "{\"msisdn\":" + q(l.msisdn) + ",\"prepaid\":false}";
                            break;
                        case "cdr":
                            for (Rec r : recs) {
                                String t = r.kind.equals("call") ? (r.price > 0 ? "Llamadas nacionales" : "Llamadas")
                                        : r.kind.equals("data") ? "Datos" : r.kind.equals("premium") ? "Compra de contenidos premium" : r.kind.toUpperCase();
                                String dest = r.kind.equals("data") ? "Internet" : r.number.startsWith("9") ? "Fijo" : r.number.isEmpty() ? "" : "Movil";
                                b.append(b.length() > 0 ? "," : "").append("{\"amount\":").append(n(r.price))
                                        .append(",\"date\":").append(q(r.at.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))))
                                        .append(",\"time\":").append(q(r.at.format(DateTimeFormatter.ofPattern("HH:mm:ss"))))
                                        .append(",\"destination\":").append(q(dest)).append(",\"msisdn\":").append(q(r.number))
                                        .append(",\"quantity\":").append(n(r.kind.equals("premium") ? 1 : r.qty))
                                        .append(",\"tariff\":").append(q(l.tariff)).append(",\"type\":").append(q(t)).append('}');
                            }
                            body = "{\"cdrDetails\":[" + b + "]}";
                            break;
                        case "monthlyBillable":
                            int oldest = 0;
                            for (Rec r : l.recs) oldest = Math.max(oldest, r.monthsAgo);
                            int months = Integer.parseInt(f.getOrDefault("months", "13"));
                            for (int k = 1; k <= Math.min(oldest, months - 1); k++) {
                                YearMonth ym = now.minusMonths(k);
                                String date = ym.format(DateTimeFormatter.ofPattern("yyyyMM"));
                                b.append(k > 1 ? "," : "").append("{\"date\":").append(q(date))
                                        .append(",\"total\":").append(n(total(items(l, month(l, ym)))))
                                        .append(",\"billableInformation\":[{\"invoiceId\":").append(q(l.msisdn + "-" + date)).append("}]}");
                            }
                            body = "{\"monthlyBillable\":[" + b + "]}";
                            break;
                        case "pdfLink":
                            String[] id = f.getOrDefault("invExtId", "").split("-");
                            YearMonth ym = id.length == 2 && id[1].matches("[0-9]{6}")
                                    ? YearMonth.parse(id[1], DateTimeFormatter.ofPattern("yyyyMM")) : now;
                            if (!id[0].equals(l.msisdn) || !ym.isBefore(now)) {
                                status = 404;
                                body = "{\"success\":false}";
                            } else {
                                bytes = pdf(l, ym, id[0] + "-" + id[1]);
                                type = "application/pdf";
                                body = null;
                            }
                            break;
                        default:
                            status = 404;
                            body = "{\"success\":false}";
                    }
                } else {
                    status = 404;
                    body = "{\"success\":false}";
                }
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"success\":false,\"error\":" + q(String.valueOf(e)) + "}";
        }
        if (bytes == null) bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String cookie(String header) {
        if (header != null)
            for (String c : header.split(";"))
                if (c.trim().startsWith(COOKIE + "=")) return c.trim().substring(COOKIE.length() + 1);
        return "";
    }

    /** A one-page PDF of the month's invoice, written by hand. */
    private byte[] pdf(Line l, YearMonth ym, String id) {
        double[] items = items(l, month(l, ym));
        StringBuilder t = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL");
        List<String> rows = new ArrayList<>(List.of("Invoice " + id, "Line " + l.msisdn + " - " + l.tariff, "Period " + ym, ""));
        for (int i = 0; i < ITEMS.length; i++) rows.add(ITEMS[i] + ": " + n(items[i]) + " EUR");
        rows.add("Total: " + n(total(items)) + " EUR");
        for (String r : rows) t.append(" (").append(r.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        t.append(" ET");
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
                "<</Length " + t.length() + ">>\nstream\n" + t + "\nendstream"};
        StringBuilder p = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", p.length()));
            p.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = p.length();
        p.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return p.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
