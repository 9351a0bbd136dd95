/*
 * Test stand-in: the serial ports behind libLibUartConnector (see shadow.ShadowMxUartConnector).
 * A test attaches a simulated sensor to a path; opening that path gives a port whose requests go
 * to the sensor through FamilyACodec (and, on an FPR220 sensor, its 0x88 boot frames through
 * BootCodec). A path attached with a null sensor is a serial line with nothing answering.
 */
package com.lanmelix.sim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class SimUart {

    /** open: the path is no serial port (nothing attached) or is not readable and writable. */
    public static final int ERROR_NO_PORT = -1;
    /** send, receive, clear, close on a handle that is not open. */
    public static final int ERROR_NOT_OPEN = -2;
    /** waitData: nothing to read (the sensor answers at once, so waiting longer changes nothing). */
    public static final int ERROR_NO_DATA = -3;

    private static final class Port {
        final String path;
        final int baudRate;
        final FamilyACodec codec;
        final BootCodec boot;
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] reply = new byte[0];
        int replyPos;

        Port(String path, int baudRate) {
            this.path = path;
            this.baudRate = baudRate;
            codec = CODECS.get(path);
            boot = BOOTS.get(path);
        }
    }

    /** The sensor side of each attached path (a null value: nothing answers). */
    private static final Map<String, FamilyACodec> CODECS = new HashMap<>();
    private static final Map<String, BootCodec> BOOTS = new HashMap<>();
    private static final Map<Integer, Port> PORTS = new HashMap<>();
    private static int sNextHandle = 1;

    private SimUart() {
    }

    /** A family-A UART sensor on path (null: nothing answers on the line). */
    public static synchronized void attach(String path, SimSensor sensor) {
        CODECS.put(path, sensor == null ? null : new FamilyACodec(sensor, FamilyACodec.Variant.UART));
        BOOTS.remove(path);
    }

    /** An FPR220 sensor on path: the FPR220 family-A variant, plus its 0x88 boot frames. */
    public static synchronized void attachFpr220(String path, SimSensor sensor) {
        CODECS.put(path, new FamilyACodec(sensor, FamilyACodec.Variant.FPR220));
        BOOTS.put(path, new BootCodec(sensor, false));
    }

    /** The baud rate path is open at, or 0 when no port on it is open. */
    public static synchronized int openBaudRate(String path) {
        for (Port p : PORTS.values()) {
            if (p.path.equals(path)) {
                return p.baudRate;
            }
        }
        return 0;
    }

    public static synchronized int open(String path, int baudRate) {
        File file = new File(path);
        if (!CODECS.containsKey(path) || !file.canRead() || !file.canWrite()) {
            return ERROR_NO_PORT;
        }
        PORTS.put(sNextHandle, new Port(path, baudRate));
        return sNextHandle++;
    }

    /** Takes the bytes; each complete request is answered at once. */
    public static synchronized int send(long handle, byte[] data) {
        Port p = PORTS.get((int) handle);
        if (p == null) {
            return ERROR_NOT_OPEN;
        }
        p.request.write(data, 0, data.length);
        byte[] buf = p.request.toByteArray();
        int start = 0;
        while (p.codec != null && start < buf.length) {
            byte[] rest = Arrays.copyOfRange(buf, start, buf.length);
            boolean boot = p.boot != null && rest[0] == (byte) 0x88;
            int end = boot ? BootCodec.frameLength(rest, rest.length) : FamilyACodec.frameEnd(rest, rest.length);
            if (end < 0 || end > rest.length) {
                break;
            }
            byte[] frame = Arrays.copyOf(rest, end);
            byte[] answer = boot ? p.boot.handle(frame) : p.codec.handle(frame);
            byte[] pending = Arrays.copyOfRange(p.reply, p.replyPos, p.reply.length);
            p.reply = Arrays.copyOf(pending, pending.length + answer.length);
            System.arraycopy(answer, 0, p.reply, pending.length, answer.length);
            p.replyPos = 0;
            start += end;
        }
        p.request.reset();
        p.request.write(buf, start, buf.length - start);
        return data.length;
    }

    public static synchronized int waitData(long handle) {
        Port p = PORTS.get((int) handle);
        if (p == null) {
            return ERROR_NOT_OPEN;
        }
        return p.replyPos < p.reply.length ? 0 : ERROR_NO_DATA;
    }

    public static synchronized int receive(long handle, byte[] buf) {
        Port p = PORTS.get((int) handle);
        if (p == null) {
            return ERROR_NOT_OPEN;
        }
        int n = Math.min(buf.length, p.reply.length - p.replyPos);
        System.arraycopy(p.reply, p.replyPos, buf, 0, n);
        p.replyPos += n;
        return n;
    }

    public static synchronized int clear(long handle) {
        Port p = PORTS.get((int) handle);
        if (p == null) {
            return ERROR_NOT_OPEN;
        }
        p.request.reset();
        p.replyPos = p.reply.length;
        return 0;
    }

    public static synchronized int close(long handle) {
        return PORTS.remove((int) handle) == null ? ERROR_NOT_OPEN : 0;
    }

    public static String errorInfo(int code) {
        switch (code) {
            case ERROR_NO_PORT:
                return "no serial port at this path, or it is not readable and writable";
            case ERROR_NOT_OPEN:
                return "port not open";
            case ERROR_NO_DATA:
                return "no data";
            default:
                return "unknown error " + code;
        }
    }
}
