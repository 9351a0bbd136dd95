/*
 * Contract for a byte link: open, close, check state, and timed reads and writes.
 */
package com.lanmelix.driver.usb.vc.connector;

public interface MxFingerDriver {
    int open(int retry);

    int close(int flag);

    boolean isOpen();

    int write(byte[] bytes, int off, int length, long timeout);

    int read(byte[] bytes, int offset, int length, long timeout);
}
