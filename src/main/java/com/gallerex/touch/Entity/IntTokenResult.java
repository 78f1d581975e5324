package com.gallerex.touch.Entity;

/**
 * Answer of login and register: a result code held as text, and the token to keep when the code
 * allows it.
 */
public class IntTokenResult {
    private String result;
    private String token;

    public IntTokenResult() {
    }

    public String getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }
}
