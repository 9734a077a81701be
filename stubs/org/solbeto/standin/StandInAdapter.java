/*
 * ShadowUsbLink passes control transfers to control, OUT transfers to fromHost, and serves IN
 * reads from toHost. out holds the echo and the bootloader answers together. in collects request
 * bytes until command can use a whole frame. A baud outside 19200 ± 384 (2 percent) leaves only
 * the echo.
 */
package org.solbeto.standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in USB-UART adapter (CP210x, FT232 or CH34x; a device, not rebuilt) wired one-wire to
 * one stand-in ESC's bootloader: every byte sent is echoed, and at 19200 baud the bootloader
 * answers after the echo. The baud is decoded from the adapter's own set-up requests.
 */
public class StandInAdapter implements Link {
    public enum Chip { CP210X, FT232, CH34X }

    public final Chip chip;
    public final StandInEsc esc;
    public int baud;
    /** When false the ESC is unpowered: the line only echoes. */
    public boolean escPowered = true;
    private int ch34xFactor, ch34xLow;
    private int address;
    private byte[] buffer = new byte[0];
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public StandInAdapter(Chip chip, StandInEsc esc) {
        this.chip = chip;
        this.esc = esc;
    }

    @Override
    public synchronized void control(int request, int value, int index, byte[] data) {
        if (chip == Chip.CP210X && request == 0x1E && data != null) {
            baud = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
        } else if (chip == Chip.FT232 && request == 3) {
            double[] fraction = {0, 0.5, 0.25, 0.125};
            baud = (int) Math.round(3000000 / ((value & 0x3FFF) + fraction[(value >> 14) & 3]));
        } else if (chip == Chip.CH34X && request == 0x9A && (value == 0x1312 || value == 0x0F2C)) {
            if (value == 0x1312) ch34xFactor = index;
            else ch34xLow = index & 0xFF;
            int divisor = ch34xFactor & 7;
            int factor = (ch34xFactor & 0xFF00) | ch34xLow;
            if (factor < 0x10000) baud = (1532620800 >> (3 * (3 - divisor))) / (0x10000 - factor);
        }
    }

    @Override
    public synchronized void fromHost(byte[] data, int offset, int length) {
        out.write(data, offset, length);
        if (!escPowered || Math.abs(baud - 19200) > 19200 / 50) return;
        in.write(data, offset, length);
        int used;
        while ((used = command(in.toByteArray())) > 0) {
            byte[] rest = in.toByteArray();
            in.reset();
            in.write(rest, used, rest.length - used);
        }
    }

    @Override
    public synchronized int toHost(byte[] target, int offset, int length) {
        byte[] ready = out.toByteArray();
        // The two status bytes are added once per read, however long the read is, while the chip
        // puts them at the start of every USB packet.
        int status = chip == Chip.FT232 ? 2 : 0;
        int n = Math.max(0, Math.min(length - status, ready.length));
        if (n == 0 && status == 0) return -1;
        if (status == 2) {
            target[offset] = 0x01;
            target[offset + 1] = 0x60;
        }
        System.arraycopy(ready, 0, target, offset + status, n);
        out.reset();
        out.write(ready, n, ready.length - n);
        return status + n;
    }

    /** Handles one bootloader request at the start of b; returns the bytes used, 0 if incomplete. */
    private int command(byte[] b) {
        if (b.length == 0) return 0;
        int c = b[0] & 0xFF;
        if (c == 0x00) return 1;
        if (c == 0x0D) {
            if (b.length < 9) return 0;
            byte[] sent = Arrays.copyOfRange(b, 1, 7);
            int crc = Crc.arc(sent, 0, 6);
            if (new String(sent).equals("SolbeT") && (b[7] & 0xFF) == (crc & 0xFF) && (b[8] & 0xFF) == crc >> 8) {
                out.write(new byte[]{'4', '7', '1', (byte) esc.type, esc.id, 0x06, 0x01, 0x00, 0x30}, 0, 9);
            }
            return 9;
        }
        int size = c == 0xFF || c == 0xFE ? 6 : 4;
        if (b.length < size) return 0;
        int crc = Crc.arc(b, 0, size - 2);
        if ((b[size - 2] & 0xFF) != (crc & 0xFF) || (b[size - 1] & 0xFF) != crc >> 8) {
            out.write(0xC1);
            return size;
        }
        switch (c) {
            case 0xFF:
                address = (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
                out.write(0x30);
                return size;
            case 0xFE:
                int n = (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
                if (n == 0) n = 256;
                if (b.length < size + n + 2) return 0;
                buffer = Arrays.copyOfRange(b, size, size + n);
                int dataCrc = Crc.arc(buffer, 0, n);
                boolean ok = (b[size + n] & 0xFF) == (dataCrc & 0xFF) && (b[size + n + 1] & 0xFF) == dataCrc >> 8;
                out.write(ok ? 0x30 : 0xC2);
                return size + n + 2;
            case 0x03:
                int count = b[1] == 0 ? 256 : b[1] & 0xFF;
                byte[] data = esc.read(address, count);
                int readCrc = Crc.arc(data, 0, count);
                out.write(data, 0, count);
                out.write(readCrc & 0xFF);
                out.write(readCrc >> 8);
                out.write(0x30);
                return size;
            case 0x01:
                esc.write(address, buffer, buffer.length);
                out.write(0x30);
                return size;
            case 0x02:
                esc.erase(address);
                out.write(0x30);
                return size;
            case 0x04:
                out.write(esc.matches(address, buffer, buffer.length) ? 0x30 : 0xC5);
                return size;
            default:
                out.write(0xC0);
                return size;
        }
    }
}
