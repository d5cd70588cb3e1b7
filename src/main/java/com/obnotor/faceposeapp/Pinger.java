/*
 * Runs four timed TCP connects to port 7 of one address and reports each through PingListener,
 * with the attempt number 1 to 4 passed as the size argument. setNetwork must be called before
 * run, because every socket comes from that network's factory. run blocks for up to a second per
 * attempt, so it belongs off the UI thread. pingCount keeps growing across runs and is never
 * reset.
 */
package com.obnotor.faceposeapp;

import android.net.Network;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Pings an address through a given network: each ping is a TCP connection to the echo port, as
 * java.net's reachability test makes when it cannot send ICMP. An accepted or refused connection
 * is a reply from the host; one that times out is reported with duration 0.
 */
public class Pinger {
    public interface PingListener {
        void onReply(long duration, int size);

        void onError(Exception e, int size);
    }

    private static final int PING_COUNT = 4;
    private static final int TIMEOUT_MS = 1000;
    private static final int ECHO_PORT = 7;

    private final InetAddress address;
    private final PingListener listener;
    private Network network;
    /**
     * Counts attempts started, failed ones included; it is raised before each attempt, so it
     * already counts the one in progress.
     */
    private int pingCount = 0;

    public Pinger(InetAddress address, PingListener listener) {
        this.address = address;
        this.listener = listener;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public int getPingCount() {
        return pingCount;
    }

    public void run() {
        for (int number = 1; number <= PING_COUNT; number++) {
            pingCount++;
            long start = System.nanoTime();
            // try-with-resources closes the socket whether connect succeeds or throws. A null
            // network throws NullPointerException here, which no catch handles, so run ends.
            try (Socket socket = network.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(address, ECHO_PORT), TIMEOUT_MS);
                listener.onReply(millisSince(start), number);
            } catch (ConnectException e) {
                // refused: the host answered
                listener.onReply(millisSince(start), number);
            } catch (SocketTimeoutException e) {
                // A timeout still goes to onReply, so listeners must read duration 0 as no reply.
                // Any other IOException goes to onError.
                listener.onReply(0, number);
            } catch (IOException e) {
                listener.onError(e, number);
            }
        }
    }

    /** Rounded up, so that a reply is never 0 ms. */
    private static long millisSince(long start) {
        // Adding 999_999 before dividing rounds up: 1.5 ms (1_500_000 ns) gives 2. The max turns a
        // 0 ns reading into 1.
        return Math.max(1, (System.nanoTime() - start + 999_999) / 1_000_000);
    }
}
