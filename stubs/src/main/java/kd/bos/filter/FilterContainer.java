// Stands in for the host platform: a list's filter panel.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    public String getBillFormId() {
        return arg;
    }
}
