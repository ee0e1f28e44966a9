package com.brirodex.mobile.sdk.events;

import lombok.Getter;

/**
 * A key/value pair the app adds to the open context's report.
 */
@Getter
public class UnMetaData {

    private final String key;
    private final String value;

    public UnMetaData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
