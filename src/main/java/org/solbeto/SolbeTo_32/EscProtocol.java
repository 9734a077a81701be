/*
 * Talks to ESCs over two wire protocols that share the musicBytes transmit buffer and the
 * rawSettings receive buffer. The bootloader path serves one ESC kept in slot 0: its frames carry
 * crc16Reflected and its replies end in 0x30. The 4-way path reaches slots 0 to 3 through the FC
 * after MSP setup, with frames starting 0x2F and checked by crc16Ccitt. connectToEsc must run
 * first, since it opens one path and sets multiEscMode when the 4-way path is active. Reads fill
 * escFlashImage, escTelemetry and escSerialNumbers, and writes turn escSettings into encrypted
 * 256-byte pages; sendBuffer and readResponse carry every exchange over USB bulk transfers or a
 * Bluetooth characteristic.
 */
package org.solbeto.SolbeTo_32;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import java.util.Random;

/**
 * All state these static methods use lives in inherited static fields. musicBytes is the one
 * transmit buffer and rawSettings the one receive buffer, so every command overwrites the previous
 * reply and callers must copy what they need before sending again.
 */
public class EscProtocol extends MainActivity {

    // Motor count, 4-way protocol and interface versions as the FC reports them; only kept here.
    private static int motorCount, protocolVersion, interfaceVersionMajor, interfaceVersionMinor, interfaceVersionPatch;

    /**
     * Bootloader page write: set address, send data, then the reset command. Each step runs only
     * if the previous one succeeded.
     */
    public static boolean writePageAndExit(int startAddress, int length, byte[] data) {
        // data must hold at least length bytes and musicBytes at least length + 8, since
        // sendWriteData copies both into one frame. A false result does not say which step failed,
        // but no reset is ever sent after a rejected write.
        boolean bl = sendSetAddress(startAddress);
        if (bl)
            bl = sendWriteData(data, length);
        if (bl)
            return sendResetCommand();
        return bl;
    }

    /**
     * Same sequence as writePageAndExit, but it ends with the restart command.
     */
    public static boolean writePageAndRestart(int startAddress, int length, byte[] data) {
        // The restart goes out only after sendWriteData saw a reply ending in 0x30, and the
        // restart's own 5-byte reply then decides the result.
        boolean bl = sendSetAddress(startAddress);
        if (bl)
            bl = sendWriteData(data, length);
        if (bl)
            return sendRestartCommand();
        return bl;
    }

    /**
     * Reads the settings page back over the bootloader link, rewrites it when its leading part
     * matches escSettings[0], and can then verify it. Returns 1 on any link or CRC failure, 2 when
     * the name or first three bytes differ, 3 when the 192 decoded bytes differ from
     * escSettings[0], and 0 otherwise. With verifyBuiltin false, builtinMissing stays true and the
     * page is written without any comparison.
     */
    public static int verifyEscImage(boolean verifyBuiltin, boolean verify4Way,
                                      boolean sendHeaderFrame, boolean sendStopCommand) {
        // readData holds the encoded bytes as read. tempImage is reused three times, for the
        // decoded read, then the page to write, then the decoded read-back, so each phase
        // overwrites the contents of the one before.
        byte[] readData = new byte[256];
        int nResponse;
        int crc;
        byte[] tempImage = new byte[256];
        // builtinOk is cleared by the first failed handshake, command, reply length, end byte or
        // CRC, and nothing sets it back to true. Every bootloader command after a failure is
        // therefore skipped for the rest of the call.
        boolean builtinOk = true;
        boolean builtinMissing = true;
        Random random = new Random();
        // When this handshake fails, no bootloader command goes out in any phase. The sleeps and
        // reads still run, and the method returns 1.
        if (sendHeaderFrame)
            builtinOk = initBootloader();
        if (verifyBuiltin) {
            for (int i = 0; i < 256; i++)
                tempImage[i] = (byte)0xFF;
            // escIndex 2 and 3 read in 32-byte chunks. Each 32 encoded bytes cover 24 data
            // addresses, so the address steps by i * 3 / 4: +0, +24, +48, +72.
            if (escIndex==2 || escIndex==3) {
                // Four chunks of 32 encoded bytes cover the first 128 bytes, the same amount the
                // single request below fetches for the other adapters.
                for (int i = 0; i < 128; i += 32) {
                    if (builtinOk)
                        builtinOk = sendSetAddress(settingsAddresses[0] + i * 3 / 4);
                    if (builtinOk)
                        builtinOk = sendReadCommand(32);
                    // The wait and the read run even when builtinOk is already false, so a dead
                    // link still costs one read timeout per chunk.
                    SystemClock.sleep(50);
                    // Expects 39 bytes: 4 before the data, 32 data bytes, 2 CRC bytes and a final
                    // 0x30.
                    nResponse = readResponse(39, 10, true);
                    // The CRC runs over the data and its appended CRC together. With this
                    // reflected CRC-16 the result is 0 exactly when the stored CRC matches.
                    crc = crc16Reflected(rawSettings, 4, 34);
                    // A failed chunk clears builtinOk, and every later chunk then skips its
                    // commands.
                    if (!builtinOk || nResponse != 39 || rawSettings[38] != 0x30 || crc != 0)
                        builtinOk = false;
                    if (builtinOk) {
                        // Chunk i fills readData[i] to readData[i + 31], skipping the 4 bytes
                        // before the data, so the four chunks fill readData[0] to readData[127].
                        for (int q = 0; q < 32; q++)
                            readData[i + q] = rawSettings[q + 4];
                    }
                }
            } else {
                // Adapters other than escIndex 2 and 3 fetch the same 128 encoded bytes in one
                // request. After packing, that gives 96 data bytes.
                if (builtinOk)
                    builtinOk = sendSetAddress(settingsAddresses[0]);
                if (builtinOk)
                    builtinOk = sendReadCommand(128);
                SystemClock.sleep(150);
                // Expects 4 + 128 + 2 + 1 = 135 bytes, with the CRC checked over the 130 bytes
                // from index 4.
                nResponse = readResponse(135, 10, true);
                crc = crc16Reflected(rawSettings, 4, 130);
                // Any one of four tests fails the read: a command that was not acknowledged, a
                // reply that is not exactly 135 bytes, a last byte other than 0x30, or a CRC check
                // that does not give 0.
                if (!builtinOk || nResponse != 135 || rawSettings[134] != 0x30 || crc != 0)
                    builtinOk = false;
                if (builtinOk) {
                    for (int i = 0; i < 128; i++)
                        readData[i] = rawSettings[i + 4];
                }
            }
            if (builtinOk) {
                // The third argument follows the adapter: 32 for the chunked escIndex 2 and 3, and
                // 256 for the others.
                if (escIndex==2 || escIndex==3)
                    tempImage = decryptPage(readData, 0, 32, true);
                else
                    tempImage = decryptPage(readData, 0, 256, true);
                // Each 8-byte block of the decoded image holds 2 filler bytes and then 6 data
                // bytes. This loop packs the data bytes to the front, so block i = 8 moves its
                // bytes 10..15 to 6..11. Copying forward works because the target index never
                // passes the source index.
                for (int i = 0; i < 128; i = i + 8) {
                    for (int q = 0; q < 6; q++)
                        tempImage[i * 3 / 4 + q] = tempImage[i + 2 + q];
                }
                // builtinMissing ends true only when the name and the first three bytes all match
                // escSettings[0]. It gates the write below.
                builtinMissing = getEscName(tempImage).equals(getEscName(escSettings[0]));
                if (tempImage[0] != escSettings[0][0])
                    builtinMissing = false;
                if (tempImage[1] != escSettings[0][1])
                    builtinMissing = false;
                if (tempImage[2] != escSettings[0][2])
                    builtinMissing = false;
            }
        }
        // A failed read or any mismatch skips the write. A mismatch over a good link returns 2,
        // while a failed read returns 1, because builtinOk is tested first at the end.
        if (builtinOk && builtinMissing) {
            // Builds the 256-byte encoded page from the 192 bytes of escSettings[0]. Each 8-byte
            // block gets 2 random bytes and then 6 data bytes, so block i = 16 carries data bytes
            // 12..17.
            for (int i = 0; i < 256; i = i + 8) {
                for (int q = 0; q < 6; q++)
                    tempImage[i + 2 + q] = escSettings[0][i * 3 / 4 + q];
                // The two random bytes of every block are dropped again by the packing loop on
                // each read-back, so they never take part in any comparison.
                tempImage[i] = (byte) random.nextInt(256);
                tempImage[i + 1] = (byte) random.nextInt(256);
            }

            // Device type 0x36 was meant to get a cipher variant of its own, which the app does
            // not have: it is encrypted like all other types.
            escFlashImage[0] = teaEncrypt(tempImage, 256, true, 0, settingsAddresses[0]);

            // The page is written at settingsAddresses[0], where every read in this method starts,
            // so the verify phase reads back exactly these bytes.
            if (builtinOk)
                builtinOk = sendSetAddress(settingsAddresses[0]);
            // Only ESCs reporting code 'e' get the passthrough reset frame before the write.
            if (charBuffer[0] == 'e' && builtinOk)
                builtinOk = sendPassthroughReset();
            // escFlashImage[0] now holds the encrypted page and has replaced any image read
            // earlier, so it shows what was sent even if the write below fails.
            if (builtinOk)
                builtinOk = sendWriteData(escFlashImage[0], 256);
            if (builtinOk)
                builtinOk = sendRestartCommand();
        }
        // Despite its name, builtinDiff is true when no difference was found or the check did not
        // run. Only the compare loop clears it, and that gives return 3 when the link and name
        // checks passed.
        boolean builtinDiff = true;
        // Reads all 256 encoded bytes back and compares the 192 decoded data bytes.
        if (verify4Way) {
            for (int i = 0; i < 256; i++)
                tempImage[i] = (byte)0xFF;
            if (escIndex==2 || escIndex==3) {
                // Eight chunks of 32 bytes, at address offsets 0, 24, ..., 168.
                for (int i = 0; i < 256; i += 32) {
                    if (builtinOk)
                        builtinOk = sendSetAddress(settingsAddresses[0] + i * 3 / 4);
                    if (builtinOk)
                        builtinOk = sendReadCommand(32);
                    SystemClock.sleep(50);
                    nResponse = readResponse(39, 10, true);
                    crc = crc16Reflected(rawSettings, 4, 34);
                    if (!builtinOk || nResponse != 39 || rawSettings[38] != 0x30 || crc != 0)
                        builtinOk = false;
                    if (builtinOk) {
                        for (int q = 0; q < 32; q++)
                            readData[i + q] = rawSettings[q + 4];
                    }
                }
            }
            else {
                if (builtinOk)
                    builtinOk = sendSetAddress(settingsAddresses[0]);
                if (builtinOk)
                    builtinOk = sendReadCommand(256);
                SystemClock.sleep(400);
                // Expects 4 + 256 + 2 + 1 = 263 bytes, with the CRC covering the 258 bytes from
                // index 4.
                nResponse = readResponse(263, 10, true);
                crc = crc16Reflected(rawSettings, 4, 258);
                if (!builtinOk || nResponse != 263 || rawSettings[262] != 0x30 || crc != 0)
                    builtinOk = false;
                if (builtinOk) {
                    for (int i = 0; i < 256; i++)
                        readData[i] = rawSettings[i + 4];
                }
            }
            // A failed read skips the comparison and leaves builtinDiff true, so a link failure
            // reports 1, not 3.
            if (builtinOk) {
                if (escIndex==2 || escIndex==3)
                    tempImage = decryptPage(readData, 0, 32, true);
                else
                    tempImage = decryptPage(readData, 0, 256, true);
                for (int i = 0; i < 256; i = i + 8) {
                    for (int q = 0; q < 6; q++)
                        tempImage[i * 3 / 4 + q] = tempImage[i + 2 + q];
                }
                builtinDiff = true;
                // All 192 data bytes, 32 blocks of 6, are compared. Unlike the pre-write check,
                // this covers the whole page, not just the name and the first three bytes.
                for (int i = 0; i < 192; i++) {
                    if (tempImage[i] != escSettings[0][i])
                        builtinDiff = false;
                }
            } else
                builtinDiff = true;
        }
        // The null frame goes out whatever the outcome, after every other command of this method,
        // and its own result is ignored.
        if (sendStopCommand)
            sendNullFrame();
        // Priority order: link failure first, then name mismatch, then data mismatch.
        if (!builtinOk)
            return 1;
        else if (!builtinMissing)
            return 2;
        else if (!builtinDiff)
            return 3;
        else
            return 0;
    }

    /**
     * Sends the first sendCount bytes of musicBytes and returns sendCount, or -1 on failure. USB
     * sends them in one bulk transfer. Bluetooth splits them into chunks of at most 32 bytes, so
     * 263 bytes go as 8 chunks of 32 and one of 7.
     */
    private static int sendBuffer(int sendCount, int timeoutMillis) {
        // USB is used whenever no Bluetooth adapter is set. The count or negative error from
        // bulkTransfer is returned unchanged, so callers test n < 0 rather than n == sendCount,
        // and a short transfer counts as success.
        if (bluetoothAdapter == null) {
            UsbEndpoint txe = usbOutEndpoint;
            byte[] outBuf = musicBytes;
            if (txe != null && outBuf != null) {
                try {
                    return usbConnection.bulkTransfer(txe, outBuf, sendCount, timeoutMillis);
                } catch (Exception e) {
                    return -1;
                }
            }
            // A missing endpoint or buffer is reported like a failed transfer, with -1.
            return -1;
        }
        // Bluetooth: write the buffer in chunks of at most 32 bytes
        int sent = 0;
        // ok keeps the result of the last setValue or writeCharacteristic. If setValue fails, that
        // chunk is neither written nor waited for, the loop goes on to the next chunk, and only
        // the last chunk's result decides the return value.
        boolean ok = true;
        while (sendCount - sent > 0) {
            byte[] chunk;
            // setValue takes an array as the whole characteristic value, so each chunk is copied
            // into its own array of exactly its length rather than handed over as a slice of
            // musicBytes.
            if (sendCount - sent > 32) {
                chunk = new byte[32];
                for (int i = 0; i < 32; i++)
                    chunk[i] = musicBytes[sent + i];
                sent += 32;
            } else {
                chunk = new byte[sendCount - sent];
                for (int i = 0; i < sendCount - sent; i++)
                    chunk[i] = musicBytes[sent + i];
                sent = sendCount;
            }
            try {
                ok = bleCharacteristic.setValue(chunk);
            } catch (Exception e) {
                return -1;
            }
            if (ok) {
                int wait = 0;
                // bleReceivedCount counts received bytes for readResponse, so it restarts at zero with
                // every chunk written.
                bleReceivedCount = 0;
                // bleWriteBusy is set before the write and cleared elsewhere, and the loop
                // below waits for that.
                bleWriteBusy = true;
                try {
                    ok = bluetoothGatt.writeCharacteristic(bleCharacteristic);
                } catch (Exception e) {
                    return -1;
                }
                // This first 10 ms sleep comes before any polling, so every chunk costs at least
                // 10 ms even when its write completes at once. A 263-byte frame in 9 chunks takes
                // at least 90 ms.
                SystemClock.sleep(10);
                // wait counts 10 ms polls, not milliseconds, so timeoutMillis = 100 allows about 1
                // s before giving up.
                while (bleWriteBusy && wait < timeoutMillis) {
                    SystemClock.sleep(10);
                    wait++;
                }
                // Reaching the poll limit with the flag still set counts as a failed send.
                if (wait == timeoutMillis)
                    return -1;
            }
        }
        if (ok)
            return sendCount;
        return -1;
    }

    /**
     * Reflected CRC-16 with polynomial 0xA001, initial value 0 and no final XOR. It is used for
     * bootloader frames, which carry it low byte first. The result always fits in 16 bits.
     */
    private static int crc16Reflected(byte[] buffer, int offset, int len) {
        // Each byte is XORed into the low 8 bits and shifted out to the right one bit at a time,
        // folding in 0xA001 whenever the bit leaving was 1.
        int crc = 0;
        byte extract;
        for (int i = 0; i < len; i++) {
            extract = buffer[offset + i];
            // The mask stops a negative byte from sign-extending into bits 8 to 31 of the
            // register.
            crc = crc ^ (extract & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) == 1)
                    crc = (crc >> 1) ^ 0xA001;
                else
                    crc = crc >> 1;
            }
        }
        return crc;
    }

    /**
     * CRC-16 with polynomial 0x1021 and initial value 0, used for 4-way frames, which carry it
     * high byte first. Bits above 15 are never cleared, so only the low 16 bits are meaningful.
     * Callers take just the two low bytes and must not compare the int directly.
     */
    private static int crc16Ccitt(byte[] buffer, int offset, int len) {
        // Each byte enters bits 8 to 15 and is shifted out to the left one bit at a time, folding
        // in 0x1021 whenever bit 15 was set before the shift.
        int result = 0;
        byte extract;
        for (int i = 0; i < len; i++) {
            extract = buffer[offset + i];
            // extract << 8 sign-extends a negative byte, so the mask keeps only its 8 bits, placed
            // in the high byte.
            result = result ^ ((extract << 8) & 0xFF00);
            for (int j = 0; j < 8; j++) {
                // Only bit 15 is tested, and both the XOR with 0x1021 and the next input byte
                // touch bits 0 to 15 only. The bits shifted above that pile up without ever
                // changing the low 16 bits.
                if ((result & 0x8000) != 0)
                    result = (result << 1) ^ 0x1021;
                else
                    result = result << 1;
            }
        }
        return result;
    }

    /**
     * Returns "" on success or an error text. Bluetooth and escIndex 1, 4 and 5 first try MSP, and
     * on failure the ESCs are probed and MSP is tried once more. Bluetooth, 4 and 5 stay in
     * multi-ESC mode even when both attempts fail, so their MSP error is returned. escIndex 1
     * falls back to the direct link.
     */
    public static String connectToEsc() {
        // multiEscMode is reset on every call, so a mode from an earlier connection never carries
        // over into this one.
        String initError = "";
        multiEscMode = false;
        // Without Bluetooth, escIndex 2 and 3 never try MSP and go straight to their direct
        // branches below.
        if (bluetoothAdapter != null || escIndex==4 || escIndex==5 || escIndex==1) {
            initError = initializeMsp();
            if (initError.equals(""))
                multiEscMode = true;
            else {
                // probeEscs runs only after a first MSP failure, and its result is ignored. Only
                // the error of the second MSP attempt counts.
                probeEscs();
                initError = initializeMsp();
                if (initError.equals(""))
                    multiEscMode = true;
                if (bluetoothAdapter != null)
                    multiEscMode = true;
                if (escIndex==4)
                    multiEscMode = true;
                if (escIndex==5)
                    multiEscMode = true;
            }
        }
        // In multi-ESC mode no bootloader handshake is made. The FC is checked and switched to the
        // 4-way interface instead, and the first error text from those steps is returned.
        if (multiEscMode) {
            // The motor check and the 4-way setup run only after MSP initialised, each only if the
            // step before left no error.
            if (initError.equals(""))
                initError = checkMotorsStopped();
            if (initError.equals(""))
                initError = init4WayInterface();
        } else if (escIndex==1) {
            // errors of the MSP attempt are not reported on the direct connection
            initError = "";
            int nResponse;
            int connectNumber = 0;
            boolean connectOk = true;
            // Up to 5 attempts at 19200 baud, 100 ms apart. Setting connectNumber to 5 leaves the
            // loop after a success.
            while (connectNumber < 5) {
                connectNumber++;
                // sendBaudSetup here, initDevice for escIndex 2 and configureBaud for escIndex 3
                // set up the line at 19200. Apart from that call, the three direct branches run
                // the same loop.
                if (bootloaderSetup.sendBaudSetup(usbConnection, 19200)) {
                    // Ten zero bytes go out first, and the bootloader handshake follows once that
                    // send went out.
                    for (byte i = 0; i < 10; i++)
                        musicBytes[i] = 0;
                    // The ten zero bytes go out with a 100 ms timeout. Because && short-circuits,
                    // a failed send skips initBootloader and its 800 ms wait.
                    nResponse = sendBuffer(10, 100);
                    connectOk = nResponse >= 0 && initBootloader();
                } else
                    connectOk = false;
                if (connectOk) {
                    connectNumber = 5;
                } else
                    SystemClock.sleep(100);
            }
            if (!connectOk)
                initError = "Unable to connect to ESC";
            // The null frame is sent whether or not the connection succeeded.
            sendNullFrame();
        } else if (escIndex==2) {
            // Same retry loop as for escIndex 1, with serialInitializer doing the line setup. MSP
            // is never attempted for this adapter.
            int nResponse;
            int connectNumber = 0;
            boolean connectOk = true;
            while (connectNumber < 5) {
                connectNumber++;
                if (serialInitializer.initDevice(usbConnection, 19200)) {
                    for (byte i = 0; i < 10; i++)
                        musicBytes[i] = 0;
                    nResponse = sendBuffer(10, 100);
                    connectOk = nResponse >= 0 && initBootloader();
                } else
                    connectOk = false;
                if (connectOk) {
                    connectNumber = 5;
                } else
                    SystemClock.sleep(100);
            }
            if (!connectOk)
                initError = "Unable to connect to ESC";
            sendNullFrame();
        } else if (escIndex==3) {
            // Same retry loop again, with portConfigurator doing the line setup.
            int nResponse;
            int connectNumber = 0;
            boolean connectOk = true;
            while (connectNumber < 5) {
                connectNumber++;
                if (portConfigurator.configureBaud(usbConnection, 19200)) {
                    for (byte i = 0; i < 10; i++)
                        musicBytes[i] = 0;
                    nResponse = sendBuffer(10, 100);
                    connectOk = nResponse >= 0 && initBootloader();
                } else
                    connectOk = false;
                if (connectOk) {
                    connectNumber = 5;
                } else
                    SystemClock.sleep(100);
            }
            if (!connectOk)
                initError = "Unable to connect to ESC";
            sendNullFrame();
        }
        // Without Bluetooth, an escIndex outside 1 to 5 matches no branch, so the method returns
        // an empty string with no connection attempt and multiEscMode false.
        return initError;
    }

    /**
     * Discards pending USB input with 10 ms reads of up to 32 bytes. Does nothing on Bluetooth.
     */
    private static void drainInput() {
        // Reads land in rawSettings, so any reply still held there is overwritten. Callers run
        // this before a request so that old bytes are not taken for the new reply.
        int n = 0;
        if (bluetoothAdapter == null) {
            UsbEndpoint rxe = usbInEndpoint;
            byte[] inBuf = rawSettings;
            if (rxe != null && inBuf != null) {
                // Stops at the first read that returns a negative count.
                if (escIndex!=2) {
                    while (n >= 0) {
                        try {
                            n = usbConnection.bulkTransfer(rxe, inBuf, 32, 10);
                        } catch (Exception e) {
                            break;
                        }
                    }
                } else {
                    // On escIndex 2 each read carries two leading status bytes, so reading stops
                    // once a read returns 2 bytes or fewer, meaning no data.
                    n = 3;
                    while (n > 2) {
                        try {
                            n = usbConnection.bulkTransfer(rxe, inBuf, 32, 10);
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Bootloader handshake. It waits 800 ms, sends an 18-byte frame (9 zeros, 0x0D, "SolbeT" and its
     * CRC-16/ARC 0x4E 0x4B) and looks for that same 8-byte sequence in the reply. On success it stores the code
     * letter in charBuffer[0] and the device type in deviceTypes2[0], then applies that type's
     * addresses.
     */
    public static boolean initBootloader() {
        // The 800 ms wait comes before the draining, so anything the ESC sends during that time is
        // discarded too. Every connect attempt on escIndex 1 to 3 pays this wait.
        SystemClock.sleep(800);
        boolean initOk = true;
        for (int i = 0; i < 9; i++)
            musicBytes[i] = 0;
        musicBytes[9] = 0x0D;
        // Only 6 bytes of the string are copied, into musicBytes[10] to musicBytes[15]. getBytes
        // encodes with the platform default charset.
        System.arraycopy("SolbeTo".getBytes(), 0, musicBytes, 10, 6);
        musicBytes[16] = (byte)0x4E;
        musicBytes[17] = (byte)0x4B;
        // Input is drained first so older pending bytes are not read as the reply.
        drainInput();
        // A failed send does not end the method. The reply is still read and searched, but initOk
        // stays false.
        int sentCount = sendBuffer(18, 500);
        if (sentCount < 0)
            initOk = false;
        SystemClock.sleep(100);
        // Up to 27 bytes are read in at most 10 attempts. The sequence is searched for at every
        // offset, so any number of other bytes may come before it in the reply.
        int nResponse = readResponse(27, 10, true);
        int matchEnd = 0;
        int nMatch = 0;
        int i;
        boolean responseValid = true;
        if (nResponse > 0) {
            for (i = 0; i < 1200; i++) {
                // Only the first match is kept.
                if (nMatch == 0) {
                    if ((rawSettings[i + 0] == 0x53) && (rawSettings[i + 1] == 0x6F) &&
                            (rawSettings[i + 2] == 0x6C) && (rawSettings[i + 3] == 0x62) &&
                            (rawSettings[i + 4] == 0x65) && (rawSettings[i + 5] == 0x54) &&
                            (rawSettings[i + 6] == (byte) 0x4E) && (rawSettings[i + 7] == 0x4B)) {
                        nMatch = 1;
                        matchEnd = i + 7;
                    }
                }
            }
            if (nMatch == 1) {
                // matchEnd is the index of the last matched byte, so i points at the first byte
                // after the sequence.
                i = matchEnd + 1;
                // After the matched sequence come the fixed bytes 0x34 0x37 0x31, then the code
                // letter, then the device type. Failing any check rejects the handshake.
                if ((rawSettings[i] != 0x34) || (rawSettings[i + 1] != 0x37) || (rawSettings[i + 2] != 0x31))
                    responseValid = false;
                else if (!isKnownEscType(rawSettings[i + 4]))
                    responseValid = false;
                else if (!isValidEscCode(rawSettings[i + 3]))
                    responseValid = false;
                else {
                    // The bootloader link serves one ESC, kept in slot 0. verifyEscImage and
                    // readEscMemory use charBuffer[0] and the slot-0 addresses set here.
                    charBuffer[0] = (char)rawSettings[i + 3];
                    deviceTypes2[0] = rawSettings[i + 4];
                    // Every type that isKnownEscType accepts has a block in applyEscAddresses, so
                    // a successful handshake always sets all five slot-0 addresses.
                    applyEscAddresses(deviceTypes2[0], 0);
                }
            } else
                responseValid = false;
            if (nMatch != 1 || !responseValid)
                initOk = false;
        } else
            initOk = false;
        return initOk;
    }

    /**
     * Sends ten zero bytes after draining input. The reply is not read.
     */
    public static boolean sendNullFrame() {
        boolean sent = true;
        // The frame is the same ten zeros that connectToEsc sends before each handshake attempt.
        drainInput();
        for (byte i = 0; i < 10; i++)
            musicBytes[i] = 0;
        int nMessage = sendBuffer(10, 500);
        if (nMessage < 0)
            sent = false;
        return sent;
    }

    /**
     * For each selected, present ESC, sends 0x37 with versionAddresses[q] as address and q as
     * parameter, then 0x39 with parameter 0x08. A 4-way frame is 0x2F, command, address high,
     * address low, parameter count, parameters, CRC high, CRC low. Replies carry the payload from
     * index 5, a status byte at n - 3 (0x00 accepted) and the CRC in the last two bytes, so a
     * reply is 8 bytes longer than its payload, 12 for 4 bytes. One failing ESC clears the result,
     * but the others are still queried.
     */
    public static boolean readEscVersions(Boolean[] escPresence) {
        boolean result = true;
        for (int q = 0; q < 4; q++) {
            // escPresence holds Boolean objects, so an element is unboxed only when escSelected[q]
            // is true, and in that case it must not be null.
            if (escSelected[q] && escPresence[q]) {
                musicBytes[0] = (byte) 0x2F;
                musicBytes[1] = (byte) 0x37;
                musicBytes[2] = (byte) ((versionAddresses[q] >> 8) & 0xFF);
                musicBytes[3] = (byte) (versionAddresses[q] & 0xFF);
                musicBytes[4] = (byte) 0x01;
                musicBytes[5] = (byte) q;
                int crc = crc16Ccitt(musicBytes, 0, 6);
                musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                musicBytes[7] = (byte) (crc & 0xFF);
                int n = sendBuffer(8, 100);
                if (n < 0)
                    result = false;
                // The wait before reading is 500 ms here, against 100 ms after the same 0x37
                // request in readEscSettings and readEscInfo.
                SystemClock.sleep(500);
                n = readResponse(12, 10, true);
                // n > 3 keeps the indexes n - 3 to n - 1 valid before the status and CRC bytes are
                // read. Shorter replies count as failures.
                if (n > 3) {
                    crc = crc16Ccitt(rawSettings, 0, n - 2);
                    if ((rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                            (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                        // Only a full 12-byte reply with status 0x00 is checked in detail. Other
                        // lengths with a good CRC pass.
                        if (n == 12) {
                            // A 12-byte reply with a non-zero status passes without the identity
                            // checks. Only status 0x00 has its bytes 5 to 8 checked.
                            if (rawSettings[n - 3] == 0x00) {
                                // This is the identity test readEscSettings and readEscInfo use to
                                // select an ESC: byte 5 must be 0x06, byte 8 must be 0x04, byte 6
                                // must be a known device type and byte 7 a valid code letter.
                                if ((rawSettings[5] != 0x06) || (rawSettings[8] != 0x04) ||
                                        !isKnownEscType(rawSettings[6]) || !isValidEscCode(rawSettings[7]))
                                    result = false;
                            }
                        }
                    } else
                        result = false;
                } else
                    result = false;
                // result is shared by all four ESCs. After one failure, every later ESC still gets
                // its 0x37 request but no 0x39 request.
                if (result) {
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x39;
                    musicBytes[2] = (byte) ((versionAddresses[q] >> 8) & 0xFF);
                    musicBytes[3] = (byte) (versionAddresses[q] & 0xFF);
                    musicBytes[4] = (byte) 0x01;
                    musicBytes[5] = (byte) 0x08;
                    crc = crc16Ccitt(musicBytes, 0, 6);
                    musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[7] = (byte) (crc & 0xFF);
                    n = sendBuffer(8, 100);
                    if (n < 0)
                        result = false;
                    SystemClock.sleep(300);
                    // Expects exactly 9 bytes, a 1-byte payload, with up to 50 read attempts.
                    n = readResponse(9, 50, true);
                    // The length test comes first, so n - 3 is read only from a 9-byte reply, and
                    // the status and CRC are checked after it.
                    if (n != 9 || rawSettings[n - 3] != 0x00)
                        result = false;
                    else {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                            result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Identifies each present ESC and selects it only when the identification passes. It then
     * reads the 256-byte encoded page and two 16-byte blocks. escSelected[q] is cleared first, so
     * a rejected ESC keeps 0xFF-filled buffers.
     */
    public static boolean readEscSettings(Boolean[] escPresence, int tryCount, boolean readChar) {
        boolean result = true;
        for (int q = 0; q < 4; q++) {
            if (escPresence[q]) {
                // The flag is cleared before the identity check, so a selection from an earlier
                // call does not survive a rejected reply in this one.
                escSelected[q] = false;
                // the repeat count is used up by the first selected ESC
                while (tryCount > 0) {
                    // 0x35 goes out with the addresses already in this slot, since
                    // applyEscAddresses below has not yet run for this reply. Each reply is
                    // checked only for length and CRC.
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x35;
                    musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                    musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                    musicBytes[4] = (byte) 0x01;
                    musicBytes[5] = (byte) q;
                    int crc = crc16Ccitt(musicBytes, 0, 6);
                    musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[7] = (byte) (crc & 0xFF);
                    int n = sendBuffer(8, 100);
                    if (n < 0)
                        result = false;
                    // There is no wait before this read. Up to 10 attempts inside readResponse
                    // cover the reply time.
                    n = readResponse(9, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                            result = false;
                    } else
                        result = false;
                    // Only the last repeat waits 300 ms.
                    if (tryCount == 1)
                        SystemClock.sleep(300);
                    tryCount--;
                }
                // The 0x37 reply carries the device type in byte 6 and the code letter in byte 7,
                // and both are stored below. readEscVersions describes the frame layout.
                musicBytes[0] = (byte) 0x2F;
                musicBytes[1] = (byte) 0x37;
                musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                musicBytes[4] = (byte) 0x01;
                musicBytes[5] = (byte) q;
                int crc = crc16Ccitt(musicBytes, 0, 6);
                musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                musicBytes[7] = (byte) (crc & 0xFF);
                int n = sendBuffer(8, 100);
                if (n < 0)
                    result = false;
                SystemClock.sleep(100);
                // A reply with a good CRC but a length other than 12 stores nothing and leaves the
                // ESC unselected, without clearing result.
                n = readResponse(12, 10, true);
                if (n > 3) {
                    crc = crc16Ccitt(rawSettings, 0, n - 2);
                    if ((rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                            (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                        if (n == 12) {
                            if (rawSettings[n - 3] == 0x00) {
                                // Device type, addresses and code letter are stored before the
                                // checks, so they change even when the ESC ends up not selected.
                                deviceTypes2[q] = rawSettings[6];
                                // The page, telemetry and serial reads below use the addresses set
                                // here, while the 0x35 and 0x37 requests above used the ones
                                // already in the slot.
                                applyEscAddresses(deviceTypes2[q], q);
                                charBuffer[q] = (char)rawSettings[7];
                                if ((rawSettings[5] == 0x06) && (rawSettings[8] == 0x04) &&
                                        isKnownEscType(rawSettings[6]) &&
                                        isValidEscCode(rawSettings[7]))
                                    escSelected[q] = true;
                            }
                        }
                    } else
                        result = false;
                } else
                    result = false;
                for (int i = 0; i < 256; i++)
                    escFlashImage[q][i] = (byte) 0xFF;
                if (escSelected[q]) {
                    int readLength;
                    // USB reads the page in one request, while Bluetooth asks for bufferSize bytes
                    // per request. bufferSize must divide 256 or the last bytes stay 0xFF. With
                    // 64, the 4 requests go to address offsets 0, 48, 96 and 144.
                    if (bluetoothAdapter == null)
                        readLength = 256;
                    else
                        readLength = bufferSize;
                    for (int j = 0; j < (256 / readLength); j++) {
                        int tempOffset = settingsAddresses[q] + (j * readLength) * 3 / 4;
                        musicBytes[0] = (byte) 0x2F;
                        musicBytes[1] = (byte) 0x3A;
                        musicBytes[2] = (byte) ((tempOffset >> 8) & 0xFF);
                        musicBytes[3] = (byte) (tempOffset & 0xFF);
                        musicBytes[4] = (byte) 0x01;
                        // The count byte holds 0 for 256, which does not fit in a byte.
                        if (readLength == 256)
                            musicBytes[5] = (byte) 0x00;
                        else
                            musicBytes[5] = (byte) readLength;
                        crc = crc16Ccitt(musicBytes, 0, 6);
                        musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                        musicBytes[7] = (byte) (crc & 0xFF);
                        n = sendBuffer(8, 100);
                        if (n < 0)
                            result = false;
                        // Only USB waits 300 ms before each read. On Bluetooth, readResponse polls
                        // bleReceivedCount instead.
                        if (bluetoothAdapter==null)
                            SystemClock.sleep(300);
                        // The reply is 8 + readLength bytes, with the data starting at index 5.
                        n = readResponse(8 + readLength, 10, true);
                        if (n > 3) {
                            crc = crc16Ccitt(rawSettings, 0, n - 2);
                            if ((rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                                    (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                                // A chunk with a good CRC but the wrong length or a non-zero
                                // status is skipped without clearing result. Its part of
                                // escFlashImage[q] stays 0xFF while the method can still return
                                // true.
                                if (n == (8 + readLength)) {
                                    if (rawSettings[n - 3] == 0x00)
                                        for (int k = 0; k < readLength; k++)
                                            escFlashImage[q][j * readLength + k] = rawSettings[k + 5];
                                }
                            } else
                                result = false;
                        } else
                            result = false;
                    }
                }
                for (int i = 0; i < 16; i++)
                    escTelemetry[q][i] = (byte) 0xFF;
                // 16 bytes are read at telemetryAddresses[q], so the reply is 8 + 16 = 24 bytes.
                if (escSelected[q]) {
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x3A;
                    musicBytes[2] = (byte) ((telemetryAddresses[q] >> 8) & 0xFF);
                    musicBytes[3] = (byte) (telemetryAddresses[q] & 0xFF);
                    musicBytes[4] = (byte) 0x01;
                    musicBytes[5] = (byte) 0x10;
                    crc = crc16Ccitt(musicBytes, 0, 6);
                    musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[7] = (byte) (crc & 0xFF);
                    n = sendBuffer(8, 100);
                    if (n < 0)
                        result = false;
                    n = readResponse(24, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                                (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                            if (n == 24) {
                                if (rawSettings[n - 3] == 0x00)
                                    for (int k = 0; k < 16; k++)
                                        escTelemetry[q][k] = rawSettings[k + 5];
                            }
                        } else
                            result = false;
                    } else
                        result = false;
                }
                for (int i = 0; i < 16; i++)
                    escSerialNumbers[q][i] = (byte) 0xFF;
                // Same read at serialNumberAddresses[q], into escSerialNumbers[q].
                if (escSelected[q]) {
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x3A;
                    musicBytes[2] = (byte) ((serialNumberAddresses[q] >> 8) & 0xFF);
                    musicBytes[3] = (byte) (serialNumberAddresses[q] & 0xFF);
                    musicBytes[4] = (byte) 0x01;
                    musicBytes[5] = (byte) 0x10;
                    crc = crc16Ccitt(musicBytes, 0, 6);
                    musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[7] = (byte) (crc & 0xFF);
                    n = sendBuffer(8, 100);
                    if (n < 0)
                        result = false;
                    n = readResponse(24, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                                (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                            if (n == 24) {
                                if (rawSettings[n - 3] == 0x00)
                                    for (int k = 0; k < 16; k++)
                                        escSerialNumbers[q][k] = rawSettings[k + 5];
                            }
                        } else
                            result = false;
                    } else
                        result = false;
                }
                // With readChar set, one more 0x35 request follows the reads for each present ESC,
                // even an unselected one. Its reply is checked only for length and CRC, and a 300
                // ms pause follows.
                if (readChar) {
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x35;
                    musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                    musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                    musicBytes[4] = (byte) 0x01;
                    musicBytes[5] = (byte) q;
                    crc = crc16Ccitt(musicBytes, 0, 6);
                    musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[7] = (byte) (crc & 0xFF);
                    n = sendBuffer(8, 100);
                    if (n < 0)
                        result = false;
                    n = readResponse(9, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                            result = false;
                    } else
                        result = false;
                    SystemClock.sleep(300);
                }
            }
        }
        return result;
    }

    /**
     * Like readEscSettings without the page reads. escSelected[q] is only set here, never cleared,
     * and applyEscAddresses is not called.
     */
    public static boolean readEscInfo(Boolean[] escPresence, boolean ready, boolean nullResponse) {
        boolean result = true;
        for (int q = 0; q < 4; q++) {
            if (escPresence[q]) {
                int nRepeat;
                // With ready set, exactly one 0x35 request goes out first, followed by a 300 ms
                // pause, the same as readEscSettings with tryCount 1.
                if (ready) {
                    nRepeat = 1;
                    while (nRepeat > 0) {
                        musicBytes[0] = (byte) 0x2F;
                        musicBytes[1] = (byte) 0x35;
                        musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                        musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                        musicBytes[4] = (byte) 0x01;
                        musicBytes[5] = (byte) q;
                        int crc = crc16Ccitt(musicBytes, 0, 6);
                        musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                        musicBytes[7] = (byte) (crc & 0xFF);
                        int n = sendBuffer(8, 100);
                        if (n < 0)
                            result = false;
                        n = readResponse(9, 10, true);
                        if (n > 3) {
                            crc = crc16Ccitt(rawSettings, 0, n - 2);
                            if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                    (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                                result = false;
                        } else
                            result = false;
                        nRepeat--;
                        if (nRepeat == 0)
                            SystemClock.sleep(300);
                    }
                }
                // This is the same 0x37 identity request and 100 ms wait as in readEscSettings.
                musicBytes[0] = (byte) 0x2F;
                musicBytes[1] = (byte) 0x37;
                musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                musicBytes[4] = (byte) 0x01;
                musicBytes[5] = (byte) q;
                int crc = crc16Ccitt(musicBytes, 0, 6);
                musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                musicBytes[7] = (byte) (crc & 0xFF);
                int n = sendBuffer(8, 100);
                if (n < 0)
                    result = false;
                SystemClock.sleep(100);
                n = readResponse(12, 10, true);
                if (n > 3) {
                    crc = crc16Ccitt(rawSettings, 0, n - 2);
                    if ((rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                            (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                        if (n == 12) {
                            if (rawSettings[n - 3] == 0x00) {
                                deviceTypes2[q] = rawSettings[6];
                                charBuffer[q] = (char) rawSettings[7];
                                if ((rawSettings[5] == 0x06) && (rawSettings[8] == 0x04) &&
                                    isKnownEscType(rawSettings[6]) && isValidEscCode(rawSettings[7]))
                                    escSelected[q] = true;
                            }
                        }
                    } else
                        result = false;
                } else
                    result = false;
                // nullResponse adds a trailing 0x35 request for each present ESC. Its reply is
                // checked only for length and CRC, and a 300 ms pause follows.
                if (nullResponse) {
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x35;
                    musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                    musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                    musicBytes[4] = (byte) 0x01;
                    musicBytes[5] = (byte) q;
                    crc = crc16Ccitt(musicBytes, 0, 6);
                    musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[7] = (byte) (crc & 0xFF);
                    n = sendBuffer(8, 100);
                    if (n < 0)
                        result = false;
                    n = readResponse(9, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                            result = false;
                    } else
                        result = false;
                    SystemClock.sleep(300);
                }
            }
        }
        return result;
    }

    /**
     * Sends one 0x40 frame with count payload bytes to each selected, present ESC, with length
     * going out as the two address bytes. A count of 256 goes out as 0. The frame is 7 + count
     * bytes (263 for 256), so musicBytes must hold that many. After the first failure the
     * remaining ESCs are skipped. A reply must be exactly 9 bytes with status 0x00 and a good CRC.
     */
    public static boolean writeEscPayload(Boolean[] escPresence, int length, int count, byte[] escBytes) {
        Random random = new Random();
        boolean result = true;
        for (int q = 0; q < 4; q++) {
            if (escSelected[q] && escPresence[q]) {
                if (result) {
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x40;
                    // length fills the address field high byte first, so only its low 16 bits
                    // reach the ESC.
                    musicBytes[2] = (byte) ((length >> 8) & 0xFF);
                    musicBytes[3] = (byte) (length & 0xFF);
                    if (count == 256)
                        musicBytes[4] = (byte) 0x00;
                    else
                        musicBytes[4] = (byte) count;
                    int nChar = 0;
                    // escBytes must hold at least count bytes. They are copied from index 0 into
                    // musicBytes[5] onward.
                    while (nChar < count) {
                        musicBytes[5 + nChar] = escBytes[nChar];
                        nChar++;
                    }
                    // The CRC covers the five header bytes and the payload. For count 16 it spans
                    // 21 bytes and is stored at musicBytes[21] and musicBytes[22], making a
                    // 23-byte frame.
                    int crc = crc16Ccitt(musicBytes, 0, 5 + count);
                    musicBytes[5 + count] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[6 + count] = (byte) (crc & 0xFF);
                    // On Bluetooth, sendBuffer splits this frame into 32-byte chunks.
                    // flashEscImage instead splits its page frame by blePacketSize itself.
                    int n = sendBuffer(7 + count, 100);
                    if (n < 0)
                        result = false;
                    n = readResponse(9, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                            result = false;
                        else if (n != 9 || rawSettings[n - 3] != 0x00)
                            result = false;
                    } else
                        result = false;
                }
            }
        }
        return result;
    }

    /**
     * Same as writeEscPayload, with command 0x3B.
     */
    public static boolean writeEscPayloadAlt(Boolean[] escPresence, int length, int count, byte[] escBytes) {
        Random random = new Random();
        boolean result = true;
        for (int q = 0; q < 4; q++) {
            if (escSelected[q] && escPresence[q]) {
                if (result) {
                    musicBytes[0] = (byte) 0x2F;
                    // 0x3B is also the command flashEscImage sends with the 256-byte encrypted
                    // page.
                    musicBytes[1] = (byte) 0x3B;
                    musicBytes[2] = (byte) ((length >> 8) & 0xFF);
                    musicBytes[3] = (byte) (length & 0xFF);
                    if (count == 256)
                        musicBytes[4] = (byte) 0x00;
                    else
                        musicBytes[4] = (byte) count;
                    int nChar = 0;
                    while (nChar < count) {
                        musicBytes[5 + nChar] = escBytes[nChar];
                        nChar++;
                    }
                    int crc = crc16Ccitt(musicBytes, 0, 5 + count);
                    musicBytes[5 + count] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[6 + count] = (byte) (crc & 0xFF);
                    int n = sendBuffer(7 + count, 100);
                    if (n < 0)
                        result = false;
                    n = readResponse(9, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                            result = false;
                        else if (n != 9 || rawSettings[n - 3] != 0x00)
                            result = false;
                    } else
                        result = false;
                }
            }
        }
        return result;
    }

    /**
     * Rewrites the settings page of each selected, present ESC. Returns 1 on a link, CRC or status
     * failure, 2 when the pre-write check finds a mismatch, 3 when the read-back differs, and 0
     * otherwise. The flags accumulate across all ESCs.
     */
    public static int flashEscImage(Boolean[] escPresence, boolean builtinCheck, boolean blCheck,
                                    boolean resetEscs, boolean sendStopCmd) {
        // readData and tempImage are shared by all four ESCs. readData is refilled with 0xFF
        // before each read, and decryptPage replaces tempImage.
        Random random = new Random();
        byte[] readData = new byte[256];
        byte[] tempImage = new byte[256];
        boolean builtinOk = true;
        boolean linkOk = true;
        boolean settingsMatch = true;
        int writeLength;
        int n;
        for (int q = 0; q < 4; q++) {
            if (escSelected[q] && escPresence[q]) {
                // The reply status may be 0x00 or 0x08.
                if (resetEscs) {
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x35;
                    // This request uses address 0 and accepts status 0x08, unlike the trailing
                    // 0x35 under sendStopCmd, which uses the settings address.
                    musicBytes[2] = (byte) 0x00;
                    musicBytes[3] = (byte) 0x00;
                    musicBytes[4] = (byte) 0x01;
                    musicBytes[5] = (byte) q;
                    int crc = crc16Ccitt(musicBytes, 0, 6);
                    musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[7] = (byte) (crc & 0xFF);
                    n = sendBuffer(8, 100);
                    if (n < 0)
                        linkOk = false;
                    n = readResponse(9, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        // All four conditions must hold for this reply. The empty branch exists
                        // only so that the else can record the failure.
                        if ((n == 9) &&
                                ((rawSettings[n - 3] == 0x00) || (rawSettings[n - 3] == 0x08)) &&
                                (rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                                (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                        } else
                            linkOk = false;
                    } else
                        linkOk = false;
                    SystemClock.sleep(300);
                }
                // Unlike readEscSettings, this identity check stores nothing. It only clears
                // linkOk, which then blocks this write and every later one.
                musicBytes[0] = (byte) 0x2F;
                musicBytes[1] = (byte) 0x37;
                musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                musicBytes[4] = (byte) 0x01;
                musicBytes[5] = (byte) q;
                int crc = crc16Ccitt(musicBytes, 0, 6);
                musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                musicBytes[7] = (byte) (crc & 0xFF);
                n = sendBuffer(8, 100);
                if (n < 0)
                    linkOk = false;
                SystemClock.sleep(300);
                // This waits 300 ms before reading, three times what readEscSettings waits after
                // the same request.
                n = readResponse(12, 10, true);
                if (n > 3) {
                    crc = crc16Ccitt(rawSettings, 0, n - 2);
                    if ((rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                            (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                        if (n == 12) {
                            if (rawSettings[n - 3] == 0x00) {
                                if ((rawSettings[5] != 0x06) || (rawSettings[8] != 0x04) ||
                                        !isKnownEscType(rawSettings[6]) || !isValidEscCode(rawSettings[7]))
                                    linkOk = false;
                            }
                        }
                    } else
                        linkOk = false;
                } else
                    linkOk = false;
                // Reads the first 128 encoded bytes (96 data bytes) and compares the name and
                // first three bytes with escSettings[q]. A mismatch blocks the write.
                if (builtinCheck) {
                    // readData is prefilled so that bytes a failed request did not deliver decode
                    // from 0xFF rather than from the previous ESC's data.
                    for (int i = 0; i < 128; i++)
                        readData[i] = (byte) 0xFF;
                    if (bluetoothAdapter==null)
                        writeLength = 128;
                    else
                        writeLength = bufferSize;
                    // With Bluetooth, bufferSize must divide 128 here. A bufferSize of 32 gives 4
                    // requests at offsets 0, 24, 48 and 72.
                    for (int i = 0; i < 128 / writeLength; i++) {
                        int tempOffset = settingsAddresses[q] + (i * writeLength) * 3 / 4;
                        musicBytes[0] = (byte) 0x2F;
                        musicBytes[1] = (byte) 0x3A;
                        musicBytes[2] = (byte) ((tempOffset >> 8) & 0xFF);
                        musicBytes[3] = (byte) (tempOffset & 0xFF);
                        musicBytes[4] = (byte) 0x01;
                        if (writeLength == 256)
                            musicBytes[5] = (byte) 0x00;
                        else
                            musicBytes[5] = (byte) writeLength;
                        crc = crc16Ccitt(musicBytes, 0, 6);
                        musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                        musicBytes[7] = (byte) (crc & 0xFF);
                        n = sendBuffer(8, 100);
                        if (n < 0)
                            linkOk = false;
                        // USB waits 150 ms before each read. Bluetooth reads at once and relies on
                        // the polling in readResponse.
                        if (bluetoothAdapter==null)
                            SystemClock.sleep(150);
                        n = readResponse(8 + writeLength, 10, true);
                        if (n > 3) {
                            crc = crc16Ccitt(rawSettings, 0, n - 2);
                            if ((rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                                    (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                                if (n == 8 + writeLength) {
                                    if (rawSettings[n - 3] == 0x00) {
                                        for (int k = 0; k < writeLength; k++)
                                            readData[i * writeLength + k] = rawSettings[k + 5];
                                    }
                                }
                            } else
                                linkOk = false;
                        } else
                            linkOk = false;
                    }
                    // decryptPage receives the ESC index and the per-request size, 128 on USB or
                    // bufferSize on Bluetooth.
                    if (bluetoothAdapter==null)
                        tempImage = decryptPage(readData, q, 128, true);
                    else
                        tempImage = decryptPage(readData, q, bufferSize, true);
                    // Only the first 16 blocks are packed, which puts 96 data bytes in
                    // tempImage[0] to tempImage[95].
                    for (int i = 0; i < 128; i = i + 8) {
                        for (int j = 0; j < 6; j++)
                            tempImage[i * 3 / 4 + j] = tempImage[i + 2 + j];
                    }
                    if (!getEscName(tempImage).equals(getEscName(escSettings[q])))
                        settingsMatch = false;
                    if (tempImage[0] != escSettings[q][0])
                        settingsMatch = false;
                    if (tempImage[1] != escSettings[q][1])
                        settingsMatch = false;
                    if (tempImage[2] != escSettings[q][2])
                        settingsMatch = false;
                }

                // Only code 'e' gets command 0x39 with parameter 0x1F before the write.
                if (charBuffer[q] == 'e') {
                    // charBuffer[q] holds the code letter from the last identity read by
                    // readEscSettings or readEscInfo, or from initBootloader for slot 0.
                    if (linkOk && settingsMatch) {
                        musicBytes[0] = (byte) 0x2F;
                        musicBytes[1] = (byte) 0x39;
                        musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                        musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                        musicBytes[4] = (byte) 0x01;
                        musicBytes[5] = (byte) 0x1F;
                        crc = crc16Ccitt(musicBytes, 0, 6);
                        musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                        musicBytes[7] = (byte) (crc & 0xFF);
                        n = sendBuffer(8, 100);
                        if (n < 0)
                            linkOk = false;
                        // This reply gets 50 read attempts, the same allowance readEscVersions
                        // gives its 0x39 reply.
                        n = readResponse(9, 50, true);
                        if (n > 3) {
                            crc = crc16Ccitt(rawSettings, 0, n - 2);
                            if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                    (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                                linkOk = false;
                        } else
                            linkOk = false;
                    }
                }

                // Once linkOk or settingsMatch is cleared, this ESC and every later one is left
                // unwritten.
                if (linkOk && settingsMatch) {
                    // Builds the 256-byte encoded page from the 192 bytes of escSettings[q]. Each
                    // 8-byte block gets 2 random bytes and then 6 data bytes, so block i = 16
                    // carries data bytes 12..17.
                    for (int i = 0; i < 256; i = i + 8) {
                        for (int j = 0; j < 6; j++)
                            tempImage[i + 2 + j] = escSettings[q][i * 3 / 4 + j];
                        // As in verifyEscImage, the packing drops these random bytes again on
                        // every read-back.
                        tempImage[i] = (byte) random.nextInt(256);
                        tempImage[i + 1] = (byte) random.nextInt(256);
                    }
                    // Device type 0x36 was meant to get a cipher variant of its own, which the app
                    // does not have: it is encrypted like all other types.
                    escFlashImage[q] = teaEncrypt(tempImage, 256, true, 0, settingsAddresses[q]);

                    tempImage = decryptPage(escFlashImage[q], q, 256, true);
                    for (int i = 0; i < 256; i = i + 8) {
                        for (int j = 0; j < 6; j++)
                            tempImage[i * 3 / 4 + j] = tempImage[i + 2 + j];
                    }
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x3B;
                    // The write goes to settingsAddresses[q], where the blCheck read-back starts,
                    // so that check covers exactly this page.
                    musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                    musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                    // A count of 0 stands for 256 bytes, so the frame is 5 + 256 + 2 = 263 bytes.
                    musicBytes[4] = (byte) 0x00;
                    for (int i = 0; i < 256; i++)
                        musicBytes[5 + i] = escFlashImage[q][i];
                    // 0x100 is 256. The CRC covers 261 bytes, the five header bytes plus the page,
                    // and is stored at musicBytes[261] and musicBytes[262].
                    crc = crc16Ccitt(musicBytes, 0, 5 + 0x100);
                    musicBytes[5 + 0x100] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[6 + 0x100] = (byte) (crc & 0xFF);
                    // USB sends all 263 bytes in one bulk transfer with a 100 ms timeout.
                    if (bluetoothAdapter==null) {
                        n = sendBuffer(7 + 0x100, 100);
                        if (n < 0)
                            linkOk = false;
                    } else {
                        // send in packets, moving the rest of the frame to the buffer start
                        int packetCount = 7 + 0x100;
                        // After each packet the rest of the frame is moved to the start of
                        // musicBytes, because sendBuffer always sends from index 0. A
                        // blePacketSize of 20 sends 13 packets of 20 and a last one of 3.
                        while (packetCount > 0) {
                            // sendBuffer still splits each packet into 32-byte chunks, so a
                            // blePacketSize above 32 sends every packet as several writes.
                            if (packetCount >= blePacketSize)
                                n = sendBuffer(blePacketSize, 100);
                            else
                                n = sendBuffer(packetCount, 100);
                            if (n < 0)
                                linkOk = false;
                            // The copy always moves 263 - blePacketSize bytes, so bytes past the
                            // unsent part move down as well. Only the first packetCount of them
                            // are sent next.
                            for (int i = 0; i < (7 + 0x100 - blePacketSize); i++)
                                musicBytes[i] = musicBytes[i + blePacketSize];
                            // On the last pass packetCount goes negative, 3 - 20 = -17 with
                            // packets of 20, which ends the loop.
                            packetCount -= blePacketSize;
                        }
                    }
                    // One reply covers the whole frame and is read after the last packet.
                    n = readResponse(9, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                            linkOk = false;
                        else if (n != 9 || rawSettings[n - 3] != 0x00)
                            linkOk = false;
                    } else
                        linkOk = false;
                }

                // Reads back all 256 encoded bytes and compares the 192 decoded data bytes with
                // escSettings[q].
                if (blCheck) {
                    // blCheck runs even when the write was skipped, and then it compares the page
                    // already in the ESC with escSettings[q].
                    for (int i = 0; i < 256; i++)
                        readData[i] = (byte) 0xFF;
                    if (bluetoothAdapter==null)
                        writeLength = 256;
                    else
                        writeLength = bufferSize;
                    for (int i = 0; i < 256 / writeLength; i++) {
                        int tempOffset = settingsAddresses[q] + (i * writeLength) * 3 / 4;
                        musicBytes[0] = (byte) 0x2F;
                        musicBytes[1] = (byte) 0x3A;
                        musicBytes[2] = (byte) ((tempOffset >> 8) & 0xFF);
                        musicBytes[3] = (byte) (tempOffset & 0xFF);
                        musicBytes[4] = (byte) 0x01;
                        if (writeLength==0x100)
                            musicBytes[5] = (byte)0x00;
                        else
                            musicBytes[5] = (byte)writeLength;
                        crc = crc16Ccitt(musicBytes, 0, 6);
                        musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                        musicBytes[7] = (byte) (crc & 0xFF);
                        n = sendBuffer(8, 100);
                        if (n < 0)
                            linkOk = false;
                        // Unlike the pre-write read, this waits 150 ms before every read on both
                        // transports.
                        SystemClock.sleep(150);
                        n = readResponse(8 + writeLength, 10, true);
                        if (n > 3) {
                            crc = crc16Ccitt(rawSettings, 0, n - 2);
                            if ((rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                                    (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                                if (n == 8 + writeLength) {
                                    if (rawSettings[n - 3] == 0x00) {
                                        for (int k = 0; k < writeLength; k++)
                                            readData[i * writeLength + k] = rawSettings[k + 5];
                                    }
                                }
                            } else
                                linkOk = false;
                        } else
                            linkOk = false;
                    }
                    if (bluetoothAdapter==null)
                        tempImage = decryptPage(readData, q, 256, true);
                    else
                        tempImage = decryptPage(readData, q, bufferSize, true);
                    for (int i = 0; i < 256; i = i + 8) {
                        for (int j = 0; j < 6; j++)
                            tempImage[i * 3 / 4 + j] = tempImage[i + 2 + j];
                    }
                    // Only this loop clears builtinOk, so here it means the read-back matched. A
                    // difference returns 3 when linkOk and settingsMatch stayed true.
                    for (int j = 0; j < 192; j++) {
                        if (tempImage[j] != escSettings[q][j])
                            builtinOk = false;
                    }
                }
                // sendStopCmd sends 0x35 at the settings address to each ESC handled in this call,
                // checks only the length and CRC of the reply, and then waits 300 ms.
                if (sendStopCmd) {
                    musicBytes[0] = (byte) 0x2F;
                    musicBytes[1] = (byte) 0x35;
                    musicBytes[2] = (byte) ((settingsAddresses[q] >> 8) & 0xFF);
                    musicBytes[3] = (byte) (settingsAddresses[q] & 0xFF);
                    musicBytes[4] = (byte) 0x01;
                    musicBytes[5] = (byte) q;
                    crc = crc16Ccitt(musicBytes, 0, 6);
                    musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                    musicBytes[7] = (byte) (crc & 0xFF);
                    n = sendBuffer(8, 100);
                    if (n < 0)
                        linkOk = false;
                    n = readResponse(9, 10, true);
                    if (n > 3) {
                        crc = crc16Ccitt(rawSettings, 0, n - 2);
                        if ((rawSettings[n - 2] != (byte) ((crc >> 8) & 0xFF)) ||
                                (rawSettings[n - 1] != (byte) (crc & 0xFF)))
                            linkOk = false;
                    } else
                        linkOk = false;
                    SystemClock.sleep(300);
                }
            }
        }
        if (!linkOk)
            return 1;
        else if (!settingsMatch)
            return 2;
        else if (!builtinOk)
            return 3;
        else
            return 0;
    }

    /**
     * Sends 0x35 with address 0 to ESC indices 0 to 3, accepting status 0x00 or 0x08, then sends
     * 0x34, which needs 0x00. All five commands go out even after a failure.
     */
    public static boolean probeEscs() {
        boolean probeOk = true;
        for (int i = 0; i < 4; i++) {
            musicBytes[0] = (byte) 0x2F;
            musicBytes[1] = (byte) 0x35;
            musicBytes[2] = (byte) 0x00;
            musicBytes[3] = (byte) 0x00;
            musicBytes[4] = (byte) 0x01;
            // Unlike the other 4-way methods, this ignores escPresence and escSelected and
            // addresses all four indexes.
            musicBytes[5] = (byte) i;
            int crc = crc16Ccitt(musicBytes, 0, 6);
            musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
            musicBytes[7] = (byte) (crc & 0xFF);
            int n = sendBuffer(8, 100);
            if (n < 0)
                probeOk = false;
            // A responseMillis of 1 allows one read attempt per ESC on USB.
            n = readResponse(9, 1, true);
            if (n > 3) {
                crc = crc16Ccitt(rawSettings, 0, n - 2);
                if ((n == 9) &&
                        ((rawSettings[n - 3] == 0x00) || (rawSettings[n - 3] == 0x08)) &&
                        (rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                        (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                } else
                    probeOk = false;
            } else
                probeOk = false;
        }
        musicBytes[0] = (byte) 0x2F;
        musicBytes[1] = (byte) 0x34;
        musicBytes[2] = (byte) 0x00;
        musicBytes[3] = (byte) 0x00;
        musicBytes[4] = (byte) 0x01;
        musicBytes[5] = (byte) 0x00;
        int crc = crc16Ccitt(musicBytes, 0, 6);
        musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
        musicBytes[7] = (byte) (crc & 0xFF);
        int n = sendBuffer(8, 100);
        if (n < 0)
            probeOk = false;
        // This reply gets 10 read attempts, against a single one for each probe above.
        n = readResponse(9, 10, true);
        if (n > 3) {
            crc = crc16Ccitt(rawSettings, 0, n - 2);
            if ((n == 9) &&
                (rawSettings[n - 3] == 0x00) &&
                (rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
            } else
                probeOk = false;
        } else
            probeOk = false;
        return probeOk;
    }

    /**
     * Switches the FC to the 4-way interface, checks the protocol and interface versions, then
     * sets the mode. Returns "" or the error of the first failing step, and later steps are
     * skipped.
     */
    private static String init4WayInterface() {
        boolean initOk;
        String errorMessage = "";

        // motorCount and the version fields are reset before their queries, so a failed or skipped
        // step leaves 0 rather than a value from an earlier connection.
        motorCount = 0;
        // The command byte -11 goes out as 0xF5 with no payload. A good reply is 7 bytes long,
        // with the motor count at byte 5.
        initOk = sendMspCommand((byte) -11, null, 0);
        int n = readResponse(7, 10, true);
        if (n > 0) {
            byte mspChecksum = 0;
            // MSP replies are checked with an XOR over the bytes from index 3 up to the
            // second-last, compared with the last byte.
            for (int i = 3; i < (n - 1); i++)
                mspChecksum = (byte) (rawSettings[i] ^ mspChecksum);
            // The test passes only for a reply of at least 7 bytes whose XOR checksum matches its
            // last byte.
            if (!((n < 7) || (mspChecksum != rawSettings[n - 1]))) {
                // Reply byte 5 is the motor count, and more than 4 is rejected.
                motorCount = rawSettings[5];
                if (motorCount > 4) {
                    initOk = false;
                    errorMessage = "Error: FC reports " + motorCount + " motors, this app supports maximum 4";
                }
                // A longer reply leaves bytes pending, and one extra read discards them.
                if (n > 7)
                    flushResponse();
            } else {
                initOk = false;
                if ((n < 7) || (motorCount > 8) || (motorCount < 0))
                    errorMessage = "Error: Initialization of FC failed. Please check FC firmware revision";
                // Traced: a reply of 7 bytes or fewer ends with the CRC text, which for fewer than
                // 7 overwrites the firmware text set just above. A longer reply is only flushed
                // and falls through to the generic send error at the end.
                if (n > 7)
                    flushResponse();
                else
                    errorMessage = "Error: MSP_SET_4WAY_IF CRC, received " + n + " bytes";
            }
        } else {
            initOk = false;
            errorMessage = "Error: MSP_SET_4WAY_IF received 0 bytes";
        }
        protocolVersion = 0;
        // The three 4-way frames below all use address 0 and one parameter byte: 0 for the two
        // version queries and 4 for the mode setting.
        if (initOk) {
            musicBytes[0] = (byte) 0x2F;
            musicBytes[1] = (byte) 0x31;
            musicBytes[2] = (byte) 0x00;
            musicBytes[3] = (byte) 0x00;
            musicBytes[4] = (byte) 0x01;
            musicBytes[5] = (byte) 0x00;
            int crc = crc16Ccitt(musicBytes, 0, 6);
            musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
            musicBytes[7] = (byte) (crc & 0xFF);
            // A failed send sets its own text, but the reply check below overwrites it whenever
            // the read also fails.
            n = sendBuffer(8, 100);
            if (n < 0) {
                initOk = false;
                errorMessage = "Error: CMD_PROTOCOL_GET_VERSION send command";
            }
            n = readResponse(9, 10, true);
            if (n > 3) {
                crc = crc16Ccitt(rawSettings, 0, n - 2);
                // A wrong length, a non-zero status and a bad CRC all produce the same CRC text
                // with the byte count.
                if ((n != 9) || (rawSettings[n - 3] != 0x00) || (rawSettings[n - 2] != (byte)((crc >> 8) & 0xFF)) || (rawSettings[n - 1] != (byte)(crc & 0xFF))) {
                    initOk = false;
                    errorMessage = "Error: CMD_PROTOCOL_GET_VERSION CRC, received " + n + " bytes";
                } else {
                    protocolVersion = rawSettings[5];
                    // Protocol versions below 107 are rejected.
                    if (protocolVersion < 107) {
                        initOk = false;
                        errorMessage = "Error: FC reports too old 4way protocol version. Please check FC firmware revision";
                    }
                }
            } else {
                initOk = false;
                errorMessage = "Error: CMD_PROTOCOL_GET_VERSION received " + n + " bytes";
            }
        }
        interfaceVersionMajor = 0;
        interfaceVersionMinor = 0;
        interfaceVersionPatch = 0;
        if (initOk) {
            musicBytes[0] = (byte) 0x2F;
            musicBytes[1] = (byte) 0x33;
            musicBytes[2] = (byte) 0x00;
            musicBytes[3] = (byte) 0x00;
            musicBytes[4] = (byte) 0x01;
            musicBytes[5] = (byte) 0x00;
            int crc = crc16Ccitt(musicBytes, 0, 6);
            musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
            musicBytes[7] = (byte) (crc & 0xFF);
            n = sendBuffer(8, 100);
            if (n < 0) {
                initOk = false;
                errorMessage = "Error: CMD_INTERFACE_GET_VERSION send command";
            }
            // This reply is 10 bytes, one more than the protocol version reply, because it carries
            // two version bytes.
            n = readResponse(10, 10, true);
            if (n > 3) {
                crc = crc16Ccitt(rawSettings, 0, n - 2);
                if ((n != 10) || (rawSettings[n - 3] != 0x00) || (rawSettings[n - 2] != (byte)((crc >> 8) & 0xFF)) || (rawSettings[n - 1] != (byte)(crc & 0xFF))) {
                    initOk = false;
                    errorMessage = "Error: CMD_INTERFACE_GET_VERSION CRC, received " + n + " bytes";
                } else {
                    // The two version bytes form one number, so 201 and 34 give 20134. Anything
                    // below 20001 is rejected.
                    interfaceVersionMajor = ((rawSettings[5] & 0xFF) * 100) + (rawSettings[6] & 0xFF);
                    if (interfaceVersionMajor < 20001) {
                        initOk = false;
                        errorMessage = "Error: FC reports too old 4way interface version. Please check FC firmware revision";
                    }
                    // Splits the number into three parts: 20134 gives interfaceVersionPatch 34,
                    // interfaceVersionMinor 100 and interfaceVersionMajor 20.
                    interfaceVersionPatch = interfaceVersionMajor % 1000 % 100;
                    interfaceVersionMinor = interfaceVersionMajor % 1000 - interfaceVersionPatch;
                    interfaceVersionMajor = (interfaceVersionMajor - interfaceVersionMinor - interfaceVersionPatch) / 1000;
                }
            } else {
                initOk = false;
                errorMessage = "Error: CMD_INTERFACE_GET_VERSION received " + n + " bytes";
            }
        }
        if (initOk) {
            musicBytes[0] = (byte) 0x2F;
            musicBytes[1] = (byte) 0x3F;
            musicBytes[2] = (byte) 0x00;
            musicBytes[3] = (byte) 0x00;
            musicBytes[4] = (byte) 0x01;
            musicBytes[5] = (byte) 0x04;
            int crc = crc16Ccitt(musicBytes, 0, 6);
            musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
            musicBytes[7] = (byte) (crc & 0xFF);
            n = sendBuffer(8, 100);
            if (n < 0) {
                initOk = false;
                errorMessage = "Error: CMD_INTERFACE_SET_MODE send command";
            }
            n = readResponse(9, 10, true);
            if (n > 3) {
                crc = crc16Ccitt(rawSettings, 0, n - 2);
                if ((n != 9) || (rawSettings[n - 3] != 0x00) || (rawSettings[n - 2] != (byte)((crc >> 8) & 0xFF)) || (rawSettings[n - 1] != (byte)(crc & 0xFF))) {
                    initOk = false;
                    errorMessage = "Error: CMD_INTERFACE_SET_MODE CRC, received " + n + " bytes";
                }
            } else {
                initOk = false;
                errorMessage = "Error: CMD_INTERFACE_SET_MODE received " + n + " bytes";
            }
        }
        // Only a failure without its own text gets this one, for example a reply that checks out
        // after sendMspCommand failed to send.
        if (!initOk && errorMessage.equals(""))
            errorMessage = "Error: MSP_4Way_Init Send_MSP error";
        return errorMessage;
    }

    /**
     * Sends 0x35 with address 0 to each selected, present ESC. A reply must be 9 bytes with status
     * 0x00 or 0x08 and a good CRC.
     */
    public static boolean checkEscsAlive(Boolean[] escPresence) {
        boolean result = true;
        for (int q = 0; q < 4; q++) {
            if (escSelected[q] &&  escPresence[q]) {
                musicBytes[0] = (byte) 0x2F;
                musicBytes[1] = (byte) 0x35;
                musicBytes[2] = (byte) 0x00;
                musicBytes[3] = (byte) 0x00;
                musicBytes[4] = (byte) 0x01;
                musicBytes[5] = (byte) q;
                int crc = crc16Ccitt(musicBytes, 0, 6);
                musicBytes[6] = (byte) ((crc >> 8) & 0xFF);
                musicBytes[7] = (byte) (crc & 0xFF);
                int n = sendBuffer(8, 100);
                if (n < 0)
                    result = false;
                n = readResponse(9, 10, true);
                if (n > 3) {
                    crc = crc16Ccitt(rawSettings, 0, n - 2);
                    // Status 0x08 counts as alive, as in probeEscs and the resetEscs step of
                    // flashEscImage. Nothing from the reply is stored.
                    if ((n == 9) &&
                            ((rawSettings[n - 3] == 0x00) || (rawSettings[n - 3] == 0x08)) &&
                            (rawSettings[n - 2] == (byte) ((crc >> 8) & 0xFF)) &&
                            (rawSettings[n - 1] == (byte) (crc & 0xFF))) {
                    } else
                        result = false;
                } else
                    result = false;
            }
        }
        return result;
    }

    /**
     * Returns "" only when the FC is not armed and all four motor outputs read as stopped. Each
     * MSP query runs only if the previous one succeeded, and the first error text is kept.
     */
    private static String checkMotorsStopped() {
        boolean noMotorError;
        String errorMessage = "";
        int n;
        int i;
        byte mspChecksum;
        int min_throttle;
        int max_throttle;
        int min_command;
        int threeD;
        int dshotProtocol;

        // Each MSP query goes out with no payload, and its reply is validated with the XOR
        // checksum from index 3 before any byte is used.
        noMotorError = sendMspCommand((byte) 0x65, null, 0);
        n = readResponse(28, 3, true);
        if (n > 0) {
            mspChecksum = 0;
            for (i = 3; i < (n - 1); i++)
                mspChecksum = (byte) (rawSettings[i] ^ mspChecksum);
            // Replies must be at least 17 bytes. Byte 11 is payload byte 6, since the payload
            // starts at index 5, after the three header bytes, the length and the command.
            if (!((n < 17) || (mspChecksum != rawSettings[n - 1]))) {
                // Bit 0 of reply byte 11 marks the FC as armed.
                if ((rawSettings[11] & 0x01) != 0) {
                    noMotorError = false;
                    errorMessage = "Error: FC is armed";
                }
                // A reply longer than expected leaves bytes in the adapter. One flush read
                // discards up to 32 of them so that the next query does not read them as its
                // reply.
                if (n > 17)
                    flushResponse();
            } else {
                noMotorError = false;
                // A long reply with a bad checksum is flushed without a message, so the generic
                // send error text is returned at the end.
                if (n > 17)
                    flushResponse();
                else
                    errorMessage = "Error: MSP_STATUS CRC, received " + n + " bytes";
            }
        } else {
            noMotorError = false;
            errorMessage = "Error: MSP_STATUS received 0 bytes";
        }
        // 3D deadband limits and minimum command, read from the FC below
        min_throttle = 4000;
        max_throttle = 0;
        min_command = 0;
        if (noMotorError) {
            noMotorError = sendMspCommand((byte) 0x7C, null, 0);
            // This reply must be at least 12 bytes, with its two 16-bit values at bytes 5 to 8.
            n = readResponse(12, 10, true);
            if (n > 0) {
                mspChecksum = 0;
                for (i = 3; i < (n - 1); i++)
                    mspChecksum = (byte) (rawSettings[i] ^ mspChecksum);
                if (!((n < 12) || (mspChecksum != rawSettings[n - 1]))) {
                    // These are little-endian 16-bit values, so bytes 0xDB 0x05 give 1499.
                    min_throttle = (rawSettings[5] & 0xFF) + ((rawSettings[6] << 8) & 0xFF00);
                    // min_throttle and max_throttle, the first two payload values, become the
                    // exclusive lower and upper limits of the 3D stop window.
                    max_throttle = (rawSettings[7] & 0xFF) + ((rawSettings[8] << 8) & 0xFF00);
                    if (n > 12)
                        flushResponse();
                } else {
                    noMotorError = false;
                    if (n > 12)
                        flushResponse();
                    else
                        errorMessage = "Error: MSP_MOTOR_3D_CONFIG CRC, received " + n + " bytes";
                }
            } else {
                noMotorError = false;
                errorMessage = "Error: MSP_MOTOR_3D_CONFIG received 0 bytes";
            }
        }
        if (noMotorError) {
            noMotorError = sendMspCommand((byte) 0x83, null, 0);
            n = readResponse(16, 10, true);
            if (n > 0) {
                mspChecksum = 0;
                for (i = 3; i < (n - 1); i++)
                    mspChecksum = (byte) (rawSettings[i] ^ mspChecksum);
                if (!((n < 12) || (mspChecksum != rawSettings[n - 1]))) {
                    // min_command is the third 16-bit payload value, in bytes 9 and 10.
                    min_command = (rawSettings[9] & 0xFF) + ((rawSettings[10] << 8) & 0xFF00);
                    if (n > 12)
                        flushResponse();
                } else {
                    noMotorError = false;
                    if (n > 6)
                        flushResponse();
                    else
                        errorMessage = "Error: MSP_MOTOR_CONFIG CRC, received " + n + " bytes";
                }
            } else {
                noMotorError = false;
                errorMessage = "Error: MSP_MOTOR_CONFIG received 0 bytes";
            }
        }
        threeD = 1;
        if (noMotorError) {
            noMotorError = sendMspCommand((byte) 0x24, null, 0);
            n = readResponse(10, 10, true);
            if (n > 0) {
                mspChecksum = 0;
                for (i = 3; i < (n - 1); i++)
                    mspChecksum = (byte) (rawSettings[i] ^ mspChecksum);
                if (!((n < 10) || (mspChecksum != rawSettings[n - 1]))) {
                    // Bit 4 of reply byte 6 selects 3D mode. threeD stays 1 when this query is
                    // skipped.
                    threeD = (rawSettings[6] & 0x10) != 0 ? 1 : 0;
                    if (n > 10)
                        flushResponse();
                } else {
                    noMotorError = false;
                    if (n > 10)
                        flushResponse();
                    else
                        errorMessage = "Error: MSP_FEATURE_CONFIG CRC, received " + n + " bytes";
                }
            } else {
                noMotorError = false;
                errorMessage = "Error: MSP_FEATURE_CONFIG received 0 bytes";
            }
        }
        dshotProtocol = 1;
        if (noMotorError) {
            noMotorError = sendMspCommand((byte) 0x5A, null, 0);
            // On Bluetooth, a wait for 6 bytes comes before the main read. Both return the running
            // bleReceivedCount, which sendBuffer reset to 0 for the request, so the second count
            // includes the bytes of the first.
            if (bluetoothAdapter!=null)
                readResponse(6, 3, true);
            n = readResponse(26, 3, true);
            if (n > 0) {
                mspChecksum = 0;
                for (i = 3; i < (n - 1); i++)
                    mspChecksum = (byte) (rawSettings[i] ^ mspChecksum);
                if (!((n < 10) || (mspChecksum != rawSettings[n - 1]))) {
                    // Byte 8 is compared as a signed Java byte, so 0x80 to 0xFF count as below 5.
                    dshotProtocol = rawSettings[8] >= 5 ? 1 : 0;
                    if (n > 10)
                        flushResponse();
                } else {
                    noMotorError = false;
                    if (n > 10)
                        flushResponse();
                    else
                        errorMessage = "Error: MSP_ADVANCED_CONFIG CRC, received " + n + " bytes";
                }
            } else {
                noMotorError = false;
                errorMessage = "Error: MSP_ADVANCED_CONFIG received 0 bytes";
            }
        }
        // dshotProtocol stays 1 unless the query ran and reported below 5. In that case the deadband
        // is fixed at 1499..1501 and min_command at 1000, so a stopped motor must read exactly
        // 1500 in 3D mode and at most 1000 otherwise.
        if (dshotProtocol == 1) {
            min_command = 1000;
            max_throttle = 1501;
            min_throttle = 1499;
        }
        if (noMotorError) {
            noMotorError = sendMspCommand((byte) 0x68, null, 0);
            n = readResponse(22, 10, true);
            if (n > 0) {
                mspChecksum = 0;
                for (i = 3; i < (n - 1); i++)
                    mspChecksum = (byte) (rawSettings[i] ^ mspChecksum);
                if (!((n < 22) || (mspChecksum != rawSettings[n - 1]))) {
                    // The four outputs are little-endian 16-bit values at bytes 5 to 12. All four
                    // are always checked, whatever motor count init4WayInterface reads later.
                    boolean motorsRunning = false;
                    if (threeD == 1) {
                        // in 3D mode a stopped motor sits strictly inside the deadband
                        int motor = (rawSettings[5] & 0xFF) + ((rawSettings[6] << 8) & 0xFF00);
                        // Values at or beyond either limit count as running: 1499 or 1501 is
                        // running, 1500 is stopped.
                        if (motor <= min_throttle || motor >= max_throttle)
                            motorsRunning = true;
                        motor = (rawSettings[7] & 0xFF) + ((rawSettings[8] << 8) & 0xFF00);
                        if (motor <= min_throttle || motor >= max_throttle)
                            motorsRunning = true;
                        motor = (rawSettings[9] & 0xFF) + ((rawSettings[10] << 8) & 0xFF00);
                        if (motor <= min_throttle || motor >= max_throttle)
                            motorsRunning = true;
                        motor = (rawSettings[11] & 0xFF) + ((rawSettings[12] << 8) & 0xFF00);
                        if (motor <= min_throttle || motor >= max_throttle)
                            motorsRunning = true;
                    } else {
                        // When min_command comes from the FC instead of the fixed 1000, say 1050,
                        // readings up to 1050 count as stopped.
                        if (((rawSettings[5] & 0xFF) + ((rawSettings[6] << 8) & 0xFF00)) > min_command)
                            motorsRunning = true;
                        if (((rawSettings[7] & 0xFF) + ((rawSettings[8] << 8) & 0xFF00)) > min_command)
                            motorsRunning = true;
                        if (((rawSettings[9] & 0xFF) + ((rawSettings[10] << 8) & 0xFF00)) > min_command)
                            motorsRunning = true;
                        if (((rawSettings[11] & 0xFF) + ((rawSettings[12] << 8) & 0xFF00)) > min_command)
                            motorsRunning = true;
                    }
                    if (motorsRunning) {
                        noMotorError = false;
                        errorMessage = "Error: Motors are running";
                    }
                    if (n > 22)
                        flushResponse();
                } else {
                    noMotorError = false;
                    if (n > 22)
                        flushResponse();
                    else
                        errorMessage = "Error: MSP_MOTOR CRC, received " + n + " bytes";
                }
            } else {
                noMotorError = false;
                errorMessage = "Error: MSP_MOTOR received 0 bytes";
            }
        }
        // The generic text is used only when a step failed without setting its own, such as a
        // failed send followed by a good reply.
        if (!noMotorError && errorMessage.equals(""))
            errorMessage = "Error: MSP_Check_Motors_Stopped Send_MSP error";
        return errorMessage;
    }

    /**
     * Queries the FC variant and version over MSP. Returns "" or the first error text.
     */
    private static String initializeMsp() {
        boolean initOk;
        String errorMessage = "";
        int i;
        byte mspChecksum;
        int n;

        // Draining first keeps bytes from any earlier use of the link out of the variant reply,
        // which is the first MSP exchange of a connection.
        drainInput();
        // fcName is cleared so that a failed query never leaves a name from an earlier connection.
        fcName = "";
        initOk = sendMspCommand((byte) 0x02, null, 0);
        n = readResponse(10, 10, true);
        if (n > 0) {
            mspChecksum = 0;
            for (i = 3; i < (n - 1); i++)
              mspChecksum = (byte) (rawSettings[i] ^ mspChecksum);
            if ((n < 10) || (mspChecksum != rawSettings[n - 1])) {
                initOk = false;
                if (n > 10)
                    flushResponse();
                else
                    errorMessage = "Error: MSP_FC_VARIANT CRC, received " + n + " bytes";
            } else {
                // Decodes the whole receive buffer and keeps characters 5 to 8, the 4-byte payload
                // of the 10-byte reply.
                fcName = (new String(rawSettings)).substring(5, 9);
                if (n > 10)
                    flushResponse();
            }
        } else {
            initOk = false;
            errorMessage = "Error: MSP_FC_VARIANT received 0 bytes";
        }
        // Despite the esc prefix, these hold reply bytes 5 to 7 of the MSP version query as signed
        // values. They stay 0 when the query is skipped or fails.
        escVersionMajor = 0;
        escVersionMinor = 0;
        escVersionPatch = 0;
        if (initOk) {
            initOk = sendMspCommand((byte) 0x03, null, 0);
            n = readResponse(9, 10, true);
            if (n > 0) {
                mspChecksum = 0;
                for (i = 3; i < (n - 1); i++)
                    mspChecksum = (byte) (rawSettings[i] ^ mspChecksum);
                if ((n < 9) || (mspChecksum != rawSettings[n - 1])) {
                    initOk = false;
                    if (n > 9)
                        flushResponse();
                    else
                        errorMessage = "Error: MSP_FC_VERSION CRC, received " + n + " bytes";
                } else {
                    // The three version bytes are stored unchanged.
                    escVersionMajor = (int) rawSettings[5];
                    escVersionMinor = (int) rawSettings[6];
                    escVersionPatch = (int) rawSettings[7];
                    if (n > 9)
                        flushResponse();
                }
            } else {
                initOk = false;
                errorMessage = "Error: MSP_FC_VERSION received 0 bytes";
            }
        }
        if (!initOk && errorMessage.equals(""))
            errorMessage = "Error: MSP_Initialize Send_MSP error";
        return errorMessage;
    }

    /**
     * One 32-byte USB read with a 10 ms timeout to discard leftover reply bytes. Errors are
     * ignored, and Bluetooth does nothing.
     */
    private static void flushResponse() {
        if (bluetoothAdapter==null) {
            UsbEndpoint rxe = usbInEndpoint;
            byte[] inBuf = rawSettings;
            if (rxe != null && inBuf != null) {
                try {
                    // The count is ignored, so a flush that finds nothing or fails has no effect
                    // on the caller.
                    usbConnection.bulkTransfer(rxe, inBuf, 32, 10);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns how many bytes arrived. On USB this is at most dataCount, but on Bluetooth it can be
     * more, since received bytes are counted in bleReceivedCount. responseMillis is a count of attempts,
     * not milliseconds.
     */
    private static int readResponse(int dataCount, int responseMillis, boolean waitTimeout) {
        // On USB the reply is assembled in rawSettings from index 0, and the number of received
        // bytes is returned. A missing endpoint or buffer returns 0 at once.
        if (bluetoothAdapter == null) {
            UsbEndpoint rxe = usbInEndpoint;
            byte[] inBuf = rawSettings;
            if (rxe != null && inBuf != null) {
                // Positions that receive nothing read as 0xFF rather than as bytes left over from
                // an earlier reply.
                for (int i = 0; i < 1200; i++)
                    rawSettings[i] = (byte) 0xFF;
                if (escIndex==2) {
                    // escIndex 2 makes a single read after waiting dataCount / 2 + 30 ms (161 ms
                    // for 263 bytes) and asks for two extra bytes.
                    SystemClock.sleep(dataCount / 2 + 30);
                    int count;
                    try {
                        count = usbConnection.bulkTransfer(rxe, inBuf, 0, dataCount + 2, 500);
                    } catch (Exception e) {
                        return 0;
                    }
                    int received;
                    // A negative count becomes 0 received, and then the shift below only moves the
                    // 0xFF prefill.
                    if (count >= 0)
                        received = 0 + count;
                    else
                        received = 0;
                    // drop the two leading status bytes of this adapter
                    for (int i = 0; i < dataCount; i++)
                        rawSettings[i] = rawSettings[i + 2];
                    // Subtracts the two status bytes, so a 265-byte read reports 263.
                    if (count >= 2)
                        return received - 2;
                    else
                        return received;
                } else {
                    int received = 0;
                    int count;
                    int nTimeout = 0;
                    // Each attempt waits up to 50 ms and an empty one adds 100 ms, so 10 attempts
                    // with no data take about 1.5 s.
                    while (received < dataCount && nTimeout < responseMillis) {
                        try {
                            // Each transfer appends at offset received and asks only for the bytes
                            // still missing, so a reply split over several reads ends up
                            // contiguous.
                            count = usbConnection.bulkTransfer(rxe, inBuf, received, dataCount - received, 50);
                        } catch (Exception e) {
                            return 0;
                        }
                        if (count <= 0)
                            SystemClock.sleep(100);
                        if (count >= 0)
                            received = received + count;
                        // With waitTimeout false, the loop ends at the first empty read after data
                        // ending in 0x30. With true it keeps going until dataCount bytes arrive or
                        // the attempt limit is reached.
                        if (received > 0 && count <= 0) {
                            // The end test looks at the last byte received, the 0x30 that the
                            // bootloader reply checks in this class expect as the final byte.
                            if (rawSettings[received - 1] == 0x30) {
                                if (!waitTimeout)
                                    nTimeout = responseMillis;
                            }
                        }
                        nTimeout++;
                    }
                    return received;
                }
            } else
                return 0;
        }
        else {
            // This branch only waits on bleReceivedCount. It neither clears nor writes
            // rawSettings, so bytes past the new reply are whatever was there before.
            int n = 0;
            int received = 0;
            while (true) {
                if (bleReceivedCount >= dataCount)
                    break;
                if (n >= responseMillis)
                    break;
                // Sleeps 200 ms while nothing new has arrived since the last poll, and 50 ms
                // otherwise.
                if ((bleReceivedCount - received) <= 0)
                    SystemClock.sleep(200);
                else
                    SystemClock.sleep(50);
                // With no data, 10 polls of 200 ms take about 2 s. A poll that saw new bytes
                // sleeps only 50 ms.
                received = bleReceivedCount;
                n += 1;
            }
            return bleReceivedCount;
        }
    }

    /**
     * Sends the 4-byte frame 0x02 0x00 with its CRC low byte first. It waits 3 s on escIndex 2 or
     * 1 s otherwise, and expects 5 bytes ending in 0x30.
     */
    public static boolean sendPassthroughReset() {
        boolean result = true;
        musicBytes[0] = (byte) 0x02;
        musicBytes[1] = (byte) 0x00;
        int crc = crc16Reflected(musicBytes, 0, 2);
        musicBytes[2] = (byte) (crc & 0xFF);
        musicBytes[3] = (byte) ((crc >> 8) & 0xFF);
        int n = sendBuffer(4, 500);
        if (n < 0)
            result = false;
        if (escIndex==2)
            SystemClock.sleep(3000);
        else
            SystemClock.sleep(1000);
        n = readResponse(5, 50, true);
        // The 5-byte reply is checked only for its last byte, with no CRC.
        if ((n != 5) || (rawSettings[4] != 0x30))
            result = false;
        return result;
    }

    /**
     * MSP v1 request: header, payload length, command, payload, and an XOR checksum over length,
     * command and payload. messageLength must fit in one byte, and musicBytes must hold
     * messageLength + 6 bytes. With no payload the checksum equals the command byte, so 0x65 gives
     * 0x65.
     */
    private static boolean sendMspCommand(byte commandType, byte[] messageData, int messageLength) {
        byte mspChecksum;
        // Three fixed header bytes come first, then the payload length at index 3 and the command
        // at index 4.
        musicBytes[0] = (byte)0x24;
        musicBytes[1] = (byte)0x4D;
        musicBytes[2] = (byte)0x3C;
        musicBytes[3] = (byte)messageLength;
        musicBytes[4] = commandType;
        mspChecksum = 0;
        if (messageLength != 0) {
            for (int i = 0; i < messageLength; i++)
                musicBytes[i + 5] = messageData[i];
        }
        // Starting at index 3 leaves the header out of the checksum, the same range the callers
        // use when they check replies.
        for (int i = 3; i < messageLength + 5; i++)
            mspChecksum = (byte)(musicBytes[i] ^ mspChecksum);
        musicBytes[messageLength + 5] = (byte)(mspChecksum & 0xFF);
        boolean result = true;
        // No reply is read here. Each caller reads the length it expects and checks it.
        int n = sendBuffer(messageLength + 6, 100);
        if (n < 0)
            result = false;
        return result;
    }

    /**
     * Sends 0x01 0x00 with its CRC. Expects 5 bytes ending in 0x30.
     */
    private static boolean sendRestartCommand() {
        boolean result = true;
        musicBytes[0] = (byte)0x01;
        musicBytes[1] = (byte)0x00;
        int crc = crc16Reflected(musicBytes, 0, 2);
        musicBytes[2] = (byte)(crc & 0xFF);
        musicBytes[3] = (byte)((crc >> 8) & 0xFF);
        int n = sendBuffer(4,500);
        if (n < 0) {
            result = false;
        }
        n = readResponse(5, 10, true);
        // Only the length and the final 0x30 are checked, and the bytes before it are ignored.
        if ((n != 5) || (rawSettings[4] != 0x30)) {
            result = false;
        }
        return result;
    }

    /**
     * Only sends the request; the caller reads the reply of dataBytes + 7 bytes. A value of 256
     * goes out as 0.
     */
    private static boolean sendReadCommand(int dataBytes) {
        boolean result = true;
        musicBytes[0] = (byte) 0x03;
        // 0x100 is 256, which does not fit in the count byte, so 0 stands for it and counts from 1
        // to 256 can be requested.
        if (dataBytes == 0x100)
            musicBytes[1] = (byte) 0x00;
        else
            musicBytes[1] = (byte) dataBytes;
        int crc = crc16Reflected(musicBytes, 0, 2);
        musicBytes[2] = (byte) (crc & 0xFF);
        musicBytes[3] = (byte) ((crc >> 8) & 0xFF);
        int n = sendBuffer(4, 500);
        if (n < 0)
            result = false;
        return result;
    }

    /**
     * Only the low 16 bits of the address are sent. Expects exactly 7 bytes back, the last one
     * 0x30.
     */
    public static boolean sendSetAddress(int beginningAddress) {
        boolean result = true;
        musicBytes[0] = (byte) 0xFF;
        musicBytes[1] = (byte) 0x00;
        // The address goes high byte first, while the CRC after it goes low byte first, as in
        // every bootloader frame.
        musicBytes[2] = (byte) ((beginningAddress >> 8) & 0xFF);
        musicBytes[3] = (byte) (beginningAddress & 0xFF);
        int crc = crc16Reflected(musicBytes, 0, 4);
        musicBytes[4] = (byte) (crc & 0xFF);
        musicBytes[5] = (byte) ((crc >> 8) & 0xFF);
        int n = sendBuffer(6,500);
        if (n < 0)
            result = false;
        n = readResponse(7, 10, true);
        // The 7-byte reply is checked for length and final byte only, not for a CRC.
        if ((n != 7) || (rawSettings[6] != 0x30))
            result = false;
        return result;
    }

    /**
     * Frame: 0xFE 0x00, count high and low, header CRC, data, then a CRC over the data alone. That
     * makes dataCount + 8 bytes in all, 264 for 256. The reply must end in 0x30.
     */
    private static boolean sendWriteData(byte[] dataBytes, int dataCount) {
        boolean result = true;
        musicBytes[0] = (byte) 0xFE;
        musicBytes[1] = (byte) 0x00;
        // The count goes out as 16 bits, high byte first, so unlike sendReadCommand it needs no
        // special case for 256.
        musicBytes[2] = (byte) ((dataCount >> 8) & 0xFF);
        musicBytes[3] = (byte) (dataCount & 0xFF);
        int crc = crc16Reflected(musicBytes, 0, 4);
        musicBytes[4] = (byte) (crc & 0xFF);
        musicBytes[5] = (byte) ((crc >> 8) & 0xFF);
        for (int i = 0; i < dataCount; i++)
            musicBytes[i + 6] = dataBytes[i];
        // The data CRC is taken over dataBytes directly. The copy in musicBytes holds the same
        // bytes, so the result is the same.
        crc = crc16Reflected(dataBytes, 0, dataCount);
        musicBytes[dataCount + 6 + 0] = (byte) (crc & 0xFF);
        musicBytes[dataCount + 6 + 1] = (byte) ((crc >> 8) & 0xFF);
        // On Bluetooth, the 264-byte frame for a full page goes out as 9 chunks, 8 of 32 bytes and
        // one of 8.
        int n = sendBuffer(dataCount + 8, 500);
        if (n < 0)
            result = false;
        // escIndex 2 reads until the attempt limit. Other adapters stop once data ending in 0x30
        // has arrived.
        if (escIndex==2)
            n = readResponse(dataCount + 9, 10, true);
        else
            n = readResponse(dataCount + 9, 10, false);
        // Only the last received byte is checked, whatever the count, and n < 1 guards the index.
        if ((n < 1) || (rawSettings[n - 1] != 0x30))
            result = false;
        return result;
    }

    /**
     * Sends 0x04 0x00 with its CRC. Expects 5 bytes ending in 0x30.
     */
    private static boolean sendResetCommand() {
        boolean result = true;
        musicBytes[0] = (byte) 0x04;
        musicBytes[1] = (byte) 0x00;
        int crc = crc16Reflected(musicBytes, 0, 2);
        musicBytes[2] = (byte) (crc & 0xFF);
        musicBytes[3] = (byte) ((crc >> 8) & 0xFF);
        int n = sendBuffer(4,500);
        if (n < 0)
            result = false;
        n = readResponse(5, 10, true);
        if ((n != 5) || (rawSettings[4] != 0x30))
            result = false;
        return result;
    }

    /**
     * Sets the five per-ESC addresses for a device type, and unknown types leave them unchanged.
     * The blocks run in order, so type 54 first takes the first block and then the later block
     * replaces its serialNumberAddresses with 63464. That block must stay after the first one.
     */
    private static void applyEscAddresses(int deviceType, int index) {
        // Each block writes all five arrays at the same index, so a slot never mixes addresses
        // from two types.
        if (deviceType == 31 || deviceType == 51 || deviceType == 52 || deviceType == 53 || deviceType == 54 || deviceType == 47) {
            versionAddresses[index] = 8192;
            settingsAddresses[index] = 31744;
            telemetryAddresses[index] = 60160;
            activationAddresses[index] = 32768;
            serialNumberAddresses[index] = 63404;
        }
        if (deviceType == 43 || deviceType == 71) {
            versionAddresses[index] = 8192;
            settingsAddresses[index] = 63488;
            telemetryAddresses[index] = 64000;
            activationAddresses[index] = 65280;
            serialNumberAddresses[index] = 64912;
        }
        if (deviceType == 54) {
            versionAddresses[index] = 8192;
            settingsAddresses[index] = 31744;
            telemetryAddresses[index] = 60160;
            activationAddresses[index] = 32768;
            serialNumberAddresses[index] = 63464;
        }
        // Type 15 takes the same addresses as 43 and 71 except serialNumberAddresses, which is
        // 65000 instead of 64912.
        if (deviceType == 15) {
            versionAddresses[index] = 8192;
            settingsAddresses[index] = 63488;
            telemetryAddresses[index] = 64000;
            activationAddresses[index] = 65280;
            serialNumberAddresses[index] = 65000;
        }
    }

    /**
     * Reads ESC 0's settings page and two 16-byte blocks over the bootloader link. Each buffer is
     * prefilled with 0xFF and stays that way when its read fails, and after the first failure
     * later commands are skipped.
     */
    public static boolean readEscMemory(boolean resetEsc, boolean sendStopCmd) {
        boolean result = true;
        if (resetEsc) {
            // With resetEsc false, no handshake is made, and slot 0 uses whatever addresses the
            // last handshake or identity read set.
            result = initBootloader();
        }
        for (int i = 0; i < 256; i++)
            escFlashImage[0][i] = (byte) 0xFF;
        // Eight 32-byte chunks are read for escIndex 2 and 3, the same loop as in the verify phase
        // of verifyEscImage.
        if (escIndex==2 || escIndex==3) {
            for (int i = 0; i < 256; i += 32) {
                if (result)
                    result = sendSetAddress(settingsAddresses[0] + i * 3 / 4);
                if (result)
                    result = sendReadCommand(32);
                SystemClock.sleep(50);
                int n = readResponse(39,10,true);
                int crc = crc16Reflected(rawSettings, 4, 34);
                if (!result || n != 39 || rawSettings[38] != 0x30 || crc != 0) {
                    result = false;
                }
                if (result) {
                    for (int q = 0; q < 32; q++)
                        escFlashImage[0][i + q] = rawSettings[q + 4];
                }
            }
        } else {
            if (result)
                result = sendSetAddress(settingsAddresses[0]);
            if (result)
                result = sendReadCommand(256);
            SystemClock.sleep(400);
            int n = readResponse(263, 10, true);
            int crc = crc16Reflected(rawSettings, 4, 258);
            if (!result || n != 263 || rawSettings[262] != 0x30 || crc != 0) {
                result = false;
            }
            if (result) {
                for (int i = 0; i < 256; i++)
                    escFlashImage[0][i] = rawSettings[i + 4];
            }
        }
        if (result)
            result = sendSetAddress(telemetryAddresses[0]);
        for (int i = 0; i < 16; i++)
            escTelemetry[0][i] = (byte) 0xFF;
        if (result) {
            result = sendReadCommand(16);
        }
        SystemClock.sleep(50);
        // Expects 4 + 16 + 2 + 1 = 23 bytes, with the CRC checked over the 18 bytes from index 4.
        int n = readResponse(23,10,true);
        int crc = crc16Reflected(rawSettings, 4, 18);
        if (!result || n != 23 || rawSettings[22] != 0x30 || crc != 0) {
            result = false;
        }
        if (result) {
            for (int i = 0; i < 16; i++)
                escTelemetry[0][i] = rawSettings[i + 4];
        }
        if (result)
            result = sendSetAddress(serialNumberAddresses[0]);
        for (int i = 0; i < 16; i++)
            escSerialNumbers[0][i] = (byte) 0xFF;
        if (result) {
            result = sendReadCommand(16);
        }
        SystemClock.sleep(50);
        n = readResponse(23,10,true);
        crc = crc16Reflected(rawSettings, 4, 18);
        if (!result || n != 23 || rawSettings[22] != 0x30 || crc != 0) {
            result = false;
        }
        if (result) {
            for (int i = 0; i < 16; i++)
                escSerialNumbers[0][i] = rawSettings[i + 4];
        }
        if (sendStopCmd) {
            sendNullFrame();
        }
        return result;
    }

   /**
    * Accepts the code letters 'e' through 'k'.
    */
   private static boolean isValidEscCode(byte charCode) {
       // A byte compared with a char literal is widened to int, so a letter byte matches directly.
       if (charCode == 'e' || charCode == 'f' || charCode == 'g'
               || charCode == 'h' || charCode == 'i' || charCode == 'j' || charCode == 'k')
           return true;
       else
           return false;
   }

   /**
    * These are the types applyEscAddresses handles, written in hex: 0x1F is 31, 0x36 is 54, 0x47 is
    * 71. All values are below 0x80, so a sign-extended byte matches them directly.
    */
   private static boolean isKnownEscType(int deviceType) {
       // 0x33 to 0x35 are 51 to 53, 0x2B is 43, 0x0F is 15 and 0x2F is 47, matching the types in
       // applyEscAddresses.
       if (deviceType == 0x1F || deviceType == 0x33 || deviceType == 0x34 || deviceType == 0x35 || deviceType == 0x36
       || deviceType == 0x2B || deviceType == 0x47 || deviceType == 0x0F || deviceType == 0x2F) return true;
       else return false;
   }
}
