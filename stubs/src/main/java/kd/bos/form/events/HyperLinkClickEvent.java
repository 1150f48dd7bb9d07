// Stands in for the host platform: a hyperlink click event.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
