// Stands in for the host platform: the open style of a shown form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
