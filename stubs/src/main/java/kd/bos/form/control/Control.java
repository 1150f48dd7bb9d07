// Stands in for the host platform: a control on a page.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected String arg;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void init(String key, IFormView view, String arg) {
        this.key = key;
        this.view = view;
        this.arg = arg;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
