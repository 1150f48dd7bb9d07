// Stands in for the host platform: a multi-select reference field's editor.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MulBasedataEdit extends BasedataEdit {
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public Map<String, Object> createClientConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("id", key);
        config.put("caption", caption == null ? null : caption.getLocaleValue());
        return config;
    }
}
