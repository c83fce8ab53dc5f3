/*
 * Runs an HTTP server on localhost, on port 18080 unless main is given another. Its handler
 * answers the slupdf.php commands, takes multipart uploads, builds the slupdf/ pages and serves
 * files from the uploads and forms folders. Members, meetings and events are read from text files
 * in the data folder at start-up and then kept only in memory, while uploads go to a temporary
 * folder. handle is synchronized, so requests change that shared state one at a time. The pages
 * call back into the app through JSInterface calls written by link and script.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the app's server, which can't be had here: it answers the app's requests
 * (cgi-bin/slupdf.php?cmd=...), takes its uploads and serves its pages and files, on this
 * machine, from a store kept in memory and seeded from stubs/data. Registration codes are
 * printed instead of mailed.
 */
public class StubServer {
    static final int PORT = 18080;
    static final List<String> TYPES = Arrays.asList("CONF", "MBD", "PSB", "RAC");
    static final String[] STATUS = {"New", "Waiting approval", "Filed", "Completed"};
    static final String[] EDITABLE = {"fullName", "locationAddress", "startDate", "endDate", "amountPaid"};
    static final Pattern ATTACHED = Pattern.compile("^(addReceipt|rcpt|benefit|sup)_(\\d+)_.*");

    static class Event {
        int id, status, pkg;
        String type, owner, meeting = "";
        Map<String, String> f = new LinkedHashMap<>();
        List<String> receipts = new ArrayList<>();
        List<String> support = new ArrayList<>();

        String get(String key) {
            return f.getOrDefault(key, "");
        }

        String tab() {
            return type.equals("CONF") ? "conf" : "dues";
        }
    }

    final File data;
    final File uploads;
    final String base;
    final Map<String, String[]> faculty = new LinkedHashMap<>();
    final List<String> meetings = new ArrayList<>();
    final Map<Integer, Event> events = new TreeMap<>();
    final Map<String, String> codes = new HashMap<>();
    int nextId = 1;
    int nextPkg = 1;

    StubServer(File data, int port) throws IOException {
        this.data = data;
        this.base = "http://localhost:" + port;
        uploads = Files.createTempDirectory("slupdf-stub").toFile();
        for (File f : new File(data, "uploads").listFiles()) {
            Files.copy(f.toPath(), new File(uploads, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        for (String line : lines("faculty.txt")) {
            String[] t = line.split("\\|");
            faculty.put(t[0], new String[]{t[1], t[2]});
        }
        meetings.addAll(lines("meetings.txt"));
        for (String line : lines("events.txt")) {
            Event e = new Event();
            for (String kv : line.split("\\|")) {
                String[] t = kv.split("=", 2);
                e.f.put(t[0], t[1]);
            }
            e.type = e.f.remove("type");
            e.owner = e.f.remove("owner");
            e.status = Integer.parseInt(e.f.remove("status"));
            e.pkg = Integer.parseInt(e.f.getOrDefault("pkg", "0"));
            e.f.remove("pkg");
            e.meeting = e.f.getOrDefault("meeting", "");
            e.f.remove("meeting");
            String r = e.f.remove("receipts");
            if (r != null) {
                e.receipts.addAll(Arrays.asList(r.split(",")));
            }
            e.id = nextId++;
            nextPkg = Math.max(nextPkg, e.pkg + 1);
            events.put(e.id, e);
        }
    }

    List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(new File(data, name).toPath())) {
            if (!l.trim().isEmpty() && !l.startsWith("#")) {
                out.add(l.trim());
            }
        }
        return out;
    }

    /** Starts the stand-in on this machine; where it already listens there, leaves that one be. */
    public static void startOnce(File data) throws IOException {
        try {
            start(data, PORT);
        } catch (BindException alreadyRunning) {
            // started before, in this process or another
        }
    }

    static StubServer start(File data, int port) throws IOException {
        StubServer stub = new StubServer(data, port);
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(new File(args.length > 1 ? args[1] : "stubs/data"), port);
        System.out.println("Stand-in server listening on http://localhost:" + port + "/");
    }

    // HTTP

    synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] body;
        String type = "text/html; charset=utf-8";
        int code = 200;
        try {
            if (path.equals("/cgi-bin/slupdf.php")) {
                body = utf8(command(query(x.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/cgi-bin/upload")) {
                body = utf8(x.getRequestMethod().equals("POST") ? upload(x, path.contains("support")) : uploadForm());
            } else if (path.startsWith("/slupdf/")) {
                body = utf8(page(path.substring(8), query(x.getRequestURI().getRawQuery())));
            } else {
                File f = null;
                if (path.startsWith("/uploads/") || path.startsWith("/support_uploads/")) {
                    f = new File(uploads, new File(path).getName());
                } else if (path.startsWith("/forms/")) {
                    f = new File(data, "forms/" + new File(path).getName());
                }
                if (f == null || !f.isFile()) {
                    throw new IllegalArgumentException("Not found: " + path);
                }
                body = Files.readAllBytes(f.toPath());
                type = contentType(f.getName());
            }
        } catch (IllegalArgumentException e) {
            code = 404;
            body = utf8(e.getMessage());
        } catch (Exception e) {
            code = 500;
            body = utf8("Error: " + e);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "application/octet-stream";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] t = kv.split("=", 2);
                q.put(decode(t[0]), t.length > 1 ? decode(t[1]) : "");
            }
        }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // the requests

    String command(Map<String, String> q) throws IOException {
        String email = q.getOrDefault("email", "");
        switch (q.getOrDefault("cmd", "")) {
            case "isCommittee":
                return known(email) ? email + ":" + faculty.get(email)[1] + ":" : "Error: Unknown user.";
            case "nextMeeting":
                return nextMeeting();
            case "showall":
                return showAll(email, q.get("year"));
            case "getReport":
                return report(email, q.getOrDefault("rtype", ""));
            case "showPackageInfo":
                return packageInfo(email, q.getOrDefault("aid", ""));
            case "createConf":
                return create(q, "CONF", "bfile");
            case "createDuesSubs":
                return create(q, q.getOrDefault("iType", ""), "receipt");
            case "getevent":
                return eventPage(q, email);
            case "reviewfile":
                return reviewFile(email, q.getOrDefault("tofile", ""), q.getOrDefault("nextmeeting", ""));
            case "clear_waiting_approval":
                return clearWaiting(email, q.getOrDefault("events", ""));
            case "getApprovTemplate":
                return new String(Files.readAllBytes(new File(data, "approval_template.html").toPath()), StandardCharsets.UTF_8);
            case "generateExcelFile":
                return excel(email, q.getOrDefault("codes", ""), q.getOrDefault("dtype", ""));
            case "getfacs":
                return facultyPage();
            case "genreg":
            case "genreg2":
                return registration(q, q.get("cmd").equals("genreg2"));
            case "view_submission_forms":
                return formsPage();
            case "processExcel":
                return processExcel(q.getOrDefault("fname", ""));
            default:
                return "Error: Unknown request.";
        }
    }

    boolean known(String email) {
        return faculty.containsKey(email);
    }

    boolean isCommittee(String email) {
        return known(email) && !faculty.get(email)[1].equals("0");
    }

    String nextMeeting() {
        String today = LocalDate.now().toString();
        for (String m : meetings) {
            if (m.compareTo(today) >= 0) {
                return m;
            }
        }
        return "Error: No meeting scheduled.";
    }

    /** The events named by a list of ids, those of email alone unless a committee member asks. */
    List<Event> selected(String ids, String email, boolean committee) {
        List<Event> out = new ArrayList<>();
        for (String id : ids.split(",")) {
            Event e = id.matches("\\d+") ? events.get(Integer.parseInt(id)) : null;
            if (e != null && (e.owner.equals(email) || committee && isCommittee(email))) {
                out.add(e);
            }
        }
        return out;
    }

    String create(Map<String, String> q, String type, String fileKey) {
        String owner = q.getOrDefault("owner", "");
        if (!known(owner)) {
            return "Error: Unknown user.";
        }
        if (!TYPES.contains(type)) {
            return "Error: Unknown type of event.";
        }
        if (q.getOrDefault("fullName", "").isEmpty() || q.getOrDefault("startDate", "").isEmpty()) {
            return "Error: Missing name or start date.";
        }
        Event e = new Event();
        e.type = type;
        e.owner = owner;
        for (String key : new String[]{"fullName", "locationAddress", "startDate", "endDate", "explanationOfBenefits",
                "modeOfAttendance", "amountPaid", "membershipGrade", "iDate"}) {
            if (!q.getOrDefault(key, "").isEmpty()) {
                e.f.put(key, q.get(key));
            }
        }
        String file = new File(q.getOrDefault(fileKey, "")).getName();
        if (!file.isEmpty() && new File(uploads, file).isFile()) {
            if (type.equals("CONF")) {
                e.f.put("bfile", file);
            } else {
                e.receipts.add(file);
            }
        }
        e.id = nextId++;
        events.put(e.id, e);
        return "OK: event " + e.id + " created.";
    }

    String upload(HttpExchange x, boolean support) throws IOException {
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(x.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(text);
        if (ct == null || !ct.contains("boundary=") || !m.find()) {
            return "Error: No file.";
        }
        String boundary = "\r\n--" + ct.substring(ct.indexOf("boundary=") + 9);
        String name = new File(m.group(1)).getName();
        int start = text.indexOf("\r\n\r\n", m.end()) + 4;
        int end = text.indexOf(boundary, start);
        if (name.isEmpty() || end < 0) {
            return "Error: No file.";
        }
        try (OutputStream out = new FileOutputStream(new File(uploads, name))) {
            out.write(body, start, end - start);
        }
        Matcher a = ATTACHED.matcher(name);
        Event e = a.matches() ? events.get(Integer.parseInt(a.group(2))) : null;
        if (e != null) {
            if (support || a.group(1).equals("sup")) {
                e.support.add(name);
            } else if (a.group(1).equals("benefit")) {
                e.f.put("bfile", name);
            } else if (!e.receipts.contains(name)) {
                e.receipts.add(name);
            }
        }
        return "OK: " + name + " uploaded.";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    String reviewFile(String email, String ids, String meeting) {
        List<Event> list = selected(ids, email, false);
        if (list.isEmpty()) {
            return "Error: No event selected.";
        }
        for (Event e : list) {
            if (e.status >= 2) {
                return "Error: " + e.get("fullName") + " has been filed already.";
            }
        }
        int pkg = list.get(0).status == 1 ? list.get(0).pkg : nextPkg++;
        for (Event e : list) {
            e.status = 1;
            e.pkg = pkg;
            e.meeting = !meeting.isEmpty() ? meeting : !e.meeting.isEmpty() ? e.meeting : nextMeeting();
        }
        StringBuilder s = new StringBuilder("<html><body><h3>Reimbursement Report</h3><p>Filing date: ")
                .append(h(list.get(0).meeting)).append("</p><table border=1>");
        double total = 0;
        long ts = System.currentTimeMillis();
        for (Event e : list) {
            total += amount(e);
            s.append(row(e, "showReceipt", "myShowReceipt"))
                    .append("<tr><td colspan=6>")
                    .append(link("Approval document", "showApprovalDoc", dinfo(e), e.get("locationAddress").replace(';', ' ')))
                    .append(" | ").append(link("Add receipt", "addReceipt", "rcpt_" + e.id + "_" + ts))
                    .append(" | ").append(link("Benefits document", "getBenefitDoc", "benefit_" + e.id + "_" + ts))
                    .append(" | ").append(link("Benefits picture", "getBenefitDoc2", "benefit_" + e.id + "_" + ts))
                    .append("</td></tr>");
        }
        return s.append("</table><p>Total: $").append(String.format("%.2f", total)).append("</p>")
                .append(link("Done", "justRestart", "The report is filed for " + list.get(0).meeting + "."))
                .append("</body></html>").toString();
    }

    String dinfo(Event e) {
        String mode = e.type.equals("MBD") ? "Membership" : e.type.equals("PSB") ? "Professional"
                : e.type.equals("RAC") ? "Research" : e.get("modeOfAttendance");
        String[][] kv = {{"FACULTY", faculty.get(e.owner)[0]}, {"EVENTNAME", e.get("fullName")},
                {"STARTS", e.get("startDate")}, {"ENDS", e.get("endDate")}, {"AMOUNT", String.format("%.2f", amount(e))},
                {"MEETING", e.meeting}, {"MODE", mode}};
        StringBuilder s = new StringBuilder();
        for (String[] p : kv) {
            String v = p[1].replaceAll("[:^]", " ").trim();
            s.append(s.length() > 0 ? "^" : "").append(p[0]).append(':').append(v.isEmpty() ? "-" : v);
        }
        return s.toString();
    }

    static double amount(Event e) {
        try {
            return Double.parseDouble(e.get("amountPaid"));
        } catch (NumberFormatException none) {
            return 0;
        }
    }

    String clearWaiting(String email, String ids) {
        int n = 0;
        for (Event e : selected(ids, email, false)) {
            if (e.status == 1) {
                e.status = 0;
                e.pkg = 0;
                e.meeting = "";
                n++;
            }
        }
        return n == 0 ? "Error: No event waiting approval." : "OK: " + n + " event(s) no longer wait for approval.";
    }

    String showAll(String email, String year) {
        if (!known(email)) {
            return "Error: Unknown user.";
        }
        StringBuilder s = new StringBuilder();
        for (Event e : events.values()) {
            if (e.owner.equals(email) && (year == null || e.get("startDate").startsWith(year))) {
                s.append(row(e, "showReceipt", "myShowReceipt"));
            }
        }
        if (s.length() == 0) {
            return "Error: No events found" + (year == null ? "." : " for " + year + ".");
        }
        return "<html><body><h3>Events of " + h(email) + (year == null ? "" : " in " + h(year)) + "</h3><table border=1>"
                + s + "</table><script>function getCheckedBoxes(n){var ids=[];var b=document.getElementsByName('ev');"
                + "for(var i=0;i<b.length;i++)if(b[i].checked)ids.push(b[i].value);var s=ids.join(',');"
                + "if(n==1)JSInterface.doReimbursement(s);else if(n==2)JSInterface.getSupDoc(ids.length?ids[0]:'');"
                + "else if(n==3)JSInterface.clearWaitingApproval(s);else JSInterface.generateExcelFile(s);}</script></body></html>";
    }

    /** One event as a table row: a checkbox, its name (opening it), its values and its files. */
    String row(Event e, String receiptHook, String supportHook) {
        StringBuilder s = new StringBuilder("<tr><td><input type=checkbox name=ev value=").append(e.id).append("></td><td>")
                .append(link(e.get("fullName"), "showThis", e.tab() + ":" + e.id)).append("</td><td>").append(e.type)
                .append(e.get("modeOfAttendance").isEmpty() ? "" : " (" + h(e.get("modeOfAttendance")) + ")").append("</td><td>").append(h(e.get("startDate"))).append(" - ").append(h(e.get("endDate")))
                .append("</td><td>$").append(String.format("%.2f", amount(e))).append("</td><td>").append(STATUS[e.status]);
        for (String r : e.receipts) {
            s.append("<br>").append(link(r, receiptHook, r));
        }
        if (!e.get("bfile").isEmpty()) {
            s.append("<br>Benefits: ").append(link(e.get("bfile"), receiptHook, e.get("bfile")));
        }
        for (String r : e.support) {
            s.append("<br>Support: ").append(link(r, supportHook, r));
        }
        return s.append("</td></tr>").toString();
    }

    String report(String email, String rtype) {
        if (rtype.equals("0")) {
            if (!isCommittee(email)) {
                return "Error: Not a committee member.";
            }
            Map<Integer, Event> pkgs = new TreeMap<>();
            for (Event e : events.values()) {
                if (e.status == 2) {
                    pkgs.putIfAbsent(e.pkg, e);
                }
            }
            if (pkgs.isEmpty()) {
                return "Error: No package waits for the committee.";
            }
            StringBuilder s = new StringBuilder("<html><body><h3>Packages waiting for the committee</h3>");
            for (Map.Entry<Integer, Event> p : pkgs.entrySet()) {
                s.append("<p>").append(link("Package " + p.getKey() + ": " + faculty.get(p.getValue().owner)[0]
                        + ", " + p.getValue().meeting, "showReport", String.valueOf(p.getKey()))).append("</p>");
            }
            return s.append("</body></html>").toString();
        }
        if (!rtype.matches("[123]") || !known(email)) {
            return "Error: Unknown report.";
        }
        StringBuilder s = new StringBuilder();
        for (Event e : events.values()) {
            if (e.owner.equals(email) && e.status == Integer.parseInt(rtype)) {
                s.append(row(e, "showReceipt", "showReceipt"));
            }
        }
        if (s.length() == 0) {
            return "Error: No events found.";
        }
        return "<html><body><h3>" + STATUS[Integer.parseInt(rtype)] + "</h3><table border=1>" + s + "</table></body></html>";
    }

    String packageInfo(String email, String aid) {
        if (!isCommittee(email)) {
            return "Error: Not a committee member.";
        }
        StringBuilder s = new StringBuilder();
        List<String> ids = new ArrayList<>();
        String owner = "";
        for (Event e : events.values()) {
            if (e.pkg > 0 && String.valueOf(e.pkg).equals(aid)) {
                s.append(row(e, "showReceipt", "showReceipt"));
                ids.add(String.valueOf(e.id));
                owner = faculty.get(e.owner)[0];
            }
        }
        if (ids.isEmpty()) {
            return "Error: No such package.";
        }
        return "<html><body><h3>Package " + h(aid) + ": " + h(owner) + "</h3><table border=1>" + s + "</table><p>"
                + link("Download the approval form", "showApprovalForm", "approval_form.pdf") + " | "
                + link("View the approval form", "showPDFapprovalForm") + " | "
                + link("Upload the signed form", "uploadSigned", base + "/cgi-bin/upload.php") + " | "
                + link("Excel file", "generateExcel_File", String.join(",", ids)) + " | "
                + link("How to review", "showMessage", "Download the approval form, sign it and upload it.")
                + "</p></body></html>";
    }

    String eventPage(Map<String, String> q, String email) {
        String id = q.getOrDefault("id", "");
        Event e = id.matches("\\d+") ? events.get(Integer.parseInt(id)) : null;
        if (e == null || !e.owner.equals(email) || !e.tab().equals(q.get("tab"))) {
            return script("JSInterface.showError('No such event.')");
        }
        if (q.containsKey("delete")) {
            e.receipts.remove(q.get("delete"));
            return script("JSInterface.restart('1')");
        }
        if (q.containsKey("save")) {
            for (String key : EDITABLE) {
                if (q.containsKey(key)) {
                    e.f.put(key, q.get(key));
                }
            }
            return script("JSInterface.restart('1')");
        }
        long ts = System.currentTimeMillis();
        String own = "rcpt_" + e.id + "_" + ts;
        StringBuilder s = new StringBuilder("<html><body><h3>").append(e.type).append(": ").append(STATUS[e.status])
                .append("</h3><form>");
        for (String key : EDITABLE) {
            s.append("<p>").append(key).append(": <input name=").append(key).append(" value=\"").append(h(e.get(key)))
                    .append("\"></p>");
        }
        s.append("</form><button onclick=\"var u=location.href+'&save=1';var f=document.forms[0].elements;"
                + "for(var i=0;i<f.length;i++)u+='&'+f[i].name+'='+encodeURIComponent(f[i].value);location.href=u;\">Save</button>");
        if (!e.get("bfile").isEmpty()) {
            s.append("<p>Benefits: ").append(link(e.get("bfile"), "showReceipt", e.get("bfile"))).append("</p>");
        }
        for (String r : e.receipts) {
            s.append("<p>").append(link(r, "showReceipt", r)).append(" <a href=\"#\" onclick=\"JSInterface.deleteItem(")
                    .append(js(r)).append(");location.href+='&delete=").append(h(r)).append("'\">Delete</a></p>");
        }
        return s.append("<p>").append(link("Add receipt", "addReceipt", "addReceipt_" + e.id + "_" + ts))
                .append(" | ").append(link("Camera", "takePicture", own))
                .append(" | ").append(link("Gallery", "gallery", own))
                .append(" | ").append(link("File", "fileMgr", own))
                .append(" | <a href=\"#\" onclick=\"JSInterface.savedRecord(").append(js(own))
                .append(");location.reload()\">Keep and show the new receipt</a></p></body></html>").toString();
    }

    String excel(String email, String ids, String dtype) throws IOException {
        List<Event> list = selected(ids, email, dtype.equals("0"));
        if (list.isEmpty()) {
            return "Error: No event selected.";
        }
        String name = "events_" + email.replace("@", "") + "_" + System.currentTimeMillis() + ".xlsx";
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(new File(uploads, name))) {
            Sheet sheet = wb.createSheet("Events");
            String[] head = {"Id", "Owner", "Type", "Name", "Start", "End", "Status", "Amount"};
            Row r = sheet.createRow(0);
            for (int i = 0; i < head.length; i++) {
                r.createCell(i).setCellValue(head[i]);
            }
            for (Event e : list) {
                r = sheet.createRow(sheet.getLastRowNum() + 1);
                String[] v = {String.valueOf(e.id), e.owner, e.type, e.get("fullName"), e.get("startDate"), e.get("endDate"),
                        STATUS[e.status]};
                for (int i = 0; i < v.length; i++) {
                    r.createCell(i).setCellValue(v[i]);
                }
                r.createCell(v.length).setCellValue(amount(e));
            }
            wb.write(out);
        }
        return "Excel file " + name + " created with " + list.size() + " row(s): " + base + "/uploads/" + name;
    }

    String processExcel(String fname) {
        File f = new File(uploads, new File(fname).getName());
        StringBuilder s = new StringBuilder();
        int rows = 0;
        double total = 0;
        try (InputStream in = new FileInputStream(f); Workbook wb = new XSSFWorkbook(in)) {
            DataFormatter fmt = new DataFormatter();
            for (Row r : wb.getSheetAt(0)) {
                Cell last = r.getLastCellNum() > 0 ? r.getCell(r.getLastCellNum() - 1) : null;
                if (last == null || last.getCellType() != CellType.NUMERIC) {
                    continue;
                }
                s.append("<tr>");
                for (Cell c : r) {
                    s.append("<td>").append(h(fmt.formatCellValue(c))).append("</td>");
                }
                s.append("</tr>");
                rows++;
                total += last.getNumericCellValue();
            }
        } catch (Exception unreadable) {
            return script("JSInterface.showError('Unable to read the document as an Excel 2007+ file.')");
        }
        if (rows == 0) {
            return script("JSInterface.showError('No expense found in the document.')");
        }
        return "<html><body><h3>Document analysis</h3><table border=1>" + s + "</table><p>Rows: " + rows + ", Total: $"
                + String.format("%.2f", total) + "</p><p>" + link("Correct", "doneExcel") + " | "
                + link("Incorrect", "rejectAnalysis") + " | " + link("Close", "justDone") + "</p></body></html>";
    }

    String facultyPage() {
        StringBuilder s = new StringBuilder("<html><body><h3>Faculty members</h3>");
        for (Map.Entry<String, String[]> f : faculty.entrySet()) {
            s.append("<p>").append(link(f.getValue()[0] + " (" + f.getKey() + ")", "setEmail", f.getKey())).append("</p>");
        }
        return s.append("</body></html>").toString();
    }

    String formsPage() {
        StringBuilder s = new StringBuilder("<html><body><h3>Submission forms</h3>");
        File[] forms = new File(data, "forms").listFiles();
        Arrays.sort(forms);
        for (File f : forms) {
            String url = base + "/forms/" + f.getName();
            s.append("<p>").append(link(f.getName(), "showSubmissionDoc", url)).append(" ")
                    .append(link("Download", "downloadFile", url, f.getName())).append("</p>");
        }
        return s.append("</body></html>").toString();
    }

    /** The registration form; with its fields filled in, it stores the faculty member. */
    String registration(Map<String, String> q, boolean byAdmin) {
        String email = q.getOrDefault("email", "");
        String error = "";
        if (q.containsKey("pwd")) {
            String name = q.getOrDefault("name", "").trim();
            if (name.isEmpty() || q.get("pwd").isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+")) {
                error = "Name, e-mail and password are needed.";
            } else if (!byAdmin && !q.getOrDefault("code", "").equals(codes.get(email))) {
                error = "Invalid registration code.";
            } else if (byAdmin && known(email)) {
                error = email + " is registered already.";
            } else {
                faculty.put(email, new String[]{name, known(email) ? faculty.get(email)[1] : "0"});
                codes.remove(email);
                return script("JSInterface.doneRegistration(" + literal(q.get("pwd")) + ")");
            }
        }
        String cmd = byAdmin ? "genreg2" : "genreg";
        return "<html><body><h3>Registration</h3><p>" + h(error) + "</p><form>"
                + (byAdmin ? "<p>E-mail: <input name=email></p>"
                : "<input type=hidden name=email value=\"" + h(email) + "\"><p>Code: <input name=code></p>")
                + "<p>Full name: <input name=name></p><p>Password: <input type=password name=pwd></p>"
                + "<input type=hidden name=cmd value=" + cmd + "><input type=submit value=Register></form></body></html>";
    }

    /** The app's static pages under slupdf/. */
    String page(String name, Map<String, String> q) {
        switch (name) {
            case "sendcode.html":
                String email = q.getOrDefault("email", "");
                if (email.matches("[^@\\s]+@[^@\\s]+")) {
                    String code = String.format("%06d", new Random().nextInt(1000000));
                    codes.put(email, code);
                    System.out.println("Registration code for " + email + ": " + code);
                    return script("JSInterface.sentCode(" + literal(code + ":" + email) + ")");
                }
                return "<html><body><h3>Sign up</h3><form><p>E-mail: <input name=email></p>"
                        + "<input type=submit value=\"Send code\"></form></body></html>";
            case "login.html":
                return "<html><body><h3>Login</h3><p>Password: <input type=password id=pwd></p>"
                        + "<button onclick=\"JSInterface.doLogin(document.getElementById('pwd').value)\">Login</button> "
                        + "<button onclick=\"JSInterface.cancelLogin()\">Cancel</button></body></html>";
            case "proxy.html":
            case "proxy_dues.html":
                return "<html><body><h3>Sample " + (name.equals("proxy.html") ? "conference" : "membership dues")
                        + " record</h3><p>" + link("Next filing date", "nextMeeting") + "</p></body></html>";
            default:
                throw new IllegalArgumentException("Not found: " + name);
        }
    }

    String uploadForm() {
        return "<html><body><h3>Upload a file</h3><form method=post enctype=\"multipart/form-data\">"
                + "<input type=file name=uploaded_file> <input type=submit value=Upload></form></body></html>";
    }

    // HTML

    static String h(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A JavaScript string literal, for a script element. */
    static String literal(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/") + "'";
    }

    /** A JavaScript string literal, for an HTML attribute. */
    static String js(String s) {
        return h(literal(s));
    }

    static String link(String text, String hook, String... args) {
        StringBuilder call = new StringBuilder();
        for (String a : args) {
            call.append(call.length() > 0 ? "," : "").append(js(a));
        }
        return "<a href=\"#\" onclick=\"JSInterface." + hook + "(" + call + ");return false;\">" + h(text) + "</a>";
    }

    static String script(String call) {
        return "<html><body><script>" + call + ";</script></body></html>";
    }
}
