/*
 * Plain holder for ten device-information strings, each read and written through a matching getter
 * and setter and shown together by toString. No field is validated or given a default, so every
 * value stays null until its setter runs.
 */
package com.lanmelix.bean;

public class MXDeviceInfo {
    /**
     * All fields start null, and only the setters below change them.
     */
    private String serviceStatus;
    private String mdsVersion;
    private String purpose;
    private String certificationLevel;
    private String environment;
    private String specVersion;
    private String requestType;
    private String fwVersion;
    private String deviceSubId;
    private String deviceInfoHeader;

    public String getServiceStatus() {
        return serviceStatus;
    }

    /**
     * Each setter stores the reference as given, with no trimming, null check or format check.
     */
    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public String getMdsVersion() {
        return mdsVersion;
    }

    public void setMdsVersion(String mdsVersion) {
        this.mdsVersion = mdsVersion;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getCertificationLevel() {
        return certificationLevel;
    }

    public void setCertificationLevel(String certificationLevel) {
        this.certificationLevel = certificationLevel;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getDeviceSubId() {
        return deviceSubId;
    }

    public void setDeviceSubId(String deviceSubId) {
        this.deviceSubId = deviceSubId;
    }

    public String getDeviceInfoHeader() {
        return deviceInfoHeader;
    }

    public void setDeviceInfoHeader(String deviceInfoHeader) {
        this.deviceInfoHeader = deviceInfoHeader;
    }

    /**
     * Builds one line listing all ten fields in declaration order, each wrapped in single quotes;
     * an unset field prints as 'null', and nothing is escaped, so a quote inside a value is copied
     * as is.
     */
    @Override
    public String toString() {
        return "MXDeviceInfo{" +
                "serviceStatus='" + serviceStatus + '\'' +
                ", mdsVersion='" + mdsVersion + '\'' +
                ", purpose='" + purpose + '\'' +
                ", certificationLevel='" + certificationLevel + '\'' +
                ", environment='" + environment + '\'' +
                ", specVersion='" + specVersion + '\'' +
                ", requestType='" + requestType + '\'' +
                ", fwVersion='" + fwVersion + '\'' +
                ", deviceSubId='" + deviceSubId + '\'' +
                ", deviceInfoHeader='" + deviceInfoHeader + '\'' +
                '}';
    }
}
