/*
 * Stand-in for the router (a UPnP Internet Gateway Device), which can't be had here.
 * An HTTP server on 127.0.0.1 that serves an IGD device description with a WANIPConnection service
 * and answers the SOAP actions UpnpHelper sends: AddPortMapping, DeletePortMapping and
 * GetExternalIPAddress. It keeps the mappings it was given and prints each change.
 * No SSDP: UpnpHelper is pointed at descriptionUrl() through -Dselnelia.upnp.gateway.
 *
 * Standalone: java stubs/standin/RouterStandIn.java [port] [externalIp]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouterStandIn {

    private static final String WANIP = "urn:schemas-upnp-org:service:WANIPConnection:1";

    private final HttpServer server;
    private final String externalIp;
    /** "TCP 8080" -> "127.0.0.1:8080 (description)" */
    private final Map<String, String> mappings = new TreeMap<>();

    public RouterStandIn(int port, String externalIp) throws IOException {
        this.externalIp = externalIp;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Only this description and the IPConn control URL are served. The L3F and CmnIfCfg
        // control, event and SCPD URLs named in the description answer 404, and so do IPConn's
        // event and SCPD URLs.
        server.createContext("/rootDesc.xml", ex -> send(ex, 200, description()));
        server.createContext("/ctl/IPConn", this::control);
        server.start();
    }

    public String descriptionUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rootDesc.xml";
    }

    public synchronized Map<String, String> mappings() {
        return new TreeMap<>(mappings);
    }

    public void stop() {
        server.stop(0);
    }

    private void control(HttpExchange ex) throws IOException {
        String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = arg(body, "NewProtocol") + " " + arg(body, "NewExternalPort");
        String result;
        synchronized (this) {
            switch (action) {
                case "AddPortMapping":
                    // A mapping already held under the key is replaced without the conflict error
                    // a router may give, and the lease duration, the enabled flag and the remote
                    // host are ignored.
                    mappings.put(key, arg(body, "NewInternalClient") + ":" + arg(body, "NewInternalPort")
                            + " (" + arg(body, "NewPortMappingDescription") + ")");
                    System.out.println("ROUTER: mapped " + key + " -> " + mappings.get(key));
                    result = "";
                    break;
                case "DeletePortMapping":
                    if (mappings.remove(key) == null) {
                        fault(ex, 714, "NoSuchEntryInArray");
                        return;
                    }
                    System.out.println("ROUTER: removed " + key);
                    result = "";
                    break;
                case "GetExternalIPAddress":
                    result = "<NewExternalIPAddress>" + externalIp + "</NewExternalIPAddress>";
                    break;
                default:
                    fault(ex, 401, "Invalid Action");
                    return;
            }
            System.out.println("ROUTER: mappings " + mappings);
        }
        send(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + WANIP + "\">" + result + "</u:" + action + "Response>"));
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static void fault(HttpExchange ex, int code, String text) throws IOException {
        send(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>";
    }

    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name + "</serviceId>"
                + "<controlURL>/ctl/" + name + "</controlURL><eventSubURL>/evt/" + name + "</eventSubURL>"
                + "<SCPDURL>/" + name + ".xml</SCPDURL></service>";
    }

    private static String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                + "<friendlyName>Router stand-in</friendlyName><manufacturer>stubs</manufacturer><modelName>IGD</modelName>"
                + "<serviceList>" + service("urn:schemas-upnp-org:service:Layer3Forwarding:1", "L3F") + "</serviceList>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>"
                + "<serviceList>" + service("urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1", "CmnIfCfg") + "</serviceList>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>"
                + "<serviceList>" + service(WANIP, "IPConn") + "</serviceList>"
                + "</device></deviceList></device></deviceList></device></root>";
    }

    private static void send(HttpExchange ex, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 49152;
        RouterStandIn router = new RouterStandIn(port, args.length > 1 ? args[1] : "203.0.113.10");
        System.out.println("ROUTER: description at " + router.descriptionUrl());
    }
}
