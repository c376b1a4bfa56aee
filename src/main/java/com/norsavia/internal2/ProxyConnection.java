/*
 * Runs one accepted client connection as a proxy session. Requests are read from the client
 * channel in a loop, and the ProxyEndpoint sees each one first. If the endpoint does not end the
 * session, a request is either answered from a local file or forwarded over a fresh upstream
 * channel. Upstream streams are closed after every request, and the client streams and channel are
 * closed when the loop ends. Log lines and fixed reply texts are built at run time by decodeText
 * from a byte table.
 */
package com.norsavia.internal2;

import com.dorrarex.components.webfilter.ConnectionClosedException;
import com.dorrarex.components.webfilter.Request;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;

/**
 * A Runnable for one client socket, so each connection can run on its own thread.
 */
class ProxyConnection implements Runnable {

    /**
     * upstreamAddress is read from the endpoint once here, but openUpstream asks the endpoint
     * again on every request.
     */
    ProxyConnection(SocketChannel clientChannel, ProxyEndpoint proxyConfig, ExecutorService executor) {
        this.channel = clientChannel;
        this.proxyConfig = proxyConfig;
        this.executor = executor;

        this.upstreamAddress = proxyConfig.getAddress();
    }

    @Override
    public void run() {
        SocketChannelInputStream clientInput = null;
        SocketChannelOutputStream clientOutput = null;

        try {
            // The channel is made non-blocking before the stream wrappers are built over it.
            channel.configureBlocking(false);
            channel.socket().setKeepAlive(true);

            clientInput = new SocketChannelInputStream(channel);
            clientOutput = new SocketChannelOutputStream(channel);


            // Fixed for the whole session from the address taken in the constructor.
            boolean proxied = upstreamAddress != null;
            while (true) {
                // Each pass builds a new Request that reads the next request from the same client
                // input.
                Request request = new Request(clientInput, proxied);

                // a result of 1 ends the session
                int result = proxyConfig.handleRequest(request, clientOutput);
                if (result == 1) {
                    break;
                }

                handleRequest(request, new StreamPair(clientInput, clientOutput));

                // A request that is not keep-alive ends the loop, so the finally block closes the
                // connection.
                if (!request.isKeepAlive()) {
                    break;
                }
            }

        } catch (ConnectionClosedException e) {
            // ignore
        } catch (Exception e) {
            // Any other failure is logged, and the finally block still closes the client side.
            DebugLog.logException(e);
        } finally {
            StreamUtils.closeQuietly(clientInput);
            StreamUtils.closeQuietly(clientOutput);
            StreamUtils.closeQuietly(channel);
        }
    }

    /**
     * A request for protocol id 5 is answered entirely on this side and opens no upstream channel.
     */
    private void handleRequest(Request request, StreamPair streams) throws IOException, URISyntaxException {
        TargetUrl uri = request.getUri();
        // protocol id 5 is served from the local file system
        if (uri.getProtocolId() == 5) {
            serveLocalFile(uri, streams.getOutput());
        } else {
            proxyRequest(request, streams);
        }
    }

    /**
     * The caller owns the returned channel and must close it, as proxyRequest does in its finally
     * block. A null endpoint address means the request's own host and port are the target.
     */
    private SocketChannel openUpstream(Request request) throws IOException, URISyntaxException {
        TargetUrl uri = request.getUri();

        InetSocketAddress socketAddress = proxyConfig.getAddress();
        if (socketAddress == null) {
            DebugLog.verbose(decodeText(-encodedData[47], encodedData[48], -encodedData[106]) + uri.toString()
                    + decodeText(encodedData[10], encodedData[17], encodedData[17]));
            // An unresolvable host throws UnknownHostException, which proxyRequest turns into a
            // fixed reply to the client.
            InetAddress a = InetAddress.getByName(uri.getHost());
            socketAddress = new InetSocketAddress(a, uri.getPort());
            DebugLog.verbose(decodeText(encodedData[101], encodedData[101], -encodedData[106]) + a.getHostAddress());

        } else {
            DebugLog.verbose(decodeText(-encodedData[81], encodedData[101], -encodedData[91]) + socketAddress.toString());
        }
        DebugLog.verbose(decodeText(-encodedData[11], encodedData[143], -encodedData[66]) + uri.toString()
                + decodeText(encodedData[10], encodedData[17], encodedData[17]));
        // open(SocketAddress) connects before it returns, so this call blocks until the connection
        // is made; the channel becomes non-blocking only afterwards.
        final SocketChannel upstreamChannel = SocketChannel.open(socketAddress);
        upstreamChannel.configureBlocking(false);
        upstreamChannel.socket().setKeepAlive(true);
        upstreamChannel.socket().setTcpNoDelay(true);
        DebugLog.verbose(decodeText(encodedData[16], encodedData[9], -encodedData[66]));
        return upstreamChannel;
    }

    /**
     * The catch order matters. UnknownHostException is an IOException, so it must come before the
     * rethrowing IOException clause. Other IOExceptions reach run, which logs them and closes the
     * session. ConnectionClosedException and every other Throwable are dropped silently.
     */
    private void proxyRequest(Request request, StreamPair clientStreams) throws IOException {
        SocketChannel upstreamChannel = null;
        SocketChannelInputStream upstreamInput = null;
        SocketChannelOutputStream upstreamOutput = null;
        try {
            upstreamChannel = openUpstream(request);
            upstreamInput = new SocketChannelInputStream(upstreamChannel);
            upstreamOutput = new SocketChannelOutputStream(upstreamChannel);

            StreamPair U = new StreamPair(upstreamInput, upstreamOutput);

            // CONNECT requests go to StreamRelay, which also receives the executor. All other
            // methods go to RequestRelay.
            if (request.getMethod() == Request.Method.CONNECT) {
                StreamRelay.relay(request, clientStreams, U, executor);
            } else {
                RequestRelay.relayRequest(request, clientStreams, U);
            }
        } catch (ConnectionClosedException ex) {
        } catch (UnknownHostException ex) {
            // Only this fixed text is sent. The session continues if the request was keep-alive.
            clientStreams.getOutput().write(decodeText(141, 113, 26).getBytes(Charset.defaultCharset()));
        } catch (IOException ex) {
            throw ex;
        } catch (Throwable ex) {
        } finally {
            // Closed in reverse order of opening. Each request gets its own upstream connection,
            // with no reuse.
            StreamUtils.closeQuietly(upstreamOutput);
            StreamUtils.closeQuietly(upstreamInput);
            StreamUtils.closeQuietly(upstreamChannel);
        }
    }

    /**
     * A missing file, or one outside the files directory, produces no output at all. The
     * Content-Type line is written only when the first bytes give a recognisable type; the file
     * body follows in either case.
     */
    private void serveLocalFile(TargetUrl uri, OutputStream out) throws IOException {
        String path = uri.getPath();
        File f = new File(path);
        // Only files in the app's files folder are served, as FileRequestHandler does.
        if (f.exists() && FileRequestHandler.isWithin(proxyConfig.getFilesDir(), f)) {
            InputStream in = null;
            try {
                // Buffered, since guessContentTypeFromStream reads only a stream that can be reset.
                in = new BufferedInputStream(new FileInputStream(f));

                // Returns null when the content type cannot be recognised, in which case no header
                // is written.
                String contentType = URLConnection.guessContentTypeFromStream(in);
                if (contentType != null) {
                    String m = String.format(decodeText(encodedData[89], encodedData[57], 26), contentType);
                    out.write(m.getBytes(Charset.defaultCharset()));
                }

                StreamUtils2.copy(in, out);
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
            } finally {
                if (in != null) {
                    in.close();
                    in = null;
                }
            }
        }
    }

    private final ProxyEndpoint proxyConfig;
    private final SocketChannel channel;
    private final ExecutorService executor;
    private final InetSocketAddress upstreamAddress;

    private static final byte[] encodedData = {15, 106, 108, -13, -3, -3, -47, -2, -3, 6, -1, -20, 12, -2, -22, -17, 1, 0, -13, 14, -2, 65, -87, 2, 76, -47, -2, -3, 6, -1, -20, 8, -8, 4, 68, -87, 2, 76, -22, -17, 1, 0, -13, 10, -8, 4, 68, -33, 7, -8, 4, 68, -83, -5, 0, -12, -4, 86, -15, -3, 1, 30, -5, 0, -6, 14, -21, -1, -3, 13, -50, 1, 62, -60, -47, -2, -9, 12, -12, -9, 68, -42, -40, 6, 8, 40, 23, -8, -81, 53, 24, -39, -32, -22, 12, 40, 23, -58, -17, -2, 53, 9, -22, 0, 13, -49, -36, -10, 83, -21, -1, -4, -3, 14, -20, -4, -11, 4, -8, -5, 5, -1, 13, -42, -9, -10, 71, -60, -47, -2, -3, 6, -1, -20, 8, -9, -2, 49, 23, -70, -12, -6, -7, 11, 88, -3, -15, -3, 1, 30, -5, 0, -6, 14, -23, 1, -7, 17, -49, -36, -8, 81, -73, -12, -9, 4, 7, 87, -60, -47, -2, -9, 12, -12, -9, 68, -42, -40, 6, 8, 40, 23, -87, 12, -22, 1, 66, -60, -15, 4, -2, 46, 24, -39, -32, -22, 12, 40, 23, -58, -17, -2, 53, 9, -22, 0, 13, -49, -36, -10, 83, -21, -1, -4, -3, 14, -20, -4, -11, 4, -8, -5, 5, -1, 13, -42, -9, -10, 71, -60, -47, -2, -3, 6, -1, -20, 8, -9, -2, 49, 23, -70, -12, -6, -7, 11, 88, -3, -45, 1, -7, 17, -49, -36, -8, 81, -73, -12, -9, 4, 7};
    private static int bufferSize = 134;

    // Decodes an obfuscated string from the table above.
    private static String decodeText(int index, int length, int value) {
        byte[] encoded = encodedData;
        int pos = 0;
        // The arguments are offset before use. Taking index 10 and length 17 as an example, index
        // becomes 14 and length becomes 20.
        value += 46;
        index += 4;
        length += 3;
        // With length 17 this is a 20-byte result. The loop writes every slot and reads 19 table
        // entries, the first at index + 5.
        byte[] decoded = new byte[length];
        length--;
        while (true) {
            index++;
            decoded[pos] = (byte) value;
            if (pos == length) {
                // This constructor takes 0 as the high byte, so each character is the unsigned
                // value of one byte. intern() returns the shared String instance.
                return new String(decoded, 0).intern();
            }
            pos++;
            // Each byte is the previous one minus the next table entry minus 3. The (byte) cast
            // keeps only the low 8 bits, so a negative running value still fits.
            value = value - encoded[index] - 3;
        }
    }


}
