// Stands in for the host platform: the base class of form plugins.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public PageCache getPageCache() {
        return view.getPageCache();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    /** Subscribes to the item clicks of these toolbars; they arrive at itemClick. */
    public void addItemClickListeners(String... toolbarKeys) {
        for (String key : toolbarKeys) {
            ((FormView) view).listen("item:" + key, this);
        }
    }

    /** Subscribes to clicks on these controls; they arrive at click. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            ((FormView) view).listen("click:" + key, this);
        }
    }
}
