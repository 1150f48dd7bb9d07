/*
 * Form plugin that shows the "comassist" multi-select field only when the chosen plan,
 * organizations and book resolve to a single account table that has a common assist item, and
 * retypes that field to the item's base entity. Changes to org, book or plan run canShowComAssist,
 * and its result is serialized into the page cache under "comAssistField". That cache entry is the
 * shared state: the F7 filter, getEntityType and the export check all read it back, and each does
 * nothing when it is absent. On export, the plugin also requires the plan to cover accounts,
 * balances and vouchers before a filtered export is allowed.
 */
package kd.fi.fea.export;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.annotation.PluginEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fea.accsys.AccSysUtil;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.enums.standard.FileTypeEnum;
import kd.fi.fea.model.DSField;
import kd.fi.fea.util.AcctTableComAssistUtil;

public class ExportPlanComAssistPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ExportPlanComAssistPlugin.class);
    /**
     * Key of both the field and its control; canShowComAssist also writes it into the DSField
     * field key, so getEntityType finds this property by it.
     */
    private static String KEY_COMASSIST = "comassist";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit comAssistEdit = this.getControl(KEY_COMASSIST);
        // Narrows the lookup list to the cached field's group, but only when that field's data
        // type is "2".
        comAssistEdit.addBeforeF7SelectListener(evt -> {
            // 过滤选择组
            String comAssistFieldStr = this.getPageCache().get("comAssistField");
            // No cached field means no assist item was resolved, so the lookup stays unfiltered.
            if(StringUtils.isEmpty(comAssistFieldStr)){
                return;
            }
            DSField dsField = (DSField) SerializationUtils.deSerializeFromBase64(comAssistFieldStr);
            if ("2".equals(dsField.getDataType())) {
                evt.getCustomQFilters().add(new QFilter("group", "=", dsField.getGroupId()));
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Starts hidden; propertyChanged shows it once a usable assist item is found.
        this.getView().setVisible(false, new String[]{KEY_COMASSIST});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only these three fields feed the conditions checked in canShowComAssist.
        if ("org".equals(key) || "book".equals(key) || "plan".equals(key)) {
            DSField comAssistField = canShowComAssist();
            if (comAssistField == null) {
                // Clearing the value, the cache entry and the visibility together keeps a stale
                // selection or field from surviving a change to org, book or plan.
                this.getModel().setValue(KEY_COMASSIST, null);
                this.getPageCache().remove("comAssistField");
                this.getView().setVisible(false, new String[]{KEY_COMASSIST});
                return;
            }
            MulBasedataEdit bdEdit = this.getControl(KEY_COMASSIST);
            bdEdit.setCaption(comAssistField.getFieldName());
            // Cached so that the F7 filter, getEntityType and beforeDoOperation later work from
            // the same resolved field.
            this.getPageCache().put("comAssistField", SerializationUtils.serializeToBase64(comAssistField));
            this.getView().updateControlMetadata(KEY_COMASSIST, bdEdit.createClientConfig());
            this.getView().setVisible(true, new String[]{KEY_COMASSIST});
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        String comAssistFieldStr = this.getPageCache().get("comAssistField");
        // Without a cached field, the original entity type is kept unchanged.
        if(StringUtils.isEmpty(comAssistFieldStr)){
            return;
        }
        DSField comAssistField = (DSField) SerializationUtils.deSerializeFromBase64(comAssistFieldStr);
        MainEntityType oldMainEntityType = e.getOriginalEntityType();
        MainEntityType newEntityType = null;
        try {
            // The setters below work on a clone, which is handed back through setNewEntityType.
            newEntityType = (MainEntityType) oldMainEntityType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }

        // The property is looked up by the field key "comassist", pointed at the assist item's
        // entity, and made persistent.
        MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperties().get(comAssistField.getFieldKey());
        prop.setBaseEntityId(comAssistField.getEntityId());
        prop.setDbIgnore(false);

        //子属性
        BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
        bPropMul.setBaseEntityId(comAssistField.getEntityId());
        DynamicObjectType newDT = EntityMetadataCache.getDataEntityType(comAssistField.getEntityId());
        bPropMul.setComplexType(newDT);
        IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
        bPropMul.setRefIdProp(refProp);
        bPropMul.setRefIdPropName(refProp.getName());
        bPropMul.setDbIgnore(true);
        e.setNewEntityType(newEntityType);
    }

    @Override
    @PluginEvent(enableOverride = true)
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the "export" operation is checked.
        if (!"export".equals(operateKey)) {
            return;
        }
        DynamicObjectCollection filterComAssist = (DynamicObjectCollection) this.getModel().getValue(KEY_COMASSIST);
        // An empty selection puts no restriction on the export, so the plan is not checked.
        if (filterComAssist.isEmpty()) {
            return;
        }
        String comAssistFieldStr = this.getPageCache().get("comAssistField");
        if (StringUtils.isEmpty(comAssistFieldStr)) {
            return;
        }
        DynamicObject planDyn = (DynamicObject) this.getModel().getValue("plan");
        // 校验方案
        DynamicObject exportPlan = BusinessDataServiceHelper.loadSingleFromCache(planDyn.getPkValue(), planDyn.getDataEntityType().getName());
        DynamicObjectCollection entryentity = exportPlan.getDynamicObjectCollection("entryentity");
        Set<Long> structureid = entryentity.stream().map(entry -> entry.getLong("structureid")).collect(Collectors.toSet());
        DynamicObject[] structDyns = BusinessDataServiceHelper.load("fea_datastructure", "id,entity", new QFilter[]{new QFilter("id", "in", structureid)});
        Set<String> entitySet = Arrays.stream(structDyns).map(row -> row.getString("entity")).collect(Collectors.toSet());
        // All three entities must be present among the plan's data structures. For example,
        // structures for bd_accountview and gl_voucher only lack gl_balance, so the export is
        // rejected with the plan name and the field's localized name.
        if (!entitySet.contains("bd_accountview") || !entitySet.contains("gl_balance") || !entitySet.contains("gl_voucher")) {
            DSField comAssistField = (DSField) SerializationUtils.deSerializeFromBase64(comAssistFieldStr);
            throw new KDBizException(String.format(ResManager.loadKDString("方案%1$s中没有包含总账科目、凭证或科目余额，不支持%2$s导出。", "ExportPlanComAssistPlugin_1", "fi-fea-formplugin", new Object[0]), planDyn.getString("name"), comAssistField.getFieldName().getLocaleValue()));
        }

    }

    /**
     * Returns the account table's common assist field with its key set to "comassist", or null at
     * the first failed condition. The conditions are: a plan, at least one org, a nonzero book
     * type, an xml standard, the support flag, one book per org, and one shared nonzero account
     * table.
     */
    private DSField canShowComAssist() {
        DynamicObject planDyn = (DynamicObject) this.getModel().getValue("plan");
        if (planDyn == null)
            return null;
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        if (orgs.isEmpty())
            return null;
        Long bookTypeId = (Long) this.getModel().getValue("book_id");
        if (bookTypeId == null || bookTypeId.equals(0L)){
            return null;
        }
        // 获取标准的文件类型
        DynamicObject standard = BusinessDataServiceHelper.loadSingleFromCache("fea_standard", "filetype", new QFilter("id", "=", planDyn.getLong("group.id")).toArray());
        String fileType = standard.getString("filetype");
        FileTypeEnum fileTypeEnum = FileTypeEnum.fromValue(fileType);
        if (FileTypeEnum.xml != fileTypeEnum) {
            return null;
        }
        if (!AcctTableComAssistUtil.isSupportComAssist()) {
            return null;
        }
        // Org ids come from fbasedataid_id; the set drops duplicates, so the size check below
        // compares against distinct orgs.
        Set<Long> orgList = new HashSet<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgList.add(org.getLong("fbasedataid_id"));
        }
        List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(orgList, bookTypeId);
        // 每个组织都须取到账簿，且所有账簿须使用同一科目表
        if (bookInfoList.size() != orgList.size()){
            logger.info("根据组织获取到的会计账簿数量不等于组织数量");
            return null;
        }
        // For table ids 5 and 5 the result is 5; for 5 and 7, or any 0, null is returned and the
        // field is hidden.
        long acctTableId = 0L;
        for (AccountBookInfo bookInfo : bookInfoList) {
            long orgAcctTableId = bookInfo.getAccountTableId();
            if (orgAcctTableId == 0L) {
                return null;
            }
            if (acctTableId == 0L) {
                acctTableId = orgAcctTableId;
            }
            if (orgAcctTableId != acctTableId) {
                return null;
            }
        }
        DSField comAssistField = AcctTableComAssistUtil.queryAcctTableComAssist(acctTableId);
        // The query may return null, which propertyChanged treats as "hide the field".
        if (comAssistField != null) {
            comAssistField.setFieldKey(KEY_COMASSIST);
        }
        return comAssistField;
    }
}
