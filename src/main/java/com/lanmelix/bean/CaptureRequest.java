/*
 * Mutable bean of twelve strings and one int, set field by field and read through the matching
 * getters by the capture code. Nothing is validated or derived here, and strings that were never
 * set read as null.
 */
package com.lanmelix.bean;

/**
 * Plain holder of a capture request's fields, sent to the device in this order by
 * captureCompressEncryptAndSign. mosipEncryptCert is a Base64 X.509 certificate.
 */
public class CaptureRequest {
    private String env;
    private String purpose;
    /**
     * FingerApiJobs expects each biometric in the capture reply to repeat this value as its
     * specVersion, so it must pass through the capture unchanged.
     */
    private String specVersion;
    /**
     * Primitive int, so a timeout that was never set reads as 0 rather than null.
     */
    private int timeOut;
    private String captureTime;
    private String transactionId;
    private String domainUri;
    private String timeStamp;
    private String ftmCertHeader;
    private String deviceCertHeader;
    /**
     * FingerApiJobs sets it to the standard-alphabet Base64 of a DER certificate whose private key
     * the test holds, so this encoding is not the URL-safe one used in the reply.
     */
    private String mosipEncryptCert;
    private String deviceServiceVersion;
    /**
     * Independent of CaptureDetail's additionalParams; both may be set at once.
     */
    private String additionalParams;

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public String getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(String captureTime) {
        this.captureTime = captureTime;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getDomainUri() {
        return domainUri;
    }

    public void setDomainUri(String domainUri) {
        this.domainUri = domainUri;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getFtmCertHeader() {
        return ftmCertHeader;
    }

    public void setFtmCertHeader(String ftmCertHeader) {
        this.ftmCertHeader = ftmCertHeader;
    }

    public String getDeviceCertHeader() {
        return deviceCertHeader;
    }

    public void setDeviceCertHeader(String deviceCertHeader) {
        this.deviceCertHeader = deviceCertHeader;
    }

    public String getMosipEncryptCert() {
        return mosipEncryptCert;
    }

    public void setMosipEncryptCert(String mosipEncryptCert) {
        this.mosipEncryptCert = mosipEncryptCert;
    }

    public String getDeviceServiceVersion() {
        return deviceServiceVersion;
    }

    public void setDeviceServiceVersion(String deviceServiceVersion) {
        this.deviceServiceVersion = deviceServiceVersion;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }
}
