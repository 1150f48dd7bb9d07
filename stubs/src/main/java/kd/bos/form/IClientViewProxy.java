// Stands in for the host platform: the page's client side (entry selections, client method calls).
package kd.bos.form;

public interface IClientViewProxy {

    EntryState getEntryState(String entryKey);

    void invokeControlMethod(String controlKey, String methodName, Object... args);
}
