package fr.quavedor.zabbixagent;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The peer's side of the ZBXD framing, written apart from the service's, and test settings.
 */
class ZbxdTestSupport {
    /**
     * Binds to port 0 so the system chooses, then closes the socket. The port is only likely, not
     * certain, to still be free when the caller uses it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Booleans are stored as booleans and everything else as its string form, so a port of 5000 is
     * stored as "5000". commit writes synchronously, so the setting is in place before the caller
     * continues.
     */
    static void setPreference(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, "" + value);
        }
        editor.commit();
    }

    static void write(OutputStream out, String data) throws IOException {
        byte[] body = data.getBytes(StandardCharsets.UTF_8);
        // For "agent.ping", a 10-byte body, the buffer is 23 bytes: the 5 signature bytes, the
        // length 10 as 8 little-endian bytes, then the body.
        out.write(ByteBuffer.allocate(13 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'Z', 'B', 'X', 'D', 1}).putLong(body.length).put(body).array());
        out.flush();
    }

    /**
     * Returns the data of one message, or null when the peer closes without sending one.
     */
    static String read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[13];
        // Reading one byte first tells apart a connection closed before any reply, returned as
        // null, from a truncated header, which readFully reports as EOFException.
        int first = data.read();
        if (first == -1) {
            return null;
        }
        header[0] = (byte) first;
        data.readFully(header, 1, 12);
        if (!Arrays.equals(Arrays.copyOf(header, 5), new byte[]{'Z', 'B', 'X', 'D', 1})) {
            throw new IOException("Bad header " + Arrays.toString(header));
        }
        // The 8 bytes after the signature give the body size; it is cast to int, so the body must
        // fit in a single array.
        byte[] body = new byte[(int) ByteBuffer.wrap(header, 5, 8).order(ByteOrder.LITTLE_ENDIAN).getLong()];
        data.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    static String query(int port, String key) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The 60-second read timeout bounds queries that wait on the agent, such as the GPS
            // ones.
            socket.setSoTimeout(60000);
            write(socket.getOutputStream(), key);
            return read(socket.getInputStream());
        }
    }
}
