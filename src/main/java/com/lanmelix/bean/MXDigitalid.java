/*
 * Plain holder for seven digital-ID strings, each with a getter and setter and all shown together
 * by toString. No field is checked or given a default, so every value is null until set.
 */
package com.lanmelix.bean;

public class MXDigitalid {
    /**
     * Kept as text; this class neither parses nor formats the time stamp.
     */
    private String timeStamp;
    private String deviceSubType;
    private String type;
    private String deviceProvider;
    private String deviceProviderID;
    private String digitalIDHeader;
    private String additionalParams;

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getDeviceSubType() {
        return deviceSubType;
    }

    public void setDeviceSubType(String deviceSubType) {
        this.deviceSubType = deviceSubType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDeviceProvider() {
        return deviceProvider;
    }

    public void setDeviceProvider(String deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    public String getDeviceProviderID() {
        return deviceProviderID;
    }

    public void setDeviceProviderID(String deviceProviderID) {
        this.deviceProviderID = deviceProviderID;
    }

    public String getDigitalIDHeader() {
        return digitalIDHeader;
    }

    public void setDigitalIDHeader(String digitalIDHeader) {
        this.digitalIDHeader = digitalIDHeader;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }

    /**
     * Lists the seven fields in declaration order inside single quotes; unset fields appear as
     * 'null', and values are not escaped.
     */
    @Override
    public String toString() {
        return "MXDigitalid{" +
                "timeStamp='" + timeStamp + '\'' +
                ", deviceSubType='" + deviceSubType + '\'' +
                ", type='" + type + '\'' +
                ", deviceProvider='" + deviceProvider + '\'' +
                ", deviceProviderID='" + deviceProviderID + '\'' +
                ", digitalIDHeader='" + digitalIDHeader + '\'' +
                ", additionalParams='" + additionalParams + '\'' +
                '}';
    }
}
