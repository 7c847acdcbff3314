/*
 * Links two programs over TCP with lines: each message is one line ending in CRLF and is read byte
 * by byte up to LF. Server accepts connections on its own thread and starts one ClientHandler
 * thread for each connection. The handler sends "id,<BYE>", checks an API key line, then answers
 * every request line with ioFunction until <BYE> or disconnect. Client does the matching handshake
 * and sends one message at a time, waiting for one reply each time. Its reconnector thread reopens
 * a dropped connection after growing pauses.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Sockets {

    private Sockets() {
    }

    private static final String CLIENT = "SOC Client ";
    private static final String SERVER = "SOC Server ";
    private static final String BYE = "<BYE>";
    private static final String OK = "<OK>";
    private static final String SPLITTER = ",";

    /**
     * Returns one line without CR or LF, decoded with the platform default charset. End of stream
     * gives null, even when part of a line was already read.
     */
    private static String readInputStream(InputStream is) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        while (true) {
            int bint = is.read();
            if (-1 == bint) return null;     // Client closed connection
            if (13 == bint) continue;        // ignore CR
            if (10 == bint) break;           // LF --> message complete
            baos.write(bint);                // write all other chars to BytArrayOutputStream
        }
        return new String(baos.toByteArray());
    }

    /**
     * Writes the text in the platform default charset and then CR LF, the line ending
     * readInputStream waits for on the other side.
     */
    private static void writeOutputStream(OutputStream os, String s) throws Exception {
        os.write(s.getBytes());
        os.write(13);
        os.write(10);
    }

    /**
     * A generic Socket server for line based requests with a new Thread per
     * Client and a function to handle each request.
     */
    public static final class Server extends Thread {

        /**
         * Counter shared by all servers in the JVM; each new server takes the next value for its
         * id and thread name.
         */
        private static int SERVERID = 0;

        private final ServerSocket serverSocket;
        private final Log log;
        private final Set<ClientHandler> clientHandlerSet = ConcurrentHashMap.newKeySet();
        private final Function<String, String> ioFunction;
        private final int serverId;
        private final String apiKey;

        /**
         * The constructor starts the accept thread itself, so the server is listening when it
         * returns. A bind failure is logged and rethrown.
         */
        public Server(int port, Log log, String apiKey, Function<String, String> ioFunction) throws Exception {
            this.log = null == log ? Log.stderr() : log;
            try {
                this.ioFunction = ioFunction;
                this.log.info(SERVER + "starting on Port " + port);
                serverSocket = new ServerSocket(port);
                serverId = ++SERVERID;
                this.apiKey = apiKey;
                this.setName("SocketServer" + serverId);
                this.start();
            } catch (Exception e) {
                this.log.error(SERVER + "not started. " + e);
                throw e;
            }
        }

        /**
         * Accepts until accept fails. Closing serverSocket makes the blocked accept throw a
         * SocketException, which is then expected and not logged; any other failure is logged as
         * fatal. Client ids start at 1 for each server.
         */
        @Override
        public void run() {
            try {
                int nextClientId = 1;
                while (true) {
                    Socket clientSocket = serverSocket.accept();
                    new ClientHandler(this, clientSocket, nextClientId++, log, apiKey, ioFunction).start();
                }
            } catch (SocketException se) {
                if (!serverSocket.isClosed()) {
                    log.error(se);
                }
            } catch (Exception e) {
                log.fatal(e);
            }
        }

        /**
         * The listening socket is closed first so no new handlers start. Closing each handler's
         * socket ends its blocked read, and join waits for the handler to finish. The set is
         * copied because handlers remove themselves while this loop runs.
         */
        public void close() {
            try {
                log.info(SERVER + "closing with " + clientHandlerSet.size() + " active Clients");
                serverSocket.close();
                for (ClientHandler ch : new ArrayList<>(clientHandlerSet)) {
                    ch.clientSocket.close();
                    ch.join();
                }
            } catch (Exception e) {
                log.warn(SERVER + "close() failed with: " + e);
            }
        }

        private static class ClientHandler extends Thread {

            private final Server server;
            private final Socket clientSocket;
            private final int clientId;
            private final Log log;
            private final String apiKey;
            private final Function<String, String> ioFunction;

            public ClientHandler(Server server, Socket socket, int clientId, Log log, String apiKey, Function<String, String> io) {
                this.server = server;
                this.clientSocket = socket;
                this.clientId = clientId;
                this.log = log;
                this.apiKey = apiKey;
                this.ioFunction = io;
                this.setName(server.getName() + "Client" + clientId);
            }

            /**
             * Client.connect relies on this order: first the line "id,<BYE>", then one line read
             * as the API key, then "<OK>" or "AUTH failed". A null server key accepts any client.
             * If the client disconnects before sending a key, trim fails on null and the catch
             * closes the socket.
             */
            @Override
            public void run() {
                log.info(SERVER + "accepted Client ID " + clientId);
                server.clientHandlerSet.add(this);
                try {
                    OutputStream os = clientSocket.getOutputStream();
                    String clientInfo = clientId + SPLITTER + BYE;
                    writeOutputStream(os, clientInfo);
                    String clientApiKey = readInputStream(clientSocket.getInputStream()).trim();
                    log.info(SERVER + "received AUTH from Client ID " + clientId);
                    boolean authOk = (null == apiKey || apiKey.equals(clientApiKey));
                    if (authOk) {
                        writeOutputStream(os, OK);
                    } else {
                        log.error(SERVER + "AUTH failed Client ID " + clientId);
                        writeOutputStream(os, "AUTH failed");
                    }
                    // After a failed check no request is read, and the connection is closed below.
                    if (authOk) {
                        while (true) {
                            String request = readInputStream(clientSocket.getInputStream());
                            if (null == request) {
                                log.info(SERVER + "Client died ID " + clientId);
                                break;
                            }
                            // Only the exact line <BYE> ends the session with a farewell line.
                            // Every other line, even an empty one, goes to ioFunction, and its
                            // result is sent back as one line.
                            if (BYE.equals(request)) {
                                log.info(SERVER + "received " + request + " from Client ID " + clientId);
                                writeOutputStream(os, BYE + " received. Closing Connection ID " + clientId);
                                break;
                            }
                            String responseLine = ioFunction.apply(request);
                            writeOutputStream(os, responseLine);
                        }
                    }
                    log.info(SERVER + "closing connection to Client ID " + clientId);
                    clientSocket.close();
                } catch (Exception e) {
                    log.info(SERVER + "Client closed by " + e + " ID " + clientId);
                    try {
                        clientSocket.close();
                    } catch (Exception ce) {
                        // the failure is logged above
                    }
                }
                // deregister in any case
                server.clientHandlerSet.remove(this);
            }
        }
    }

    /**
     * Holds at most one connection. offline stops sendMessage from using the socket, and forbidden
     * marks a rejected key, after which no reconnect is tried.
     */
    public static final class Client {

        private Log log;
        private final String host;
        private final int port;
        private final String apiKey;
        private int clientId;
        private boolean offline;
        private boolean forbidden;
        private String bye;
        private Socket socket;

        public Client(String host, int port, String apiKey, Log log) {
            this.log = null == log ? Log.stderr() : log;
            this.host = host;
            this.port = port;
            // A null key becomes the text "null", so there is always a line to send.
            this.apiKey = "" + apiKey;
            // The first attempt runs in the calling thread with attempt 0. reconnector is already
            // set here because field initializers run before the constructor body.
            connect(0);
            if (!forbidden) {
                reconnector.start();
            }
        }

        /**
         * Checks offline on every pass and reconnects when needed. It stops when interrupted or
         * once a key is rejected.
         */
        private Thread reconnector = new Thread(() -> {
            final long maxSleep = 1000 * 60 * 5; // 5 min
            final long minSleep = 1000 * 5; // 5 sec
            long attempt = 1;
            while (true) {
                try {
                    if (offline) {
                        connect(attempt);
                        if (forbidden) {
                            break;
                        }
                        if (offline) {
                            attempt++;
                        } else {
                            attempt = 1;
                        }
                    }
                    // The pause grows with failed attempts: attempt 1 sleeps 10 s and attempt 2
                    // sleeps 15 s. From attempt 59 on the 5 minute cap applies, since 5000 * 60 =
                    // 300000.
                    long sleepFor = minSleep * (attempt + 1);
                    if (sleepFor > maxSleep) {
                        sleepFor = maxSleep;
                    }
                    Thread.sleep(sleepFor);
                } catch (InterruptedException ie) {
                    if (log != null) {
                        log.info(CLIENT + "Reconnector interrupted.");
                    }
                    break;
                } catch (Exception e) {
                    log.error(e);
                }
            }
        });

        /**
         * offline is set first, so sendMessage refuses the socket from now on and the reconnector
         * will pick it up.
         */
        private void closeSocket() {
            try {
                offline = true;
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                log.warn(CLIENT + "socket closed with " + e + " ID " + clientId);
            }
        }

        /**
         * Expects the hello "id,token" and keeps the token as the farewell message for close().
         * offline must be false before the key is sent, because sendMessage will not write while
         * offline. An OK reply keeps the connection; any other reply marks the client forbidden
         * and closes it.
         */
        private void connect(long attempt) {
            try {
                offline = true;
                forbidden = false;
                log.info(CLIENT + "#" + hashCode() + " connecting to " + host + ":" + port + " [" + attempt + ']');
                socket = new Socket(host, port);
                // A null hello, a hello without a comma or a non-numeric id throws here and is
                // handled like a failed connect.
                String serverHello = readInputStream(socket.getInputStream());
                String[] clientInfos = serverHello.split(",");
                for (int i = 0; i < clientInfos.length; i++) {
                    clientInfos[i] = clientInfos[i].trim();
                }
                this.clientId = Integer.valueOf(clientInfos[0]);
                this.bye = clientInfos[1];
                log.info(CLIENT + "#" + hashCode() + " received Info " + serverHello);
                offline = false; // Server found, offline flag removed - allow calls of write & read
                // Send apiKey for authentication. Without a reply the client goes offline and retries.
                final String reply = sendMessage(apiKey);
                forbidden = null != reply && !OK.equals(reply);
                if (!OK.equals(reply)) {
                    closeSocket();
                }
            } catch (Exception e) {
                log.error(CLIENT + "#" + hashCode() + " not connected - " + e);
                closeSocket();
            }
        }

        public final boolean isOffline() {
            return offline;
        }

        public final boolean isForbidden() {
            return forbidden;
        }

        /**
         * Synchronized so that a write and its reply line form one pair that no other caller can
         * split. Returns null while offline or when writing or reading throws; a throw also closes
         * the socket so the reconnector tries again.
         */
        public synchronized String sendMessage(String msg) {
            if (offline) {
                return null;
            }
            try {
                Sockets.writeOutputStream(socket.getOutputStream(), msg);
                return Sockets.readInputStream(socket.getInputStream());
            } catch (Exception e) {
                log.error(CLIENT + "message not sent. " + e + " ID " + clientId);
                closeSocket();
                return null;
            }
        }

        /**
         * When online, the farewell token from the hello is sent, the reconnector is interrupted
         * and awaited, and the socket is closed. When offline, only the reconnector is
         * interrupted.
         */
        public synchronized void close() {
            try {
                if (offline) {
                    log.warn(CLIENT + "already closed ID " + clientId);
                    reconnector.interrupt(); // still trying to reconnect
                } else {
                    log.info(CLIENT + "closing connection ID " + clientId);
                    if (null == sendMessage(bye)) {
                        log.info(CLIENT + "Server already closed connection ID " + clientId);
                    }
                    reconnector.interrupt();
                    reconnector.join();
                    closeSocket();
                }
            } catch (Exception e) {
                log.info(CLIENT + "closed by " + e + " ID " + clientId);
            }
        }
    }
}
