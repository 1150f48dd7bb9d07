// Stands in for the host platform: show parameter of a base-data form.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;
    private long useOrgId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }
}
