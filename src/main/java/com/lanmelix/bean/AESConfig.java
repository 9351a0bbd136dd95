/*
 * Mutable holder of a single key string, returned by getKey exactly as setKey stored it.
 */
package com.lanmelix.bean;

/**
 * The device AES key used when CaptureConfig's AES status is 2; its bytes must be 16, 24 or 32
 * long.
 */
public class AESConfig {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
