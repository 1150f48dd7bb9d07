// Stands in for the host platform: a page as its plugins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    IDataModel getModel();

    IFormView getParentView();

    String getEntityId();

    PageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showLoading(LocaleString text);

    void hideLoading();

    void showErrorNotification(String text);

    void showSuccessNotification(String text, int millis);

    void showTipNotification(String text);

    void showMessage(String text);

    void showErrMessage(String detail, String text);

    void showConfirm(String text, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    void updateControlMetadata(String key, Map<String, Object> config);

    void updateView(String key);

    void sendFormAction(IFormView other);
}
