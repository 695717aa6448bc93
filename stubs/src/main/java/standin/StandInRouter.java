// Stand-in for the home router (a device): answers UPnP discovery and the four WANIPConnection
// actions that WaifUPnP sends, from a real mapping table, and prints each action it serves.
// Settings: router.port (its HTTP port) and router.ip (the external address it reports).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInRouter {
    private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final Pattern FIELD = Pattern.compile("<(New\\w+)>([^<]*)</");
    private static final String EXTERNAL_IP = System.getProperty("router.ip", "203.0.113.7");
    /** The mappings by external port and protocol, each with the fields it was added with. */
    private static final Map<String, Map<String, String>> MAPPINGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("router.port", 5000);
        MulticastSocket ssdp = new MulticastSocket(1900);
        for (NetworkInterface face : NetworkInterface.networkInterfaces().toList()) {
            if (face.isUp() && !face.isLoopback()) {
                ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), face);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", StandInRouter::serve);
        http.start();

        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket search = new DatagramPacket(buffer, buffer.length);
            ssdp.receive(search);
            if (!new String(buffer, 0, search.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) continue;
            try (DatagramSocket reply = new DatagramSocket()) {
                reply.connect(search.getSocketAddress());
                // Answers every M-SEARCH, whatever its ST, with a LOCATION header alone; a UPnP
                // device answers only matching searches and adds ST, USN and CACHE-CONTROL.
                byte[] answer = ("HTTP/1.1 200 OK\r\nLOCATION: http://"
                        + reply.getLocalAddress().getHostAddress() + ":" + port + "/\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                reply.send(new DatagramPacket(answer, answer.length));
            }
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestMethod().equals("GET")) {
            // The one service sits directly under the root device; a gateway nests it in a
            // WANDevice and a WANConnectionDevice.
            send(exchange, 200, "<root><device><serviceList><service><serviceType>" + SERVICE
                    + "</serviceType><controlURL>/control</controlURL></service></serviceList></device></root>");
            return;
        }
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        Map<String, String> fields = new HashMap<>();
        for (Matcher m = FIELD.matcher(body); m.find(); ) {
            fields.put(m.group(1), m.group(2));
        }
        String key = fields.get("NewExternalPort") + " " + fields.get("NewProtocol");
        System.out.println("[router] " + action + (action.endsWith("Address") ? "" : " " + key));

        Map<String, String> entry = MAPPINGS.get(key);
        // The answer's fields, or null for an error: 714 when there is no such entry, 401 for an unknown action.
        String answer = switch (action) {
            case "GetExternalIPAddress" -> "<NewExternalIPAddress>" + EXTERNAL_IP + "</NewExternalIPAddress>";
            case "AddPortMapping" -> {
                // Overwrites any entry for the same port and protocol without a conflict check and
                // keeps no lease, where a gateway answers 718 when another client holds the port.
                MAPPINGS.put(key, fields);
                yield "";
            }
            case "DeletePortMapping" -> MAPPINGS.remove(key) == null ? null : "";
            // Reports only the internal port, the internal client and an enabled flag fixed at 1;
            // the standard response also carries the description and the lease duration.
            case "GetSpecificPortMappingEntry" -> entry == null ? null : "<NewInternalPort>" + entry.get("NewInternalPort")
                    + "</NewInternalPort><NewInternalClient>" + entry.get("NewInternalClient") + "</NewInternalClient><NewEnabled>1</NewEnabled>";
            default -> null;
        };
        String error = action.startsWith("Delete") || action.startsWith("GetSpecific") ? "714" : "401";
        send(exchange, answer == null ? 500 : 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + (answer == null ? "<s:Fault><detail><UPnPError><errorCode>" + error + "</errorCode></UPnPError></detail></s:Fault>"
                        : "<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + answer + "</u:" + action + "Response>")
                + "</s:Body></s:Envelope>");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
