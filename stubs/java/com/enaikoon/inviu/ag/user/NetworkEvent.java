/*
 * Stand-in for the maker's user library NetworkEvent: one network change of the device (type label,
 * time, details, state label), a plain data class that Jackson reads and writes.
 */
package com.enaikoon.inviu.ag.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkEvent {
    private String networkType;
    private long timestamp;
    private String details;
    private String state;

    public NetworkEvent() {
    }

    public NetworkEvent(String networkType, long timestamp, String details, String state) {
        this.networkType = networkType;
        this.timestamp = timestamp;
        this.details = details;
        this.state = state;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
