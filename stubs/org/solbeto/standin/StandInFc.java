package org.solbeto.standin;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in flight controller (a device, not rebuilt): answers MSP requests and, after
 * MSP_SET_4WAY_IF, the 4-way interface frames for up to four stand-in ESCs behind it.
 */
public class StandInFc implements Link {
    public final StandInEsc[] escs = new StandInEsc[4];
    public boolean armed;
    /** Motor 1 to 4 spinning, or 0 for none. */
    public int runningMotor;
    public String variant = "BTFL";
    /** A noisy line: every answer arrives with its last (check) byte spoiled. */
    public boolean noisyLine;
    private boolean fourWay;
    private StandInEsc current;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public StandInFc() {
        for (int i = 0; i < escs.length; i++) escs[i] = new StandInEsc(51, 'f', "StandIn_35A");
    }

    @Override
    public synchronized void fromHost(byte[] data, int offset, int length) {
        in.write(data, offset, length);
        byte[] pending = in.toByteArray();
        int used = fourWay ? fourWayFrame(pending) : mspFrame(pending);
        while (used > 0) {
            in.reset();
            in.write(pending, used, pending.length - used);
            pending = in.toByteArray();
            used = pending.length == 0 ? 0 : fourWay ? fourWayFrame(pending) : mspFrame(pending);
        }
    }

    @Override
    public synchronized int toHost(byte[] buffer, int offset, int length) {
        byte[] ready = out.toByteArray();
        int n = Math.min(length, ready.length);
        if (n == 0) return -1;
        if (noisyLine && n == ready.length) ready[n - 1] ^= 0x55;
        System.arraycopy(ready, 0, buffer, offset, n);
        out.reset();
        out.write(ready, n, ready.length - n);
        return n;
    }

    public synchronized boolean inFourWayMode() {
        return fourWay;
    }

    @Override
    public void control(int request, int value, int index, byte[] data) {
    }

    /** Handles one MSP v1 request at the start of the buffer; returns the bytes used, 0 if incomplete. */
    private int mspFrame(byte[] b) {
        int start = 0;
        while (start < b.length && b[start] != '$') start++;
        if (b.length - start < 6) return start;
        int size = b[start + 3] & 0xFF;
        if (b.length - start < 6 + size) return start;
        int command = b[start + 4] & 0xFF;
        // The checksum byte that closes each request is never checked here, and an unknown command
        // gets no reply at all, unlike Betaflight, which drops a request whose checksum fails and
        // answers an unsupported command with an error frame.
        switch (command) {
            case 2: mspReply(command, variant.getBytes()); break;
            case 3: mspReply(command, new byte[]{4, 2, 0}); break;
            case 101: byte[] status = new byte[11]; status[6] = (byte) (armed ? 1 : 0); mspReply(command, status); break;
            case 124: mspReply(command, u16(1406, 1514, 1460)); break;
            case 131: mspReply(command, u16(1070, 2000, 1000)); break;
            case 36: mspReply(command, new byte[4]); break;
            case 90: mspReply(command, new byte[]{1, 1, 0, 6}); break;
            case 104:
                int[] motors = {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
                if (runningMotor > 0) motors[runningMotor - 1] = 1200;
                mspReply(command, u16(motors));
                break;
            case 245:
                int count = 0;
                for (StandInEsc esc : escs) if (esc != null) count++;
                mspReply(command, new byte[]{(byte) count});
                fourWay = true;
                break;
            default: break;
        }
        return start + 6 + size;
    }

    private void mspReply(int command, byte[] payload) {
        out.write('$');
        out.write('M');
        out.write('>');
        out.write(payload.length);
        out.write(command);
        int xor = payload.length ^ command;
        for (byte p : payload) {
            out.write(p);
            xor ^= p;
        }
        out.write(xor);
    }

    private static byte[] u16(int... values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            b[2 * i] = (byte) values[i];
            b[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return b;
    }

    /** Handles one 4-way request at the start of the buffer; returns the bytes used, 0 if incomplete. */
    private int fourWayFrame(byte[] b) {
        int start = 0;
        while (start < b.length && (b[start] & 0xFF) != 0x2F) start++;
        if (b.length - start < 5) return start;
        int n = b[start + 4] & 0xFF;
        int count = n == 0 ? 256 : n;
        if (b.length - start < 7 + count) return start;
        int command = b[start + 1] & 0xFF;
        int address = (b[start + 2] & 0xFF) << 8 | (b[start + 3] & 0xFF);
        byte[] params = new byte[count];
        System.arraycopy(b, start + 5, params, 0, count);
        int crc = Crc.xmodem(b, start, 5 + count);
        boolean crcOk = (b[start + 5 + count] & 0xFF) == (crc >> 8) && (b[start + 6 + count] & 0xFF) == (crc & 0xFF);
        if (!crcOk) {
            fourWayReply(command, address, new byte[]{0}, 4);
            return start + 7 + count;
        }
        switch (command) {
            case 0x31: fourWayReply(command, address, new byte[]{107}, 0); break;
            case 0x33: fourWayReply(command, address, new byte[]{(byte) 200, 6}, 0); break;
            case 0x3F: fourWayReply(command, address, new byte[]{params[0]}, 0); break;
            case 0x34: fourWayReply(command, address, new byte[]{0}, 0); fourWay = false; break;
            case 0x35: fourWayReply(command, address, new byte[]{0}, 0); break;
            case 0x37:
                StandInEsc esc = params[0] >= 0 && params[0] < 4 ? escs[params[0]] : null;
                current = esc;
                if (esc == null) fourWayReply(command, address, new byte[]{0, 0, 0, 0}, 9);
                else fourWayReply(command, address, new byte[]{6, esc.id, (byte) esc.type, 4}, 0);
                break;
            case 0x3A:
                int size = params[0] == 0 ? 256 : params[0] & 0xFF;
                if (current == null) fourWayReply(command, address, new byte[size], 9);
                else fourWayReply(command, address, current.read(address, size), 0);
                break;
            case 0x3B:
                if (current != null) current.write(address, params, count);
                fourWayReply(command, address, new byte[]{0}, current == null ? 9 : 0);
                break;
            case 0x39:
                if (current != null) current.erase(address);
                fourWayReply(command, address, new byte[]{0}, current == null ? 9 : 0);
                break;
            case 0x40:
                boolean same = current != null && current.matches(address, params, count);
                fourWayReply(command, address, new byte[]{0}, same ? 0 : 5);
                break;
            default: fourWayReply(command, address, new byte[]{0}, 2); break;
        }
        return start + 7 + count;
    }

    private void fourWayReply(int command, int address, byte[] params, int ack) {
        byte[] frame = new byte[8 + params.length];
        frame[0] = 0x2E;
        frame[1] = (byte) command;
        frame[2] = (byte) (address >> 8);
        frame[3] = (byte) address;
        frame[4] = (byte) params.length;
        System.arraycopy(params, 0, frame, 5, params.length);
        frame[5 + params.length] = (byte) ack;
        int crc = Crc.xmodem(frame, 0, 6 + params.length);
        frame[6 + params.length] = (byte) (crc >> 8);
        frame[7 + params.length] = (byte) crc;
        out.write(frame, 0, frame.length);
    }
}
