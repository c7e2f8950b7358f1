package com.obrolio.entities;

/**
 * Sign-up request body: {"userName", "password", "flag", "language", "accessToken"}. The access
 * token is the Google auth code (null for an e-mail sign-up); user name and password are null for
 * a Google sign-up.
 */
public class SignUpUser {

    private final String userName;
    private final String password;
    private final boolean flag;
    private final String language;
    /**
     * Set only for a Google sign-up, and then userName and password are null.
     */
    private final String accessToken;

    public SignUpUser(String userName, String password, boolean flag, String language, String accessToken) {
        this.userName = userName;
        this.password = password;
        this.flag = flag;
        this.language = language;
        this.accessToken = accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getLanguage() {
        return language;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
