/*
 * Backs the home form whose orgid field holds the selected organization, which child card plugins
 * read through their parent view. On creation the field defaults to the organization AccSysUtil
 * picks from those the current user holds permission for. The F7 selector for the field is limited
 * to that same permitted set. Setting a new non-null organization asks the client grid container
 * to trigger, so the cards refresh. Clearing the field is undone by writing the old value back,
 * with a page cache flag that makes the resulting change events return early.
 */
package kd.fi.fea.index;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fea.accsys.AccSysUtil;
import kd.fi.fea.enums.PermissonType;

public class FeaHomePlugin extends AbstractFormPlugin {
    /**
     * Public so that other plugins can read this field from the parent view's model.
     */
    public static final String ORGID = "orgid";

    /**
     * This key is present in the page cache only while propertyChanged is writing the old
     * organization back.
     */
    private static final String CACHE_IS_RECOVERY_ORG = "cache_is_recovery_org";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // These arguments are identical to the permission query in the F7 listener below, so the
        // default value and the selectable values come from the same set.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), "10", "fea", this.getView().getEntityId(), "47150e89000000ac", true);
        List<Long> orgList = allPermOrgs.getHasPermOrgs();
        Long org = AccSysUtil.getDefaultAcctOrg(orgList);
        this.getModel().setValue(ORGID, org);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getView().getControl(ORGID);

        // The entity id is captured once at registration and reused inside the listener.
        String entityId = this.getView().getEntityId();
        orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                // When the parameter has no filter list, a new one is attached to it so that the
                // filter added below takes effect.
                if (filters == null) {
                    filters = new ArrayList<>(1);
                    param.getListFilterParameter().setQFilters(filters);
                }
                // Permissions are fetched again each time the selector opens, so it reflects the
                // user's current rights.
                HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                        RequestContext.get().getCurrUserId(), "10", "fea", entityId, "47150e89000000ac", true);
                List<Long> orgList = allPermOrgs.getHasPermOrgs();
                filters.add(new QFilter("id", "in", orgList));
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Skips all handling while the old value is being restored.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_IS_RECOVERY_ORG))) {
            return;
        }
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case ORGID:
                Object newValue = e.getChangeSet()[0].getNewValue();
                // An empty organization is not accepted. The flag is set before the old value is
                // written back and removed afterwards, so any propertyChanged raised by that write
                // returns at the check above instead of recursing.
                if (newValue == null) {
                    getPageCache().put(CACHE_IS_RECOVERY_ORG, "true");
                    getModel().setValue(ORGID, e.getChangeSet()[0].getOldValue());
                    getPageCache().remove(CACHE_IS_RECOVERY_ORG);
                    return;
                }
                // Only a real new organization triggers a refresh.
                refreshView();
                break;
            default:
          break;
        }
    }

    private void refreshView() {
        // The refresh runs on the client by invoking trigger on the grid container with an empty
        // map; no server data is loaded here.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> dataMap = new HashMap<>(16);
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[] {dataMap});
    }

    /**
     * Returns null and shows a tip when the user has neither all-organization permission nor any
     * permitted organization, or when AccSysUtil returns no account organizations. Otherwise it
     * returns that organization list, so callers must handle null.
     */
    private List<Long> getPermOrgRs() {
        String appId = AppMetadataCache.getAppInfo("fea").getId();
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
                appId, getView().getEntityId(), PermissonType.VIEW.getPermId());
        if (!permOrgRs.hasAllOrgPerm() && permOrgRs.getHasPermOrgs().size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前用户没有外部审计首页权限，请先分配权限", "FeaHomePlugin_0", "fi-gl-formplugin",new Object[0]));
            return null;
        }

        List<Long> orgList = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), true, PermissonType.VIEW);
        if (orgList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户没有已启用的账簿，请前往基础资料设置", "FeaHomePlugin_1", "fi-gl-formplugin",new Object[0]));
            return null;
        }
        return orgList;
    }

}
