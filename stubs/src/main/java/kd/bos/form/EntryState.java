// Stands in for the host platform: the client state of an entry grid.
package kd.bos.form;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
