/*
 * Wraps one string, enc_str. The constructor or setter sets it, and the getter returns it
 * unchanged.
 */
package com.gallerex.touch.Entity;

public class EncryptedString {
    private String enc_str;

    public EncryptedString(String enc_str) {
        this.enc_str = enc_str;
    }

    public String getEnc_str() {
        return enc_str;
    }

    public void setEnc_str(String enc_str) {
        this.enc_str = enc_str;
    }
}
