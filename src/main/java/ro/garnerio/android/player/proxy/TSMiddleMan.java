/*
 * Runs a loopback HTTP proxy that turns an HLS playlist into one continuous chunked MPEG-TS
 * response for a local player. The constructor starts the listener thread at once, and setURL must
 * be called before a client connects, because each handler reads the parsed server, port, folder
 * and file fields. Each accepted connection gets a ClientHandler, which starts a PlaylistHandler
 * that polls the playlist and puts new segments on a shared LinkedBlockingQueue. The handler takes
 * segments from that queue, fetches each one and relays its body as HTTP chunks until it takes a
 * segment whose duration is END_OF_PLAYLIST. Destroy sets the shared flag and closes the listening
 * socket so that accept() stops blocking.
 */
package ro.garnerio.android.player.proxy;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.player.GarneRioPlayer;

public class TSMiddleMan implements Runnable {
    /**
     * Read by the listener thread when it binds, not by the constructor, so the value in effect is
     * whatever it holds when run() reaches the bind.
     */
    public static int SELF_PORT = 1935;
    /**
     * Stored in a Segment's duration field to mark the end of the stream; the queue consumer
     * compares duration against it instead of using a separate flag.
     */
    public static int END_OF_PLAYLIST = -2;
    private Thread m_serverThread;
    private WeakReference<GarneRioPlayer> mdplayer;
    /**
     * Volatile because it is written by the caller of Destroy and read by the listener,
     * client-handler and playlist threads.
     */
    private volatile boolean m_isDestroyed;
    private String m_playURL;
    private String m_playServer;
    private int m_playPort;
    private String m_playFolder;
    private String m_playFile;
    private String m_playFileOriginal;
    /**
     * Assigned on the listener thread; Destroy closes it so a blocked accept() throws and run()
     * exits through its catch.
     */
    private ServerSocket m_selfSock;

    public TSMiddleMan(GarneRioPlayer mdplayer) {
        Log.i("TSMM", "Starting TS Proxy");

        this.mdplayer = new WeakReference<>(mdplayer);
        m_isDestroyed = false;

        m_serverThread = new Thread(this);
        m_serverThread.start();
    }

    public void Destroy() {
        // The flag is set before the socket closes, so the loops that observe the resulting
        // exceptions also see the proxy as destroyed.
        m_isDestroyed = true;

        try {
            m_selfSock.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setURL(String url) {
        m_playURL = url;

        String leftover = m_playURL.substring("http://".length());
        int first_slash_index = leftover.indexOf('/');
        m_playServer = leftover.substring(0, first_slash_index);
        m_playFolder = leftover.substring(first_slash_index);

        if (!m_playServer.contains(":")) {
            // With no explicit port, plain HTTP's default of 80 is used.
            m_playPort = 80;
        } else {
            int port_colon_index = m_playServer.indexOf(':');
            m_playPort = Integer.parseInt(m_playServer.substring(port_colon_index + 1));
            m_playServer = m_playServer.substring(0, port_colon_index);
        }

        // If "playlist.m3u8" is absent, indexOf returns -1 and the substring call throws; anything
        // after the name, such as a query, stays in m_playFile.
        int playlist_name_index = m_playFolder.indexOf("playlist.m3u8");
        m_playFile = m_playFolder.substring(playlist_name_index);
        m_playFileOriginal = m_playFile;
        m_playFolder = m_playFolder.substring(0, playlist_name_index);

        Log.i("TSMM", "[setURL] server: " + m_playServer + " | port: " + m_playPort + " | folder: " + m_playFolder + " | file: " + m_playFile);

        Log.i("TSMM", "Calling get playlist from set url");
    }

    public String ChoosePlayVariant(PlaylistM3U8 pl) {
        // Always picks the first variant listed, whatever its bandwidth.
        return pl.variants.getFirst().file;
    }

    @Override
    public void run() {
        try {
            Log.i("TSMM", "starting listener");
            m_selfSock = new ServerSocket(SELF_PORT, 50, InetAddress.getByName("127.0.0.1"));

            while (!m_isDestroyed) {
                Socket client_sock = m_selfSock.accept();

                Log.i("TSMM", "accepted client connection");

                Thread t = new Thread(new ClientHandler(client_sock));
                // A connection accepted while shutting down is not served.
                if (m_isDestroyed)
                    return;
                t.start();
            }
        } catch (Exception e) {
            Log.e("TSMM", "Exception in main middleman thread: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private class ClientHandler implements Runnable {
        private Socket clientSock;
        private Thread playlistThread;
        /**
         * Shared between this handler and its PlaylistHandler; unbounded, so put() and offer()
         * never wait for space.
         */
        private LinkedBlockingQueue<PlaylistM3U8.Segment> streamQueue;
        /**
         * Starts at 0, so on the first poll only segments with a sequence ID above 0 are queued.
         */
        private int lastQueuedSequenceID;


        public ClientHandler(Socket sock) {
            clientSock = sock;
            streamQueue = new LinkedBlockingQueue<>();

            // Polling starts before the client's request is even read, so segments may already be
            // queued when streaming begins.
            playlistThread = new Thread(new PlaylistHandler());
            playlistThread.start();
        }

        private class PlaylistHandler implements Runnable {
            @Override
            public void run() {
                String server = m_playServer;
                int port = m_playPort;
                // Local copies let a variant playlist redirect this poller without changing the
                // shared fields.
                String location = Common.stringByAppendingUrlPath(m_playFolder, m_playFile);

                Socket serverSock;
                InputStream serverIn;
                OutputStream serverOut;

                // polling ends with the client's connection
                while (!m_isDestroyed && !clientSock.isClosed()) {
                    boolean addedSegs = false;
                    serverSock = null;

                    try {
                        serverSock = new Socket(server, port);
                        serverIn = serverSock.getInputStream();
                        serverOut = serverSock.getOutputStream();

                        // "Connection: close" makes the server end the response with EOF; a new
                        // socket is opened on each poll.
                        String playlistReqString = "GET " + location + " HTTP/1.1" +
                                "\r\n" +
                                "Host: " + server + ":" + port +
                                "\r\n" +
                                "Connection: " + "close" +
                                "\r\n" +
                                "User-Agent: " + "TSMiddleMan/1.0" +
                                "\r\n" +
                                "\r\n";

                        Log.i("TSMM", "playlist request:\n" + playlistReqString);

                        serverOut.write(playlistReqString.getBytes());
                        HTTPMessage playlistres = new HTTPMessage(serverIn, false, false);

                        Log.i("TSMM", "playlist response:\n" + playlistres.toString());

                        // The deprecated hibyte constructor with 0 maps each byte to one char,
                        // which is effectively a Latin-1 decode.
                        PlaylistM3U8 playlist = new PlaylistM3U8(new String(playlistres.data, 0));

                        if (!playlist.isValid)
                            throw new IOException("Invalid playlist received");

                        if (playlist.isVariant) {
                            // After switching to the chosen variant the loop polls again at once
                            // with no sleep, so the next pass fetches the media playlist.
                            location = ChoosePlayVariant(playlist);

                            int absolute_url_index = location.indexOf("://");
                            if (absolute_url_index == -1) //not an absolute URL
                                location = Common.stringByAppendingUrlPath(m_playFolder, location);
                            else {
                                String leftover = location.substring(absolute_url_index + "://".length());
                                int first_slash_index = leftover.indexOf('/');
                                server = leftover.substring(0, first_slash_index);
                                location = leftover.substring(first_slash_index);
                                if (!server.contains(":"))
                                    port = 80;
                                else {
                                    int port_colon_index = server.indexOf(':');
                                    port = Integer.parseInt(server.substring(port_colon_index + 1));
                                    server = server.substring(0, port_colon_index);
                                }
                            }
                        } else {
                            // An empty segment list makes getLast() throw; the catch below logs
                            // the error and the loop polls again.
                            if (playlist.segments.getLast().sequenceID > lastQueuedSequenceID) {
                                for (PlaylistM3U8.Segment seg : playlist.segments) {
                                    if (seg.sequenceID > lastQueuedSequenceID) {
                                        Log.i("TSMM", "adding segment #" + seg.sequenceID + " (" + seg.duration + "s) to stream queue");
                                        // a segment's path is relative to its own playlist's folder
                                        seg.file = location.substring(0, location.lastIndexOf('/') + 1) + seg.file;
                                        streamQueue.put(seg);
                                        // Updated for each segment queued, so a later poll that
                                        // repeats segments queues only the newer ones.
                                        lastQueuedSequenceID = seg.sequenceID;
                                        addedSegs = true;
                                    }
                                }

                                if (playlist.isFinal) {
                                    // marker segment telling the client handler to end the stream
                                    PlaylistM3U8.Segment end = new PlaylistM3U8.Segment();
                                    end.duration = END_OF_PLAYLIST;
                                    // One past the last real ID, so the dequeue log shows a
                                    // sensible number.
                                    end.sequenceID = lastQueuedSequenceID + 1;
                                    streamQueue.put(end);
                                    // Returning here skips the second end marker after the loop,
                                    // while finally still closes the socket.
                                    return;
                                }

                                if (!addedSegs) //this shouldn't happen
                                    Log.i("TSMM", "going to sleep for " + (playlist.targetDuration * 1000 / 2) + "s - no new segments (something's broken)");
                            } else
                                Log.i("TSMM", "going to sleep for " + (playlist.targetDuration * 1000 / 2) + "s - no new segments");
                        }

                        if (!playlist.isVariant)
                            Thread.sleep(playlist.targetDuration * 1000 / 2, 0);
                    } catch (Exception e) {
                        // Any failure, including an invalid playlist, is only logged, and the loop
                        // retries at once without sleeping.
                        Log.e("TSMM", "Exception in playlist downloader thread: " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        try {
                            serverSock.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // a destroyed proxy ends the client's stream, so its handler stops waiting
                PlaylistM3U8.Segment end = new PlaylistM3U8.Segment();
                end.duration = END_OF_PLAYLIST;
                // Lets the client handler, blocked in take(), wake up and finish the response when
                // polling stops without a final playlist.
                streamQueue.offer(end);
            }
        }

        @Override
        public void run() {
            InputStream clientIn = null;
            OutputStream clientOut = null;
            int readlen;

            Socket serverSock = null;
            InputStream serverIn = null;
            OutputStream serverOut = null;

            try {
                clientIn = clientSock.getInputStream();
                clientOut = clientSock.getOutputStream();

                // The request is read only to consume it; its path is ignored, so every client
                // gets the stream set by setURL.
                HTTPMessage clientreq = new HTTPMessage(clientIn, true, false);

                Log.i("TSMM", "client request:\n" + clientreq.toString());

                // Chunked encoding is used because the total length of the concatenated segments
                // is unknown in advance.
                String response = "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: video/MP2T\r\n" +
                        "Cache-Control: no-cache\r\n" +
                        "Transfer-Encoding: chunked\r\n\r\n";

                clientOut.write(response.getBytes());

                // Holds a segment whose fetch failed, so it is retried first on the next
                // connection rather than being lost.
                PlaylistM3U8.Segment backup = null;

                while (!m_isDestroyed) {
                    // One upstream connection is reused for consecutive segments until a request
                    // on it fails.
                    serverSock = new Socket(m_playServer, m_playPort);
                    try {
                        serverIn = serverSock.getInputStream();
                        serverOut = serverSock.getOutputStream();

                        while (!m_isDestroyed) {
                            PlaylistM3U8.Segment segment = null;
                            if (backup == null)
                                segment = streamQueue.take();
                            else {
                                segment = backup;
                                backup = null;
                            }

                            Log.i("TSMM", "dequeued segment #" + segment.sequenceID);
                            String segurl = segment.file;
                            Log.i("TSMM", "queue size: " + streamQueue.size());

                            if (segment.duration == END_OF_PLAYLIST) {
                                // zero-length chunk terminates the chunked response
                                String fin = Integer.toHexString(0) + "\r\n";
                                clientOut.write(fin.getBytes());
                                clientOut.write("\r\n".getBytes());
                                return;
                            }

                            // Segment paths hold their playlist's folder; they are fetched from the
                            // original server.
                            String fetchrequest = "GET " + segurl + " HTTP/1.1" +
                                    "\r\n" +
                                    "Host: " + m_playServer + ":" + m_playPort +
                                    "\r\n" +
                                    "User-Agent: " + "TSMiddleMan/1.0" +
                                    "\r\n" +
                                    "\r\n";

                            Log.i("TSMM", "stream request:\n" + fetchrequest);

                            HTTPMessage fetchresponse;
                            try {
                                serverOut.write(fetchrequest.getBytes());
                                fetchresponse = new HTTPMessage(serverIn, false, true);
                            } catch (Exception e) {
                                Log.i("TSMM", "Exception in stream request (server probably disconnected): " + e.getMessage());
                                e.printStackTrace();
                                // retry this segment over a new connection
                                backup = segment;
                                // Leaves the inner loop; the finally block closes this socket and
                                // the outer loop reconnects.
                                break;
                            }

                            Log.i("TSMM", "stream response:\n" + fetchresponse.toString());

                            // GetDataAsync fills fetchresponse.data and returns the byte count, 0
                            // when nothing is ready yet, and -1 at the end of the body.
                            while (!m_isDestroyed && (readlen = fetchresponse.GetDataAsync()) != -1) {
                                if (readlen == 0)
                                    continue;
                                // Example: 4096 bytes produce "1000\r\n", then the data, then
                                // "\r\n".
                                String line = Integer.toHexString(readlen) + "\r\n";
                                clientOut.write(line.getBytes());
                                clientOut.write(fetchresponse.data, 0, readlen);
                                clientOut.write("\r\n".getBytes());
                            }

                            Log.i("TSMM", "segment finished (" + segurl + ") | total read: " + fetchresponse.totalReadLength +
                                    " | content length: " + fetchresponse.contentLength + " | " + (100.00 * fetchresponse.totalReadLength / fetchresponse.contentLength) + "%");
                        }
                    } finally {
                        // Runs on every reconnect as well as on exit, so each upstream socket is
                        // closed before the next one opens.
                        if (!serverSock.isClosed())
                            serverSock.close();
                    }
                }
            } catch (Exception e) {
                // A write failure, for example after the player disconnects, ends the handler
                // here.
                Log.e("TSMM", "Exception in client handler thread: " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    // Closing the client socket also stops the PlaylistHandler, whose loop checks
                    // clientSock.isClosed().
                    clientSock.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
