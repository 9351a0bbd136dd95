package com.lanmelix.driver.uart.connector;

public class MxUartConnector {

    static {
        // The native library has to be loaded before any native method in this class is called. A
        // load failure therefore shows up when the class is first initialised.
        System.loadLibrary("LibUartConnector");
    }


    /**
     * Open and init serial port
     * 打开并初始化串口
     *
     * @param devicePath 由上层应用所提供的设备的文件路径
     * @param baudRate   波特率
     * @return Port - pass , 0 - failed
     */
    synchronized public static native int open(String devicePath, int baudRate);

    /**
     * Send request to device
     * 发送报文到设备
     *
     * @param port port
     * @param msg  msg
     * @return result of the native send
     */
    public static int send(long port, byte[] msg) {
        return nativeSend(port, msg);
    }

    /**
     * Like the other port calls, this native call is synchronized on the class, so only one port
     * operation runs at a time, even across different ports. errorInfo is the only native method
     * not synchronized.
     */
    synchronized private static native int nativeSend(long port, byte[] msg);

    /**
     * Receive message from the device, it's a blocking operation
     * 接收设备返回的报文，此接口是阻塞调用
     *
     * @param port port
     * @param msg  msg
     * @return -1 FAILED , OTHER - RECEIVED LENGTH
     */
    synchronized public static native int receive(long port, byte[] msg);

    /**
     * Wait for the port has received the data
     * 等待串口有数据
     *
     * @param port    port
     * @param timeout timeout milliseconds
     * @return timeout - TIMEOUT , less than 0 - READ FAILED , RETURN READABLE DATA LENGTH
     */
    synchronized public static native int waitData(long port, int timeout);

    /**
     * Close port
     * 关闭串口
     *
     * @param port port
     */
    synchronized public static native int close(long port);


    /**
     * Get version of the connector
     * 串口连接器的版本号
     *
     * @return version string
     */
    synchronized public static native String version();


    /**
     * Clear buffer from the port
     *
     * @param port port
     */
    synchronized public static native int clear(long port);

    /**
     * Get error information
     */
    public static native String errorInfo(int errorCode);
}
