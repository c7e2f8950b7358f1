/*
 * Stand-in for the maker's storage library form AgUserAndroid: the user JSON of api/ag/user (user
 * id, replication details, the user's applications), a plain data class that Jackson reads and
 * writes.
 */
package com.enaikoon.ag.storage.api.forms;

import com.enaikoon.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AgUserAndroid extends AgUser {
    private String userId;
    private Map<String, String> replicationDetails;
    private List<AgAppAndroid> applications;

    public AgUserAndroid() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Map<String, String> getReplicationDetails() {
        return replicationDetails;
    }

    public void setReplicationDetails(Map<String, String> replicationDetails) {
        this.replicationDetails = replicationDetails;
    }

    public List<AgAppAndroid> getApplications() {
        return applications;
    }

    public void setApplications(List<AgAppAndroid> applications) {
        this.applications = applications;
    }
}
