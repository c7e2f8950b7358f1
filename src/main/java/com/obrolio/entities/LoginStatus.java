package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Sign-up answer of the SSO backend: code ("0" ok, "9" user exists), error, ticket, and the new
 * user's name and password.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginStatus {

    /**
     * The code is text: compare it with "0" and "9" as strings, not as numbers.
     */
    private String code;
    private String error;
    private String ticket;
    private String username;
    private String password;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
