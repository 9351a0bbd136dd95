/*
 * Collects capture options as fixed-size byte fields and ints and packs them, through
 * getStructPoint, into one 2766-byte buffer laid out field after field. Byte setters copy the
 * given array into the start of the matching preallocated field, and the int fields are written as
 * four little-endian bytes by SignedIntToByte. Setters must run before getStructPoint, which
 * rebuilds the whole buffer from the current field values on each call.
 */
package com.lanmelix.bean;

public class PidOptions {
    /**
     * The size is the sum of all field widths: 16+4+16+16+16+16+64+1024+1024+32+4+16+514+4 = 2766,
     * so the last field ends exactly at the buffer's end; resizing any field means changing this
     * number too.
     */
    private byte[] structPoint      = new byte[2766]; //pidOptions 组装结果
    private byte[] pidOptionVersion = new byte[16]; //API 版本
    private int    fCount           = 0; //指纹数量
    private byte[] fType            = new byte[16]; //Type
    private byte[] format           = new byte[16]; //指纹图像类型
    private byte[] posh             = new byte[16]; //保留
    private byte[] pidVersion       = new byte[16]; //pid 主版本
    private byte[] otp              = new byte[64]; //OTP
    private byte[] wadh             = new byte[1024]; //WADH
    private byte[] demo             = new byte[1024]; //demographic info
    private byte[] szTimeStamp      = new byte[32]; //时间戳
    private int    timeout          = 0; //超时时间控制
    private byte[] ci               = new byte[16]; //CI
    private byte[] rsaPublicKey514  = new byte[514]; //RSA 公钥
    private int    rsaPublicKey514Len = 0; //RSA 公钥长度

    /**
     * Writes each field at a running offset: pidOptionVersion at 0, fCount at 16, fType at 20,
     * format at 36, posh at 52, pidVersion at 68, otp at 84, wadh at 148, demo at 1172, the time
     * stamp at 2196, timeout at 2228, ci at 2232, the key at 2248 and its length at 2762. The same
     * array is filled and returned each time, so a caller holding an earlier result sees later
     * changes.
     */
    public byte[] getStructPoint() {
        //按顺序进行所有字段的赋值
        int    i = 0;
        int        offsize = 0;
        for (i = 0; i < pidOptionVersion.length; i++)  structPoint[offsize + i] = pidOptionVersion[i];
        offsize += pidOptionVersion.length;
        //转数组
        byte[]     bfCount = SignedIntToByte(fCount);
        for (i = 0; i < bfCount.length; i++) structPoint[offsize + i] = bfCount[i];
        offsize += bfCount.length;
        for (i = 0; i < fType.length; i++) structPoint[offsize + i] = fType[i];
        offsize += fType.length;
        for (i = 0; i < format.length; i++) structPoint[offsize + i] = format[i];
        offsize += format.length;
        for (i = 0; i < posh.length; i++) structPoint[offsize + i] = posh[i];
        offsize += posh.length;
        for (i = 0; i < pidVersion.length; i++) structPoint[offsize + i] = pidVersion[i];
        offsize += pidVersion.length;
        for (i = 0; i < otp.length; i++) structPoint[offsize + i] = otp[i];
        offsize += otp.length;
        for (i = 0; i < wadh.length; i++) structPoint[i + offsize] = wadh[i];
        offsize += wadh.length;
        for (i = 0; i < demo.length; i++) structPoint[i + offsize] = demo[i];
        offsize += demo.length;
        for (i = 0; i < szTimeStamp.length; i++) structPoint[offsize + i] = szTimeStamp[i];
        offsize += szTimeStamp.length;
        //转数组
        byte[]     btimeout = SignedIntToByte(timeout);
        for (i = 0; i < btimeout.length; i++) structPoint[offsize + i] = btimeout[i];
        offsize += btimeout.length;
        for (i = 0; i < ci.length; i++) structPoint[offsize + i] = ci[i];
        offsize += ci.length;
        for (i = 0; i < rsaPublicKey514.length; i++) structPoint[offsize + i] = rsaPublicKey514[i];
        offsize += rsaPublicKey514.length;
        //转数组
        byte[]     brsaPublicKey514Len = SignedIntToByte(rsaPublicKey514Len);
        for (i = 0; i < brsaPublicKey514Len.length; i++)
            structPoint[offsize + i] = brsaPublicKey514Len[i];
        offsize += brsaPublicKey514Len.length;
        return structPoint;
    }

    public int getFCount() {
        return fCount;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Copies into the front of the 16-byte field. Null or empty input leaves it unchanged, bytes
     * past the input's length keep their earlier values, and input longer than 16 bytes makes
     * arraycopy throw.
     */
    public void setPidOptionVersion(byte[] pidOptionVersion) {
        if (pidOptionVersion != null && pidOptionVersion.length > 0) {
            System.arraycopy(pidOptionVersion, 0, this.pidOptionVersion, 0, pidOptionVersion.length);
        }
    }

    public void setfCount(int fCount) {
        this.fCount = fCount;
    }

    public void setfType(byte[] fType) {
        if (fType != null && fType.length > 0)
            System.arraycopy(fType, 0, this.fType, 0, fType.length);
    }

    public void setFormat(byte[] format) {
        if (format != null && format.length > 0)
            System.arraycopy(format, 0, this.format, 0, format.length);
    }

    public void setPosh(byte[] posh) {
        if (posh != null && posh.length > 0)
            System.arraycopy(posh, 0, this.posh, 0, posh.length);
    }

    public void setPidVersion(byte[] pidVersion) {
        if (pidVersion != null && pidVersion.length > 0)
            System.arraycopy(pidVersion, 0, this.pidVersion, 0, pidVersion.length);
    }

    public void setOtp(byte[] otp) {
        if (otp != null && otp.length > 0)
            System.arraycopy(otp, 0, this.otp, 0, otp.length);
    }

    /**
     * wadh and demo each hold up to 1024 bytes; a shorter array fills only their start, and the
     * rest stays as before.
     */
    public void setWadh(byte[] wadh) {
        if (wadh != null && wadh.length > 0)
            System.arraycopy(wadh, 0, this.wadh, 0, wadh.length);
    }

    public void setDemo(byte[] demo) {
        if (demo != null && demo.length > 0)
            System.arraycopy(demo, 0, this.demo, 0, demo.length);
    }

    public void setSzTimeStamp(byte[] szTimeStamp) {
        if (szTimeStamp != null && szTimeStamp.length > 0)
            System.arraycopy(szTimeStamp, 0, this.szTimeStamp, 0, szTimeStamp.length);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCi(byte[] ci) {
        if (ci != null && ci.length > 0)
            System.arraycopy(ci, 0, this.ci, 0, ci.length);
    }

    public void setRsaPublicKey514(byte[] rsaPublicKey514) {
        if (rsaPublicKey514 != null && rsaPublicKey514.length > 0)
            System.arraycopy(rsaPublicKey514, 0, this.rsaPublicKey514, 0, rsaPublicKey514.length);
    }

    /**
     * Kept apart from the key bytes and packed as the last four bytes of the buffer; nothing here
     * compares it with the 514-byte key field.
     */
    public void setRsaPublicKey514Len(int rsaPublicKey514Len) {
        this.rsaPublicKey514Len = rsaPublicKey514Len;
    }

    // 小端序转换为4字节
    private byte[] SignedIntToByte(int value) {
        // Low byte first; for example, 0x01020304 gives 04 03 02 01, and -1 gives four 0xFF bytes,
        // because the right shifts keep the sign and each cast keeps only the low eight bits.
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (value >> 24);
        bytes[2] = (byte) (value >> 16);
        bytes[1] = (byte) (value >> 8);
        bytes[0] = (byte) value;
        return bytes;
    }
}
