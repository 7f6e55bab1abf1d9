/*
 * Runs a local HTTP relay: a background thread listens on MM_PORT, and each accepted connection
 * gets its own ClientHandler thread. That thread opens a socket to the server given by setServer,
 * forwards the client's request with its Host header rewritten, and streams the reply back.
 * Requests are read whole (headers plus a Content-Length body), while responses are read only up
 * to the end of their headers and the rest is pulled in pieces through GetData. The reply is
 * re-sent with chunked transfer encoding, so the relay never needs to know the full length.
 * setServer has to be called before clients connect, because each handler reads m_playServer and
 * m_playPort when it starts.
 */
package ro.garnerio.android.player.proxy;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ro.garnerio.android.player.GarneRioPlayer;

public class PassMiddleMan implements Runnable {

    /**
     * Read once, when run creates the listening socket, so a change made after the thread has
     * bound the port does not move the listener.
     */
    public static int MM_PORT = 1935;

    private WeakReference<GarneRioPlayer> mdplayer;

    /**
     * Set by Destroy and checked before each accept and again before a freshly accepted handler
     * thread is started, so a connection accepted during shutdown is not served.
     */
    private boolean m_isDestroyed;
    private Thread m_serverThread;
    private ServerSocket m_selfSock;
    private String m_playServer;
    private int m_playPort;

    /**
     * Size of each socket read and of a response's relay buffer, so each chunk sent to the client
     * carries at most this many bytes.
     */
    private static int BUFFER_SIZE = 4096;


    /**
     * Serves exactly one request and one response per accepted connection, then closes both
     * sockets; sent counts body bytes written to the client, not counting chunk framing.
     */
    private class ClientHandler implements Runnable {
        private Socket clientSock;
        private int sent;

        public ClientHandler(Socket sock) {
            clientSock = sock;
        }

        public void run() {
            // Declared before the try so the catch can cancel it as well; a Timer that is never
            // cancelled keeps its own thread running.
            Timer tx = null;
            try {
                tx = new Timer();
                tx.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Integer division: 3,500,000 bytes sent logs as 3417kb (3mb).
                        Log.i("PassMM", "sent " + sent / 1024 + "kb (" + sent / 1024 / 1024 + "mb)");
                    }
                }, 5000, 5000);

                InputStream clientIn = clientSock.getInputStream();
                OutputStream clientOut = clientSock.getOutputStream();
                // A fresh upstream connection is made for every client, to whatever setServer last
                // stored.
                Socket serverSock = new Socket(m_playServer, m_playPort);
                try {
                    InputStream serverIn = serverSock.getInputStream();
                    OutputStream serverOut = serverSock.getOutputStream();

                    // Blocks until the whole request, including any Content-Length body, has
                    // arrived.
                    HTTPMessage req = new HTTPMessage(clientIn, true, false);
                    Log.i("PassMM", "client request:\n" + req.toString());
                    // The client addressed this relay, so its Host value is replaced with the
                    // upstream host and port.
                    req.SetHeader("Host", m_playServer + ":" + m_playPort);
                    serverOut.write(req.toString().getBytes());

                    // Async mode stops after the headers; the body stays in the socket and is
                    // pulled later through GetData.
                    HTTPMessage res = new HTTPMessage(serverIn, false, true);
                    Log.i("PassMM", "server response:\n" + res.toString());
                    // Both are dropped because the body is re-framed as chunks below and the
                    // connection is closed after this single exchange.
                    res.RemoveHeader("Connection");
                    res.RemoveHeader("Content-Length");
                    // a partial answer keeps its range, so the player can place the data
                    if (!"206".equals(res.code))
                        res.RemoveHeader("Content-Range");
                    res.SetHeader("Transfer-Encoding", "chunked");
                    Log.i("PassMM", "server response (rewritten):\n" + res.toString());

                    clientOut.write(res.toString().getBytes());
                    int rl;
                    // Ends when GetData returns -1 (end of stream or Content-Length reached) or 0.
                    // Each piece becomes one chunk: 4096 bytes are framed as "1000\r\n", the
                    // bytes, then "\r\n".
                    while ((rl = res.GetData()) != -1 && rl != 0) {
                        clientOut.write((Integer.toHexString(rl) + "\r\n").getBytes());
                        clientOut.write(res.data, 0, rl);
                        clientOut.write("\r\n".getBytes());
                        sent += rl;
                    }
                    // a zero-length chunk ends the body
                    clientOut.write("0\r\n\r\n".getBytes());
                } finally {
                    // In a finally block so the upstream socket is released even when relaying
                    // fails midway.
                    serverSock.close();
                }
                tx.cancel();
            }
            catch (Exception e) {
                Log.e("PassMM", "Exception in client handler thread: " + e.getMessage() + " (sent: " + sent + ")");
                e.printStackTrace();
                tx.cancel();
            }
            finally {
                try {
                    // Runs after both normal and failed relaying; an error while closing is
                    // ignored.
                    clientSock.close();
                } catch (IOException e) {
                }
            }
        }

    }


    /**
     * Starts the listener thread at once; the player is held only through a weak reference, so the
     * relay does not keep it alive.
     */
    public PassMiddleMan (GarneRioPlayer player) {
        mdplayer = new WeakReference<GarneRioPlayer>(player);
        m_isDestroyed = false;

        m_serverThread = new Thread(this);
        m_serverThread.start();
    }

    /**
     * Closing the server socket makes the blocked accept in run throw, which ends the listener
     * loop through its catch; handler threads already running are left to finish.
     */
    public void Destroy () {
        m_isDestroyed = true;

        try {
            m_selfSock.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setServer (String server, int port) {
        m_playServer = server;
        m_playPort = port;
    }

    @Override
    public void run() {
        try {
            Log.i("PassMM", "starting listener");

            // If the port is taken, binding throws, the exception is logged, and the listener
            // thread ends without serving anyone.
            m_selfSock = new ServerSocket(MM_PORT);
            while (!m_isDestroyed) {
                Socket clientSock = m_selfSock.accept();
                Log.i("PassMM", "accepted client connection");
                Thread clientThread = new Thread(new ClientHandler(clientSock));
                if (!m_isDestroyed)
                    clientThread.start();
            }
        }
        catch (Exception e) {
            Log.e("PassMM", "Exception in main middleman thread: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Parses one HTTP message from a stream. Header names are stored lower-cased in headers for
     * case-insensitive lookup, and headerKeys maps each one to the spelling that toString writes
     * back out. data holds the whole body for a non-async message, or a BUFFER_SIZE relay buffer
     * for an async one.
     */
    private class HTTPMessage {
        public byte[] data;

        boolean isAsync;
        InputStream stream;
        /**
         * contentLength is the parsed Content-Length (0 when absent); readLength counts body bytes
         * already buffered but not yet handed out; totalLength counts body bytes returned by
         * GetData.
         */
        int contentLength;
        int readLength;
        int totalLength;
        HashMap<String, String> headers = new HashMap<String, String>();
        HashMap<String, String> headerKeys = new HashMap<String, String>();
        String proto;
        boolean gotHeaders;
        boolean isRequest;

        String method;
        String file;
        String code;
        String desc;

        public HTTPMessage(InputStream s, boolean request, boolean async) throws IOException {
            stream = s;
            isRequest = request;
            isAsync = async;
            gotHeaders = false;

            int rl;
            byte[] buffer = new byte[BUFFER_SIZE];
            StringBuilder sb = new StringBuilder();
            ByteArrayOutputStream body = null;
            while ((rl = stream.read(buffer)) != -1) {
                if (!gotHeaders) {
                    // one char per byte, so header positions match buffer offsets
                    sb.append(new String(buffer, 0, 0, rl));
                    // Searched in all text accumulated so far, so a terminator split across two
                    // reads is still found.
                    int pos = sb.indexOf("\r\n\r\n");
                    if (pos == -1) continue;

                    gotHeaders = true;
                    contentLength = ParseHeaders(sb.substring(0, pos));
                    if (contentLength < 0)
                        throw new IOException("Invalid message headers (content length " + contentLength + ")");

                    // sb.length() - rl is where this read starts within sb. For example, after a
                    // first read of 4096 and a second of 100, a terminator at 4150 gives bodyStart
                    // 4154 - 4096 = 58 and available 42.
                    int bodyStart = pos + 4 - (sb.length() - rl);
                    int available = rl - bodyStart;
                    // an answer without a length is relayed until the server closes it
                    if (contentLength > 0 || isAsync) {
                        if (isAsync) {
                            data = new byte[BUFFER_SIZE];
                            // The leftover body bytes go into the relay buffer, and the first
                            // GetData call hands them out; available never exceeds rl, so they
                            // fit.
                            System.arraycopy(buffer, bodyStart, data, 0, available);
                            readLength = available;
                        }
                        else {
                            body = new ByteArrayOutputStream(Math.min(contentLength, BUFFER_SIZE));
                            // A read may run past the body, so only contentLength bytes are kept.
                            readLength = Math.min(available, contentLength);
                            body.write(buffer, bodyStart, readLength);
                        }
                    }

                    // An async message stops here whatever remains unread; a non-async one stops
                    // here when it has no body or the first read already held all of it.
                    if (isAsync || contentLength == 0 || readLength >= contentLength)
                        break;
                }
                else {
                    // Caps the copy at what is still missing. For example, with contentLength
                    // 10000 and 7096 bytes read, a 4096-byte read contributes only 2904.
                    int minrl = Math.min(rl, contentLength - readLength);
                    body.write(buffer, 0, minrl);
                    readLength += minrl;
                    if (readLength >= contentLength) break;
                }
            }

            // A message with no body leaves body null, so data stays null and toString writes no
            // body.
            if (body != null)
                data = body.toByteArray();
        }

        private int ParseHeaders (String h) throws IOException {
            headers = new HashMap<String, String>();
            headerKeys = new HashMap<String, String>();
            BufferedReader br = new BufferedReader(new StringReader(h));
            String line = br.readLine();
            // Splits a request line such as "GET /x HTTP/1.1" or a status line such as "HTTP/1.1
            // 206 Partial Content"; fewer than three parts returns -1, which the constructor
            // rejects.
            String[] fls = line.split(" ");
            if (fls.length < 3) return -1;

            if (isRequest) {
                method = fls[0].trim();
                file = fls[1].trim();
                proto = fls[2].trim();
            }
            else {
                proto = fls[0].trim();
                code = fls[1].trim();
                desc = fls[2].trim();
                // Rejoins the words of a multi-word reason, so "Partial Content" survives the
                // split.
                for (int i = 3; i < fls.length; i++)
                    desc += " " + fls[i].trim();
            }

            while ((line = br.readLine()) != null) {
                Log.i("PassMM", "headline=> " + line);
                // Splits at the first colon only, so "host:8080" keeps its port. Lines without a
                // colon are skipped, and a repeated header keeps its last value.
                String[] header = line.split(":", 2);
                Log.i("PassMM", "header arr: " + header.length);
                if (header.length == 2) {
                    Log.i("PassMM", "header arr[0]: " + header[0]);
                    Log.i("PassMM", "header arr[1]: " + header[1]);
                    headers.put(header[0].trim().toLowerCase(Locale.ENGLISH), header[1].trim());
                    headerKeys.put(header[0].trim().toLowerCase(Locale.ENGLISH), header[0].trim());
                }
            }

            String cl = headers.get( "content-length" );
            // A non-numeric value throws NumberFormatException out of the constructor.
            return cl == null ? 0 : Integer.parseInt(cl);
        }

        /**
         * Replaces any header with the same name in any case, and writes it back with the spelling
         * given here.
         */
        public void SetHeader (String key, String value) {
            headers.put(key.trim().toLowerCase(Locale.ENGLISH), value.trim());
            headerKeys.put(key.trim().toLowerCase(Locale.ENGLISH), key.trim());
        }

        public void RemoveHeader (String key) {
            headers.remove(key.trim().toLowerCase(Locale.ENGLISH));
            headerKeys.remove(key.trim().toLowerCase(Locale.ENGLISH));
        }

        public String toString () {
            StringBuilder sb = new StringBuilder();

            if (isRequest)
                sb.append(method + " " + file + " " + proto + "\r\n");
            else
                sb.append(proto + " " + code + " " + desc + "\r\n");
            // Follows HashMap iteration order, so headers may come out in a different order than
            // they were received.
            for (Map.Entry<String, String> header : headers.entrySet())
                sb.append(headerKeys.get(header.getKey()) + ": " + header.getValue() + "\r\n");
            sb.append("\r\n");

            // An async message's data is a relay buffer rather than the body, so it is never
            // appended.
            if (!isAsync && data != null)
                sb.append(new String(data, 0, 0, data.length));

            return sb.toString();
        }

        /**
         * Returns how many body bytes now sit at the start of data: first the bytes buffered with
         * the headers, then fresh stream reads. With a known length, each read is capped at what
         * remains; for example, contentLength 10000 and totalLength 8192 limit the read to 1808
         * bytes.
         */
        public int GetData () throws IOException {
            int rl = 0;
            if (readLength > 0) {
                rl = readLength;
                readLength = 0;
            }
            else if (contentLength > 0 && totalLength >= contentLength) {
                // the whole body is in; a kept-alive connection sends no more
                rl = -1;
            }
            else {
                rl = stream.read(data, 0, contentLength > 0 ? Math.min(data.length, contentLength - totalLength) : data.length);
            }
            if (rl > 0)
                totalLength += rl;

            return rl;
        }
    }

}
