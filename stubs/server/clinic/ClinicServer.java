// Stand-in for the clinic's server (BuildConfig.END_POINT), which can't be had here: a small working
// replacement on loopback that answers the app's /ezapi/ calls from a patient data file, read again
// on every request. Registrations and security tokens live in memory; a new token is handed to the
// patient by printing it here, standing in for the message the clinic sends.
// Run: java stubs/server/clinic/ClinicServer.java <port> <data file>
package clinic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClinicServer {

    // Each list of getAlerts: its key in the reply, its line kind in the data file, then the keys
    // of the line's fields in order.
    private static final String[][] LISTS = {
            {"appointments", "appointment", "appointmentId", "datetime", "duration", "careProvider", "location", "version", "status"},
            {"sample", "sample", "sampleId", "datetime", "duration", "location", "version"},
            {"doses", "dose", "doseId", "datetime", "duration", "location", "version"},
            {"notices", "notice", "message"}
    };
    private static final String TOKEN_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer server;
    private final Path dataFile;
    // deviceId to {health card, security token}
    private final Map<String, String[]> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ClinicServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ezapi/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ClinicServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Clinic server replacement at " + server.url() + " serving " + args[1]);
    }

    public static ClinicServer start(int port, Path dataFile) throws IOException {
        return new ClinicServer(port, dataFile);
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        List<String[]> data = readData();
        String[] device = devices.get(query.get("deviceId"));
        boolean known = device != null && device[1].equals(query.get("securityToken"));

        String reply;
        switch (exchange.getRequestURI().getPath().substring("/ezapi/".length())) {
            case "getConfig":
                String[] reminders = find(data, "reminders");
                String configuration = "[{\"service_url\":" + quote(url())
                        + ",\"appointment_alert_short\":" + reminders[1]
                        + ",\"sample_alert_short\":" + reminders[2]
                        + ",\"dose_alert_short\":" + reminders[3] + "}]";
                reply = reply("00000", "OK", ",\"configuration\":" + quote(configuration));
                break;
            case "register":
                reply = register(data, query);
                break;
            case "authorize":
                reply = known ? reply("00000", "Thank you", "") : reply("00405", "The security token is not valid", "");
                break;
            case "getAlerts":
                reply = known ? reply("00000", "OK", alerts(data, device[0])) : reply("00405", "Unknown device or security token", "");
                break;
            case "deregister":
                if (known) {
                    devices.remove(query.get("deviceId"));
                }
                reply = known ? reply("00000", "This phone is no longer registered", "") : reply("00405", "Unknown device or security token", "");
                break;
            case "help":
                reply = reply("00000", find(data, "help")[1], "");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }

        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The patient's lists: each item line below the patient's line, up to the next patient. An
     * empty list holds one element with only an errorCode.
     */
    private static String alerts(List<String[]> data, String healthCard) {
        StringBuilder reply = new StringBuilder();
        for (String[] list : LISTS) {
            List<String> items = new ArrayList<>();
            boolean patient = false;
            for (String[] line : data) {
                if (line[0].equals("patient")) {
                    patient = line[2].equals(healthCard);
                } else if (patient && line[0].equals(list[1])) {
                    StringBuilder item = new StringBuilder();
                    for (int i = 2; i < list.length; i++) {
                        String value = list[i].equals("duration") ? line[i - 1] : quote(line[i - 1]);
                        item.append(item.length() == 0 ? "{" : ",").append(quote(list[i])).append(':').append(value);
                    }
                    items.add(item.append('}').toString());
                }
            }
            if (items.isEmpty()) {
                items.add("{\"errorCode\":\"00404\"}");
            }
            reply.append(",\"").append(list[0]).append("\":[").append(String.join(",", items)).append(']');
        }
        return reply.toString();
    }

    private static String[] find(List<String[]> data, String kind) {
        for (String[] line : data) {
            if (line[0].equals(kind)) {
                return line;
            }
        }
        throw new IllegalStateException("The data file has no " + kind + " line");
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                quoted.append('\\').append(ch);
            } else if (ch < 0x20) {
                quoted.append(String.format("\\u%04x", (int) ch));
            } else {
                quoted.append(ch);
            }
        }
        return quoted.append('"').toString();
    }

    private List<String[]> readData() throws IOException {
        List<String[]> data = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                data.add(line.trim().split("\\|", -1));
            }
        }
        return data;
    }

    /**
     * A patient matching last name, health card, birth date and first name gets a new security
     * token for this device.
     */
    private String register(List<String[]> data, Map<String, String> query) {
        for (String[] line : data) {
            if (line[0].equals("patient") && line[1].equalsIgnoreCase(query.get("lastName"))
                    && line[2].equals(query.get("healthCard")) && line[3].equals(query.get("dateofBirth"))
                    && line[4].equalsIgnoreCase(query.get("firstName"))) {
                StringBuilder token = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    token.append(TOKEN_LETTERS.charAt(random.nextInt(TOKEN_LETTERS.length())));
                }
                devices.put(query.get("deviceId"), new String[]{line[2], token.toString()});
                System.out.println("Security token for " + line[1] + " on device " + query.get("deviceId") + ": " + token);
                return reply("00000", "Your security token has been sent to you. Enter it on the next screen.", "");
            }
        }
        return reply("00301", "Registration information does not match our records", "");
    }

    // The errorCode comes first and with no space after the colon: the app reads five characters
    // at a fixed offset after the first "errorCode".
    private static String reply(String errorCode, String errorMessage, String rest) {
        return "{\"errorCode\":\"" + errorCode + "\",\"errorMessage\":" + quote(errorMessage) + rest + "}";
    }
}
