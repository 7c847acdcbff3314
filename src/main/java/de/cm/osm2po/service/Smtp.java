/*
 * Sends one email over a plain socket or a socket that starts TLS on connect. The code first
 * builds the whole SMTP dialogue as a list of command and expected-reply pairs, then replays that
 * list in order. Part builds the message body: either one typed part, or a multipart tree of
 * nested Parts. Recipients collects the envelope addresses and the To and Cc header values. send
 * joins these with the sender and the AUTH PLAIN credentials, which the constructor computes once,
 * and reports success only after a 221 reply to QUIT.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Base64;
import de.cm.osm2po.misc.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SMTP Client
 */
public class Smtp {

    private final Log log;
    private final String from;
    private final String host;
    private final int port;
    private final boolean ssltls;
    private final String userpass;

    public Smtp(Log log, String from, String host, int port, boolean ssltls, String user, String pass) {
        if (null == log) log = Log.empty();
        this.log = log;
        // The sender is encoded as UTF-8 and decoded again with the platform default charset; the
        // subject, file names and recipient addresses go through the same round trip.
        this.from = new String(from.getBytes(Utils.UTF8));
        this.host = host;
        this.port = port;
        this.ssltls = ssltls;
        // AUTH PLAIN argument: Base64 of an empty authorization identity, a NUL, the user, a NUL
        // and the password, taken as bytes in the platform default charset.
        userpass = Base64.encodeMime((((char) 0) + user + ((char) 0) + pass).getBytes());
    }

    /**
     * One step of the scripted dialogue. A null command writes nothing and only waits for a reply.
     * A responseCode of 0 writes the command without reading anything, so any reply to it stays in
     * the stream for a later waiting step.
     */
    private final static class CmdAck {
        private final String command;
        private final int responseCode;
        private CmdAck(int responseCode) {
            this(null, responseCode);
        }
        private CmdAck(String command, int responseCode) {
            this.command = command;
            this.responseCode = responseCode;
        }
    }

    public boolean send(String subject, String to, String text) {
        return send(subject, to, new Part(text));
    }
    public boolean send(String subject, String to, Part part) {
        return send(subject, new Recipients().to(to), part);
    }
    /**
     * A reply code of 400 or more aborts the whole send. Otherwise a step keeps reading lines
     * until one carries its expected code and discards the others. This is how the 250 replies to
     * MAIL FROM and RCPT TO, and the extra lines of a multi-line EHLO reply, are used up by the
     * next waiting step. Any Throwable is logged and gives false.
     */
    public boolean send(String subject, Recipients recipients, Part part) {
        boolean sent = false;
        Socket smtpSocket = null;
        try {
            ArrayList<CmdAck> cas = new ArrayList<>();
            // Writes nothing and waits for the server greeting, which comes before any command.
            cas.add(new CmdAck(220));                                   //            <- [220]
            cas.add(new CmdAck("EHLO osm2po", 250));                    //            -> [250]
            cas.add(new CmdAck("AUTH PLAIN " + userpass, 235));         //            -> [235]
            cas.add(new CmdAck("MAIL FROM:<" + removeAlias(from) + ">", 0)); // MAIL FROM: -> [250]
            for (String rcpt : recipients.rcptSet) {
            cas.add(new CmdAck("RCPT TO:<" + rcpt + ">", 0));           // RCPT TO:   -> [250]
            }
            cas.add(new CmdAck("DATA", 354));                           // DATA       -> [354]

            // From here on each entry is a header or body line sent after DATA, and none of them
            // waits for a reply.
            cas.add(new CmdAck("X-Mailer:osm2po.de", 0));
            cas.add(new CmdAck("Content-Type: " + part.pti.contentType, 0));
            if (part.pti.base64) {
            cas.add(new CmdAck("Content-Transfer-Encoding: base64", 0));
            }
            cas.add(new CmdAck("From: " + from, 0));
            // Bcc addresses are only in the RCPT TO lines above and never go into a header.
            if (recipients.to != null) {
            cas.add(new CmdAck("To: " + recipients.to, 0));
            }
            if (recipients.cc != null) {
            cas.add(new CmdAck("Cc: " + recipients.cc, 0));
            }
            cas.add(new CmdAck("Subject: " + new String(subject.getBytes(Utils.UTF8)), 0));
            cas.add(new CmdAck("", 0));
            // Example: the body "a\n.b" becomes "a\r\n.b" and then "a\r\n..b". A body that starts
            // with a dot also gets a second dot through the \A branch.
            cas.add(new CmdAck(part.body.replaceAll("\r?\n", "\r\n").replaceAll("(\\A|\r\n)\\.", "$1.."), 0)); // text       -> none (CRLF lines, dot-stuffed)
            cas.add(new CmdAck("", 0));
            // The lone dot ends the message data, and the empty entry before it puts a line break
            // ahead of it.
            cas.add(new CmdAck(".", 250));                              // .          -> [250]
            cas.add(new CmdAck("QUIT", 221));                           // QUIT       -> [221]

            // With ssltls the handshake runs on connect, so the server port must speak TLS from
            // its first byte; there is no STARTTLS step.
            if (ssltls) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null); // null,null has default trust logic(JKS) and random numbers secure enough.
                SSLSocketFactory sf = sslContext.getSocketFactory();
                smtpSocket = sf.createSocket();
                SSLParameters sslParameters = ((SSLSocket) smtpSocket).getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS"); // the certificate must name the host
                ((SSLSocket) smtpSocket).setSSLParameters(sslParameters);
            } else {
                smtpSocket = new Socket();
            }
            smtpSocket.setSoTimeout(3000); // read-timeout
            smtpSocket.connect(new InetSocketAddress(host, port), 1000); // connect-timeout

            OutputStream out = smtpSocket.getOutputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(smtpSocket.getInputStream()));
            final byte[] CRLF = "\r\n".getBytes();

            for (CmdAck ca : cas) {
                if (log.isEnabled(Log.Level.DATA)) {
                    log.data("-> " + ((0 == ca.responseCode) ? "" : "[" + ca.responseCode + "] ") + ((null == ca.command) ? "" : ca.command));
                }
                if (ca.command != null) {
                    out.write(ca.command.getBytes());
                    out.write(CRLF);
                }
                if (ca.responseCode != 0) {
                    int code;
                    do {
                        String response = br.readLine();
                        if (log.isEnabled(Log.Level.DATA)) {
                            log.data("<- " + response);
                        }
                        // A null line from a closed stream, or a line that is short or starts with
                        // non-digits, throws here and ends in the catch with a false result.
                        code = Integer.valueOf(response.substring(0, 3));
                        if (code >= 400) {
                            smtpSocket.close();
                            throw new IllegalArgumentException(host + ": " + response);
                        }
                        if (code == 221) {
                            sent = true;
                        }
                    } while (code != ca.responseCode);
                }
            }
            smtpSocket.close();
        } catch (Throwable t) {
            log.error(t.getClass().getSimpleName() + ": " + t.getMessage());
            if (smtpSocket != null) {
                try {
                    smtpSocket.close();
                } catch (IOException e) {
                    // the failure is logged above
                }
            }
        }
        return sent;
    }

    public static final class PartTypeInfo {
        public final String contentType;
        public final boolean base64;
        public PartTypeInfo(String contentType, boolean base64) {
            this.contentType = contentType;
            this.base64 = base64;
        }
        /**
         * Example: for image/png the result is "data:image/png;base64," followed by the encoded
         * bytes.
         */
        public String dataUrl(byte[] rawBytes) {
            return "data:" + contentType + ";base64," + Base64.encodeMime(rawBytes);
        }
    }

    public enum PartType {
        TEXT(new PartTypeInfo("text/plain; charset=\"utf-8\"", false)),
        HTML(new PartTypeInfo("text/html; charset=\"utf-8\"", false)),
        JPG(new PartTypeInfo("image/jpeg", true)),
        PNG(new PartTypeInfo("image/png", true)),
        PDF(new PartTypeInfo("application/pdf", true));
        public final PartTypeInfo pti;
        private PartType(PartTypeInfo pti) {
            this.pti = pti;
        }
        public String dataUrl(byte[] rawBytes) {
            return pti.dataUrl(rawBytes);
        }
    }

    public enum MultiPartType {
        MIXED("multipart/mixed"),
        ALTERNATIVE("multipart/alternative"),
        RELATED("multipart/related");
        public final String contentType;
        MultiPartType(String contentType) {
            this.contentType = contentType;
        }
    }

    /**
     * A body ready to be written after the headers, together with its content type. Inside a
     * multipart, file is used as a Content-ID if it contains @ and as an attachment filename
     * otherwise.
     */
    public final static class Part {
        public final String body;
        public final PartTypeInfo pti;
        public final String file;
        public Part(String text) {
            this(PartType.TEXT, text);
        }
        public Part(PartType type, String text) {
            this(type, text.getBytes(Utils.UTF8));
        }
        public Part(PartType type, byte[] bytes) {
            this(type, bytes, null);
        }
        public Part(PartType type, byte[] bytes, String file) {
            this(type.pti, bytes, file);
        }
        public Part(PartTypeInfo pti, byte[] bytes, String file) {
            // Binary types are kept as Base64 text; other bytes are decoded with the platform
            // default charset.
            this.body = pti.base64 ? Base64.encodeMime(bytes) : new String(bytes);
            this.pti = pti;
            this.file = null == file ? null : new String(file.getBytes(Utils.UTF8));
        }
        public Part(Part ... parts) {
            this(MultiPartType.MIXED, parts);
        }
        /**
         * The result is itself a Part with a non-Base64 multipart content type, so it can be
         * nested in another multipart. The boundary is X, then the 32 upper-case hex digits of a
         * random UUID, then X.
         */
        public Part(MultiPartType type, Part ... parts) {
            String boundary = "X" + UUID.randomUUID().toString().replace("-", "").toUpperCase() + "X";
            String contentType = type.contentType + "; boundary=" + boundary;
            this.pti = new PartTypeInfo(contentType, false);
            this.body = createMultiPartMessage(boundary, parts);
            this.file = null;
        }
    }

    /**
     * Each part gets a delimiter line, its own headers, an empty line, its body and a CRLF. The
     * closing delimiter ending in -- follows the last part. With null parts only the closing
     * delimiter is written.
     */
    private static String createMultiPartMessage(String boundary, Part[] parts) {
        String CRLF = "\r\n";
        StringBuilder sb = new StringBuilder(16384);
        // iterating over a list of multipart contents
        if (parts != null) for (Part part : parts) {
            sb.append("--").append(boundary).append(CRLF);
            sb.append("Content-Type: ").append(part.pti.contentType).append(CRLF);
            if(part.pti.base64) {
            sb.append("Content-Transfer-Encoding: base64").append(CRLF);
            }
            if (part.file != null) {
                if (part.file.contains("@")) {
                    // Inline content referenced by its Content-ID
                    sb.append("Content-ID: <" + part.file + ">").append(CRLF);
                } else {
                    sb.append("Content-Disposition: attachment; filename=").append("\"" + part.file + "\"").append(CRLF);
                }
            }
            sb.append(CRLF); // Be sure we have empty line between headers and message(body)
            sb.append(part.body).append(CRLF);
        }
        sb.append("--").append(boundary).append("--").append(CRLF); // Mark ending of the multipart
        return sb.toString();
    }

    /**
     * Keeps bare envelope addresses in rcptSet, which send turns into RCPT TO lines, and the full
     * addresses of each kind as comma-separated header values. Each method returns this, so calls
     * can be chained.
     */
    public final static class Recipients {
        private enum Type {
            TO, CC, BCC
        }
        private Set<String> rcptSet = new HashSet<>();
        private String to = null;
        private String cc = null;
        private String bcc = null;

        public Recipients to(String address) {
            return rcpt(address, Type.TO, true);
        }
        public Recipients cc(String address) {
            return rcpt(address, Type.CC, true);
        }
        // Implicit: Add all to RCPT TO.
        public Recipients bcc(String address) {
            return rcpt(address, Type.BCC, true);
        }

        private Recipients rcpt(String address, Type type, boolean doSend) {
            String adr = new String(address.trim().getBytes(Utils.UTF8));
            String rcpt = removeAlias(adr);
            if (!rcptSet.contains(rcpt)) { // Ignore duplicate addresses
                if (doSend) {
                    rcptSet.add(rcpt);
                }
                switch (type) {
                    case TO:
                        to = (null == to) ? adr : to + ", " + adr;
                        break;
                    case CC:
                        cc = (null == cc) ? adr : cc + ", " + adr;
                        break;
                    case BCC:
                        bcc = (null == bcc) ? adr : bcc + ", " + adr;
                        break;
                }
            }
            return this;
        }
    }

    private static String removeAlias(String address) {
        int aliasIndex = address.indexOf('<');
        if (-1 == aliasIndex) return address;
        return address.substring(aliasIndex + 1, address.length() - 1).trim();
    }
}
