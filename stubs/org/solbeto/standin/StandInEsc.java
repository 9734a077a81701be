/*
 * StandInAdapter reaches the ESC only through read, write, erase and matches, and all four are
 * synchronized on it. Reads inside the settings page give whole 8-byte blocks built from settings,
 * and any remainder of count below 8 stays zero. A write is deciphered with KEYS only when exactly
 * 256 bytes land at settingsAddress, giving 32 blocks of 6 data bytes, which fill the 192 settings
 * bytes; such a write also clears legacyPage.
 */
package org.solbeto.standin;

import java.util.Arrays;

/**
 * Stand-in for one ESC (a device, not rebuilt): 64 KB of flash memory holding a settings page,
 * an info block and a UID block at the addresses the app uses for its id. The settings page is
 * kept as its 192 data bytes and read and written in the app's encrypted form: 8-byte blocks of
 * two filler bytes and six data bytes, each enciphered with the block's address as tweak.
 */
public class StandInEsc {
    /** Settings page keys of revision 32 pages (and of every write), and of revision 31 pages. */
    static final int[] KEYS = {0x81FBC617, 0x9E81C901, 0x29A1FA54, 0x318234B4};
    static final int[] LEGACY_KEYS = {0x71F1C617, 0x1E88C901, 0x20A5F454, 0x315534B4};
    private static final int DELTA = 0x9E3779B9;

    public byte id;
    public char type;
    public final byte[] flash = new byte[0x10000];
    /** The settings page: 192 data bytes. */
    public final byte[] settings = new byte[192];
    /** A page written with the legacy keys, as a revision 31 ESC holds it. */
    public boolean legacyPage;
    /** Flash that takes no writes, so a write does not verify. */
    public boolean readOnly;

    public StandInEsc(int id, char type, String name) {
        this.id = (byte) id;
        this.type = type;
        Arrays.fill(flash, (byte) 0xFF);
        byte[] page = {32, 70, 44, 1, 50, 24, 16, 2, 0x10, 0x04, (byte) 0xDC, 0x05, (byte) 0xA8, 0x07, 1,
                (byte) 140, 0, 0, 1, 0, 40, 80, 0x58, 0x02, 0, 0, 0, 100, (byte) 0x84, 0, 0, 1};
        System.arraycopy(page, 0, settings, 0, page.length);
        settings[50] = 3;
        settings[51] = 3;
        settings[52] = 3;
        settings[53] = 3;
        settings[63] = 1;
        setText(0x40, 32, name);
        setText(0x80, 16, "StandIn ESC 2026");
        Arrays.fill(settings, 144, 192, (byte) 0xFF);
        int info = infoAddress();
        Arrays.fill(flash, info, info + 16, (byte) 0);
        flash[info + 3] = 5;                       // input signal: DShot
        putInt(info + 4, 123456);                  // good frames
        putInt(info + 8, 7);                       // bad frames
        for (int i = 0; i < 16; i++) flash[uidAddress() + i] = (byte) (0xA0 + i * 7 + this.id);
    }

    private void setText(int at, int length, String text) {
        for (int i = 0; i < length; i++) settings[at + i] = (byte) (i < text.length() ? text.charAt(i) : '#');
    }

    private void putInt(int at, int value) {
        for (int i = 0; i < 4; i++) flash[at + i] = (byte) (value >> (8 * i));
    }

    private boolean highMemory() {
        return id == 43 || id == 71;
    }

    public int settingsAddress() {
        return highMemory() ? 0xF800 : 0x7C00;
    }

    public int infoAddress() {
        return highMemory() ? 0xFA00 : 0xEB00;
    }

    public int uidAddress() {
        return highMemory() ? 0xFD90 : 0xF7AC;
    }

    public int activationAddress() {
        return highMemory() ? 0xFF00 : 0x8000;
    }

    /** Info block byte 0: 0 once the ESC is activated. */
    public void setActivated(boolean activated) {
        flash[infoAddress()] = (byte) (activated ? 0 : 1);
    }

    /** Reads count raw bytes at address: the settings page encrypted on the fly, else plain flash. */
    public synchronized byte[] read(int address, int count) {
        int base = settingsAddress();
        byte[] out = new byte[count];
        if (address >= base && address < base + 192) {
            for (int block = 0; block < count / 8; block++) {
                byte[] plain = new byte[8];
                plain[0] = (byte) (block * 37 + 5);
                plain[1] = (byte) (address >> 3);
                for (int j = 0; j < 6; j++) {
                    int at = address - base + block * 6 + j;
                    plain[2 + j] = at < 192 ? settings[at] : (byte) 0xFF;
                }
                cipher(plain, legacyPage ? LEGACY_KEYS : KEYS, address + 8 * block, true);
                System.arraycopy(plain, 0, out, block * 8, 8);
            }
        } else {
            // Other addresses wrap at 64 KB through the & 0xFFFF mask.
            for (int i = 0; i < count; i++) out[i] = flash[(address + i) & 0xFFFF];
        }
        return out;
    }

    /** Writes raw bytes at address: a settings page is deciphered and stored, other data as is. */
    public synchronized void write(int address, byte[] data, int count) {
        if (readOnly) return;
        int base = settingsAddress();
        if (address == base && count == 256) {
            for (int block = 0; block < 32; block++) {
                byte[] raw = Arrays.copyOfRange(data, block * 8, block * 8 + 8);
                cipher(raw, KEYS, address + 8 * block, false);
                System.arraycopy(raw, 2, settings, block * 6, 6);
            }
            legacyPage = false;
        } else {
            for (int i = 0; i < count; i++) flash[(address + i) & 0xFFFF] = data[i];
        }
    }

    /** Erases the settings page at its address, or the application area from the base address. */
    public synchronized void erase(int address) {
        if (address == settingsAddress()) Arrays.fill(settings, (byte) 0xFF);
        else Arrays.fill(flash, address, settingsAddress(), (byte) 0xFF);
    }

    public synchronized boolean matches(int address, byte[] data, int count) {
        return Arrays.equals(read(address, count), Arrays.copyOf(data, count));
    }

    /** The app's block cipher: 32 rounds over two little-endian words, tweaked by the address. */
    static void cipher(byte[] block, int[] key, int tweak, boolean encrypt) {
        int v0 = word(block, 0), v1 = word(block, 4);
        if (encrypt) {
            int sum = 0;
            for (int round = 0; round < 32; round++) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3] + tweak);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3] + tweak);
            }
        } else {
            int sum = DELTA * 32;
            for (int round = 0; round < 32; round++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3] + tweak);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3] + tweak);
            }
        }
        for (int i = 0; i < 4; i++) {
            block[i] = (byte) (v0 >>> (8 * i));
            block[4 + i] = (byte) (v1 >>> (8 * i));
        }
    }

    private static int word(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
