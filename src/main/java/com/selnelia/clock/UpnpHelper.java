/*
 * Adds and removes a TCP port mapping on a UPnP router so the local server can be reached from
 * outside. mapPort and the threaded part of unmapPort run on a new thread each. Both report
 * through finish, which stores the message as the last status and passes it to the optional
 * callback. One mapping is remembered in shared static state under the class lock, and unmapPort
 * can only remove a port that mapPort recorded. The router comes from SSDP discovery, or from a
 * description URL in a system property when that property is set.
 */
package com.selnelia.clock;

import android.content.Context;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;

/**
 * Opens and closes the server's TCP port on the router (UPnP IGD) for public access. Work runs on
 * its own thread; the outcome reaches the optional callback and is kept for network-info.
 *
 * The router is found by SSDP discovery, unless the system property
 * {@code selnelia.upnp.gateway} gives the URL of its device description.
 */
public class UpnpHelper {

    public interface Callback {
        void onResult(boolean ok, String message);
    }

    public static final String GATEWAY_PROPERTY = "selnelia.upnp.gateway";

    /**
     * The status and external IP are volatile because worker threads write them and other threads
     * read them. The gateway and port are guarded by the class lock, and a port of -1 means
     * nothing is mapped.
     */
    private static volatile String lastStatus = "UPnP inactivo";
    private static volatile String lastExternalIp = "";
    private static GatewayDevice mappedGateway;
    private static int mappedPort = -1;

    public static String getLastStatus() {
        return lastStatus;
    }

    public static String getLastExternalIp() {
        return lastExternalIp;
    }

    /**
     * The external and local addresses are read before the mapping is added, and the same port is
     * used on both sides. A successful mapping replaces any earlier recorded one without removing
     * it from the router.
     */
    public static void mapPort(Context ctx, int port, String description, Callback cb) {
        new Thread(() -> {
            try {
                GatewayDevice gateway = findGateway();
                if (gateway == null) {
                    finish(cb, false, "UPnP: no se encontró ningún router compatible");
                    return;
                }
                String externalIp = gateway.getExternalIPAddress();
                String localIp = gateway.getLocalAddress().getHostAddress();
                if (!gateway.addPortMapping(port, port, localIp, "TCP", description)) {
                    finish(cb, false, "UPnP: el router rechazó el puerto " + port);
                    return;
                }
                synchronized (UpnpHelper.class) {
                    mappedGateway = gateway;
                    mappedPort = port;
                }
                // A null external IP is stored as an empty string, so getLastExternalIp never
                // returns null.
                lastExternalIp = externalIp != null ? externalIp : "";
                finish(cb, true, "UPnP: puerto " + port + " abierto hacia " + localIp + " (IP externa " + lastExternalIp + ")");
            } catch (Exception e) {
                finish(cb, false, "UPnP error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * When the port is not the recorded mapping, the callback is told success on the caller's own
     * thread and the router is not contacted. In every other case, the callback runs on the worker
     * thread.
     */
    public static void unmapPort(Context ctx, int port, Callback cb) {
        final GatewayDevice gateway;
        synchronized (UpnpHelper.class) {
            gateway = (mappedPort == port) ? mappedGateway : null;
        }
        if (gateway == null) {
            if (cb != null)
                cb.onResult(true, "UPnP: el puerto " + port + " no estaba abierto");
            return;
        }
        new Thread(() -> {
            try {
                boolean ok = gateway.deletePortMapping(port, "TCP");
                synchronized (UpnpHelper.class) {
                    // State is cleared only if it still names this gateway and port. A mapping
                    // recorded by a later mapPort call while the deletion ran is then kept, and so
                    // is recorded state when the router refuses the deletion.
                    if (mappedGateway == gateway && mappedPort == port) {
                        mappedGateway = null;
                        mappedPort = -1;
                    }
                }
                finish(cb, ok, ok ? "UPnP: puerto " + port + " cerrado" : "UPnP: el router no cerró el puerto " + port);
            } catch (Exception e) {
                finish(cb, false, "UPnP error: " + e.getMessage());
            }
        }).start();
    }

    private static GatewayDevice findGateway() throws Exception {
        String location = System.getProperty(GATEWAY_PROPERTY);
        // With no override, SSDP discovery picks a gateway, and a null result is reported by
        // mapPort as no compatible router.
        if (location == null || location.isEmpty()) {
            GatewayDiscover discover = new GatewayDiscover();
            discover.discover();
            return discover.getValidGateway();
        }
        URL url = new URL(location);
        GatewayDevice gateway = new GatewayDevice();
        gateway.setLocation(location);
        gateway.loadDescription();
        // The address of this device on the route to the router; connecting a UDP socket sends nothing.
        try (DatagramSocket probe = new DatagramSocket()) {
            // Uses the port from the description URL, or 80 when the URL has none (getPort returns
            // -1). The chosen local address is the one the router will forward to.
            probe.connect(InetAddress.getByName(url.getHost()), url.getPort() > 0 ? url.getPort() : 80);
            gateway.setLocalAddress(probe.getLocalAddress());
        }
        return gateway;
    }

    /**
     * lastStatus is set even without a callback, so network-info can report the outcome of calls
     * that passed null.
     */
    private static void finish(Callback cb, boolean ok, String message) {
        lastStatus = message;
        if (cb != null)
            cb.onResult(ok, message);
    }
}
