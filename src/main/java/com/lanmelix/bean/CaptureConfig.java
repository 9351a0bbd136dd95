/*
 * Holds the settings for one fingerprint capture: liveness, latent-removal and quality levels,
 * timeout, completeness score, encryption mode with its config, and an optional preview callback.
 * Instances are mutable and every setter returns this, so calls chain. newInstance() gives the
 * field defaults, and the nested Builder keeps its own copy of the same defaults and copies them
 * all into a fresh instance in build(). No setter checks its argument, so any range rule belongs
 * to whoever reads the values.
 */
package com.lanmelix.bean;

import com.lanmelix.callback.FpPreviewCallBack;

public class CaptureConfig {
    /**
     * 尝试提取一次
     */
    public static final int TIMEOUT_TRY_ONCE = 0;
    /**
     * 一直尝试提取，直到采图成功
     */
    public static final int TIMEOUT_FOREVER = -1;
    /**
     * 获取原始图像
     */
    @Deprecated
    public static final int TIMEOUT_ORIGINAL_IMAGE = -2;
    /**
     * Starting value of areaScore in both this class and the Builder.
     */
    public static final int DEFAULT_AREA_SCORE = 25;
    /**
     * Starting timeout for both this class and the Builder; setTimeout accepts any long, and 0 and
     * -1 match the special constants above.
     */
    public static final int DEFAULT_TIMEOUT = 8000;
    /**
     * Values for AESStatus as described in the setter's doc; setAESStatus stores any int without
     * rejecting others.
     */
    public static final int AES_NONE = 0;
    public static final int AES_HOST = 1;
    public static final int AES_DEVICE = 2;

    private int   lfdLevel                   = 0; //指纹活体检测指标
    private int   latentLevel                = 3; //潜指纹去除
    private int   nfiqLevel                  = 3; //图像质量指标
    private long  timeout                    = DEFAULT_TIMEOUT; //尝试提取时长，-1一直尝试
    private int   areaScore                  = DEFAULT_AREA_SCORE; //指纹是否完整
    /**
     * Null until set, even though AESStatus may already name an encryption mode.
     */
    private AESConfig AESConfig;//加密配置
    private int   AESStatus                  = AES_NONE;//加密类型 0不加密 1上位机加密 2设备加密
    /**
     * Optional; stays null unless set directly or through the Builder.
     */
    private FpPreviewCallBack previewCallBack;

    //region set/get

    public FpPreviewCallBack getPreviewCallBack() {
        return previewCallBack;
    }

    public CaptureConfig setPreviewCallBack(FpPreviewCallBack previewCallBack) {
        this.previewCallBack = previewCallBack;
        return this;
    }

    /**
     * Same as calling the constructor: lfd 0, latent 3, nfiq 3, timeout 8000, area 25, AES_NONE,
     * no AES config and no callback.
     */
    public static CaptureConfig newInstance(){
        return new CaptureConfig();
    }

    public CaptureConfig setLfdLevel(int lfdLevel) {
        this.lfdLevel = lfdLevel;
        return this;
    }

    public CaptureConfig setLatentLevel(int latentLevel) {
        this.latentLevel = latentLevel;
        return this;
    }

    public CaptureConfig setNfiqLevel(int nfiqLevel) {
        this.nfiqLevel = nfiqLevel;
        return this;
    }

    /**
     * Stored unchecked; pass TIMEOUT_TRY_ONCE or TIMEOUT_FOREVER to pick those modes.
     */
    public CaptureConfig setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public CaptureConfig setAreaScore(int areaScore) {
        this.areaScore = areaScore;
        return this;
    }

    public CaptureConfig setAESConfig(AESConfig AESConfig) {
        this.AESConfig = AESConfig;
        return this;
    }

    /**
     * @param AESStatus 0-无，1-上位机加密，2-模块加密
     */
    public CaptureConfig setAESStatus(int AESStatus) {
        this.AESStatus = AESStatus;
        return this;
    }

    public int getAESStatus() {
        return AESStatus;
    }

    public AESConfig getAESConfig() {
        return AESConfig;
    }

    public int getAreaScore() {
        return areaScore;
    }

    public int getLfdLevel() {
        return lfdLevel;
    }

    public int getLatentLevel() {
        return latentLevel;
    }

    public int getNfiqLevel() {
        return nfiqLevel;
    }

    public long getTimeout() {
        return timeout;
    }

    //endregion

    public static class Builder {

        /**
         * The Builder repeats the outer defaults field by field, so a default changed in one place
         * must be changed in the other, or build() and newInstance() will start from different
         * values.
         */
        private int   lfdLevel                   = 0; //指纹活体检测指标
        private int   latentLevel                = 3; //潜指纹去除
        private int   nfiqLevel                  = 3; //图像质量指标
        private long  timeout                    = DEFAULT_TIMEOUT; //尝试提取时长，-1一直尝试
        private int   areaScore                  = DEFAULT_AREA_SCORE; //指纹是否完整
        private AESConfig AESConfig;//加密配置
        private int   AESStatus                  = AES_NONE;//加密类型 0不加密 1上位机加密 2设备加密
        private FpPreviewCallBack previewCallBack;

        public Builder setLfdLevel(int lfdLevel) {
            this.lfdLevel = lfdLevel;
            return this;
        }

        public Builder setLatentLevel(int latentLevel) {
            this.latentLevel = latentLevel;
            return this;
        }

        public Builder setNfiqLevel(int nfiqLevel) {
            this.nfiqLevel = nfiqLevel;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setAreaScore(int areaScore) {
            this.areaScore = areaScore;
            return this;
        }

        public Builder setAESConfig(AESConfig AESConfig) {
            this.AESConfig = AESConfig;
            return this;
        }

        public Builder setAESStatus(int AESStatus) {
            this.AESStatus = AESStatus;
            return this;
        }

        public Builder setPreviewCallBack(FpPreviewCallBack previewCallBack) {
            this.previewCallBack = previewCallBack;
            return this;
        }

        /**
         * Copies all eight Builder fields into a new instance through the chained setters, so each
         * build() returns an independent CaptureConfig; setter order does not matter because each
         * call sets a separate field.
         */
        public CaptureConfig build() {
            return new CaptureConfig()
                    .setAESStatus(AESStatus)
                    .setAESConfig(AESConfig)
                    .setLfdLevel(lfdLevel)
                    .setLatentLevel(latentLevel)
                    .setNfiqLevel(nfiqLevel)
                    .setAreaScore(areaScore)
                    .setPreviewCallBack(previewCallBack)
                    .setTimeout(timeout);
        }
    }
}
