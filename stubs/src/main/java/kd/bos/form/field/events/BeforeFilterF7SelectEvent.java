// Stands in for the host platform: the event before a filter field's F7 list opens.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {
    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}
