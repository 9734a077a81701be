package org.solbeto.SolbeTo_32;
import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    public static BluetoothAdapter bluetoothAdapter = null;
    public static boolean[] escSelected;
    public static byte[][] escSettings;
    public static byte[][] rawPages;
    public static byte[][] escTelemetry;
    public static int[] keyOffsets;
    public static boolean[] activated;
    public static boolean[] escRevisionValid;
    public static boolean[] escLegacyRevisionValid;
    public static int connectionType;
    public static int cipherDelta;
    public static int packetSize = 32;
    private static boolean stateFlag;
    private static int[][] cipherKeys;
    private static int[][] cipherKeysAlt;
    private static UsbManager usbManager;
    private static UsbInterface usbInterface;
    private static ArrayAdapter<CharSequence> usb_deviceAdapter;
    private static ArrayAdapter<CharSequence> bluetooth_deviceAdapter;

    /* XTEA-style encryption over 8-byte blocks of two little-endian words. */
    public static byte[] teaEncrypt(byte[] array, int len, boolean alt, int keyRow, int offset) {
        // Output is always 256 bytes whatever len is, and bytes past len stay zero. len must be a
        // multiple of 8 with len <= 256 and array.length >= len, or indexing throws.
        byte[] array2;
        int num_v1;
        int num_v2;
        int cnt = 0;
        int pos;
        int round;

        array2 = new byte[256];
        // A len that is not a multiple of 8 still reads a full last block, up to 7 bytes past len.
        for (pos = 0; pos < len; pos += 8) {
            // Each block is two little-endian words: bytes 01 02 03 04 give 0x04030201.
            num_v1 = (array[pos + 0] & 0xFF) | ((array[pos + 1] & 0xFF) << 8) | ((array[pos + 2] & 0xFF) << 16) | ((array[pos + 3] & 0xFF) << 24);
            num_v2 = (array[pos + 4] & 0xFF) | ((array[pos + 5] & 0xFF) << 8) | ((array[pos + 6] & 0xFF) << 16) | ((array[pos + 7] & 0xFF) << 24);
            // The round counter restarts for every block, so blocks differ only through offset.
            cnt = 0;
            // There are exactly 32 rounds. teaDecrypt relies on this by starting its counter at
            // cipherDelta * 32.
            for (round = 0; round < 32; round++) {
                if (alt) {
                    // The mask 0x7ffffff clears the 5 bits that the signed >> copies in, so it
                    // acts as an unsigned shift. Java's + binds tighter than ^, so this is ((v2>>5
                    // ^ v2<<4) + v2) ^ (cnt + key + offset). Int overflow wraps mod 2^32, which
                    // the cipher depends on.
                    num_v1 += ((((num_v2 >> 5) & 0x7ffffff) ^ (num_v2 << 4)) + num_v2 ^ (cnt + cipherKeysAlt[keyRow][(cnt & 3)] + offset));
                    cnt += cipherDelta;
                    // The first half picks its key word with cnt & 3 and this half with (cnt >>
                    // 11) & 3, using the updated cnt. teaDecrypt mirrors this order.
                    num_v2 += (((num_v1 << 4) ^ ((num_v1 >> 5) & 0x7ffffff)) + num_v1 ^ (cnt + cipherKeysAlt[keyRow][((cnt >> 11) & 3)] + offset));
                } else {
                    num_v1 += ((((num_v2 >> 5) & 0x7ffffff) ^ (num_v2 << 4)) + num_v2 ^ (cnt + cipherKeys[keyRow][(cnt & 3)] + offset));
                    cnt += cipherDelta;
                    num_v2 += (((num_v1 << 4) ^ ((num_v1 >> 5) & 0x7ffffff)) + num_v1 ^ (cnt + cipherKeys[keyRow][((cnt >> 11) & 3)] + offset));
                }
            }
            // The cast to byte keeps only the low 8 bits, so the sign of the 0xff000000 mask and
            // shift has no effect.
            array2[pos + 0] = (byte) ((num_v1 & 0xff));
            array2[pos + 1] = (byte) (((num_v1 & 0xff00) >> 8));
            array2[pos + 2] = (byte) (((num_v1 & 0xff0000) >> 16));
            array2[pos + 3] = (byte) (((num_v1 & 0xff000000) >> 24));
            array2[pos + 4] = (byte) ((num_v2 & 0xff));
            array2[pos + 5] = (byte) (((num_v2 & 0xff00) >> 8));
            array2[pos + 6] = (byte) (((num_v2 & 0xff0000) >> 16));
            array2[pos + 7] = (byte) (((num_v2 & 0xff000000) >> 24));
            // offset grows by 8 per block, so identical blocks at different positions encrypt
            // differently. Decryption must start from the same offset.
            offset += 8;
        }
        return array2;
    }

    /* Inverse of teaEncrypt. */
    public static byte[] teaDecrypt(byte[] array, int len, boolean alt, int keyRow, int offset) {
        byte[] array2;

        int num_v1;
        int num_v2;
        int cnt = 0;
        int j;

        array2 = new byte[256];
        j = 0;
        while (j < len) {
            num_v1 = (array[j + 0] & 0xFF) |
                    ((array[j + 1] & 0xFF) << 8) |
                    ((array[j + 2] & 0xFF) << 16) |
                    ((array[j + 3] & 0xFF) << 24);
            num_v2 = (array[j + 4] & 0xFF) |
                    ((array[j + 5] & 0xFF) << 8) |
                    ((array[j + 6] & 0xFF) << 16) |
                    ((array[j + 7] & 0xFF) << 24);
            // This is the value cnt holds after 32 encrypt rounds, wrapped the same way.
            cnt = cipherDelta * 32;
            for (int round = 0; round < 32; round++) {
                if (alt) {
                    // This undoes the encrypt steps in reverse: v2 first, then cnt steps back,
                    // then v1. Operator precedence makes both expressions equal to those in
                    // teaEncrypt.
                    num_v2 -= ((num_v1 << 4 ^ num_v1 >> 5 & 0x7ffffff) + num_v1 ^ cnt + cipherKeysAlt[keyRow][(cnt >> 11 & 3)] + offset);
                    cnt -= cipherDelta;
                    num_v1 -= (num_v2 + (num_v2 >> 5 & 0x7ffffff ^ num_v2 << 4) ^ cnt + cipherKeysAlt[keyRow][(cnt & 3)] + offset);
                } else {
                    num_v2 -= ((num_v1 << 4 ^ num_v1 >> 5 & 0x7ffffff) + num_v1 ^ cnt + cipherKeys[keyRow][(cnt >> 11 & 3)] + offset);
                    cnt -= cipherDelta;
                    num_v1 -= (num_v2 + (num_v2 >> 5 & 0x7ffffff ^ num_v2 << 4) ^ cnt + cipherKeys[keyRow][(cnt & 3)] + offset);
                }
            }
            array2[j + 7] = (byte) ((num_v2 & 0xff000000 ) >> 24);
            array2[j + 6] = (byte) ((num_v2 & 0xff0000) >> 16);
            array2[j + 5] = (byte) ((num_v2 & 0xff00) >> 8);
            array2[j + 4] = (byte) (num_v2 & 0xff);
            array2[j + 3] = (byte) ((num_v1 & 0xff000000 ) >> 24);
            array2[j + 2] = (byte) ((num_v1 & 0xff0000) >> 16);
            array2[j + 1] = (byte) ((num_v1 & 0xff00) >> 8);
            array2[j] = (byte) (num_v1 & 0xff);
            // Must advance exactly as teaEncrypt does, or every block after the first decrypts
            // with the wrong offset.
            offset += 8;
            j += 8;
        }


        return array2;
    }

    /* Decrypts a 256-byte page, chunk by chunk when it was transferred in smaller packets. */
    public static byte[] decryptPage(byte[] array, int numPage, int packetSize, boolean isSolbeTo32) {
        byte[] array2;
        byte src[], dest[];

        array2 = new byte[256];
        src = new byte[256];
        // With a 256-byte transfer the page is one run with the page's base offset.
        if (packetSize == 256) {
            array2 = teaDecrypt(array, 256, isSolbeTo32, 0, keyOffsets[numPage]);
        } else {
            // packetSize must divide 256, or the last chunk reads past 256. A size of 32 gives 8
            // chunks.
            for (int i = 0; i < 256; i+=packetSize) {
                for (int j = 0; j<packetSize; j++) {
                    // Only the first packetSize bytes of src are refreshed, and teaDecrypt reads
                    // no further than that.
                    src[j] = array[i + j];
                }
                // i * 3 / 4 is (i*3)/4. For packetSize 32, the chunk at i = 64 starts at
                // keyOffsets[numPage] + 48. Only the first packetSize bytes of the 256-byte result
                // are copied.
                dest = teaDecrypt(src, packetSize, isSolbeTo32, 0, keyOffsets[numPage] + i * 3/4);
                for(int j = 0; j<packetSize; j++){
                    array2[i + j] = dest[j];
                }
            }
        }
        return array2;

    }

    /* Decrypts the raw page of one ESC into escSettings and reports whether its contents look valid. */
    private boolean decodeAndValidatePage(int numPage) {


        // The chunk size has to match how rawPages was transferred. With no Bluetooth adapter,
        // connection types 2 and 3 use 32-byte chunks and the others use one 256-byte run. With an
        // adapter, packetSize is used. The first try passes true, which selects cipherKeysAlt.
        if (bluetoothAdapter == null && (connectionType == 2 || connectionType == 3)) {
            escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 32, true);
        } else if (bluetoothAdapter == null) {
            escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 256, true);
        } else
            escSettings[numPage] = decryptPage(rawPages[numPage], numPage, packetSize, true);

        // Each 8-byte block carries 6 data bytes after 2 leading bytes; pack them together
        for (int i = 0; i < 256; i += 8)
            for (int j = 0; j < 6; j++) {
                // Block k's bytes 8k+2..8k+7 move to 6k..6k+5. For example, i = 8 copies 10..15 to
                // 6..11. This works in place because a write index never exceeds a source still to
                // be read. It fills 192 bytes, and bytes 192-255 keep leftover data.
                escSettings[numPage][i * 3 / 4 + j] = escSettings[numPage][i + j + 2];


            }

            // Runs once, after packing: the outer for has no braces.
            escRevisionValid[numPage] = true;
            // Byte 0 is masked, but bytes 2 and 50-53 are compared as signed Java bytes.
            if ((escSettings[numPage][0] & 0xFF) != 32) escRevisionValid[numPage] = false;
            if (escSettings[numPage][2] < 40 || escSettings[numPage][2] > 44)
                escRevisionValid[numPage] = false;
            if (escSettings[numPage][50] > 4) escRevisionValid[numPage] = false;
            if (escSettings[numPage][51] > 4) escRevisionValid[numPage] = false;
            if (escSettings[numPage][52] > 4) escRevisionValid[numPage] = false;
            if (escSettings[numPage][53] > 4) escRevisionValid[numPage] = false;

            // If the alt-key decode fails, the page is decoded again with cipherKeys and checked
            // for byte 0 == 31. escLegacyRevisionValid is written only in this branch.
            if (!escRevisionValid[numPage]) {
                if (bluetoothAdapter == null && (connectionType == 2 || connectionType == 3)) {
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 32, false);
                } else if (bluetoothAdapter == null) {
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 256, false);
                } else
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, packetSize, false);

                for (int i = 0; i < 256; i += 8)
                    for (int j = 0; j < 6; j++)
                        escSettings[numPage][i * 3 / 4 + j] = escSettings[numPage][i + j + 2];

                escLegacyRevisionValid[numPage] = true;

                if ((escSettings[numPage][0] & 0xFF) != 31) escLegacyRevisionValid[numPage] = false;
                if (escSettings[numPage][2] < 40 || escSettings[numPage][2] > 44)
                    escLegacyRevisionValid[numPage] = false;
                if (escSettings[numPage][50] > 4) escLegacyRevisionValid[numPage] = false;
                if (escSettings[numPage][51] > 4) escLegacyRevisionValid[numPage] = false;
                if (escSettings[numPage][52] > 4) escLegacyRevisionValid[numPage] = false;
                if (escSettings[numPage][53] > 4) escLegacyRevisionValid[numPage] = false;

            }


            // When the alt-key decode was accepted, escSettings is rebuilt from rawPages with
            // those keys, so it ends holding that decode.
            if (escRevisionValid[numPage] == true) {
                if (bluetoothAdapter == null && (connectionType == 2 || connectionType == 3)) {
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 32, true);
                } else if (bluetoothAdapter == null) {
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 256, true);
                } else
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, packetSize, true);

                for (int i = 0; i < 256; i += 8)
                    for (int j = 0; j < 6; j++)
                        escSettings[numPage][i * 3 / 4 + j] = escSettings[numPage][i + j + 2];
            }

        // This check passes only if byte 3 <= 6 and bytes 4-7, read unsigned, are within the
        // EscParameters maxima.
        int i = ((escSettings[numPage][3] & 0xFF) > 6) ? 0 : 1;
        if ((escSettings[numPage][4] & 0xFF) > EscParameters.setting4Max) i = 0;
        if ((escSettings[numPage][5] & 0xFF) > EscParameters.setting5Max) i = 0;
        if ((escSettings[numPage][6] & 0xFF) > EscParameters.setting6Max) i = 0;
        if ((escSettings[numPage][7] & 0xFF) > EscParameters.setting7Max) i = 0;
        // Set from telemetry byte 0 alone, whether or not the page validated.
        if (escTelemetry[numPage][0] == 0)
            activated[numPage] = true;
        else
            activated[numPage] = false;

        // Valid when either key set produced the expected header and the setting range check
        // passed.
        return (((escRevisionValid[numPage] == true) || (escLegacyRevisionValid[numPage] == true)) && (i == 1));
    }

    /* True when all selected ESCs agree on bytes 2, 48-53 and 63 of their settings. */
    private boolean areCoreSettingsEqual() {
        boolean result = true;

        // 1000 means no selected ESC seen yet. A masked byte is 0-255, so it can never match. With
        // nothing selected, the result is true.
        int value2 = 1000;
        int value48 = 1000;
        int value49 = 1000;
        int value50 = 1000;
        int value51 = 1000;
        int value52 = 1000;
        int value53 = 1000;
        int value63 = 1000;

        int a;

        // Only indices 0-3 are compared, so escSelected and escSettings need at least 4 entries.
        for (a = 0; a < 4; a++) {
            if (escSelected[a] == true) {
                if (value2 == 1000) {
                    value2 = escSettings[a][2] & 255;
                } else if (value2 != (escSettings[a][2] & 255)) {
                    result = false;
                }

                if (value48 == 1000) {
                    value48 = escSettings[a][48] & 255;
                } else if (value48 != (escSettings[a][48] & 255)) {
                    result = false;
                }

                if (value49 == 1000) {
                    // Byte 49 is compared unmasked. For the three listed names, the first value is
                    // stored as -1 rather than read.
                    if (getEscName(escSettings[a]).equals("Spedix_GS30A_V1_1") ||
                            getEscName(escSettings[a]).equals("KS_SolbeTo_32_30A") ||
                            getEscName(escSettings[a]).equals("KS_SolbeTo_32_40A")) {
                        value49 = -1;
                    } else {
                        value49 = escSettings[a][49];
                    }
                } else if (getEscName(escSettings[a]).equals("Spedix_GS30A_V1_1") ||
                        getEscName(escSettings[a]).equals("KS_SolbeTo_32_30A") ||
                        getEscName(escSettings[a]).equals("KS_SolbeTo_32_40A")) {
                    // A listed-name ESC mismatches only when the stored byte 49 is not 0xFF and
                    // its own byte 49 is not 0. If the first selected ESC had a listed name, -1
                    // masks to 255 and this never fails.
                    if ((value49 & 255) != 255 && (escSettings[a][49] & 255) != 0) {
                        result = false;
                    }
                } else if (value49 != escSettings[a][49]) {
                    result = false;
                }

                if (value50 == 1000) {
                    value50 = escSettings[a][50] & 255;
                } else if (value50 != (escSettings[a][50] & 255)) {
                    result = false;
                }

                if (value51 == 1000) {
                    value51 = escSettings[a][51] & 255;
                } else if (value51 != (escSettings[a][51] & 255)) {
                    result = false;
                }

                if (value52 == 1000) {
                    value52 = escSettings[a][52] & 255;
                } else if (value52 != (escSettings[a][52] & 255)) {
                    result = false;
                }

                if (value53 == 1000) {
                    value53 = escSettings[a][53] & 255;
                } else if (value53 != (escSettings[a][53] & 255)) {
                    result = false;
                }

                if (value63 == 1000) {
                    value63 = escSettings[a][63] & 255;
                } else if (value63 != (escSettings[a][63] & 255)) {
                    result = false;
                }
            }
        }

        return result;
    }

    /* True when all selected ESCs agree on their adjustable settings, including bytes 144-191. */
    private boolean areAllFieldsEqual() {
        boolean result = true;

        int value2 = 1000;
        int value4 = 1000;
        int value5 = 1000;
        int value6 = 1000;
        int value7 = 1000;
        int value15 = 1000;
        int value16 = 1000;
        int value17 = 1000;
        int value18 = 1000;
        int value19 = 1000;
        int value20 = 1000;
        int value21 = 1000;
        int value22 = 1000;
        int value25 = 1000;
        int value26 = 1000;
        int value27 = 1000;
        // Holds bytes 144-191 of the first selected ESC. Only element 0 carries the 1000 sentinel,
        // and it marks the whole array.
        int[] value48 = new int[48];
        value48[0] = 1000;
        int value30 = 1000;
        int value31 = 1000;
        int value29 = 1000;
        int value28 = 1000;

        int a;
        int b;

        for (a = 0; a < 4; a++) {
            if (escSelected[a] == true) {
                // Fields are checked in no index order. Order has no effect because result only
                // ever changes to false.
                if (value6 == 1000) {
                    value6 = escSettings[a][6] & 255;
                } else if (value6 != (escSettings[a][6] & 255)) {
                    result = false;
                }

                if (value5 == 1000) {
                    value5 = escSettings[a][5] & 255;
                } else if (value5 != (escSettings[a][5] & 255)) {
                    result = false;
                }

                if (value4 == 1000) {
                    value4 = escSettings[a][4] & 255;
                } else if (value4 != (escSettings[a][4] & 255)) {
                    result = false;
                }

                if (value7 == 1000) {
                    value7 = escSettings[a][7] & 255;
                } else if (value7 != (escSettings[a][7] & 255)) {
                    result = false;
                }

                if (value15 == 1000) {
                    value15 = escSettings[a][15] & 255;
                } else if (value15 != (escSettings[a][15] & 255)) {
                    result = false;
                }

                if (value27 == 1000) {
                    value27 = escSettings[a][27] & 255;
                } else if (value27 != (escSettings[a][27] & 255)) {
                    result = false;
                }

                if (value17 == 1000) {
                    value17 = escSettings[a][17] & 255;
                } else if (value17 != (escSettings[a][17] & 255)) {
                    result = false;
                }

                if (value16 == 1000) {
                    value16 = escSettings[a][16] & 255;
                } else if (value16 != (escSettings[a][16] & 255)) {
                    result = false;
                }

                if (value25 == 1000) {
                    value25 = escSettings[a][25] & 255;
                } else if (value25 != (escSettings[a][25] & 255)) {
                    result = false;
                }

                if (value19 == 1000) {
                    value19 = escSettings[a][19] & 255;
                } else if (value19 != (escSettings[a][19] & 255)) {
                    result = false;
                }

                if (value29 == 1000) {
                    value29 = escSettings[a][29] & 255;
                } else if (value29 != (escSettings[a][29] & 255)) {
                    result = false;
                }

                if (value26 == 1000) {
                    value26 = escSettings[a][26] & 255;
                } else if (value26 != (escSettings[a][26] & 255)) {
                    result = false;
                }

                if (value18 == 1000) {
                    value18 = escSettings[a][18] & 255;
                } else if (value18 != (escSettings[a][18] & 255)) {
                    result = false;
                }

                if (value31 == 1000) {
                    value31 = escSettings[a][31] & 255;
                } else if (value31 != (escSettings[a][31] & 255)) {
                    result = false;
                }

                if (value30 == 1000) {
                    value30 = escSettings[a][30] & 255;
                } else if (value30 != (escSettings[a][30] & 255)) {
                    result = false;
                }

                if (value20 == 1000) {
                    value20 = escSettings[a][20] & 255;
                } else if (value20 != (escSettings[a][20] & 255)) {
                    result = false;
                }

                if (value21 == 1000) {
                    value21 = escSettings[a][21] & 255;
                } else if (value21 != (escSettings[a][21] & 255)) {
                    result = false;
                }

                if (value22 == 1000) {
                    value22 = escSettings[a][22] & 255;
                } else if (value22 != (escSettings[a][22] & 255)) {
                    result = false;
                }

                if (value28 == 1000) {
                    value28 = escSettings[a][28] & 255;
                } else if (value28 != (escSettings[a][28] & 255)) {
                    result = false;
                }

                if (value48[0] == 1000) {
                    for (b = 0; b < 48; b++) {
                        value48[b] = escSettings[a][b + 144] & 255;
                    }
                } else {
                    for (b = 0; b < 48; b++) {
                        if (value48[b] != (escSettings[a][b + 144] & 255)) {
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    protected class MusicResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            EditText Music_Length = findViewById(R.id.Music_Length);
            // Resets both fields to the EscParameters defaults and hides Music_Home.
            Music_Length.setText(String.valueOf(EscParameters.musicLengthDefault), TextView.BufferType.EDITABLE);
            EditText Music_Interval = findViewById(R.id.Music_Interval);
            Music_Interval.setText(String.valueOf(EscParameters.musicIntervalDefault), TextView.BufferType.EDITABLE);
            findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
        }
    }

    protected class FullStallProtResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SwitchCompat Full_Stall_Prot_Switch = findViewById(R.id.Full_Stall_Prot_Switch);
            Full_Stall_Prot_Switch.setChecked(EscParameters.fullStallProtDefault);
        }
    }

    protected class VoltageProtIncreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int value = 0;
            SeekBar Voltage_Prot_Seek_Bar = findViewById(R.id.Voltage_Prot_Seek_Bar);
            value = Voltage_Prot_Seek_Bar.getProgress() + 1;
            // Progress is capped at voltageProtMax - voltageProtMin.
            if (value > (EscParameters.voltageProtMax - EscParameters.voltageProtMin)) value = EscParameters.voltageProtMax - EscParameters.voltageProtMin;
            Voltage_Prot_Seek_Bar.setProgress(value);
        }
    }

    protected class CurrentProtIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int value = 0;
            SeekBar Current_Prot_Seek_Bar = findViewById(R.id.Current_Prot_Seek_Bar);
            value = Current_Prot_Seek_Bar.getProgress() + 1;
            // The cap here is defaultTimeout - currentProtMin.
            if (value > (EscParameters.defaultTimeout - EscParameters.currentProtMin)) value = (EscParameters.defaultTimeout - EscParameters.currentProtMin);
            Current_Prot_Seek_Bar.setProgress(value);
        }
    }

    protected class CurrentProtDecrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int value = 0;
            SeekBar Current_Prot_Seek_Bar = findViewById(R.id.Current_Prot_Seek_Bar);
            value = Current_Prot_Seek_Bar.getProgress() - 1;
            // Decrement stops at 0, the seek bar's lowest progress.
            if (value < 0) value = 0;
            Current_Prot_Seek_Bar.setProgress(value);
        }
    }

    protected class CurrentSenseCalDecreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int value = 0;
            SeekBar Current_Sense_Cal_Seek_Bar = findViewById(R.id.Current_Sense_Cal_Seek_Bar);
            value = Current_Sense_Cal_Seek_Bar.getProgress() - 1;
            if (value < 0) value = 0;
            Current_Sense_Cal_Seek_Bar.setProgress(value);
        }
    }

    protected class TempProtIncrement implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int value = 0;
            SeekBar Temperature_Prot_Seek_Bar = findViewById(R.id.Temperature_Prot_Seek_Bar);
            value = Temperature_Prot_Seek_Bar.getProgress() + 1;
            // Progress is capped at temperatureProtMax - temperatureProtMin.
            if (value > EscParameters.temperatureProtMax - EscParameters.temperatureProtMin) value = EscParameters.temperatureProtMax - EscParameters.temperatureProtMin;
            Temperature_Prot_Seek_Bar.setProgress(value);
        }
    }

    protected class DemagCompDecrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int value = 0;
            SeekBar Demag_Comp_Seek_Bar = findViewById(R.id.Demag_Comp_Seek_Bar);
            value = Demag_Comp_Seek_Bar.getProgress() - 1;
            if (value < 0) value = 0;
            Demag_Comp_Seek_Bar.setProgress(value);
        }
    }
}
