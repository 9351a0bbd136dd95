package com.lanmelix.utils;

import android.content.Context;

/**
 * The natives are instance methods, so callers need an instance even though the class keeps no
 * fields.
 */
public class ImageProcess {

    static {
        // This runs once, at class initialization. If the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown and no native method here can be used.
        System.loadLibrary("ImageProcess");
    }

    // Return 0 is failed.Return the length of encoded data while encode successfully
    public native int B64Encode(byte[] input , int inLen , byte[] output , int nOutLen);

    // Return 0 is failed.Return the length of encoded data while encode successfully
    public native int B64UrlEncode(byte[] input , int inLen , byte[] output , int nOutLen);

    // Return 0 is failed.Return the length of decoded data while decode successfully
    public native int B64Decode(byte[] input , int inLen , byte[] output);

    /**
     * 将pem证书转成der证书，
     *
     * @param pPEMBuf  [in] pem证书
     * @param nPen     [in] pem证书长度，必须为pem证书的给长度，不可以超出也不可以过小
     * @param pDERBuf  [out] der证书
     * @param nDERBuf  [in] der证书空间的大小，需在调用时分配空间
     * @param pnDERLen [out] der证书长度，不能为空
     * @param nMode    [in] 证书模式，0：rsa的x509证书；1：ec的；2：X9.62的
     * @return 0：成功； 非0， 失败
     */
    public native int transPemToDer(Context context, byte[] pPEMBuf, int nPen, byte[] pDERBuf, int nDERBuf, int[] pnDERLen, int nMode);

    public native int digest(byte[] pszData, int[] nDataLen, byte[] pszDigest, int nDigestLen, int nMode);

}
