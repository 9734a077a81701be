/*
 * Programs electronic speed controllers (ESCs) over USB or Bluetooth Low Energy, either one ESC
 * attached directly through a bootloader protocol or up to four ESCs behind a flight controller
 * reached over MSP and its 4-way interface. Exchanges follow one pattern: a frame is built in the
 * shared transmitBuffer, sent with sendBuffer, and the reply is gathered into receiveBuffer by
 * setLedEnabled. The reply is then checked by its length, a status or '0' byte, and a CRC or XOR
 * checksum. connectToEsc chooses the route and sets multiEscMode; initBootloader or
 * readSelectedEscSettings fills the per-slot ids, types and flash addresses that later reads and
 * writes use. All buffers and counters are static and shared, so calls must not overlap, and each
 * reply must be read before the next exchange overwrites it.
 */
package org.solbeto.SolbeTo_32;

import android.os.SystemClock;

import java.util.Random;

/**
 * Every member is static and works on buffers, USB handles, Bluetooth objects and per-slot arrays
 * reached through MainActivity. The class itself keeps no instance state.
 */
public class EscProgrammer extends MainActivity {

    /**
     * Sets the flash addresses used for the ESC in the given slot, based on its ESC id.
     *
     * @param escId   ESC id reported by the ESC.
     * @param escSlot 0-based ESC slot to configure.
     */
    private static void applyEscPreset(int escId, int escSlot) {
        // Ids not listed in either group leave all five addresses of the slot unchanged. This id
        // list must stay in step with isSupportedEscId, which accepts exactly these six ids.
        if ((escId == 31) || (escId == 51) || (escId == 52) || (escId == 53)) {
            // keyOffsets gives the start of the settings area used by every settings read and
            // write below. infoAddresses and tailAddresses give the 16-byte info and tail blocks,
            // and baseAddresses is the address that clearSelectedEscs works on.
            baseAddresses[escSlot] = 8192;
            keyOffsets[escSlot] = 31744;
            infoAddresses[escSlot] = 60160;
            extraAddresses[escSlot] = 32768;
            tailAddresses[escSlot] = 63404;
        }
        if ((escId == 43) || (escId == 71)) {
            baseAddresses[escSlot] = 8192;
            keyOffsets[escSlot] = 63488;
            infoAddresses[escSlot] = 64000;
            extraAddresses[escSlot] = 65280;
            tailAddresses[escSlot] = 64912;
        }
    }

    /**
     * Computes the standard CRC-16/IBM-ARC checksum over the given byte range.
     */
    private static int crc16Arc(byte[] data, int offset, int length) {
        // This is the reflected form. The polynomial 0xA001 is 0x8005 bit-reversed, each byte
        // enters at the low end, and the register shifts right. Example: the single byte 0x01
        // gives 0x0001, and each of the eight shifts then finds the low bit set, ending at 0xC0C1.
        int crc = 0x0000;
        int polynomial = 0xA001;
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF turns a negative Java byte such as (byte) 0xFE, which is -2, into
            // 254 before it is mixed in. Without the mask, the sign bits would spread into the
            // upper bits of the register.
            int b = data[offset + i] & 0xFF;
            crc ^= b;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) == 1) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        // The result never exceeds 16 bits, because the register starts at 0 and only shifts right
        // or XORs with 0xA001. Callers store it low byte first.
        return crc;
    }

    /**
     * Drains all pending bytes from the USB input endpoint.
     * Does nothing over Bluetooth.
     */
    private static void drainInput() {
        // Bluetooth is tested first, so whenever bluetoothAdapter is set the USB endpoint is never
        // touched, even if it is also set.
        if ((bluetoothAdapter != null) || (usbInEndpoint == null) || (receiveBuffer == null)) {
            return;
        }
        try {
            if (adapterType == 2) {
                // This adapter always delivers two status bytes, so stop once only those arrive
                int received = 3;
                // Starting at 3 makes the loop read at least once. It ends on the first read of 2
                // bytes or fewer, including a negative failure or timeout value.
                while (received > 2) {
                    received = usbConnection.bulkTransfer(usbInEndpoint, receiveBuffer, 5, 10);
                }
            } else {
                int received = 0;
                while (received >= 0) {
                    // bulkTransfer returns a negative value on failure or timeout, so this loop
                    // keeps reading 5-byte pieces with a 10 ms timeout until a read comes back
                    // negative. A read of 0 bytes keeps the loop going.
                    received = usbConnection.bulkTransfer(usbInEndpoint, receiveBuffer, 5, 10);
                }
            }
        } catch (Exception e) {
            // Drain errors are silently ignored.
        }
    }

    /**
     * Reads and discards up to 100 pending bytes from the USB input endpoint.
     * Does nothing over Bluetooth.
     */
    private static void flushResponse() {
        if ((bluetoothAdapter != null) || (usbInEndpoint == null) || (receiveBuffer == null)) {
            return;
        }
        try {
            // Does one read of up to 100 bytes with a 500 ms timeout. Callers use it after an MSP
            // reply longer than requested, so the leftover bytes do not start the next reply.
            // Anything beyond 100 bytes stays queued.
            usbConnection.bulkTransfer(usbInEndpoint, receiveBuffer, 100, 500);
        } catch (Exception e) {
            // Drain errors are silently ignored.
        }
    }

    /**
     * Reads up to {@code expected} bytes from the ESC into the receive buffer.
     *
     * @param expected        The number of bytes wanted.
     * @param maxBusycount    The maximum number of wait cycles.
     * @param waitFullTimeout If false, the USB read stops as soon as the received data ends with '0' and no more bytes arrive.
     * @return The number of bytes received, or 0 on error.
     */
    private static int setLedEnabled(int expected, int maxBusycount, boolean waitFullTimeout) {

        // Bluetooth takes priority here, as in sendBuffer. The returned count can exceed expected
        // if more bytes came in during the last sleep.
        if (bluetoothAdapter != null) {
            // Bluetooth: bytes arrive through the GATT callback, which counts them in bleReceivedCount
            int received = 0;
            int busyCount = 0;
            // bleReceivedCount is updated by the callback, and this loop only polls it. It sleeps 200
            // ms when nothing new arrived since the last check and 50 ms while bytes are still
            // coming, so 10 cycles wait at most about 2 s.
            while ((bleReceivedCount < expected) && (busyCount < maxBusycount)) {
                if (bleReceivedCount - received <= 0) {
                    SystemClock.sleep(200);
                } else {
                    SystemClock.sleep(50);
                }
                received = bleReceivedCount;
                busyCount = busyCount + 1;
            }
            // Unlike the USB path, this path does not fill receiveBuffer with 0xFF first.
            return bleReceivedCount;
        }

        /*
           =================================================================================
           Universal Serial Bus (USB) protocol section
        */
        if ((usbInEndpoint == null) || (receiveBuffer == null)) {
            // Returning 0 makes every caller treat the exchange as failed, because each caller
            // checks for a positive or an exact count.
            return 0;
        }

        // Clear the reply buffer so that stale bytes cannot be mistaken for a response.
        for (int i = 0; i < 1200; i++) {
            // receiveBuffer must hold at least 1200 bytes. The marker search in initBootloader scans the
            // same range.
            receiveBuffer[i] = (byte) 0xFF;
        }

        int received = 0;
        // Adapter type 2 is read in one transfer after a wait sized to the request, expected / 2 +
        // 30 ms. So 263 bytes wait 161 ms and 9 bytes wait 34 ms.
        if (adapterType == 2) {
            SystemClock.sleep(expected / 2 + 30);
            int bytesRead;
            try {
                // Asks for two bytes more than expected to cover the two leading status bytes, so
                // receiveBuffer must hold expected + 2 bytes.
                bytesRead = usbConnection.bulkTransfer(usbInEndpoint, receiveBuffer, 0, expected + 2, 500);
            } catch (Exception e) {
                return 0;
            }
            if (bytesRead >= 0) {
                received = bytesRead;
            } else {
                received = 0;
            }
            // Strip the two status bytes in front of the data
            for (int i = 0; i < expected; i++) {
                // The shift runs over all expected bytes even when fewer arrived. The unfilled
                // tail then copies the 0xFF fill from above.
                receiveBuffer[i] = receiveBuffer[i + 2];
            }
            // The two status bytes are subtracted only when at least two arrived, so a 0- or
            // 1-byte read is reported as 0 or 1 unchanged.
            if (bytesRead >= 2) {
                received = received - 2;
            }
        } else {
            // Other adapters read in pieces. Each transfer appends at offset received, asks only
            // for the bytes still missing and waits at most 50 ms. Each pass counts one cycle, so
            // maxBusycount 10 allows at most 10 transfers.
            int busyCount = 0;
            while ((received < expected) && (busyCount < maxBusycount)) {
                int bytesReceived;
                try {
                    bytesReceived = usbConnection.bulkTransfer(usbInEndpoint, receiveBuffer, received, expected - received, 50);
                } catch (Exception e) {
                    return 0;
                }
                if (bytesReceived <= 0) {
                    // Sleeps 100 ms only when a transfer brought nothing, so a cycle with no data
                    // lasts up to about 150 ms.
                    SystemClock.sleep(100);
                }
                // A negative failure value is not added, so received never goes down.
                if (bytesReceived >= 0) {
                    received = received + bytesReceived;
                }
                // With waitFullTimeout false, a stalled read whose last byte is '0' ends at once
                // instead of using up the remaining cycles. Only sendWriteBlock passes false, and
                // only for adapters other than type 2.
                if ((received > 0) && (bytesReceived <= 0) && (receiveBuffer[received - 1] == (byte) '0') && (!waitFullTimeout)) {
                    // The reply ended with an ACK and nothing more arrived
                    busyCount = maxBusycount;
                }
                busyCount = busyCount + 1;
            }
        }
        return received;
    }

    /**
     * Sends {@code toSend} bytes from {@code transmitBuffer} to the ESC.
     * Over Bluetooth the data is written in pieces of at most 32 bytes.
     *
     * @param toSend Number of bytes to send.
     * @param hang   USB timeout in milliseconds, or the number of 10 ms wait cycles over Bluetooth.
     * @return The number of bytes sent, or -1 on error.
     */
    private static int sendBuffer(int toSend, int hang) {

        if (bluetoothAdapter != null) {
            /*
               ==================================================================================
               Bluetooth Low Energy (BLE) protocol section
               ==================================================================================
            */
            boolean characteristicFinished = true;
            // Over Bluetooth, each loop pass copies the next piece of at most 32 bytes into a new
            // array, sets it as the characteristic value and writes it. For example, 70 bytes go
            // out as 32, 32 and 6.
            int sentBytes = 0;
            while ((toSend - sentBytes) > 0) {
                if ((toSend - sentBytes) > 32) {
                    byte[] temporaryBuffer = new byte[32];
                    for (int i = 0; i < 32; i++) {
                        temporaryBuffer[i] = (byte) transmitBuffer[i + sentBytes];
                    }
                    sentBytes = sentBytes + 32;
                    try {
                        characteristicFinished = bleCharacteristic.setValue(temporaryBuffer);
                    } catch (Exception e) {
                        // Catch exceptions and return no success
                        return -1;
                    }
                } else {
                    byte[] temporaryBuffer = new byte[toSend - sentBytes];
                    for (int i = 0; i < (toSend - sentBytes); i++) {
                        temporaryBuffer[i] = (byte) transmitBuffer[i + sentBytes];
                    }
                    try {
                        characteristicFinished = bleCharacteristic.setValue(temporaryBuffer);
                        sentBytes = toSend;
                    } catch (Exception e) {
                        // Catch exceptions and return no success
                        return -1;
                    }
                }

                if (characteristicFinished) {
                    // bleReceivedCount counts the bytes received, so it is reset before every write
                    // and setLedEnabled then counts only the reply that follows.
                    bleReceivedCount = 0;
                    bluetoothBusy = true;
                    try {
                        characteristicFinished = bluetoothGatt.writeCharacteristic(bleCharacteristic);
                    } catch (Exception e) {
                        // Catch exceptions and return no success
                        return -1;
                    }
                    SystemClock.sleep(10);
                    int counter = 0;
                    // After each write the loop waits in 10 ms steps for bluetoothBusy to turn
                    // false; with hang 100 that is about 1 s plus the first 10 ms. Reaching
                    // exactly hang cycles is treated as a timeout and returns -1, so a hang of 0
                    // returns -1 after any write.
                    while (bluetoothBusy && (counter < hang)) {
                        SystemClock.sleep(10);
                        counter = counter + 1;
                    }
                    if (counter == hang) {
                        return -1;
                    }
                }
            }
            // Returns toSend only when setValue and the write both reported true for the last
            // piece; otherwise returns -1.
            if (characteristicFinished) {
                return toSend;
            } else {
                return -1;
            }
        }

        /*
         * =================================================================================
         * Universal Serial Bus (USB) protocol section
         */
        if ((usbOutEndpoint == null) || (transmitBuffer == null)) {
            return -1;
        }
        try {
            int bytesSent = usbConnection.bulkTransfer(usbOutEndpoint, transmitBuffer, toSend, hang);
            return bytesSent;
        } catch (Exception e) {
            // Catch exceptions and return no success
            return -1;
        }

    }

    /**
     * Drains the input and sends ten zero bytes to the ESC.
     * Successful if the bytes could be sent.
     */
    public static boolean sendNullFrame() {
        // Drains first, so bytes left from earlier exchanges are discarded before the frame goes
        // out.
        drainInput();
        for (int i = 0; i < 10; i++) {
            transmitBuffer[i] = (byte) 0;
        }
        // No reply is read. The 500 is the USB timeout in milliseconds, or 500 waits of 10 ms over
        // Bluetooth.
        return sendBuffer(10, 500) >= 0;
    }

    /**
     * Sends the "SolbeTo" connect sequence to a directly attached ESC, searches the reply for the
     * "SolbeTo" marker and reads the ESC type and id that follow it.
     *
     * @return {@code true} if the marker and a supported ESC were found.
     */
    public static boolean initBootloader() {
        SystemClock.sleep(800);
        boolean success = false;
        // The connect frame is 18 bytes: nine zero bytes, 13, the six bytes "SolbeT", then their
        // CRC, 78 and 75.
        for (int i = 0; i < 9; i++) {
            transmitBuffer[i] = (byte) 0;
        }
        transmitBuffer[9] = (byte) 13;
        byte[] bytes = "SolbeTo".getBytes();
        // The copy writes indices 10 to 16, so it must come before the writes at 16 and 17.
        System.arraycopy(bytes, 0, transmitBuffer, 10, bytes.length);
        transmitBuffer[16] = (byte) 78;
        transmitBuffer[17] = (byte) 75;
        // Input is drained before sending, so the marker search below sees only bytes that arrive
        // after this frame.
        drainInput();
        boolean sent = sendBuffer(18, 500) >= 0;
        boolean valid = true;
        SystemClock.sleep(100);
        // Asks for 27 bytes with waitFullTimeout true, so the read runs until 27 bytes arrive or
        // 10 cycles pass. A shorter reply still goes to the marker search as long as at least one
        // byte came in.
        int receivedCount = setLedEnabled(27, 10, true);
        if (receivedCount > 0) {
            boolean present = false;
            int position;
            // Tries start positions 0 to 1199 against eight fixed byte values, testing the first
            // seven together and the eighth separately. The !present condition stops the loop at
            // the first full match.
            for (position = 0; (!present) && (position < 1200); position++) {
                if ((receiveBuffer[position] == 83) && (receiveBuffer[position + 1] == 111) && (receiveBuffer[position + 2] == 108)
                        && (receiveBuffer[position + 3] == 98) && (receiveBuffer[position + 4] == 101)
                        && (receiveBuffer[position + 5] == 84) && (receiveBuffer[position + 6] == 78)) {
                    if (receiveBuffer[position + 7] == 75) {
                        // Adding 7 here, plus the loop's own position++ that still runs
                        // afterwards, moves position 8 bytes past the start of the match.
                        position = position + 7;
                        present = true;
                    }
                }
            }
            // position now points at the first byte after the marker
            if (present && (receiveBuffer[position] == 52) && (receiveBuffer[position + 1] == 55) && (receiveBuffer[position + 2] == 49)) {
                if (isSupportedEscId(receiveBuffer[position + 4])) {
                    if (isEscTypeChar(receiveBuffer[position + 3])) {
                        // Only slot 0 is filled on this path. applyEscPreset runs only after both
                        // checks pass, so a rejected reply leaves the slot's addresses as they
                        // were.
                        escTypes[0] = (char) receiveBuffer[position + 3];
                        escIds[0] = receiveBuffer[position + 4];
                        applyEscPreset(escIds[0], 0);
                    } else {
                        valid = false;
                    }
                } else {
                    valid = false;
                }
            } else {
                valid = false;
            }
            // success takes the send result only when the reply checked out. No marker, a wrong
            // tail after the marker, or no bytes at all returns false.
            if (present && valid) {
                success = sent;
            }
        }
        return success;
    }

    /**
     * Sends command 0x02 to the ESC and waits for its '0' acknowledgement.
     *
     * @return true on success.
     */
    public static boolean sendPassthroughReset() {
        // The frame is the command byte, a zero byte, then the CRC-16/ARC of those two bytes, low
        // byte first.
        transmitBuffer[0] = (byte) 2;
        transmitBuffer[1] = (byte) 0;
        int crc = EscProgrammer.crc16Arc(transmitBuffer, 0, 2);
        transmitBuffer[2] = (byte) (crc & 255);
        transmitBuffer[3] = (byte) ((crc >> 8) & 255);
        boolean successReq = (sendBuffer(4, 500) >= 0);
        // Waits 3 s for adapter type 2 and 1 s otherwise before reading, then allows up to 50 read
        // cycles instead of the usual 10.
        if (adapterType == 2) {
            SystemClock.sleep(3000);
        } else {
            SystemClock.sleep(1000);
        }
        // The expected 5 bytes are one more than the 4 sent. Only the fifth byte, the '0', is
        // inspected, so any first four bytes pass.
        int receivedCount = setLedEnabled(5, 50, true);
        if ((receivedCount == 5) &&
                (receiveBuffer[4] == (byte) '0')) {
            // Reply parsed successfully
        } else {
            successReq = false;
        }
        return successReq;
    }

    /**
     * Sends command 0xFF with a 16-bit big-endian address and waits for the '0' acknowledgement.
     *
     * @return true on success, false on failure.
     */
    public static boolean sendSetAddress(int address) {
        transmitBuffer[0] = (byte) 255;
        transmitBuffer[1] = (byte) 0;
        // The address goes high byte first, unlike the CRC, which goes low byte first. For
        // example, 31744 (0x7C00) is sent as 124, 0.
        transmitBuffer[2] = (byte) ((address >> 8) & 255);
        transmitBuffer[3] = (byte) (address & 255);
        int crc = EscProgrammer.crc16Arc(transmitBuffer, 0, 4);
        transmitBuffer[4] = (byte) (crc & 255);
        transmitBuffer[5] = (byte) ((crc >> 8) & 255);
        boolean successReq = (sendBuffer(6, 500) >= 0);
        // A 7-byte reply to the 6-byte frame with '0' as its last byte counts as success. There is
        // no pause before the read, unlike the restart and reset commands.
        int receivedCount = setLedEnabled(7, 10, true);
        if ((receivedCount == 7) &&
                (receiveBuffer[6] == (byte) '0')) {
            // Reply parsed successfully
        } else {
            successReq = false;
        }
        return successReq;
    }

    /**
     * Sends command 0x01 to the ESC and waits for its '0' acknowledgement.
     */
    private static boolean sendRestartCommand() {
        transmitBuffer[0] = (byte) 1;
        transmitBuffer[1] = (byte) 0;
        int crc = EscProgrammer.crc16Arc(transmitBuffer, 0, 2);
        transmitBuffer[2] = (byte) (crc & 255);
        transmitBuffer[3] = (byte) ((crc >> 8) & 255);
        boolean successReq = (sendBuffer(4, 500) >= 0);
        // A 30 ms pause comes before the read; the 5-byte reply must end in '0'.
        SystemClock.sleep(30);
        int receivedCount = setLedEnabled(5, 10, true);
        if ((receivedCount == 5) &&
                (receiveBuffer[4] == (byte) '0')) {
            // Reply parsed successfully
        } else {
            successReq = false;
        }
        return successReq;
    }

    /**
     * Sends command 0x04 to the ESC and waits for its '0' acknowledgement.
     */
    private static boolean sendResetCommand() {
        transmitBuffer[0] = (byte) 4;
        transmitBuffer[1] = (byte) 0;
        int crc = EscProgrammer.crc16Arc(transmitBuffer, 0, 2);
        transmitBuffer[2] = (byte) (crc & 255);
        transmitBuffer[3] = (byte) ((crc >> 8) & 255);
        boolean successReq = (sendBuffer(4, 500) >= 0);
        // This is the same exchange as sendRestartCommand with command byte 4. writePageAndExit
        // ends with this command, and writePageAndRestart ends with command 1.
        SystemClock.sleep(30);
        int receivedCount = setLedEnabled(5, 10, true);
        if ((receivedCount == 5) &&
                (receiveBuffer[4] == (byte) '0')) {
            // Reply parsed successfully
        } else {
            successReq = false;
        }
        return successReq;
    }

    /**
     * Sends command 0x03 with the number of bytes to read (256 is sent as 0).
     * The reply is not read here.
     */
    private static boolean sendReadCommand(int value) {
        transmitBuffer[0] = (byte) 3;
        // A count of 256 goes out as 0, which is also the low byte of 256, so counts 1 to 256 each
        // fit in one byte.
        if (value == 256) {
            transmitBuffer[1] = (byte) 0;
        } else {
            transmitBuffer[1] = (byte) value;
        }
        int crc = EscProgrammer.crc16Arc(transmitBuffer, 0, 2);
        transmitBuffer[2] = (byte) (crc & 255);
        transmitBuffer[3] = (byte) ((crc >> 8) & 255);
        // The reply, count + 7 bytes, is left for the caller to read with its own wait: 263 bytes
        // for 256, 39 for 32, 23 for 16.
        boolean successReq = (sendBuffer(4, 500) >= 0);
        return successReq;
    }

    /**
     * Sends command 0xFE with the byte count, followed by {@code count} data bytes and their
     * CRC, then waits for the '0' acknowledgement.
     * <pre>
     *   [ 254, 0, count(hi), count(lo), crc(lo), crc(hi), data..., dataCrc(lo), dataCrc(hi) ]
     * </pre>
     *
     * @return {@code true} if the ESC acknowledged the data.
     */
    private static boolean sendWriteBlock(byte[] values, int count) {
        transmitBuffer[0] = (byte) 254;
        transmitBuffer[1] = (byte) 0;
        transmitBuffer[2] = (byte) ((count >> 8) & 255);
        transmitBuffer[3] = (byte) (count & 255);
        // The header CRC covers only the first four bytes. The data gets a separate CRC, computed
        // over values rather than over transmitBuffer.
        int crc = EscProgrammer.crc16Arc(transmitBuffer, 0, 4);
        transmitBuffer[4] = (byte) (crc & 255);
        transmitBuffer[5] = (byte) ((crc >> 8) & 255);
        // transmitBuffer must hold count + 8 bytes and values at least count bytes; for count 256,
        // 264 bytes are sent.
        for (int i = 0; i < count; i++) {
            transmitBuffer[i + 6] = (byte) values[i];
        }
        crc = EscProgrammer.crc16Arc(values, 0, count);
        transmitBuffer[count + 6] = (byte) (crc & 255);
        transmitBuffer[count + 7] = (byte) ((crc >> 8) & 255);
        boolean successReq = (sendBuffer(count + 8, 500) >= 0);
        int receivedCount = 0;
        // The reply is expected to be count + 9 bytes, for example 265 for 256, but success needs
        // only at least one byte with '0' as the last byte received. Adapter type 2 waits for the
        // full read; other adapters may stop early once a trailing '0' arrives and the line goes
        // quiet.
        if (adapterType == 2) {
            receivedCount = setLedEnabled((count + 9), 10, true);
        } else {
            receivedCount = setLedEnabled((count + 9), 10, false);
        }
        if ((receivedCount >= 1) &&
                (receiveBuffer[receivedCount - 1] == (byte) '0')) {
            // Reply parsed successfully
        } else {
            successReq = false;
        }
        return successReq;
    }

    /**
     * Reads the settings, the info block and the tail block of a directly attached ESC.
     *
     * @param connect    If true, connect with {@link #initBootloader()} first.
     * @param disconnect If true, call {@link #sendNullFrame()} at the end.
     * @return true if all blocks were read.
     */
    public static boolean readEscSettings(boolean connect, boolean disconnect) {
        boolean success;
        if (connect) {
            success = initBootloader();
        } else {
            success = true;
        }
        boolean result = false;
        // Filling with -1 first means a failed read leaves rawSettings[0] at -1 rather than at
        // stale data. The info and tail blocks below are pre-filled the same way.
        for (int i = 0; i < 256; i++) {
            rawSettings[0][i] = -1;
        }
        // Adapter types 2 and 3 read the settings in eight 32-byte chunks; all other adapters read
        // all 256 bytes in one request.
        if ((adapterType != 2) && (adapterType != 3)) {
            if (success) {
                success = sendSetAddress(keyOffsets[0]);
            }
            // When an earlier step failed, the read command is not sent, but the sleep and read
            // below still run. readSent is then false, so success ends false.
            boolean readSent = success ? sendReadCommand(256) : success;
            SystemClock.sleep(400);
            // 263 bytes are 4 leading bytes, 256 data bytes, 2 CRC bytes and the '0' at index 262.
            // The CRC check covers indices 4 to 261.
            int receivedCount = setLedEnabled(263, 10, true);
            // The CRC over data plus its checksum is zero when the data is intact
            int crc = crc16Arc(receiveBuffer, 4, 258);
            if (readSent && (receivedCount == 263) && (receiveBuffer[262] == (byte) '0') && (crc == 0)) {
                for (int i = 0; i < 256; i++) {
                    rawSettings[0][i] = receiveBuffer[i + 4];
                }
                success = true;
            } else {
                success = false;
            }
        } else {
            // Read in 32-byte chunks
            for (int chunk = 0; chunk < 256; chunk = chunk + 32) {
                if (success) {
                    success = sendSetAddress(keyOffsets[0] + chunk * 3 / 4);
                }
                if (success) {
                    success = sendReadCommand(32);
                }
                SystemClock.sleep(50);
                // 39 bytes are 4 leading bytes, 32 data bytes, 2 CRC bytes and the '0' at index
                // 38.
                int receivedCount = setLedEnabled(39, 10, true);
                int crc = crc16Arc(receiveBuffer, 4, 34);
                // A failed chunk sets success false, and every later chunk then skips its address
                // and read commands. The rest of rawSettings[0] stays at -1.
                if (success && (receivedCount == 39) && (receiveBuffer[38] == (byte) '0') && (crc == 0)) {
                    for (int i = 0; i < 32; i++) {
                        rawSettings[0][chunk + i] = receiveBuffer[i + 4];
                    }
                    success = true;
                } else {
                    success = false;
                }
            }
        }
        // The info block is requested only if the settings read succeeded. Its reply is 23 bytes:
        // 4 + 16 + 2 + 1.
        if (success) {
            success = sendSetAddress(infoAddresses[0]);
        }
        for (int i = 0; i < 16; i++) {
            infoBlocks[0][i] = -1;
        }
        boolean infoSent = success ? sendReadCommand(16) : success;
        SystemClock.sleep(50);
        int infoCount = setLedEnabled(23, 10, true);
        int infoCrc = crc16Arc(receiveBuffer, 4, 18);
        boolean infoRead;
        if (infoSent && (infoCount == 23) && (receiveBuffer[22] == (byte) '0') && (infoCrc == 0)) {
            for (int i = 0; i < 16; i++) {
                infoBlocks[0][i] = receiveBuffer[i + 4];
            }
            infoRead = true;
        } else {
            infoRead = false;
        }
        // The tail read in turn needs a good info read, so result is true only if the settings,
        // info and tail reads all came back intact.
        if (infoRead) {
            infoRead = sendSetAddress(tailAddresses[0]);
        }
        for (int i = 0; i < 16; i++) {
            tailBlocks[0][i] = -1;
        }
        boolean tailSent = infoRead ? sendReadCommand(16) : infoRead;
        SystemClock.sleep(50);
        int tailCount = setLedEnabled(23, 10, true);
        int tailCrc = crc16Arc(receiveBuffer, 4, 18);
        if (tailSent && (tailCount == 23) && (receiveBuffer[22] == (byte) '0') && (tailCrc == 0)) {
            for (int i = 0; i < 16; i++) {
                tailBlocks[0][i] = receiveBuffer[i + 4];
            }
            result = true;
        }
        // The null frame is sent whether or not the reads succeeded.
        if (disconnect) {
            sendNullFrame();
        }
        return result;
    }

    /**
     * Writes the settings in {@code escSettings[0]} to a directly attached ESC.
     * <p>
     * <b>Result codes:</b>
     * <ul>
     *   <li>{@code 0} &rarr; success.</li>
     *   <li>{@code 1} &rarr; communication error.</li>
     *   <li>{@code 2} &rarr; the settings read before writing do not match.</li>
     *   <li>{@code 3} &rarr; the settings read back after writing do not match.</li>
     * </ul>
     *
     * @param checkBefore If true, read the settings first and only write if they match.
     * @param verifyAfter If true, read the settings back after writing and compare them.
     * @param connect     If true, connect with {@link #initBootloader()} first.
     * @param disconnect  If true, call {@link #sendNullFrame()} at the end.
     * @return The result code.
     */
    public static int checkEscFirmware(boolean checkBefore, boolean verifyAfter, boolean connect, boolean disconnect) {
        // readBuffer holds the raw bytes as read. currentConfig holds first the decoded settings
        // and later the spread-out frame to encode. Both are 256 bytes, although the check before
        // writing fills only 128.
        byte[] readBuffer = new byte[256];
        byte[] currentConfig = new byte[256];
        Random random = new Random();
        boolean success;
        if (connect) {
            success = initBootloader();
        } else {
            success = true;
        }
        boolean equalCore;
        if (checkBefore) {
            for (int i = 0; i < 256; i++) {
                currentConfig[i] = (byte) 255;
            }
            // The check reads 128 raw bytes, which hold the first 96 settings bytes after
            // compaction. Most adapters read them in one request; adapter types 2 and 3 use four
            // 32-byte chunks.
            if ((adapterType != 2) && (adapterType != 3)) {
                if (success) {
                    success = sendSetAddress(keyOffsets[0]);
                }
                if (success) {
                    success = sendReadCommand(128);
                }
                SystemClock.sleep(150);
                // 135 bytes are 4 + 128 + 2 + 1, with the '0' at index 134 and the CRC over
                // indices 4 to 133.
                int receivedCount = setLedEnabled(135, 10, true);
                int crc = crc16Arc(receiveBuffer, 4, 130);
                if (success && (receivedCount == 135) && (receiveBuffer[134] == (byte) '0') && (crc == 0)) {
                    for (int i = 0; i < 128; i++) {
                        readBuffer[i] = receiveBuffer[i + 4];
                    }
                    success = true;
                } else {
                    success = false;
                }
            } else {
                // Read in 32-byte chunks
                for (int chunk = 0; chunk < 128; chunk = chunk + 32) {
                    if (success) {
                        success = sendSetAddress(keyOffsets[0] + chunk * 3 / 4);
                    }
                    if (success) {
                        success = sendReadCommand(32);
                    }
                    SystemClock.sleep(50);
                    int receivedCount = setLedEnabled(39, 10, true);
                    int crc = crc16Arc(receiveBuffer, 4, 34);
                    if (success && (receivedCount == 39) && (receiveBuffer[38] == (byte) '0') && (crc == 0)) {
                        for (int i = 0; i < 32; i++) {
                            readBuffer[chunk + i] = receiveBuffer[i + 4];
                        }
                        success = true;
                    } else {
                        success = false;
                    }
                }
            }
            if (success) {
                if ((adapterType != 2) && (adapterType != 3)) {
                    currentConfig = decodeSettings(readBuffer, 0, 256, true);
                } else {
                    currentConfig = decodeSettings(readBuffer, 0, 32, true);
                }
                // Each 8-byte group holds 2 filler bytes followed by 6 settings bytes
                for (int i = 0; i < 128; i = i + 8) {
                    for (int j = 0; j < 6; j++) {
                        // The copy works in place. Group i moves bytes i+2 to i+7 down to i*3/4 to
                        // i*3/4+5; for example, group 8 moves bytes 10 to 15 to 6 to 11. Each
                        // target index is below every source byte not yet copied, so no byte is
                        // overwritten before it is read.
                        currentConfig[i * 3 / 4 + j] = currentConfig[i + j + 2];
                    }
                }
                // Besides the settingsToString forms being equal, the first three settings bytes
                // must match exactly.
                equalCore = settingsToString(currentConfig).equals(settingsToString(escSettings[0]));
                if (currentConfig[0] != escSettings[0][0]) {
                    equalCore = false;
                }
                if (currentConfig[1] != escSettings[0][1]) {
                    equalCore = false;
                }
                if (currentConfig[2] != escSettings[0][2]) {
                    equalCore = false;
                }
            } else {
                // A failed read leaves equalCore true, so the caller gets code 1 for the
                // communication error rather than 2.
                equalCore = true;
            }
        } else {
            equalCore = true;
        }
        // The write happens only when every step so far succeeded and the optional check found a
        // match.
        if (success && equalCore) {
            // Spread the settings into 8-byte groups with 2 random filler bytes each
            for (int i = 0; i < 256; i = i + 8) {
                for (int j = 0; j < 6; j++) {
                    // Group i takes settings i*3/4 to i*3/4+5, so the 32 groups of the 256-byte
                    // frame carry all 192 settings bytes. For example, group 248 holds settings
                    // 186 to 191.
                    currentConfig[i + j + 2] = escSettings[0][i * 3 / 4 + j];
                }
                currentConfig[i] = (byte) random.nextInt(256);
                currentConfig[i + 1] = (byte) random.nextInt(256);
            }
            // The encoded frame is kept in rawSettings[0] and is what sendWriteBlock sends.
            rawSettings[0] = encodeSettings(currentConfig, 256, true, 0, keyOffsets[0]);
            if (success) {
                success = sendSetAddress(keyOffsets[0]);
            }
            // Type 'e' ESCs get command 0x02, with its long wait, between setting the address and
            // writing.
            if ((escTypes[0] == 'e') && success) {
                success = sendPassthroughReset();
            }
            // The write block and the restart each run only if everything before them succeeded.
            if (success) {
                success = sendWriteBlock(rawSettings[0], 256);
            }
            if (success) {
                success = sendRestartCommand();
            }
        }
        boolean verified;
        // Verification reads all 256 raw bytes and compares all 192 settings bytes after
        // compaction. It still runs after a failure, but success then stays false and code 1 is
        // returned.
        if (verifyAfter) {
            for (int i = 0; i < 256; i++) {
                currentConfig[i] = (byte) 255;
            }
            if ((adapterType != 2) && (adapterType != 3)) {
                if (success) {
                    success = sendSetAddress(keyOffsets[0]);
                }
                if (success) {
                    success = sendReadCommand(256);
                }
                SystemClock.sleep(400);
                int receivedCount = setLedEnabled(263, 10, true);
                int crc = crc16Arc(receiveBuffer, 4, 258);
                if (success && (receivedCount == 263) && (receiveBuffer[262] == (byte) '0') && (crc == 0)) {
                    for (int i = 0; i < 256; i++) {
                        readBuffer[i] = receiveBuffer[i + 4];
                    }
                    success = true;
                } else {
                    success = false;
                }
            } else {
                // Read in 32-byte chunks
                for (int chunk = 0; chunk < 256; chunk = chunk + 32) {
                    if (success) {
                        success = sendSetAddress(keyOffsets[0] + chunk * 3 / 4);
                    }
                    if (success) {
                        success = sendReadCommand(32);
                    }
                    SystemClock.sleep(50);
                    int receivedCount = setLedEnabled(39, 10, true);
                    int crc = crc16Arc(receiveBuffer, 4, 34);
                    if (success && (receivedCount == 39) && (receiveBuffer[38] == (byte) '0') && (crc == 0)) {
                        for (int i = 0; i < 32; i++) {
                            readBuffer[chunk + i] = receiveBuffer[i + 4];
                        }
                        success = true;
                    } else {
                        success = false;
                    }
                }
            }
            if (success) {
                byte[] decoded;
                if ((adapterType != 2) && (adapterType != 3)) {
                    decoded = decodeSettings(readBuffer, 0, 256, true);
                } else {
                    decoded = decodeSettings(readBuffer, 0, 32, true);
                }
                for (int i = 0; i < 256; i = i + 8) {
                    for (int j = 0; j < 6; j++) {
                        decoded[i * 3 / 4 + j] = decoded[i + j + 2];
                    }
                }
                verified = true;
                for (int i = 0; i < 192; i++) {
                    if (decoded[i] != escSettings[0][i]) {
                        verified = false;
                    }
                }
            } else {
                // As in the check, a failed read leaves verified true so that code 1 takes
                // precedence.
                verified = true;
            }
        } else {
            verified = true;
        }
        if (disconnect) {
            sendNullFrame();
        }
        // The codes are tested in order, so a communication error hides any mismatch.
        if (!success) {
            return 1;
        }
        if (!equalCore) {
            return 2;
        }
        if (!verified) {
            return 3;
        }
        return 0;
    }

    /**
     * Sets the address, writes a data block and finishes with {@link #sendRestartCommand()}.
     */
    public static boolean writePageAndRestart(int address, int length, byte[] values) {
        // Each step runs only if the previous one returned true; the result is that of the last
        // step attempted.
        boolean success = sendSetAddress(address);
        if (success) {
            success = sendWriteBlock(values, length);
        }
        return success ? sendRestartCommand() : success;
    }

    /**
     * Sets the address, writes a data block and finishes with {@link #sendResetCommand()}.
     */
    public static boolean writePageAndExit(int address, int length, byte[] values) {
        boolean success = sendSetAddress(address);
        if (success) {
            success = sendWriteBlock(values, length);
        }
        return success ? sendResetCommand() : success;
    }

    /**
     * Computes a CRC-16 (polynomial 0x1021, initial value 0) over the given byte range.
     * Only the lower 16 bits of the result are meaningful.
     */
    private static int crc16Ccitt(byte[] data, int offset, int length) {
        // This is the non-reflected form: each byte enters bits 8 to 15 and the register shifts
        // left, testing bit 15. The int is never masked, so bits above 15 pile up, but left shifts
        // never bring them down and callers use only the low 16 bits. Example: byte 0x01 gives
        // 0x0100, seven plain shifts reach 0x8000, then one shift with XOR gives 0x11021, whose
        // low 16 bits are 0x1021.
        int crc = 0;
        for (int i = 0; i < length; i++) {
            // The & 0xFF00 drops the sign bits a negative byte would bring in. For example, (byte)
            // 0x80 is -128, -128 << 8 is 0xFFFF8000, and masking leaves 0x8000.
            crc ^= (data[offset + i] << 8) & 0xFF00;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
            }
        }
        return crc;
    }

    /**
     * Sends an MSP request "$M&lt;" with the given command and payload, followed by the XOR checksum.
     */
    private static boolean sendMsp(byte command, byte[] payload, int length) {
        // The frame is a three-byte header, the payload length, the command, the payload and one
        // checksum byte: length + 6 bytes in all.
        transmitBuffer[0] = (byte) 36;
        transmitBuffer[1] = (byte) 77;
        transmitBuffer[2] = (byte) 60;
        transmitBuffer[3] = (byte) length;
        transmitBuffer[4] = command;
        if (length != 0) {
            for (int i = 0; i < length; i++) {
                transmitBuffer[i + 5] = payload[i];
            }
        }
        // The checksum XORs the length, command and payload bytes, indices 3 to length + 4.
        // Example: command 2 with no payload gives 0 ^ 2 = 2, so the frame is 36, 77, 60, 0, 2, 2.
        byte checksum = 0;
        for (int i = 3; i < length + 5; i++) {
            checksum ^= transmitBuffer[i];
        }
        transmitBuffer[length + 5] = (byte) (checksum & 0xff);
        // Uses a 100 ms USB timeout, or 100 waits of 10 ms over Bluetooth. payload is read only
        // when length is above 0, so it may be null for an empty request.
        return sendBuffer(length + 6, 100) >= 0;
    }

    /**
     * Queries the flight controller variant and version over MSP.
     *
     * @return An empty string on success, else an error message.
     */
    private static String initializeMsp() {
        String errorString = "";
        drainInput();
        // fcVariant is cleared before the query, so a failed query never leaves an old value.
        fcVariant = "";
        boolean success = false;
        boolean sent = sendMsp((byte) 2, null, 0);
        // The MSP_FC_VARIANT reply is expected to be 10 bytes: three header bytes, the size, the
        // command, four payload bytes at 5 to 8, and the checksum.
        int receivedCount = setLedEnabled(10, 10, true);
        if (receivedCount > 0) {
            byte checksum = 0;
            int last = receivedCount - 1;
            // Replies are checked the way requests are built: the XOR of index 3 up to the byte
            // before the last is compared with the last byte received. Any reply of at least 10
            // bytes with a matching checksum is accepted.
            for (int i = 3; i < last; i++) {
                checksum ^= receiveBuffer[i];
            }
            if ((receivedCount >= 10) && (receiveBuffer[last] == (byte) (checksum & 0xff))) {
                // new String(receiveBuffer) converts the whole buffer, and substring(5, 9) then
                // takes the four payload characters.
                fcVariant = new String(receiveBuffer).substring(5, 9);
                // Bytes beyond the expected length are flushed so they do not start the next
                // reply.
                if (receivedCount > 10) {
                    flushResponse();
                }
            } else if (receivedCount > 10) {
                flushResponse();
                sent = false;
            } else {
                errorString = "Error: MSP_FC_VARIANT CRC, received " + receivedCount + " bytes";
                sent = false;
            }
        } else {
            errorString = "Error: MSP_FC_VARIANT received 0 bytes";
            sent = false;
        }
        // The version fields are zeroed first, so they stay 0 unless a valid reply arrives. The
        // version is queried only if the variant query succeeded.
        fcVersionMajor = 0;
        fcVersionMinor = 0;
        fcVersionPatch = 0;
        if (sent) {
            boolean versionSent = sendMsp((byte) 3, null, 0);
            // MSP_FC_VERSION is expected to be 9 bytes, with the three version bytes at 5, 6 and
            // 7.
            int versionCount = setLedEnabled(9, 10, true);
            if (versionCount > 0) {
                byte checksum = 0;
                int last = versionCount - 1;
                for (int i = 3; i < last; i++) {
                    checksum ^= receiveBuffer[i];
                }
                if ((versionCount >= 9) && (receiveBuffer[last] == (byte) (checksum & 0xff))) {
                    fcVersionMajor = receiveBuffer[5];
                    fcVersionMinor = receiveBuffer[6];
                    fcVersionPatch = receiveBuffer[7];
                    if (versionCount > 9) {
                        flushResponse();
                    }
                    success = versionSent;
                } else if (versionCount > 9) {
                    flushResponse();
                } else {
                    errorString = "Error: MSP_FC_VERSION CRC, received " + versionCount + " bytes";
                }
            } else {
                errorString = "Error: MSP_FC_VERSION received 0 bytes";
            }
        } else {
            success = sent;
        }
        // An empty string means success. Any failure without a specific message gets the generic
        // text.
        return !success && errorString.equals("") ? "Error: MSP_Initialize Send_MSP error" : errorString;
    }

    /**
     * Checks over MSP that the flight controller is not armed and that no motor is running.
     *
     * @return An empty string on success, else an error message.
     */
    private static String checkMotorsStopped() {
        String errorString = "";
        // The checks run in a fixed order: status, 3D limits, motor stop limit, feature flags,
        // protocol, then motor outputs. Each query after the first is sent only if all earlier
        // ones succeeded.
        boolean success = sendMsp((byte) 101, null, 0);
        // Asks for 27 bytes but accepts any reply of at least 17 with a matching checksum. Because
        // waitFullTimeout is true, a shorter reply still waits out the read cycles.
        int receivedCount = setLedEnabled(27, 10, true);
        if (receivedCount > 0) {
            byte checksum = 0;
            int last = receivedCount - 1;
            for (int i = 3; i < last; i++) {
                checksum ^= receiveBuffer[i];
            }
            if ((receivedCount >= 17) && (receiveBuffer[last] == (byte) (checksum & 0xff))) {
                // Bit 0 of byte 11, the seventh payload byte, is read as the armed flag.
                if ((receiveBuffer[11] & 1) != 0) {
                    errorString = "Error: FC is armed";
                    success = false;
                }
                if (receivedCount > 17) {
                    flushResponse();
                }
            } else if (receivedCount > 17) {
                flushResponse();
                success = false;
            } else {
                errorString = "Error: MSP_STATUS CRC, received " + receivedCount + " bytes";
                success = false;
            }
        } else {
            errorString = "Error: MSP_STATUS received 0 bytes";
            success = false;
        }

        int lowLimit3d;
        int highLimit3d;
        if (success) {
            success = sendMsp((byte) 124, null, 0);
            int count3d = setLedEnabled(12, 10, true);
            if (count3d > 0) {
                byte checksum = 0;
                int last = count3d - 1;
                for (int i = 3; i < last; i++) {
                    checksum ^= receiveBuffer[i];
                }
                if ((count3d >= 12) && (receiveBuffer[last] == (byte) (checksum & 0xff))) {
                    // Reads two little-endian 16-bit values from payload bytes 0 to 3. For
                    // example, bytes 5 and 6 of 0xDB and 0x05 give 0x05DB = 1499.
                    lowLimit3d = ((receiveBuffer[6] << 8) & 0xff00) + (receiveBuffer[5] & 0xff);
                    highLimit3d = ((receiveBuffer[8] << 8) & 0xff00) + (receiveBuffer[7] & 0xff);
                    if (count3d > 12) {
                        flushResponse();
                    }
                } else if (count3d > 12) {
                    flushResponse();
                    success = false;
                    // Every branch assigns both limits, as Java's definite-assignment rule
                    // requires for their later use.
                    highLimit3d = 0;
                    lowLimit3d = 4000;
                } else {
                    errorString = "Error: MSP_MOTOR_3D_CONFIG CRC, received " + count3d + " bytes";
                    success = false;
                    highLimit3d = 0;
                    lowLimit3d = 4000;
                }
            } else {
                errorString = "Error: MSP_MOTOR_3D_CONFIG received 0 bytes";
                success = false;
                highLimit3d = 0;
                lowLimit3d = 4000;
            }
        } else {
            highLimit3d = 0;
            lowLimit3d = 4000;
        }

        int stopLimit;
        if (success) {
            // (byte) -125 goes out as command 131.
            success = sendMsp((byte) -125, null, 0);
            int configCount = setLedEnabled(12, 10, true);
            if (configCount > 0) {
                byte checksum = 0;
                int last = configCount - 1;
                for (int i = 3; i < last; i++) {
                    checksum ^= receiveBuffer[i];
                }
                if ((configCount >= 12) && (receiveBuffer[last] == (byte) (checksum & 0xff))) {
                    // stopLimit comes from payload bytes 4 and 5, little-endian.
                    stopLimit = ((receiveBuffer[10] << 8) & 0xff00) + (receiveBuffer[9] & 0xff);
                    if (configCount > 12) {
                        flushResponse();
                    }
                } else if (configCount > 6) {
                    flushResponse();
                    success = false;
                    stopLimit = 0;
                } else {
                    errorString = "Error: MSP_MOTOR_CONFIG CRC, received " + configCount + " bytes";
                    success = false;
                    stopLimit = 0;
                }
            } else {
                errorString = "Error: MSP_MOTOR_CONFIG received 0 bytes";
                success = false;
                stopLimit = 0;
            }
        } else {
            stopLimit = 0;
        }

        boolean mode3d;
        if (success) {
            success = sendMsp((byte) 36, null, 0);
            int featureCount = setLedEnabled(10, 10, true);
            if (featureCount > 0) {
                byte checksum = 0;
                int last = featureCount - 1;
                for (int i = 3; i < last; i++) {
                    checksum ^= receiveBuffer[i];
                }
                if ((featureCount >= 10) && (receiveBuffer[last] == (byte) (checksum & 0xff))) {
                    // Bit 4 (0x10) of byte 6, the second payload byte, sets mode3d.
                    mode3d = (receiveBuffer[6] & 0x10) != 0;
                    if (featureCount > 10) {
                        flushResponse();
                    }
                } else if (featureCount > 10) {
                    flushResponse();
                    success = false;
                    mode3d = true;
                } else {
                    errorString = "Error: MSP_FEATURE_CONFIG CRC, received " + featureCount + " bytes";
                    success = false;
                    mode3d = true;
                }
            } else {
                errorString = "Error: MSP_FEATURE_CONFIG received 0 bytes";
                success = false;
                mode3d = true;
            }
        } else {
            mode3d = true;
        }

        boolean digitalProtocol;
        if (success) {
            success = sendMsp((byte) 90, null, 0);
            // Asks for 24 bytes but accepts any reply of 10 or more bytes with a matching
            // checksum.
            int advancedCount = setLedEnabled(24, 10, true);
            if (advancedCount > 0) {
                byte checksum = 0;
                int last = advancedCount - 1;
                for (int i = 3; i < last; i++) {
                    checksum ^= receiveBuffer[i];
                }
                if ((advancedCount >= 10) && (receiveBuffer[last] == (byte) (checksum & 0xff))) {
                    // A value of 5 or more in byte 8, the fourth payload byte, sets
                    // digitalProtocol.
                    digitalProtocol = receiveBuffer[8] >= 5;
                    if (advancedCount > 10) {
                        flushResponse();
                    }
                } else if (advancedCount > 10) {
                    flushResponse();
                    success = false;
                    digitalProtocol = true;
                } else {
                    errorString = "Error: MSP_ADVANCED_CONFIG CRC, received " + advancedCount + " bytes";
                    success = false;
                    digitalProtocol = true;
                }
            } else {
                errorString = "Error: MSP_ADVANCED_CONFIG received 0 bytes";
                success = false;
                digitalProtocol = true;
            }
        } else {
            digitalProtocol = true;
        }
        // For digital protocols the fetched limits are replaced by fixed ones. A stopped motor
        // then reads at most 1000, or in 3D mode strictly between 1499 and 1501, which means
        // exactly 1500. digitalProtocol is also true after an earlier failure, but success is
        // already false, so no motor check follows.
        if (digitalProtocol) {
            stopLimit = 1000;
            lowLimit3d = 1499;
            highLimit3d = 1501;
        }

        if (success) {
            success = sendMsp((byte) 104, null, 0);
            // The MSP_MOTOR reply is 22 bytes. Only the first four 16-bit motor values, bytes 5 to
            // 12, are checked.
            int motorCountReceived = setLedEnabled(22, 10, true);
            if (motorCountReceived > 0) {
                byte checksum = 0;
                int last = motorCountReceived - 1;
                for (int i = 3; i < last; i++) {
                    checksum ^= receiveBuffer[i];
                }
                if ((motorCountReceived >= 22) && (receiveBuffer[last] == (byte) (checksum & 0xff))) {
                    boolean motorsRunning;
                    if (mode3d) {
                        // In 3D mode a stopped motor sits inside the neutral range
                        int motor1 = ((receiveBuffer[6] << 8) & 0xff00) + (receiveBuffer[5] & 0xff);
                        // In 3D mode a motor counts as running when its value is not strictly
                        // between lowLimit3d and highLimit3d. With 1499 and 1501, only 1500
                        // passes.
                        motorsRunning = !((motor1 > lowLimit3d) && (motor1 < highLimit3d));
                        int motor2 = ((receiveBuffer[8] << 8) & 0xff00) + (receiveBuffer[7] & 0xff);
                        if ((motor2 <= lowLimit3d) || (motor2 >= highLimit3d)) {
                            motorsRunning = true;
                        }
                        int motor3 = ((receiveBuffer[10] << 8) & 0xff00) + (receiveBuffer[9] & 0xff);
                        if ((motor3 <= lowLimit3d) || (motor3 >= highLimit3d)) {
                            motorsRunning = true;
                        }
                        int motor4 = ((receiveBuffer[12] << 8) & 0xff00) + (receiveBuffer[11] & 0xff);
                        if ((motor4 <= lowLimit3d) || (motor4 >= highLimit3d)) {
                            motorsRunning = true;
                        }
                    } else {
                        // Otherwise, any of the four values above stopLimit means running. With
                        // stopLimit 1000, a value of 1000 passes and 1001 fails.
                        motorsRunning = ((receiveBuffer[6] << 8) & 0xff00) + (receiveBuffer[5] & 0xff) > stopLimit;
                        if (((receiveBuffer[8] << 8) & 0xff00) + (receiveBuffer[7] & 0xff) > stopLimit) {
                            motorsRunning = true;
                        }
                        if (((receiveBuffer[10] << 8) & 0xff00) + (receiveBuffer[9] & 0xff) > stopLimit) {
                            motorsRunning = true;
                        }
                        if (((receiveBuffer[12] << 8) & 0xff00) + (receiveBuffer[11] & 0xff) > stopLimit) {
                            motorsRunning = true;
                        }
                    }
                    if (motorsRunning) {
                        errorString = "Error: Motors are running";
                        success = false;
                    }
                    if (motorCountReceived > 22) {
                        flushResponse();
                    }
                } else if (motorCountReceived > 22) {
                    flushResponse();
                    success = false;
                } else {
                    errorString = "Error: MSP_MOTOR CRC, received " + motorCountReceived + " bytes";
                    success = false;
                }
            } else {
                errorString = "Error: MSP_MOTOR received 0 bytes";
                success = false;
            }
        }
        return !success && errorString.equals("") ? "Error: MSP_Check_Motors_Stopped Send_MSP error" : errorString;
    }

    /**
     * Switches the flight controller into the 4-way interface and checks its protocol and
     * interface versions.
     *
     * @return An empty string on success, else an error message.
     */
    private static String init4WayInterface() {
        String errorString = "";
        boolean success = false;
        // motorCount is reset first, so it reads 0 when no valid reply arrives.
        motorCount = 0;
        // (byte) -11 goes out as command 245. The reply is 7 bytes, with the motor count at byte
        // 5.
        boolean successReq = sendMsp((byte) -11, null, 0);
        int receivedCount = setLedEnabled(7, 10, true);
        if (receivedCount > 0) {
            byte checksum = 0;
            int last = receivedCount - 1;
            for (int i = 3; i < last; i++) {
                checksum ^= receiveBuffer[i];
            }
            if ((receivedCount >= 7) && (receiveBuffer[last] == (byte) (checksum & 0xff))) {
                motorCount = receiveBuffer[5];
                // More than four motors is refused; every per-ESC loop in this class covers slots
                // 0 to 3 only.
                if (motorCount > 4) {
                    errorString = "Error: FC reports " + motorCount + " motors, this app supports maximum 4";
                    successReq = false;
                }
                if (receivedCount > 7) {
                    flushResponse();
                }
            } else {
                if ((receivedCount < 7) || (motorCount > 8) || (motorCount < 0)) {
                    errorString = "Error: Initialization of FC failed. Please check FC firmware revision";
                }
                if (receivedCount > 7) {
                    flushResponse();
                    successReq = false;
                } else {
                    errorString = "Error: MSP_SET_4WAY_IF CRC, received " + receivedCount + " bytes";
                    successReq = false;
                }
            }
        } else {
            errorString = "Error: MSP_SET_4WAY_IF received 0 bytes";
            successReq = false;
        }

        // 4-way frames: '/', command, address(hi), address(lo), parameter count, parameters, CRC(hi), CRC(lo)
        protocolVersion = 0;
        if (successReq) {
            // The frame for command 49 has address 0 and one parameter of value 0. It ends with
            // the CRC-16 of the first six bytes, high byte first.
            transmitBuffer[0] = (byte) 47;
            transmitBuffer[1] = (byte) 49;
            transmitBuffer[2] = (byte) 0;
            transmitBuffer[3] = (byte) 0;
            transmitBuffer[4] = (byte) 1;
            transmitBuffer[5] = (byte) 0;
            int crc = crc16Ccitt(transmitBuffer, 0, 6);
            transmitBuffer[6] = (byte) ((crc >> 8) & 255);
            transmitBuffer[7] = (byte) (crc & 255);
            if (sendBuffer(8, 100) < 0) {
                errorString = "Error: CMD_PROTOCOL_GET_VERSION send command";
                successReq = false;
            }
            // Replies are 5 header bytes, the parameters, a status byte and a two-byte CRC: 9
            // bytes for one parameter. The status at count - 3 must be 0, and the CRC over all
            // bytes before the last two is compared high byte first.
            int versionCount = setLedEnabled(9, 10, true);
            if (versionCount > 3) {
                int crcEnd = versionCount - 2;
                int replyCrc = crc16Ccitt(receiveBuffer, 0, crcEnd);
                if ((versionCount == 9) && (receiveBuffer[versionCount - 3] == 0)
                        && (receiveBuffer[crcEnd] == (byte) ((replyCrc >> 8) & 255))
                        && (receiveBuffer[versionCount - 1] == (byte) (replyCrc & 255))) {
                    protocolVersion = receiveBuffer[5];
                    // Protocol versions below 107 are refused.
                    if (protocolVersion < 107) {
                        errorString = "Error: FC reports too old 4way protocol version. Please check FC firmware revision";
                        successReq = false;
                    }
                } else {
                    errorString = "Error: CMD_PROTOCOL_GET_VERSION CRC, received " + versionCount + " bytes";
                    successReq = false;
                }
            } else {
                errorString = "Error: CMD_PROTOCOL_GET_VERSION received " + versionCount + " bytes";
                successReq = false;
            }
        }

        interfaceVersionMajor = 0;
        interfaceVersionMinor = 0;
        interfaceVersionPatch = 0;
        if (successReq) {
            transmitBuffer[0] = (byte) 47;
            transmitBuffer[1] = (byte) 51;
            transmitBuffer[2] = (byte) 0;
            transmitBuffer[3] = (byte) 0;
            transmitBuffer[4] = (byte) 1;
            transmitBuffer[5] = (byte) 0;
            int crc = crc16Ccitt(transmitBuffer, 0, 6);
            transmitBuffer[6] = (byte) ((crc >> 8) & 255);
            transmitBuffer[7] = (byte) (crc & 255);
            if (sendBuffer(8, 100) < 0) {
                errorString = "Error: CMD_INTERFACE_GET_VERSION send command";
                successReq = false;
            }
            // Two parameter bytes make a 10-byte reply.
            int versionCount = setLedEnabled(10, 10, true);
            if (versionCount > 3) {
                int crcEnd = versionCount - 2;
                int replyCrc = crc16Ccitt(receiveBuffer, 0, crcEnd);
                if ((versionCount == 10) && (receiveBuffer[versionCount - 3] == 0)
                        && (receiveBuffer[crcEnd] == (byte) ((replyCrc >> 8) & 255))
                        && (receiveBuffer[versionCount - 1] == (byte) (replyCrc & 255))) {
                    // Bytes 5 and 6 are combined as b5 * 100 + b6. For example, 200 and 1 give
                    // 20001, the lowest value accepted.
                    interfaceVersionMajor = (receiveBuffer[5] & 0xff) * 100 + (receiveBuffer[6] & 0xff);
                    if (interfaceVersionMajor < 20001) {
                        errorString = "Error: FC reports too old 4way interface version. Please check FC firmware revision";
                        successReq = false;
                    }
                    // Split the combined number into its parts
                    interfaceVersionPatch = interfaceVersionMajor % 1000 % 100;
                    // Worked split of 20001: patch = 20001 % 1000 % 100 = 1, minor = 1 - 1 = 0,
                    // major = (20001 - 0 - 1) / 1000 = 20. For 20105 the parts are 5, 100 and 20,
                    // so minor keeps its hundreds.
                    interfaceVersionMinor = interfaceVersionMajor % 1000 - interfaceVersionPatch;
                    interfaceVersionMajor = (interfaceVersionMajor - interfaceVersionMinor - interfaceVersionPatch) / 1000;
                } else {
                    errorString = "Error: CMD_INTERFACE_GET_VERSION CRC, received " + versionCount + " bytes";
                    successReq = false;
                }
            } else {
                errorString = "Error: CMD_INTERFACE_GET_VERSION received " + versionCount + " bytes";
                successReq = false;
            }
        }

        // Command 63 with parameter 4 goes last. success is set only when its 9-byte reply has
        // status 0 and a matching CRC.
        if (successReq) {
            transmitBuffer[0] = (byte) 47;
            transmitBuffer[1] = (byte) 63;
            transmitBuffer[2] = (byte) 0;
            transmitBuffer[3] = (byte) 0;
            transmitBuffer[4] = (byte) 1;
            transmitBuffer[5] = (byte) 4;
            int crc = crc16Ccitt(transmitBuffer, 0, 6);
            transmitBuffer[6] = (byte) ((crc >> 8) & 255);
            transmitBuffer[7] = (byte) (crc & 255);
            if (sendBuffer(8, 100) < 0) {
                errorString = "Error: CMD_INTERFACE_SET_MODE send command";
                successReq = false;
            }
            int modeCount = setLedEnabled(9, 10, true);
            if (modeCount > 3) {
                int crcEnd = modeCount - 2;
                int replyCrc = crc16Ccitt(receiveBuffer, 0, crcEnd);
                if ((modeCount == 9) && (receiveBuffer[modeCount - 3] == 0)
                        && (receiveBuffer[crcEnd] == (byte) ((replyCrc >> 8) & 255))
                        && (receiveBuffer[modeCount - 1] == (byte) (replyCrc & 255))) {
                    success = successReq;
                } else {
                    errorString = "Error: CMD_INTERFACE_SET_MODE CRC, received " + modeCount + " bytes";
                }
            } else {
                errorString = "Error: CMD_INTERFACE_SET_MODE received " + modeCount + " bytes";
            }
        } else {
            success = successReq;
        }
        return !success && errorString.equals("") ? "Error: MSP_4Way_Init Send_MSP error" : errorString;
    }

    /**
     * Reads the device information of each selected ESC through the 4-way interface and marks
     * supported ESCs in {@code escActive}.
     *
     * @param selected    Which of the 4 ESCs to query.
     * @param resetBefore If true, send command 53 before the query.
     * @param resetAfter  If true, send command 53 after the query.
     * @return true if all transfers succeeded.
     */
    public static boolean identifyEscs(Boolean[] selected, boolean resetBefore, boolean resetAfter) {
        boolean success = true;
        // Slots are handled in order 0 to 3. A failure in one slot sets success false, but later
        // slots are still queried.
        for (int esc = 0; esc < 4; esc++) {
            if (selected[esc]) {
                if (resetBefore) {
                    // The command 53 frame carries the address from keyOffsets[esc] and one
                    // parameter holding the slot number.
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 53;
                    transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                    transmitBuffer[4] = (byte) 1;
                    transmitBuffer[5] = (byte) esc;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    int receivedCount = setLedEnabled(9, 10, true);
                    // The reset reply is checked by CRC only; its length and status byte are not
                    // tested.
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] != (byte) ((replyCrc >> 8) & 255))
                                || (receiveBuffer[receivedCount - 1] != (byte) (replyCrc & 255))) {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                    // A 300 ms pause follows each command 53 before the next frame.
                    SystemClock.sleep(300);
                }
                transmitBuffer[0] = (byte) 47;
                transmitBuffer[1] = (byte) 55;
                transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                transmitBuffer[4] = (byte) 1;
                byte escIndexByte = transmitBuffer[5] = (byte) esc;
                int infoCrc = crc16Ccitt(transmitBuffer, 0, 6);
                transmitBuffer[6] = (byte) ((infoCrc >> 8) & 255);
                transmitBuffer[7] = (byte) (infoCrc & 255);
                if (sendBuffer(8, 100) < 0) {
                    success = false;
                }
                SystemClock.sleep(100);
                // The device-information reply is 12 bytes: five header bytes, four parameters at
                // 5 to 8, the status at 9, and the CRC at 10 and 11.
                int infoCount = setLedEnabled(12, 10, true);
                if (infoCount > 3) {
                    int infoReplyCrc = crc16Ccitt(receiveBuffer, 0, infoCount - 2);
                    if ((receiveBuffer[infoCount - 2] == (byte) ((infoReplyCrc >> 8) & 255))
                            && (receiveBuffer[infoCount - 1] == (byte) (infoReplyCrc & 255))) {
                        // escIds and escTypes are stored for any complete reply. escActive is set
                        // only when byte 5 is 6, byte 8 is 4, the id is supported and the type
                        // character is accepted. This method never sets escActive to false and
                        // does not call applyEscPreset, so the address arrays keep their current
                        // values.
                        if ((infoCount == 12) && (receiveBuffer[infoCount - 3] == 0)) {
                            escIds[esc] = receiveBuffer[6];
                            escTypes[esc] = (char) receiveBuffer[7];
                            if ((receiveBuffer[5] == 6) && (receiveBuffer[8] == 4) && isSupportedEscId(receiveBuffer[6]) && isEscTypeChar(receiveBuffer[7])) {
                                escActive[esc] = true;
                            }
                        }
                    } else {
                        // A CRC mismatch fails the call. A CRC-valid reply of another length or
                        // with a nonzero status only leaves the slot unidentified.
                        success = false;
                    }
                } else {
                    success = false;
                }
                if (resetAfter) {
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 53;
                    transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                    transmitBuffer[4] = (byte) 1;
                    transmitBuffer[5] = escIndexByte;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    int receivedCount = setLedEnabled(9, 10, true);
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] != (byte) ((replyCrc >> 8) & 255))
                                || (receiveBuffer[receivedCount - 1] != (byte) (replyCrc & 255))) {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                    SystemClock.sleep(300);
                }
            }
        }
        return success;
    }

    /**
     * Identifies each selected ESC through the 4-way interface and reads its settings,
     * info block and tail block.
     *
     * @param selected   Which of the 4 ESCs to read.
     * @param resetCount How many times command 53 is sent before the first selected ESC is read.
     * @param resetAfter If true, send command 53 after reading each ESC.
     * @return true if all transfers succeeded.
     */
    public static boolean readSelectedEscSettings(Boolean[] selected, int resetCount, boolean resetAfter) {
        boolean success = true;
        for (int esc = 0; esc < 4; esc++) {
            if (selected[esc]) {
                // escActive is cleared first, so a slot that fails identification ends up
                // inactive.
                escActive[esc] = false;
                // resetCount is the parameter itself and counts down to 0 here, so the reset
                // frames go out only before the first selected slot; later slots find it at 0. The
                // 300 ms pause follows only the last of them.
                for (; resetCount > 0; resetCount--) {
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 53;
                    transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                    transmitBuffer[4] = (byte) 1;
                    transmitBuffer[5] = (byte) esc;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    int receivedCount = setLedEnabled(9, 10, true);
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] != (byte) ((replyCrc >> 8) & 255))
                                || (receiveBuffer[receivedCount - 1] != (byte) (replyCrc & 255))) {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                    if (resetCount == 1) {
                        SystemClock.sleep(300);
                    }
                }
                transmitBuffer[0] = (byte) 47;
                transmitBuffer[1] = (byte) 55;
                transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                transmitBuffer[4] = (byte) 1;
                byte escIndexByte = transmitBuffer[5] = (byte) esc;
                int infoCrc = crc16Ccitt(transmitBuffer, 0, 6);
                transmitBuffer[6] = (byte) ((infoCrc >> 8) & 255);
                transmitBuffer[7] = (byte) (infoCrc & 255);
                if (sendBuffer(8, 100) < 0) {
                    success = false;
                }
                SystemClock.sleep(100);
                int infoCount = setLedEnabled(12, 10, true);
                if (infoCount > 3) {
                    int infoReplyCrc = crc16Ccitt(receiveBuffer, 0, infoCount - 2);
                    if ((receiveBuffer[infoCount - 2] == (byte) ((infoReplyCrc >> 8) & 255))
                            && (receiveBuffer[infoCount - 1] == (byte) (infoReplyCrc & 255))) {
                        if ((infoCount == 12) && (receiveBuffer[infoCount - 3] == 0)) {
                            escIds[esc] = receiveBuffer[6];
                            // applyEscPreset runs for every complete reply, but only a supported
                            // id changes the addresses. The reads below then use those addresses.
                            applyEscPreset(escIds[esc], esc);
                            escTypes[esc] = (char) receiveBuffer[7];
                            if ((receiveBuffer[5] == 6) && (receiveBuffer[8] == 4) && isSupportedEscId(receiveBuffer[6]) && isEscTypeChar(receiveBuffer[7])) {
                                escActive[esc] = true;
                            }
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
                for (int i = 0; i < 256; i++) {
                    rawSettings[esc][i] = -1;
                }
                if (escActive[esc]) {
                    int chunkSize;
                    // USB reads all 256 bytes in one request, sent with a count byte of 0;
                    // Bluetooth uses bleReadChunkSize. Only 256 / chunkSize whole chunks are read,
                    // so with a size that does not divide 256 the last bytes stay -1.
                    if (bluetoothAdapter == null) {
                        chunkSize = 256;
                    } else {
                        chunkSize = bleReadChunkSize;
                    }
                    for (int chunk = 0; chunk < 256 / chunkSize; chunk++) {
                        int offset = chunk * chunkSize;
                        // The address advances 3 for every 4 raw bytes. With a chunk size of 64,
                        // the four chunks start at keyOffsets + 0, 48, 96 and 144.
                        int address = keyOffsets[esc] + offset * 3 / 4;
                        transmitBuffer[0] = (byte) 47;
                        transmitBuffer[1] = (byte) 58;
                        transmitBuffer[2] = (byte) ((address >> 8) & 255);
                        transmitBuffer[3] = (byte) (address & 255);
                        transmitBuffer[4] = (byte) 1;
                        if (chunkSize == 256) {
                            transmitBuffer[5] = (byte) 0;
                        } else {
                            transmitBuffer[5] = (byte) chunkSize;
                        }
                        int crc = crc16Ccitt(transmitBuffer, 0, 6);
                        transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                        transmitBuffer[7] = (byte) (crc & 255);
                        if (sendBuffer(8, 100) < 0) {
                            success = false;
                        }
                        if (bluetoothAdapter == null) {
                            // Over USB, a 300 ms pause comes before the read; over Bluetooth,
                            // setLedEnabled's polling does the waiting.
                            SystemClock.sleep(300);
                        }
                        // The reply carries chunkSize + 8 bytes: five header bytes, the data from
                        // index 5, the status, and the two CRC bytes.
                        int requestedBytes = chunkSize + 8;
                        int receivedCount = setLedEnabled(requestedBytes, 10, true);
                        if (receivedCount > 3) {
                            int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                            if ((receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))
                                    && (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                                // A reply with a good CRC but another length or a nonzero status
                                // is neither copied nor counted as an error, so its part of
                                // rawSettings stays -1.
                                if ((receivedCount == requestedBytes) && (receiveBuffer[receivedCount - 3] == 0)) {
                                    for (int i = 0; i < chunkSize; i++) {
                                        rawSettings[esc][offset + i] = receiveBuffer[i + 5];
                                    }
                                }
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    }
                }
                for (int i = 0; i < 16; i++) {
                    infoBlocks[esc][i] = -1;
                }
                if (escActive[esc]) {
                    // The info and tail blocks are 16 bytes each and are read only for an active
                    // slot. Each reply is 24 bytes, with the data from index 5.
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 58;
                    transmitBuffer[2] = (byte) ((infoAddresses[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (infoAddresses[esc] & 255);
                    transmitBuffer[4] = (byte) 1;
                    transmitBuffer[5] = (byte) 16;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    int receivedCount = setLedEnabled(24, 10, true);
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))
                                && (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                            if ((receivedCount == 24) && (receiveBuffer[receivedCount - 3] == 0)) {
                                for (int i = 0; i < 16; i++) {
                                    infoBlocks[esc][i] = receiveBuffer[i + 5];
                                }
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
                for (int i = 0; i < 16; i++) {
                    tailBlocks[esc][i] = -1;
                }
                if (escActive[esc]) {
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 58;
                    transmitBuffer[2] = (byte) ((tailAddresses[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (tailAddresses[esc] & 255);
                    transmitBuffer[4] = (byte) 1;
                    transmitBuffer[5] = (byte) 16;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    int receivedCount = setLedEnabled(24, 10, true);
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))
                                && (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                            if ((receivedCount == 24) && (receiveBuffer[receivedCount - 3] == 0)) {
                                for (int i = 0; i < 16; i++) {
                                    tailBlocks[esc][i] = receiveBuffer[i + 5];
                                }
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
                if (resetAfter) {
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 53;
                    transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                    transmitBuffer[4] = (byte) 1;
                    transmitBuffer[5] = escIndexByte;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    int receivedCount = setLedEnabled(9, 10, true);
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] != (byte) ((replyCrc >> 8) & 255))
                                || (receiveBuffer[receivedCount - 1] != (byte) (replyCrc & 255))) {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                    SystemClock.sleep(300);
                }
            }
        }
        return success;
    }

    /**
     * Writes the settings in {@code escSettings} to each selected and active ESC through the
     * 4-way interface.
     * <p>
     * <b>Result codes:</b>
     * <ul>
     *   <li>{@code 0} &rarr; success.</li>
     *   <li>{@code 1} &rarr; communication error.</li>
     *   <li>{@code 2} &rarr; the settings read before writing do not match.</li>
     *   <li>{@code 3} &rarr; the settings read back after writing do not match.</li>
     * </ul>
     *
     * @param selected    Which of the 4 ESCs to write.
     * @param checkBefore If true, read the settings first and only write if they match.
     * @param verifyAfter If true, read the settings back after writing and compare them.
     * @param resetBefore If true, send command 53 before each ESC.
     * @param resetAfter  If true, send command 53 after each ESC.
     * @return The result code.
     */
    public static int writeSelectedEscSettings(Boolean[] selected, boolean checkBefore, boolean verifyAfter, boolean resetBefore, boolean resetAfter) {
        byte[] readBuffer = new byte[256];
        byte[] currentConfig = new byte[256];
        Random random = new Random();
        // success, equalCore and verified are shared by all slots, so one failing slot decides the
        // code for the whole call. Once success is false, later slots still exchange frames but
        // nothing more is written.
        boolean success = true;
        boolean equalCore = true;
        boolean verified = true;
        for (int esc = 0; esc < 4; esc++) {
            if (escActive[esc] && selected[esc]) {
                // Unlike identifyEscs, this reset frame uses address 0. It accepts status 0 or 8
                // in a 9-byte reply.
                if (resetBefore) {
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 53;
                    transmitBuffer[2] = (byte) 0;
                    transmitBuffer[3] = (byte) 0;
                    transmitBuffer[4] = (byte) 1;
                    transmitBuffer[5] = (byte) esc;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    int receivedCount = setLedEnabled(9, 10, true);
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if (receivedCount == 9) {
                            byte status = receiveBuffer[receivedCount - 3];
                            if (((status == 0) || (status == 8)) && (receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))) {
                                if (receiveBuffer[receivedCount - 1] != (byte) (replyCrc & 255)) {
                                    success = false;
                                }
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                    SystemClock.sleep(300);
                }
                transmitBuffer[0] = (byte) 47;
                transmitBuffer[1] = (byte) 55;
                transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                transmitBuffer[4] = (byte) 1;
                byte escIndexByte = transmitBuffer[5] = (byte) esc;
                int infoCrc = crc16Ccitt(transmitBuffer, 0, 6);
                transmitBuffer[6] = (byte) ((infoCrc >> 8) & 255);
                transmitBuffer[7] = (byte) (infoCrc & 255);
                if (sendBuffer(8, 100) < 0) {
                    success = false;
                }
                SystemClock.sleep(300);
                // The identification fails the call only when a complete reply with status 0 names
                // an unsupported device. A CRC-valid reply of another length or status passes.
                int infoCount = setLedEnabled(12, 10, true);
                if (infoCount > 3) {
                    int infoReplyCrc = crc16Ccitt(receiveBuffer, 0, infoCount - 2);
                    if ((receiveBuffer[infoCount - 2] == (byte) ((infoReplyCrc >> 8) & 255))
                            && (receiveBuffer[infoCount - 1] == (byte) (infoReplyCrc & 255))) {
                        if ((infoCount == 12) && (receiveBuffer[infoCount - 3] == 0)
                                && ((receiveBuffer[5] != 6) || (receiveBuffer[8] != 4) || !isSupportedEscId(receiveBuffer[6]) || !isEscTypeChar(receiveBuffer[7]))) {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
                // The check reads 128 raw bytes, which hold the first 96 settings bytes once
                // compacted.
                if (checkBefore) {
                    for (int i = 0; i < 128; i++) {
                        readBuffer[i] = -1;
                    }
                    int chunkSize;
                    if (bluetoothAdapter == null) {
                        // USB reads the 128 bytes in one request; Bluetooth splits them into 128 /
                        // bleReadChunkSize chunks.
                        chunkSize = 128;
                    } else {
                        chunkSize = bleReadChunkSize;
                    }
                    for (int chunk = 0; chunk < 128 / chunkSize; chunk++) {
                        int offset = chunk * chunkSize;
                        int address = keyOffsets[esc] + offset * 3 / 4;
                        transmitBuffer[0] = (byte) 47;
                        transmitBuffer[1] = (byte) 58;
                        transmitBuffer[2] = (byte) ((address >> 8) & 255);
                        transmitBuffer[3] = (byte) (address & 255);
                        transmitBuffer[4] = (byte) 1;
                        if (chunkSize == 256) {
                            transmitBuffer[5] = (byte) 0;
                        } else {
                            transmitBuffer[5] = (byte) chunkSize;
                        }
                        int crc = crc16Ccitt(transmitBuffer, 0, 6);
                        transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                        transmitBuffer[7] = (byte) (crc & 255);
                        if (sendBuffer(8, 100) < 0) {
                            success = false;
                        }
                        if (bluetoothAdapter == null) {
                            SystemClock.sleep(150);
                        }
                        int requestedBytes = chunkSize + 8;
                        int receivedCount = setLedEnabled(requestedBytes, 10, true);
                        if (receivedCount > 3) {
                            int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                            if ((receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))
                                    && (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                                if ((receivedCount == requestedBytes) && (receiveBuffer[receivedCount - 3] == 0)) {
                                    for (int i = 0; i < chunkSize; i++) {
                                        readBuffer[offset + i] = receiveBuffer[i + 5];
                                    }
                                }
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    }
                    if (bluetoothAdapter == null) {
                        currentConfig = decodeSettings(readBuffer, esc, 128, true);
                    } else {
                        currentConfig = decodeSettings(readBuffer, esc, bleReadChunkSize, true);
                    }
                    // Each 8-byte group holds 2 filler bytes followed by 6 settings bytes
                    for (int i = 0; i < 128; i = i + 8) {
                        for (int j = 0; j < 6; j++) {
                            currentConfig[i * 3 / 4 + j] = currentConfig[i + j + 2];
                        }
                    }
                    if (!settingsToString(currentConfig).equals(settingsToString(escSettings[esc]))) {
                        equalCore = false;
                    }
                    if (currentConfig[0] != escSettings[esc][0]) {
                        equalCore = false;
                    }
                    if (currentConfig[1] != escSettings[esc][1]) {
                        equalCore = false;
                    }
                    if (currentConfig[2] != escSettings[esc][2]) {
                        equalCore = false;
                    }
                }
                // Type 'e' ESCs get command 57 with parameter 31 at keyOffsets before the write.
                // Its reply may take up to 50 read cycles and is checked by CRC only.
                if ((escTypes[esc] == 'e') && success && equalCore) {
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 57;
                    transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                    transmitBuffer[4] = (byte) 1;
                    transmitBuffer[5] = (byte) 31;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    int receivedCount = setLedEnabled(9, 50, true);
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] != (byte) ((replyCrc >> 8) & 255))
                                || (receiveBuffer[receivedCount - 1] != (byte) (replyCrc & 255))) {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
                if (success && equalCore) {
                    // Spread the settings into 8-byte groups with 2 random filler bytes each
                    for (int i = 0; i < 256; i = i + 8) {
                        for (int j = 0; j < 6; j++) {
                            // For example, group 16 takes settings 12 to 17 into bytes 18 to 23,
                            // and bytes 16 and 17 get random filler.
                            currentConfig[i + j + 2] = escSettings[esc][i * 3 / 4 + j];
                        }
                        currentConfig[i] = (byte) random.nextInt(256);
                        currentConfig[i + 1] = (byte) random.nextInt(256);
                    }
                    // encodeSettings gets the slot's keyOffsets. The result is kept in
                    // rawSettings[esc] and is what goes out below.
                    rawSettings[esc] = encodeSettings(currentConfig, 256, true, 0, keyOffsets[esc]);
                    currentConfig = decodeSettings(rawSettings[esc], esc, 256, true);
                    for (int i = 0; i < 256; i = i + 8) {
                        for (int j = 0; j < 6; j++) {
                            currentConfig[i * 3 / 4 + j] = currentConfig[i + j + 2];
                        }
                    }
                    // The command 59 frame has 5 header bytes with count byte 0 for 256 data
                    // bytes, then the data at 5 to 260. The CRC over indices 0 to 260 follows at
                    // 261 and 262, high byte first, for 263 bytes in all.
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 59;
                    transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                    transmitBuffer[4] = (byte) 0;
                    for (int i = 0; i < 256; i++) {
                        transmitBuffer[i + 5] = rawSettings[esc][i];
                    }
                    int crc = crc16Ccitt(transmitBuffer, 0, 261);
                    transmitBuffer[261] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[262] = (byte) (crc & 255);
                    if (bluetoothAdapter == null) {
                        if (sendBuffer(263, 100) < 0) {
                            success = false;
                        }
                    } else {
                        // Send the frame in pieces, shifting the rest to the front of the buffer each time
                        for (int remaining = 263; remaining > 0; remaining = remaining - bleWriteChunkSize) {
                            // With a piece size of 100, the loop sends 100, 100 and 63 bytes.
                            // After each send, the buffer moves left by the piece size so the next
                            // piece starts at index 0; each shift copies 263 - bleWriteChunkSize
                            // bytes.
                            if (remaining >= bleWriteChunkSize) {
                                if (sendBuffer(bleWriteChunkSize, 100) < 0) {
                                    success = false;
                                }
                            } else if (sendBuffer(remaining, 100) < 0) {
                                success = false;
                            }
                            for (int i = 0; i < 263 - bleWriteChunkSize; i++) {
                                transmitBuffer[i] = transmitBuffer[bleWriteChunkSize + i];
                            }
                        }
                    }
                    // The write reply is 9 bytes and must pass the CRC and carry status 0.
                    int receivedCount = setLedEnabled(9, 10, true);
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))
                                && (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                            if (receivedCount == 9) {
                                if (receiveBuffer[receivedCount - 3] != 0) {
                                    success = false;
                                }
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
                // Verification reads all 256 raw bytes and compares all 192 settings bytes. It
                // runs even after a failure, in which case code 1 is returned.
                if (verifyAfter) {
                    for (int i = 0; i < 256; i++) {
                        readBuffer[i] = -1;
                    }
                    int chunkSize;
                    if (bluetoothAdapter == null) {
                        chunkSize = 256;
                    } else {
                        chunkSize = bleReadChunkSize;
                    }
                    for (int chunk = 0; chunk < 256 / chunkSize; chunk++) {
                        int offset = chunk * chunkSize;
                        int address = keyOffsets[esc] + offset * 3 / 4;
                        transmitBuffer[0] = (byte) 47;
                        transmitBuffer[1] = (byte) 58;
                        transmitBuffer[2] = (byte) ((address >> 8) & 255);
                        transmitBuffer[3] = (byte) (address & 255);
                        transmitBuffer[4] = (byte) 1;
                        if (chunkSize == 256) {
                            transmitBuffer[5] = (byte) 0;
                        } else {
                            transmitBuffer[5] = (byte) chunkSize;
                        }
                        int crc = crc16Ccitt(transmitBuffer, 0, 6);
                        transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                        transmitBuffer[7] = (byte) (crc & 255);
                        if (sendBuffer(8, 100) < 0) {
                            success = false;
                        }
                        // This 150 ms pause is taken over Bluetooth too, unlike the pauses in the
                        // earlier reads.
                        SystemClock.sleep(150);
                        int requestedBytes = chunkSize + 8;
                        int receivedCount = setLedEnabled(requestedBytes, 10, true);
                        if (receivedCount > 3) {
                            int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                            if ((receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))
                                    && (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                                if ((receivedCount == requestedBytes) && (receiveBuffer[receivedCount - 3] == 0)) {
                                    for (int i = 0; i < chunkSize; i++) {
                                        readBuffer[offset + i] = receiveBuffer[i + 5];
                                    }
                                }
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    }
                    if (bluetoothAdapter == null) {
                        currentConfig = decodeSettings(readBuffer, esc, 256, true);
                    } else {
                        currentConfig = decodeSettings(readBuffer, esc, bleReadChunkSize, true);
                    }
                    for (int i = 0; i < 256; i = i + 8) {
                        for (int j = 0; j < 6; j++) {
                            currentConfig[i * 3 / 4 + j] = currentConfig[i + j + 2];
                        }
                    }
                    // Any differing byte clears verified for the whole call.
                    for (int i = 0; i < 192; i++) {
                        if (currentConfig[i] != escSettings[esc][i]) {
                            verified = false;
                        }
                    }
                }
                if (resetAfter) {
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 53;
                    transmitBuffer[2] = (byte) ((keyOffsets[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (keyOffsets[esc] & 255);
                    transmitBuffer[4] = (byte) 1;
                    transmitBuffer[5] = escIndexByte;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    int receivedCount = setLedEnabled(9, 10, true);
                    if (receivedCount > 3) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] != (byte) ((replyCrc >> 8) & 255))
                                || (receiveBuffer[receivedCount - 1] != (byte) (replyCrc & 255))) {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                    SystemClock.sleep(300);
                }
            }
        }
        if (!success) {
            return 1;
        }
        if (!equalCore) {
            return 2;
        }
        if (!verified) {
            return 3;
        }
        return 0;
    }

    /**
     * For each selected and active ESC: checks its device information at its base address and
     * then sends command 57 with parameter 8 for that address.
     *
     * @return true if all transfers succeeded.
     */
    public static boolean clearSelectedEscs(Boolean[] selected) {
        boolean success = true;
        for (int esc = 0; esc < 4; esc++) {
            if (escActive[esc] && selected[esc]) {
                transmitBuffer[0] = (byte) 47;
                transmitBuffer[1] = (byte) 55;
                // The identification request goes to baseAddresses[esc] rather than keyOffsets,
                // and is followed by a 500 ms pause.
                transmitBuffer[2] = (byte) ((baseAddresses[esc] >> 8) & 255);
                transmitBuffer[3] = (byte) (baseAddresses[esc] & 255);
                transmitBuffer[4] = (byte) 1;
                transmitBuffer[5] = (byte) esc;
                int infoCrc = crc16Ccitt(transmitBuffer, 0, 6);
                transmitBuffer[6] = (byte) ((infoCrc >> 8) & 255);
                transmitBuffer[7] = (byte) (infoCrc & 255);
                if (sendBuffer(8, 100) < 0) {
                    success = false;
                }
                SystemClock.sleep(500);
                int infoCount = setLedEnabled(12, 10, true);
                if (infoCount > 3) {
                    int infoReplyCrc = crc16Ccitt(receiveBuffer, 0, infoCount - 2);
                    if ((receiveBuffer[infoCount - 2] == (byte) ((infoReplyCrc >> 8) & 255))
                            && (receiveBuffer[infoCount - 1] == (byte) (infoReplyCrc & 255))) {
                        if ((infoCount == 12) && (receiveBuffer[infoCount - 3] == 0)
                                && ((receiveBuffer[5] != 6) || (receiveBuffer[8] != 4) || !isSupportedEscId(receiveBuffer[6]) || !isEscTypeChar(receiveBuffer[7]))) {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
                // success is not reset per slot. After a failure, later slots are still identified
                // but get no command 57.
                if (success) {
                    transmitBuffer[0] = (byte) 47;
                    transmitBuffer[1] = (byte) 57;
                    transmitBuffer[2] = (byte) ((baseAddresses[esc] >> 8) & 255);
                    transmitBuffer[3] = (byte) (baseAddresses[esc] & 255);
                    transmitBuffer[4] = (byte) 1;
                    // Command 57 is sent with parameter 8 at the base address. A 300 ms pause and
                    // up to 50 read cycles follow.
                    transmitBuffer[5] = (byte) 8;
                    int crc = crc16Ccitt(transmitBuffer, 0, 6);
                    transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                    transmitBuffer[7] = (byte) (crc & 255);
                    if (sendBuffer(8, 100) < 0) {
                        success = false;
                    }
                    SystemClock.sleep(300);
                    int receivedCount = setLedEnabled(9, 50, true);
                    // Here the length and status are checked before the CRC. continue skips the
                    // line that would mark a failure.
                    if ((receivedCount == 9) && (receiveBuffer[receivedCount - 3] == 0)) {
                        int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                        if ((receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))
                                && (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                            continue;
                        }
                        success = false;
                    } else {
                        success = false;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Writes {@code length} bytes (command 59) at {@code flashAddr} to each selected and active ESC.
     * Stops at the first failure.
     *
     * @return true if all ESCs acknowledged the write.
     */
    public static boolean writeEscConfigBlock(Boolean[] escId, int flashAddr, int length, byte[] values) {
        new Random();
        boolean success = true;
        for (int esc = 0; esc < 4; esc++) {
            // success is part of the slot test, so the first failure skips every later slot.
            if (escActive[esc] && escId[esc] && success) {
                transmitBuffer[0] = (byte) 47;
                transmitBuffer[1] = (byte) 59;
                transmitBuffer[2] = (byte) ((flashAddr >> 8) & 255);
                transmitBuffer[3] = (byte) (flashAddr & 255);
                // A length of 256 goes out as count 0. The frame is length + 7 bytes with a CRC
                // over the first length + 5, so transmitBuffer needs room for length + 7 bytes and
                // values must hold length bytes; for 256 that is 263 bytes.
                if (length == 256) {
                    transmitBuffer[4] = (byte) 0;
                } else {
                    transmitBuffer[4] = (byte) length;
                }
                for (int i = 0; i < length; i++) {
                    transmitBuffer[i + 5] = values[i];
                }
                int crcEnd = length + 5;
                int crc = crc16Ccitt(transmitBuffer, 0, crcEnd);
                transmitBuffer[crcEnd] = (byte) ((crc >> 8) & 255);
                transmitBuffer[length + 6] = (byte) (crc & 255);
                if (sendBuffer(length + 7, 100) < 0) {
                    success = false;
                }
                int receivedCount = setLedEnabled(9, 10, true);
                if (receivedCount > 3) {
                    int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                    if ((receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))
                            && (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                        // continue leaves success true; every other outcome falls through to
                        // setting it false.
                        if ((receivedCount == 9) && (receiveBuffer[receivedCount - 3] == 0)) {
                            continue;
                        }
                        success = false;
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Sends {@code length} bytes with command 64 at {@code address} to each selected and active ESC.
     * Stops at the first failure.
     *
     * @return true if all ESCs acknowledged the command.
     */
    public static boolean flashEscImage(Boolean[] selected, int address, int length, byte[] values) {
        new Random();
        boolean success = true;
        for (int esc = 0; esc < 4; esc++) {
            if (escActive[esc] && selected[esc] && success) {
                transmitBuffer[0] = (byte) 47;
                // Frame and reply handling are the same as in writeEscConfigBlock, with command 64
                // in place of 59.
                transmitBuffer[1] = (byte) 64;
                transmitBuffer[2] = (byte) ((address >> 8) & 255);
                transmitBuffer[3] = (byte) (address & 255);
                if (length == 256) {
                    transmitBuffer[4] = (byte) 0;
                } else {
                    transmitBuffer[4] = (byte) length;
                }
                for (int i = 0; i < length; i++) {
                    transmitBuffer[i + 5] = values[i];
                }
                int crcEnd = length + 5;
                int crc = crc16Ccitt(transmitBuffer, 0, crcEnd);
                transmitBuffer[crcEnd] = (byte) ((crc >> 8) & 255);
                transmitBuffer[length + 6] = (byte) (crc & 255);
                if (sendBuffer(length + 7, 100) < 0) {
                    success = false;
                }
                int receivedCount = setLedEnabled(9, 10, true);
                if (receivedCount > 3) {
                    int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                    if ((receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255))
                            && (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                        if ((receivedCount == 9) && (receiveBuffer[receivedCount - 3] == 0)) {
                            continue;
                        }
                        success = false;
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Sends command 53 to each selected and active ESC and checks its reply.
     *
     * @return true if all ESCs replied correctly.
     */
    public static boolean resetSelectedEscs(Boolean[] selected) {
        boolean success = true;
        for (int esc = 0; esc < 4; esc++) {
            if (escActive[esc] && selected[esc]) {
                transmitBuffer[0] = (byte) 47;
                transmitBuffer[1] = (byte) 53;
                // Sends address 0 with the slot number as parameter. A 9-byte reply with status 0
                // or 8 and a matching CRC counts as success.
                transmitBuffer[2] = (byte) 0;
                transmitBuffer[3] = (byte) 0;
                transmitBuffer[4] = (byte) 1;
                transmitBuffer[5] = (byte) esc;
                int crc = crc16Ccitt(transmitBuffer, 0, 6);
                transmitBuffer[6] = (byte) ((crc >> 8) & 255);
                transmitBuffer[7] = (byte) (crc & 255);
                if (sendBuffer(8, 100) < 0) {
                    success = false;
                }
                int receivedCount = setLedEnabled(9, 10, true);
                if (receivedCount > 3) {
                    int replyCrc = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                    if ((receivedCount == 9) &&
                            ((receiveBuffer[receivedCount - 3] == 0) || (receiveBuffer[receivedCount - 3] == 8)) &&
                            (receiveBuffer[receivedCount - 2] == (byte) ((replyCrc >> 8) & 255)) &&
                            (receiveBuffer[receivedCount - 1] == (byte) (replyCrc & 255))) {
                        // Reply parsed successfully
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Sends command 53 to all four ESC slots and then command 52 to the 4-way interface.
     *
     * @return true if the final command was acknowledged and all earlier replies were correct.
     */
    public static boolean probeEscs() {
        boolean result = false;
        boolean success = true;
        // All four slots get command 53 whether or not they were identified. Each slot gets only
        // one read cycle.
        for (int i = 0; i < 4; i++) {
            transmitBuffer[0] = (byte) 47;
            transmitBuffer[1] = (byte) 53;
            transmitBuffer[2] = (byte) 0;
            transmitBuffer[3] = (byte) 0;
            transmitBuffer[4] = (byte) 1;
            transmitBuffer[5] = (byte) i;
            int crc = EscProgrammer.crc16Ccitt(transmitBuffer, 0, 6);
            transmitBuffer[6] = (byte) ((crc >> 8) & 255);
            transmitBuffer[7] = (byte) (crc & 255);
            if (sendBuffer(8, 100) < 0) {
                success = false;
            }
            int requestedBytes = 9;
            int receivedCount = 0;
            receivedCount = setLedEnabled(requestedBytes, 1, true);
            if (receivedCount > 3) {
                // check returned message CRC16 checksum
                int crc1 = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
                if ((receivedCount == 9) &&
                        ((receiveBuffer[receivedCount - 3] == 0) || (receiveBuffer[receivedCount - 3] == 8)) &&
                        (receiveBuffer[receivedCount - 2] == (byte) ((crc1 >> 8) & 255)) &&
                        (receiveBuffer[receivedCount - 1] == (byte) (crc1 & 255))) {
                    // Reply parsed successfully
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        }
        // Command 52 goes last. result is true only if its 9-byte reply has status 0 and a good
        // CRC and every slot reply was good.
        transmitBuffer[0] = (byte) 47;
        transmitBuffer[1] = (byte) 52;
        transmitBuffer[2] = (byte) 0;
        transmitBuffer[3] = (byte) 0;
        transmitBuffer[4] = (byte) 1;
        transmitBuffer[5] = (byte) 0;
        int crc = EscProgrammer.crc16Ccitt(transmitBuffer, 0, 6);
        transmitBuffer[6] = (byte) ((crc >> 8) & 255);
        transmitBuffer[7] = (byte) (crc & 255);
        if (sendBuffer(8, 100) < 0) {
            success = false;
        }
        int receivedCount = setLedEnabled(9, 10, true);
        if (receivedCount > 3) {
            int crc1 = crc16Ccitt(receiveBuffer, 0, receivedCount - 2);
            if ((receivedCount == 9) && (receiveBuffer[receivedCount - 3] == 0) &&
                    (receiveBuffer[receivedCount - 2] == (byte) ((crc1 >> 8) & 255)) &&
                    (receiveBuffer[receivedCount - 1] == (byte) (crc1 & 255))) {
                result = success;
            }
        }
        return result;
    }

    /**
     * Connects to the ESCs. If a flight controller answers over MSP, the 4-way interface is
     * used; otherwise a directly attached ESC is connected.
     *
     * @return An empty string on success, else an error message.
     */
    public static String connectToEsc() {
        String errorString = "";
        // multiEscMode is cleared first; below, it selects between the 4-way path and the direct
        // path.
        multiEscMode = false;
        // MSP is tried only over Bluetooth or with adapter types 1, 4 and 5.
        if ((bluetoothAdapter != null) || (adapterType == 4) || (adapterType == 5) || (adapterType == 1)) {
            errorString = initializeMsp();
            if (errorString.equals("")) {
                multiEscMode = true;
            } else {
                // Release any ESC still held by the 4-way interface and try again
                probeEscs();
                errorString = initializeMsp();
                if (errorString.equals("")) {
                    multiEscMode = true;
                }
                // Over Bluetooth the 4-way path is kept even when the second attempt fails.
                // errorString then holds that failure, and the checks below are skipped.
                if (bluetoothAdapter != null) {
                    multiEscMode = true;
                }
            }
        }

        // On the 4-way path, the motor check must pass before the 4-way interface is entered.
        if (multiEscMode) {
            if (errorString.equals("")) {
                errorString = checkMotorsStopped();
            }
            if (errorString.equals("")) {
                errorString = init4WayInterface();
            }
        } else {
            errorString = "";
            // This is the direct path for adapter types 1, 2 and 3, each opened at 19200 through
            // its own setup object. There are up to five attempts, each opening the port, sending
            // ten zero bytes and running initBootloader, with 100 ms between failed tries.
            if (adapterType == 1) {
                boolean success = true;
                for (int i = 0; i < 5; i++) {
                    if (bootloaderSetup.open(usbConnection, 19200)) {
                        for (int j = 0; j < 10; j++) {
                            transmitBuffer[j] = (byte) 0;
                        }
                        success = sendBuffer(10, 100) >= 0 && initBootloader();
                    } else {
                        success = false;
                    }
                    if (success) {
                        // Setting i to 5 ends the loop after a success.
                        i = 5;
                    } else {
                        SystemClock.sleep(100);
                    }
                }
                if (!success) {
                    errorString = "Unable to connect to ESC";
                }
                // A null frame closes the attempt whether it succeeded or not.
                sendNullFrame();
            } else if (adapterType == 2) {
                boolean success = true;
                for (int i = 0; i < 5; i++) {
                    if (serialInitializer.open(usbConnection, 19200)) {
                        for (int j = 0; j < 10; j++) {
                            transmitBuffer[j] = (byte) 0;
                        }
                        success = sendBuffer(10, 100) >= 0 && initBootloader();
                    } else {
                        success = false;
                    }
                    if (success) {
                        i = 5;
                    } else {
                        SystemClock.sleep(100);
                    }
                }
                if (!success) {
                    errorString = "Unable to connect to ESC";
                }
                sendNullFrame();
            } else if (adapterType == 3) {
                boolean success = true;
                for (int i = 0; i < 5; i++) {
                    if (portConfigurator.open(usbConnection, 19200)) {
                        for (int j = 0; j < 10; j++) {
                            transmitBuffer[j] = (byte) 0;
                        }
                        success = sendBuffer(10, 100) >= 0 && initBootloader();
                    } else {
                        success = false;
                    }
                    if (success) {
                        i = 5;
                    } else {
                        SystemClock.sleep(100);
                    }
                }
                if (!success) {
                    errorString = "Unable to connect to ESC";
                }
                sendNullFrame();
            }
        }
        return errorString;
    }

    /**
     * Checks whether the ESC type character is one of 'e' to 'k'.
     */
    private static boolean isEscTypeChar(byte typeChar) {
        return (typeChar == 101) || (typeChar == 102) || (typeChar == 103) || (typeChar == 104) || (typeChar == 105) || (typeChar == 106) || (typeChar == 107);
    }

    /**
     * Checks whether the ESC id is one of the supported ids.
     */
    private static boolean isSupportedEscId(int escId) {
        return (escId == 31) || (escId == 51) || (escId == 52) || (escId == 53) || (escId == 43) || (escId == 71);
    }
}
