/*
 * Test stand-in: simulated SPI sensors on spidev paths, for shadow.ShadowMxSpiDriver (which stands
 * in for libSPIConnector). A test attaches a SimSensor (the 8YM line, family A frames) or an
 * Sm228Codec at a path; openSpiCom on that path reaches it.
 */
package com.lanmelix.sim;

import java.util.HashMap;
import java.util.Map;

public final class SimSpi {

    /** The sensor side of an SPI line. */
    public interface Peer {
        /** Length of the whole request at the start of buf[0, len), or -1 while it is incomplete. */
        int frameEnd(byte[] buf, int len);

        /** The reply to one whole request; the line clocks it out from the next transfer on. */
        byte[] handle(byte[] request);
    }

    private static final Map<String, Peer> PEERS = new HashMap<>();
    private static final Map<String, Integer> OPEN = new HashMap<>();

    private SimSpi() {
    }

    /** An 8YM-line sensor: family A frames, nibble replies and raw images. */
    public static void attach(String path, SimSensor sensor) {
        FamilyACodec codec = new FamilyACodec(sensor, FamilyACodec.Variant.SPI);
        attach(path, new Peer() {
            @Override
            public int frameEnd(byte[] buf, int len) {
                return FamilyACodec.frameEnd(buf, len);
            }

            @Override
            public byte[] handle(byte[] request) {
                return codec.handle(request);
            }
        });
    }

    public static void attach(String path, Peer peer) {
        PEERS.put(path, peer);
        OPEN.remove(path);
    }

    /** How many descriptors a host holds open on path. */
    public static int openCount(String path) {
        return OPEN.getOrDefault(path, 0);
    }

    /** The shadow's open: the peer at path (counted as open), or null when nothing is attached there. */
    public static Peer open(String path) {
        Peer peer = PEERS.get(path);
        if (peer != null) {
            OPEN.merge(path, 1, Integer::sum);
        }
        return peer;
    }

    public static void close(String path) {
        OPEN.merge(path, -1, Integer::sum);
    }
}
