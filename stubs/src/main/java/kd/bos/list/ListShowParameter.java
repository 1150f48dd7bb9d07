// Stands in for the host platform: the parameters a list is shown with.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final FilterParameter listFilterParameter = new FilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
