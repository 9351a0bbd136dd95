/*
 * Computes 16-bit CRCs in two bit orders, with no shared state between methods. calcCCITT and crc
 * feed each byte most significant bit first through polynomial 0x1021. calcCCITT2, crc2 and crc3
 * feed it least significant bit first through the reflected polynomial 0x8408. The caller chooses
 * the initial value, and only calcCCITT2 and crc2 apply a final XOR.
 */
package com.lanmelix.utils;

public class CRC16 {
    
    /**
     * 反射CRC-16（多项式0x8408），对整个数组计算，返回结果与0xffff异或。
     */
    public static  int calcCCITT2(byte [] bytes,int off,int len,int nCRCInit)
    {
        // With nCRCInit 0xFFFF this is the CRC-16/X-25 form, so ASCII "123456789" yields 0x906E.
        int nCRCRtn = nCRCInit;
        int nCRCPloy = 0x8408;

        for (byte b : bytes) {
            byte nByte = b;
            int nData = nCRCRtn;
            for (int i = 0; i < 8; i++) {
                // Only bit 0 is tested, so the sign extension of a negative byte never reaches it,
                // and the eight shifts visit bits 0 to 7 in order.
                if (((nData ^ nByte) & 1) == 1) {

                    nData = nData >> 1;

                    nData = (nData ^ nCRCPloy);

                } else
                    nData = nData >> 1;

                nByte = (byte) (nByte >> 1);
            }
            nCRCRtn = nData;
        }

        return nCRCRtn ^ 0xffff;
    }


    /**
     * 返回CRC_16_CCITT_FALSE类型的结果，
     * */
    public static int calcCCITT(byte[] b, int offset, int count, int _initial) {
        int ret = _initial;
        int polynomial = 0x1021;

        // offset + count must not exceed b.length, or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = offset; i < offset + count; i++) {
            int currentByte = b[i];
            for (int j = 0; j < 8; j++) {
                boolean crcBit = (((ret >> 15) & 1) == 1);
                boolean inBit = (((currentByte >> (7 - j)) & 1) == 1);

                // The shift is never masked, so bits above 15 build up in ret; bit 15 is read
                // explicitly and the final mask drops the rest. With _initial 0xFFFF, ASCII
                // "123456789" yields 0x29B1.
                ret <<= 1;

                if (crcBit ^ inBit) {
                    ret ^= polynomial;
                }
            }
        }
        return (ret & 0xFFFF);

    }

    /**
     * @return 返回的是CRC_16_CCITT_FALSE类型的结果
     */
    public static int crc(byte[]  b,int  _initial){
        int ret = _initial;
        int polynomial = 0x1021;

        // This is the same loop as calcCCITT but over the whole array, so crc(b, i) equals
        // calcCCITT(b, 0, b.length, i).
        for (byte aB : b) {
            int currentByte = aB;
            for (int j = 0; j < 8; j++) {
                boolean crcBit = (((ret >> 15) & 1) == 1);
                boolean inBit = (((currentByte >> (7 - j)) & 1) == 1);

                ret <<= 1;

                if (crcBit ^ inBit) {
                    ret ^= polynomial;
                }
            }
        }
        return (ret & 0xFFFF);

    }


       /*
            * CRC校验，
            * @param bytes 要计算校验码的字节数据
            * @param length 未使用，始终计算整个数组
            * @param nCRCInit 初始校验值
            * @return 与0xffff异或后的校验码
            */
    public static  int crc2(byte []  bytes, int length, int  nCRCInit)
    {
        // The steps match calcCCITT2, so the same array and initial value give the same result
        // from both.
        int nCRCRtn = nCRCInit;
        int nCRCPloy = 0x8408;

        for (byte b : bytes){
            byte nByte = b;
            int nData = nCRCRtn;
            for (int i = 0; i < 8; i++)
            {
                if (((nData ^ nByte) & 1) == 1)
                {

                    nData = nData >> 1;

                    nData = (nData ^ nCRCPloy);

                }
                else
                    nData = nData >> 1;

                nByte = (byte) (nByte >> 1);
            }
            nCRCRtn = nData;
        }

        return nCRCRtn ^ 0xffff;
    }

    public static int crc3(byte[] bytes, int length, int initValue) {
        int crc_reg = initValue;
        int current;
        // Exactly length bytes are read, so a length above bytes.length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            current = bytes[i];
            for (int j = 0; j < 8; j++) {
                if (((crc_reg ^ current) & 1) != 0) {
                    crc_reg = ((crc_reg >> 1) ^ 0x8408);
                } else {
                    crc_reg = (crc_reg >> 1);
                }
                current = (current >> 1);
            }
        }
        // There is no final XOR, so with length equal to bytes.length the result is crc2's result
        // XOR 0xFFFF. For example, 0x906E from crc2 for "123456789" with init 0xFFFF becomes
        // 0x6F91 here.
        return crc_reg;
    }



}
