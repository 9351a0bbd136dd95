/*
 * Mutable bean of six strings and one int, written through setters and read back through getters.
 * No setter checks or converts its argument, and strings that were never set read as null.
 */
package com.lanmelix.bean;

/**
 * Plain holder of the biometric detail sent after the capture request's fields.
 */
public class CaptureDetail {
    private String type;
    private String bioSubType;
    /**
     * A primitive, so a score that was never set reads as 0, the same as one explicitly set to 0;
     * FingerApiJobs.filled leaves it at that 0.
     */
    private int requestedScore;
    private String deviceId;
    private String deviceSubId;
    private String previousHash;
    /**
     * Separate from CaptureRequest's additionalParams; setting one leaves the other as it was.
     */
    private String additionalParams;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBioSubType() {
        return bioSubType;
    }

    public void setBioSubType(String bioSubType) {
        this.bioSubType = bioSubType;
    }

    public int getRequestedScore() {
        return requestedScore;
    }

    public void setRequestedScore(int requestedScore) {
        this.requestedScore = requestedScore;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceSubId() {
        return deviceSubId;
    }

    public void setDeviceSubId(String deviceSubId) {
        this.deviceSubId = deviceSubId;
    }

    public String getPreviousHash() {
        return previousHash;
    }

    public void setPreviousHash(String previousHash) {
        this.previousHash = previousHash;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }
}
