package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The sign-up answer as the backend sends it: {"loginStatus":{...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginStatusWrapper {

    /**
     * This is null when the answer has no loginStatus key.
     */
    public LoginStatus loginStatus;
}
