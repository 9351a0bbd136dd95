/*
 * Packs six fixed-size identity fields into one 3344-byte buffer in field order, with setters that
 * copy caller bytes into the front of each field.
 */
package com.lanmelix.bean;

public class RdsInfo {
    /**
     * 3344 = 64+64+16+64+64+3072, the sum of the six field widths, so deviceInfo ends at the
     * buffer's last byte.
     */
    byte[] structPoint = new byte[3344]; //字节数组
    /**
     * Offsets run dpId 0, rdsId 64, rdsVer 128, deviceCode 144, modelId 208 and deviceInfo 272.
     * The buffer is refilled and the same array is returned on each call.
     */
    public byte[] getStructPoint() {
        //按顺序进行所有字段的赋值
        int    i = 0;
        int        offsize = 0;
        for (i = 0; i < dpId.length; i++)  structPoint[offsize + i] = dpId[i];
        offsize += dpId.length;
        for (i = 0; i < rdsId.length; i++)  structPoint[offsize + i] = rdsId[i];
        offsize += rdsId.length;
        for (i = 0; i < rdsVer.length; i++)  structPoint[offsize + i] = rdsVer[i];
        offsize += rdsVer.length;
        for (i = 0; i < deviceCode.length; i++)  structPoint[offsize + i] = deviceCode[i];
        offsize += deviceCode.length;
        for (i = 0; i < modelId.length; i++)  structPoint[offsize + i] = modelId[i];
        offsize += modelId.length;
        for (i = 0; i < deviceInfo.length; i++) structPoint[offsize + i] = deviceInfo[i];
        offsize += deviceInfo.length;
        return structPoint;
    }


    /**
     * Fields have package access, so other code in this package can write them directly before
     * packing.
     */
    byte[] dpId = new byte[64]; //PID抓取模块厂商ID
    byte[] rdsId = new byte[64]; //PID抓取模块ID
    byte[] rdsVer = new byte[16]; //PID抓取模块版本
    byte[] deviceCode = new byte[64]; //PID抓取模块序列号
    byte[] modelId = new byte[64]; //PID抓取模块设备ID
    byte[] deviceInfo = new byte[3072]; //PID抓取模块设备其他信息

    /**
     * Null or empty input is ignored, input longer than the field makes arraycopy throw, and
     * shorter input leaves older trailing bytes in place; every setter below follows the same
     * rule.
     */
    public void setDpId(byte[] dpId) {
        if (dpId != null && dpId.length > 0)
            System.arraycopy(dpId, 0, this.dpId, 0, dpId.length);
    }

    public void setRdsId(byte[] rdsId) {
        if (rdsId != null && rdsId.length > 0)
            System.arraycopy(rdsId, 0, this.rdsId, 0, rdsId.length);
    }

    public void setRdsVer(byte[] rdsVer) {
        if (rdsVer != null && rdsVer.length > 0)
            System.arraycopy(rdsVer, 0, this.rdsVer, 0, rdsVer.length);
    }

    public void setDeviceCode(byte[] deviceCode) {
        if (deviceCode != null && deviceCode.length > 0)
            System.arraycopy(deviceCode, 0, this.deviceCode, 0, deviceCode.length);
    }

    public void setModelId(byte[] modelId) {
        if (modelId != null && modelId.length > 0)
            System.arraycopy(modelId, 0, this.modelId, 0, modelId.length);
    }

    public void setDeviceInfo(byte[] deviceInfo) {
        if (deviceInfo != null && deviceInfo.length > 0)
            System.arraycopy(deviceInfo, 0, this.deviceInfo, 0, deviceInfo.length);
    }
}
