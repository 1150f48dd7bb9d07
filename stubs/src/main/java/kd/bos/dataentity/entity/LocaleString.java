// Stands in for the host platform: a localizable text.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        // Same text for every language here; the platform picks by locale.
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
