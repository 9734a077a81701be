/*
 * StandInAdapter implements it; ShadowUsbLink calls it.
 */
package org.solbeto.standin;

/** One end of a stand-in device's line: what the app sends, what it reads, its set-up requests. */
public interface Link {
    void fromHost(byte[] data, int offset, int length);

    /** Copies waiting bytes to the app; -1 when none are waiting. */
    int toHost(byte[] buffer, int offset, int length);

    void control(int request, int value, int index, byte[] data);
}
