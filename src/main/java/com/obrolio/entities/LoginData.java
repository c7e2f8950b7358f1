package com.obrolio.entities;

/**
 * Login credentials: user name and password, or an NFC code. The NFC code is "" for a password
 * login.
 */
public class LoginData {

    private final String user;
    private final String password;
    private final String nfc;

    public LoginData(String user, String password, String nfc) {
        this.user = user;
        this.password = password;
        this.nfc = nfc;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * This is "", not null, for a password login, so test it with isEmpty.
     */
    public String getNfc() {
        return nfc;
    }
}
