/*
 * Drives a full-duplex SPI link through a native library: open stores the descriptor returned for
 * the configured device node and clock speed, write and read each run one transfer on it, and
 * close releases it and resets the descriptor to -1. Every transfer shifts bytes out and in
 * together, so write sends caller data while receiving unused bytes, and read sends zeros while
 * receiving caller data. Port and speed must be set before open, and each transfer is capped at
 * MAX_PKG_LEN bytes.
 */
package com.lanmelix.driver.spi.connector;

import android.util.Log;

import com.lanmelix.driver.usb.vc.connector.MxFingerDriver;

import java.util.Arrays;

public class MxSpiDriver implements MxFingerDriver {

    /**
     * Clock rate in Hz (5 MHz) passed to the native open unless setSpeed is called before open.
     */
    public static final int DEFAULT_SPEED = 5000000;
    /**
     * Device node opened unless setCom is called before open; changing it later does not affect an
     * open descriptor.
     */
    public static final String DEFAULT_COM = "/dev/spidev0.0";
    private  int speed = DEFAULT_SPEED;
    private  String com = DEFAULT_COM;
    /**
     * Native descriptor; -1 before open and after close, negative after a failed open, so isOpen
     * (fd > 0) is false in both cases.
     */
    private int fd = -1 ;

    /**
     * 4096 bytes; write and read throw IllegalArgumentException for any count above this, so 4096
     * passes and 4097 does not.
     */
    public static final int MAX_PKG_LEN = 4 * 1024;

    static {
        // Runs once when the class is loaded; if the library is missing, the load throws
        // UnsatisfiedLinkError and no native method can be used.
        System.loadLibrary("SPIConnector"); // 加载SPIConnector库
    }

    /**
     * 获取当前的SPI通信速度。
     *
     * @return 当前SPI通信速度，单位为赫兹（Hz）
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * 设置SPI通信速度。
     *
     * @param speed 要设置的SPI通信速度，单位为赫兹（Hz），有效范围取决于硬件设备
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * 获取当前的COM端口路径。
     *
     * @return 当前COM端口路径
     */
    public String getCom() {
        return com;
    }


    /**
     * 设置通信端口路径。
     *
     * @param com 要设置的通信端口路径，可以是设备文件路径，如"/dev/spidev0.0"
     */
    public void setCom(String com) {
        this.com = com;
    }

    /**
     * 打开SPI通信连接。
     *
     * @return 返回连接状态，具体数值含义取决于SPI库实现
     */
    @Override
    public int open(int baudrate_default) {

        // The native result is stored even when negative, so a failed open leaves fd below zero
        // and later transfers get that value.
        fd = openSpiCom(com, speed);
        if (fd < 0) {
            Log.i("MxSpiDriver", "open: " + fd);
            return fd;
        }
        Log.i("MxSpiDriver", "open: " + fd );
        return  fd;
    }

    /**
     * 关闭SPI通信连接。
     *
     * @return 关闭操作的结果，通常为0表示成功，其他值表示错误码
     */
    @Override
    public int close(int para) {
        Log.i("MxSpiDriver", "close: " + fd);
        // fd is reset to -1 whatever closeSpi returns, so the driver counts as closed even when
        // the native close reports an error.
        int result = closeSpi(fd);
        this.fd = -1;
        return result;
    }

    /**
     * 检查SPI通信是否处于打开状态。
     *
     * @return 如果SPI通信已打开，返回true；否则返回false
     */
    @Override
    public boolean isOpen() {
        return fd > 0;
    }

    /**
     * 向SPI接口写入字节数据。
     *
     * @param buffer 要写入的字节数组
     * @param offset 写入数据在buffer中的起始偏移量
     * @param count 要写入的数据长度
     * @return 实际写入的数据长度，如果失败则返回负值
     */
    @Override
    public int write(byte[] buffer, int offset, int count, long time) {

        // Only the upper bound is checked; a negative count passes here and then fails at the
        // array allocation with NegativeArraySizeException.
        if ( count > MAX_PKG_LEN) {
            throw new IllegalArgumentException("spi transfer max length is 4*1024 , current " + count );
        }
         // Receive buffer for the bytes clocked in while writing; they are not passed back to the
         // caller, only the transfer's return value is.
         byte[] rx = new byte[count];

         // 如果偏移量为0且写入字节数与buffer长度相等，直接写入buffer
         if (offset == 0 && count == buffer.length) {
             // Fast path: the caller's array is sent as is, with no copy.
             return  transfer(buffer, rx, count);
         // 否则，写入指定范围的字节数据
         } else {
             // Copies the window, e.g. offset 2 and count 3 send buffer[2..4]; copyOfRange pads
             // with zeros past the array's end and throws if offset exceeds its length.
             byte[] subArray = Arrays.copyOfRange(buffer, offset, offset + count);
             return  transfer(subArray, rx, count);
         }

    }

    /**
     * 从SPI接口读取字节数据。
     *
     * @param buffer 用于存储读取数据的字节数组
     * @param offset 读取数据在buffer中的起始偏移量
     * @param count 要读取的数据长度
     * @return 实际读取的数据长度，如果失败则返回负值
     */
    @Override
    public int read(byte[] buffer, int offset, int count, long time) {

        if ( count > MAX_PKG_LEN) {
            throw new IllegalArgumentException("spi transfer max length is 4*1024 , current " + count );
        }

        // All-zero bytes shifted out so that count bytes can be clocked in.
        byte[] tx = new byte[count];
        int len ;

        // 如果偏移量为0且读取字节数与buffer长度相等，直接读取buffer
        if (offset == 0 && count == buffer.length) {
            // Received bytes land directly in the caller's array.
            len = transfer(tx,buffer, count);

        } else {
            // 否则，创建一个临时数组用于读取数据
            byte[] rx = new byte[count];
            // The temporary rx is then copied to buffer at offset; Math.max keeps a negative error
            // result from becoming a negative copy length, so an error copies nothing.
            len= transfer(tx,rx, count);
            // 将读取到的数据复制到buffer中的指定位置
            System.arraycopy(rx, 0, buffer, offset, Math.max(len, 0));
        }
        // Native transfer length, or the negative error value returned unchanged.
        return  len;
    }

    /**
     * 通过SPI全双工传输数据：发送tx，同时接收到rx。
     *
     * @param tx  发送数据
     * @param rx  接收数据
     * @param len 传输长度
     * @return 传输结果
     */
    public final int transfer(byte[] tx, byte[] rx, int len) {
        // Uses whatever fd holds at call time; nothing here checks isOpen first.
        return transferSpi(fd, tx, rx, len);
    }

    // Native methods 定义native方法
    private native int openSpi(int speed);
    /**
     * Opens the named device at the given speed and returns the descriptor that open stores in fd.
     */
    private native int openSpiCom(String port,int speed);
    private native int closeSpi(int fd);
    private native int transferSpi(int fd, byte[] tx, byte[] rx, int len);
}
