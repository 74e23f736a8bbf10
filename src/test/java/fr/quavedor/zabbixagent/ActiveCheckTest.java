/*
 * Tests the active-check loop against a fake server socket on loopback. Each test sets
 * preferences, creates the service, and then uses exchange to accept one connection at a time.
 * exchange reads the agent's framed JSON and answers it, either plainly or through a PSK TLS
 * server. waitFor turns the main looper, so toasts posted from the agent's thread appear while the
 * test polls. stop destroys the service before closing the server.
 */
package fr.quavedor.zabbixagent;

import static fr.quavedor.zabbixagent.ZbxdTestSupport.freePort;
import static fr.quavedor.zabbixagent.ZbxdTestSupport.read;
import static fr.quavedor.zabbixagent.ZbxdTestSupport.setPreference;
import static fr.quavedor.zabbixagent.ZbxdTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.bouncycastle.tls.PSKTlsServer;
import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The test plays the server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveCheckTest {
    /**
     * The same hex text is the agent's PSK preference and the key the server side returns.
     */
    private static final String PSK = "0123456789abcdef0123456789abcdef";
    /**
     * One supported key with a plain numeric delay and one unknown key with a flexible-interval
     * delay. Together they cover both parseDelay paths and both the value and state outcomes.
     */
    private static final String CHECKS = "{\"response\":\"success\",\"data\":["
            + "{\"key\":\"agent.ping\",\"delay\":10},{\"key\":\"no.such.key\",\"delay\":\"1m;50s/1-7,00:00-24:00\"}]}";
    private ServerSocket server;
    private ServiceController<NetworkListenService> service;

    @Before
    public void configure() throws Exception {
        // Port 0 picks a free port. The 20 s accept timeout makes a silent agent fail the test
        // instead of hanging it.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
        // A free listening port keeps the agent's own server socket from failing to bind.
        setPreference(MainActivity.LISTENING_PORT, freePort());
        setPreference(MainActivity.ACTIVE_CHECK_ENABLED, true);
        setPreference(MainActivity.AGENT_HOSTNAME, "phone");
        setPreference(MainActivity.SERVER_HOST, "127.0.0.1");
        setPreference(MainActivity.SERVER_PORT, server.getLocalPort());
    }

    @After
    public void stop() throws Exception {
        // Destroying first interrupts the agent's loop before its server goes away.
        if (service != null) {
            service.destroy();
        }
        server.close();
    }

    /**
     * Accepts one connection from the agent, answers it and returns its request.
     */
    private JSONObject exchange(String answer, boolean psk) throws Exception {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            if (psk) {
                TlsServerProtocol tls = new TlsServerProtocol(in, out);
                // Only the identity "agent" gets a key, so a wrong identity fails the handshake.
                tls.accept(new PSKTlsServer(new BcTlsCrypto(new SecureRandom()), new TlsPSKIdentityManager() {
                    @Override
                    public byte[] getHint() {
                        return null;
                    }

                    @Override
                    public byte[] getPSK(byte[] identity) {
                        return Arrays.equals(identity, "agent".getBytes()) ? Hex.decode(PSK) : null;
                    }
                }));
                in = tls.getInputStream();
                out = tls.getOutputStream();
            }
            JSONObject request = new JSONObject(read(in));
            write(out, answer);
            return request;
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 50 ms between polls, about 10 s, and idles the main looper
        // each time so posted toasts run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void asksForItsChecksAndSendsEachValue() throws Exception {
        service = Robolectric.buildService(NetworkListenService.class).create();

        // nextRefresh starts at 0, so the first connection is always the list request.
        JSONObject request = exchange(CHECKS, false);
        assertEquals("active checks", request.getString("request"));
        assertEquals("phone", request.getString("host"));

        // Both keys have no due time yet, so the first pass sends both in one message.
        request = exchange("{\"response\":\"success\"}", false);
        assertEquals("agent data", request.getString("request"));
        JSONArray data = request.getJSONArray("data");
        assertEquals(2, data.length());
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            assertEquals("phone", item.getString("host"));
            if (item.getString("key").equals("agent.ping")) {
                assertEquals("1", item.getString("value"));
                // A successful value carries no state field.
                assertFalse(item.has("state"));
            } else {
                assertEquals("Unsupported item key.", item.getString("value"));
                assertEquals(1, item.getInt("state"));
            }
        }
    }

    @Test
    public void unreachableServerShowsAToastUnlessHidden() throws Exception {
        // Closing the server makes the agent's connect fail, while getLocalPort still reports the
        // old port.
        server.close();
        setPreference(MainActivity.HIDE_ERROR_MESSAGES_ACTIVE_CHECKS, true);
        service = Robolectric.buildService(NetworkListenService.class).create();
        // The failure log line appears before the hide check, so it marks that the error was
        // handled.
        waitFor(() -> !ShadowLog.getLogsForTag("NetworkListenService").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        // The first service is destroyed so its loop stops before the second one starts.
        service.destroy();

        setPreference(MainActivity.HIDE_ERROR_MESSAGES_ACTIVE_CHECKS, false);
        service = Robolectric.buildService(NetworkListenService.class).create();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The message carries host:port from sendToServer's catch block.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:" + server.getLocalPort()));
    }

    @Test
    public void pskProtectsTheExchange() throws Exception {
        // The agent side of the handshake uses the identity "agent", which exchange accepts.
        setPreference(MainActivity.ENABLE_PSK, true);
        setPreference(MainActivity.PSK_IDENTITY, "agent");
        setPreference(MainActivity.PSK_PASSWORD, PSK);
        service = Robolectric.buildService(NetworkListenService.class).create();

        assertEquals("phone", exchange(CHECKS, true).getString("host"));
        // Only agent.ping has the value 1.
        assertTrue(exchange("{\"response\":\"success\"}", true).getJSONArray("data").toString().contains("\"value\":\"1\""));
    }
}
