package com.vellevio.android.httplibrary.credentials;

/**
 * The token of a log-on and its type, sent as X-Token and X-TokenType.
 */
public class TokenCredentials {

    private final String token;
    private final String tokenType;

    public TokenCredentials(String token, String tokenType) {
        this.token = token;
        this.tokenType = tokenType;
    }

    public String getToken() {
        return token;
    }

    public String getTokenType() {
        return tokenType;
    }
}
