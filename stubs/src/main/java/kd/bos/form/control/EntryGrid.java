// Stands in for the host platform: an entry grid control.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows;
    }
}
