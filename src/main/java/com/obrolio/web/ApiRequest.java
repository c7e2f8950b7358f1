package com.obrolio.web;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;

/**
 * A backend request address: the base URL setting (string resource apiBaseUrl) followed by the
 * path, e.g. create("api/ag/user").getUrl() = "https://sso.vendor.example/api/ag/user".
 */
public class ApiRequest {

    private final String url;

    private ApiRequest(String url) {
        this.url = url;
    }

    public static ApiRequest create(String path) {
        String baseUrl = ObrolioLauncherApplication.getInstance().getString(R.string.apiBaseUrl);
        return new ApiRequest(baseUrl + path);
    }

    public String getUrl() {
        return url;
    }
}
