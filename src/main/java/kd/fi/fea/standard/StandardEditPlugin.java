/*
 * Edits a standard file whose entry rows each carry a sub-entry of prop/value pairs, shown on the
 * row as one line of declaration text in xmlstatement. Clicking that field opens the
 * fea_xmlstatement modal with the row's sub-entry. The row index is kept in the page cache, and
 * the close callback replaces the sub-entry with the returned rows and rebuilds the text. Before
 * binding, the text is rebuilt for every row without marking the form dirty, and the encoding
 * options follow the file type. Saving is cancelled with a tip when the entry rows fail the checks
 * in checkEntryData.
 */
package kd.fi.fea.standard;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fea.enums.XmlEncodingEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 准则文件的插件类。
 */
public class StandardEditPlugin extends AbstractFormPlugin {

    /**
     * Action id that ties the modal's close callback back to updateEntry.
     */
    private static final String CALL_BACK_XML_STATEMENT = "call_back_xml_statement";
    /**
     * Page cache key for the entry row whose declaration is being edited, read back in updateEntry
     * once the modal closes.
     */
    private static final String CACHE_EDIT_ROW = "cache_edit_row";

    private static final Log log = LogFactory.getLog(StandardEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks on xmlstatement so that click can open the declaration editor.
        this.addClickListeners("xmlstatement");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setXmlStatement();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String fileType = (String)this.getModel().getValue("filetype");
        this.setEncodingItems(fileType);
    }

    /**
     * File type "1" offers GBK (value "2") and OTHER (value "1"); any other type offers COMPANY
     * (value "0") and OTHER (value "1"), so "1" is the only value in both lists.
     */
    private void setEncodingItems(String fileType) {
        List<ComboItem> items = new ArrayList<>(2);
        ComboItem gbkItem;
        if ("1".equals(fileType)) {
            gbkItem = new ComboItem(new LocaleString(XmlEncodingEnum.GBK.getName()), "2");
            items.add(gbkItem);
            ComboItem utf8Item = new ComboItem(new LocaleString(XmlEncodingEnum.OTHER.getName()), "1");
            items.add(utf8Item);
        } else {
            gbkItem = new ComboItem(new LocaleString(XmlEncodingEnum.COMPANY.getName()), "0");
            items.add(gbkItem);
            ComboItem utf8Item = new ComboItem(new LocaleString(XmlEncodingEnum.OTHER.getName()), "1");
            items.add(utf8Item);
        }

        ComboEdit comboEdit = this.getControl("xmlencoding");
        comboEdit.setComboItems(items);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("xmlstatement".equals(key)) {
            EntryGrid standardEntry = this.getView().getControl("standardentry");
            // Uses the first selected row of the grid as the row to edit.
            int rowIndex = standardEntry.getSelectRows()[0];
            this.showSubEntryForm(rowIndex);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals("xmlstatement")) {
            ChangeData changeData = e.getChangeSet()[0];
            // Clearing the text, to null or empty, also empties the current row's sub-entry so the
            // stored pairs match the blank declaration.
            if (changeData.getNewValue() == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("standardentry");
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("standardentry", currentRowIndex);
                DynamicObjectCollection subEntry = rowEntity.getDynamicObjectCollection("standardsubentry");
                subEntry.clear();
            }
        } else if ("filetype".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            if (changeData != null && changeData.getNewValue() != null) {
                // Switching to file type "1" resets the encoding to "1", the OTHER option present
                // in both lists. Other types only swap the options and leave the value as it was.
                if ("1".equals(changeData.getNewValue().toString())) {
                    this.setEncodingItems("1");
                    this.getModel().setValue("xmlencoding", "1");
                } else {
                    this.setEncodingItems("0");
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the Save operation is validated; a non-blank message from checkEntryData cancels
        // it.
        if (source instanceof Save) {
            String res = this.checkEntryData();
            if (StringUtils.isNotBlank(res)) {
                this.getView().showTipNotification(res);
                args.setCancel(true);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        // Only the declaration modal's callback is handled here; other action ids are ignored.
        if (CALL_BACK_XML_STATEMENT.equals(key)) {
            this.updateEntry(evt);
        }
    }

    /**
     * xmlstatement is derived from the sub-entry rather than stored apart from it, so each row's
     * text is rebuilt before the form binds.
     */
    private void setXmlStatement() {
        DynamicObjectCollection standardEntry = this.getModel().getEntryEntity("standardentry");

        for (DynamicObject dyn : standardEntry) {
            DynamicObjectCollection subEntry = dyn.getDynamicObjectCollection("standardsubentry");
            if (!standardEntry.isEmpty()) {
                String xmlStatement = this.buildXmlStatement(subEntry);
                dyn.set("xmlstatement", xmlStatement);
            }
        }

        // Clearing the changed flag stops the derived text from counting as a user edit.
        this.getModel().setDataChanged(false);
    }

    private void showSubEntryForm(int rowIndex) {
        DynamicObjectCollection standardEntry = this.getModel().getEntryEntity("standardentry");
        DynamicObjectCollection standardSubEntry = standardEntry.get(rowIndex).getDynamicObjectCollection("standardsubentry");
        FormShowParameter param = new FormShowParameter();
        // The modal receives the row's sub-entry collection through the custom parameter
        // standardSubEntry.
        param.setFormId("fea_xmlstatement");// 子页面
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, CALL_BACK_XML_STATEMENT));
        param.setCustomParam("standardSubEntry", standardSubEntry);
        // Stored before showing the form because the callback receives only the returned data, not
        // the row.
        this.getPageCache().put(CACHE_EDIT_ROW, String.valueOf(rowIndex));
        this.getView().showForm(param);
    }

    private String checkEntryData() {
        String fileType = this.getModel().getDataEntity().getString("filetype");
        DynamicObjectCollection standardEntry = this.getModel().getEntryEntity("standardentry");
        // Checks run in order: no rows, then a single incomplete row, then all rows disabled. The
        // first failure's message is returned, and an empty string lets Save go on.
        if (standardEntry.isEmpty()) {
            return ResManager.loadKDString("详细信息不能为空。", "StandardEditPlugin_0", "fi-fea-formplugin", new Object[0]);
        } else {
            boolean hasEnable = false;

            for (DynamicObject dyn : standardEntry) {
                String fileName = dyn.getString("filename");
                boolean disable = dyn.getBoolean("disable");
                if (!disable) {
                    hasEnable = true;
                }

                DynamicObjectCollection subEntry = dyn.getDynamicObjectCollection("standardsubentry");
                // The row is rejected only when the entry has exactly one row and either the file
                // type is "0" with a blank file name and no sub-entry rows, or the file type is
                // "1" with a blank file name. With two or more rows, every row passes this check.
                if ((!"0".equalsIgnoreCase(fileType) || !StringUtils.isBlank(fileName) || !subEntry.isEmpty()) && (!"1".equalsIgnoreCase(fileType) || !StringUtils.isBlank(fileName)) || standardEntry.size() != 1) {
                    continue;
                }
                return ResManager.loadKDString("详细信息有内容未按要求填写。", "StandardEditPlugin_1", "fi-fea-formplugin", new Object[0]);
            }
            if (!hasEnable) {
                return ResManager.loadKDString("所有行都禁用，将无法导出文件。", "StandardEditPlugin_2", "fi-fea-formplugin", new Object[0]);
            } else {
                return "";
            }
        }
    }

    private void updateEntry(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Any other return value, including null, is logged and leaves the row unchanged.
        if (!(returnData instanceof DynamicObjectCollection)) {
            log.error("kd.fi.fea.standard.StandardEditPlugin#updateEntry：XML声明页面返回的数据格式有误！");
        } else {
            DynamicObjectCollection data = (DynamicObjectCollection)returnData;
            String rowStr = this.getPageCache().get(CACHE_EDIT_ROW);
            // A missing or non-numeric cached index falls back to row 0.
            int rowIndex = NumberUtils.toInt(rowStr, 0);
            DynamicObjectCollection standardEntry = this.getModel().getEntryEntity("standardentry");
            DynamicObject dyn = standardEntry.get(rowIndex);
            DynamicObjectCollection subEntry = dyn.getDynamicObjectCollection("standardsubentry");
            // The old pairs are cleared first so the returned rows replace the sub-entry instead
            // of extending it; only prop and value are copied.
            subEntry.clear();

            for (DynamicObject row : data) {
                DynamicObject newDyn = subEntry.addNew();
                String prop = row.getString("prop");
                String value = row.getString("value");
                newDyn.set("prop", prop);
                newDyn.set("value", value);
            }

            dyn.set("xmlstatement", this.buildXmlStatement(data));
            // Refreshes the grid so the new declaration text shows.
            this.getView().updateView("standardentry");
        }
    }

    /**
     * Joins pairs as prop="value" separated by single spaces. Rows (version, 1.0) and (encoding,
     * UTF-8) give version="1.0" encoding="UTF-8", and no rows give an empty string.
     */
    private String buildXmlStatement(DynamicObjectCollection data) {
        StringBuilder str = new StringBuilder();

        for (DynamicObject dyn : data) {
            if (str.length() > 0) {
                str.append(' ');
            }

            String prop = dyn.getString("prop");
            str.append(prop);
            str.append("=\"");
            String value = dyn.getString("value");
            str.append(value);
            str.append('"');
        }

        return str.toString();
    }
}
