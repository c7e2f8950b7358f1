package com.obrolio.entities;

/**
 * SSO session of the logged-in user: the ticket (sent as Authorization) and the user id. Both are
 * null before a successful login.
 */
public class SsoUser {

    /**
     * This is null until login, so check it before building an Authorization header.
     */
    private String ticket;
    private String userId;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
