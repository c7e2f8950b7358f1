/*
 * Stand-in for the maker's user library UserDeviceNetworkHistory: the network events sent with
 * the user fetch, a plain data class that Jackson reads and writes.
 */
package com.enaikoon.inviu.ag.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDeviceNetworkHistory {
    private List<NetworkEvent> events = new ArrayList<>();

    public UserDeviceNetworkHistory() {
    }

    public List<NetworkEvent> getEvents() {
        return events;
    }

    public void add(NetworkEvent event) {
        events.add(event);
    }
}
