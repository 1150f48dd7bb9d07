// Stands in for the host platform: the event raised when a message box is answered.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final String result;

    public MessageBoxClosedEvent(Object source, String callBackId, String result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getResultValue() {
        return result;
    }
}
