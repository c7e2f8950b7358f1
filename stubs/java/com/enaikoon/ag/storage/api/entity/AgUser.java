/*
 * Stand-in for the maker's storage library entity AgUser: a backend user (company, user name), a
 * plain data class that Jackson reads and writes.
 */
package com.enaikoon.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AgUser {
    private String company;
    private String userName;

    public AgUser() {
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
