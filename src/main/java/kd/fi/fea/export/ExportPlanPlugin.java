/*
 * Drives an export dialog in which the user picks organizations, a book type, a period type, a
 * period range and an export plan, then runs the export with a progress bar. Changing a field
 * updates the fields after it: organizations set the book types, the book type sets the period
 * types and periods, and the plan sets the output file type. The export operation first checks
 * that every selected organization has an account book of the chosen type. Each progress-bar tick
 * then moves a small state machine kept in the page cache under "mark", with "exportId", "result"
 * and "msg" stored beside it. The ticks build and save an export task, publish one queue message
 * per task entry, poll the task status, and finally package the files, start the download and
 * write the logs.
 */
package kd.fi.fea.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fea.accsys.AccSysUtil;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.enums.PermissonType;
import kd.fi.fea.enums.standard.FileTypeEnum;
import kd.fi.fea.model.DSField;
import kd.fi.fea.model.FeaOpLogInfo;
import kd.fi.fea.opservice.export.task.TaskFileUtil;
import kd.fi.fea.util.FeaOperateLogUtil;

/**
 * The progress listener makes the bar's periodic onProgress callbacks act as the polling loop for
 * the export.
 */
public class ExportPlanPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final Log log = LogFactory.getLog(ExportPlanPlugin.class);
	/**
	 * Operation key that afterDoOperation checks before it validates the form and arms the export.
	 */
	private static final String OP_CONFIRM = "export";

	/**
	 * Show-parameter key and value. When FROMVIEW equals USEDEXPORTPLANTEMPLATEVIEW,
	 * afterCreateNewData takes the org and plan from the show parameters.
	 */
	public static final String FROMVIEW = "fromview";
	public static final String USEDEXPORTPLANTEMPLATEVIEW = "usedexportplantemplate";

	@Override
	public void initialize() {
		super.initialize();
		ProgressBar bar = this.getControl("progressbarap");
		bar.addProgressListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// initOrg runs first, so the org, plan and file type from the show parameters below
		// overwrite the defaults it chose.
		super.afterCreateNewData(e);
		initOrg();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String fromview = (String) formShowParameter.getCustomParam(FROMVIEW);
		if (null != fromview && USEDEXPORTPLANTEMPLATEVIEW.equals(fromview)) {
			// The org custom parameter is read as a numeric string and wrapped in a one-element
			// array because org is a multi-select field.
			this.getModel().setValue("org",
					new Long[] { Long.parseLong((String) formShowParameter.getCustomParam("org")) });
			this.getModel().setValue("plan", formShowParameter.getCustomParam("plan"));
			// 输出格式取方案关联的模板类型id
			DynamicObject plan = QueryServiceHelper.queryOne("fea_plan", "group.filetype fileType",
					new QFilter("id", "=", formShowParameter.getCustomParam("plan")).toArray());
			this.getModel().setValue("filetype", plan.get("fileType"));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first row of the change set is read, and a cleared field (null new value)
		// changes nothing else.
		Object value = e.getChangeSet()[0].getNewValue();
		if (value == null) {
			return;
		}
		String key = e.getProperty().getName();
		switch (key) {
		// The org field is multi-select, so each row holds the selected org's id in
		// fbasedataid_id.
		case "org":
			DynamicObjectCollection orgs = (DynamicObjectCollection) value;
			if (orgs.isEmpty()) {
				return;
			}
			List<Long> orgList = new ArrayList<>();
			for (DynamicObject org : orgs) {
				orgList.add(org.getLong("fbasedataid_id"));
			}
			// With one org, the book types and plan come from that org. With several, the book
			// types are gathered from the account books of all of them, and the plan comes from
			// the default org among them.
			if (orgList.size() == 1) {
				// 唯一组织
				long id = orgList.get(0);
				setEntityBookType(id);
				// 根据组织获取默认方案方案
				setDefaultPlan(id);
			} else {
				// 多组织
				setMulBookType(orgList);
				setMulPlan(orgList);
			}
			break;
		// If the end period is empty (id 0) or has a smaller id than the new begin period, it is
		// moved up. For example, begin 105 and end 102 makes end 105.
		case "beginperiod":
			long sp = ((DynamicObject) value).getLong("id");
			long ep = (long) this.getModel().getValue("endperiod_id");
			if (ep == 0 || ep < sp) {
				this.getModel().setValue("endperiod", sp);
			}
			break;
		case "endperiod":
			// This mirrors the beginperiod case: an empty begin period, or one with a larger id
			// than the new end period, is moved down to the end period.
			long endPeriod = ((DynamicObject) value).getLong("id");
			long startPeriod = (long) this.getModel().getValue("beginperiod_id");
			if (startPeriod == 0 || startPeriod > endPeriod) {
				this.getModel().setValue("beginperiod", endPeriod);
			}
			break;
		case "book":
			// A new book type rebuilds the period-type choices and the default periods through
			// setBook.
			Long bookTypeId = ((DynamicObject) value).getLong("id");
			setBook(bookTypeId);
			break;
		case "periodtype":
			// ptSpMap is the period type to start period ids map that setBook cached. It is reused
			// here to re-filter the period fields and reset them to the earliest start period of
			// the new type.
			String str = this.getPageCache().get("ptSpMap");
			Map<Long, Set<Long>> ptSpMap = (Map<Long, Set<Long>>) this.fromSerializedString(str);
			long periodType = ((DynamicObject) value).getLong("id");
			this.setPeriodFilter(periodType, ptSpMap);
			break;
		case "plan":
			// The file type follows the standard (group) that the chosen plan belongs to.
			DynamicObject standard = BusinessDataServiceHelper.loadSingleFromCache("fea_standard", "filetype",
					new QFilter("id", "=", ((DynamicObject) value).getLong("group.id")).toArray());
			// 获取范本的输出类型
			String fileType = standard.getString("filetype");
			// 0：xml 1：csv
			this.getModel().setValue("filetype", StringUtils.isEmpty(fileType) ? "0" : fileType);
			break;

		default:
			break;

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (StringUtils.equals(OP_CONFIRM, operateKey)) {
			IDataModel model = this.getModel();
			DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("org");
			// The org primary keys are collected to load every account book of the chosen type for
			// these orgs in one query.
			Set<Object> orgIds = new HashSet<>(orgs.size());
			for (DynamicObject orgObj : orgs) {
				DynamicObject org = orgObj.getDynamicObject("fbasedataid");
				orgIds.add(org.getPkValue());
			}
			DynamicObject bookTypeObj = (DynamicObject) model.getValue("book");
			if (bookTypeObj == null) {
				throw new KDBizException(ResManager.loadKDString("账簿类型不能为空。", "ExportPlanPlugin_10", "fi-fea-formplugin"));
			}
			Object bookType = bookTypeObj.getPkValue();
			String bookTypeName = bookTypeObj.getString("name");
			QFilter[] qFilterList = new QFilter[2];
			qFilterList[0] = new QFilter("org", "in", orgIds);
			qFilterList[1] = new QFilter("bookstype", "=", bookType);
			Map<Object, DynamicObject> accountBooks = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
					"id, org.id", qFilterList);
			// Maps org id to account book id. If one org has several books of this type, the last
			// one read is kept, since only the presence of the org is checked.
			Map<Long, Long> acctBookMap = new HashMap<>(accountBooks.size());
			for (DynamicObject acctBook : accountBooks.values()) {
				acctBookMap.put(acctBook.getLong("org.id"), acctBook.getLong("id"));
			}

			// Stops at the first selected org that has no book of the chosen type and names that
			// org and the book type in the error.
			for (DynamicObject orgObj : orgs) {
				DynamicObject org = orgObj.getDynamicObject("fbasedataid");
				if (!acctBookMap.containsKey(org.getPkValue())) {
					String orgName = org.getString("name");
					throw new KDBizException(String.format(
							ResManager.loadKDString("%1$s不存在账簿类型为%2$s的会计账簿。", "ExportPlanPlugin_9", "fi-fea-formplugin"),
							orgName, bookTypeName));
				}
			}
			// "start" is the mark onProgress waits for. The old result is removed so that an
			// "error" from an earlier run is not shown again.
			this.getPageCache().put("mark", "start");
			this.getPageCache().remove("result");
			((ProgressBar) this.getControl("progressbarap")).start();
			this.getView().showLoading(new LocaleString(
					ResManager.loadKDString("正导出文件，请稍等...", "ExportPlanPlugin_0", "fi-fea-formplugin")));
		}
	}

	/**
	 * Each tick acts on the cached mark. "start" builds the task and moves to "doing". Any mark
	 * other than "start", "finish" or "packaging" polls the task. "finish" reports the outcome.
	 * "packaging" ignores the tick while the files are being packaged.
	 */
	public void onProgress(ProgressEvent progressEvent) {

		String mark = getPageCache().get("mark");
		if ("packaging".equalsIgnoreCase(mark)) {
			return;
		} else if (!"finish".equals(mark) && !"start".equals(mark)) {
			String exportId = getPageCache().get("exportId");
			DynamicObject exportTask = BusinessDataServiceHelper.loadSingle(Long.valueOf(exportId), "fea_export_task");
			if (exportTask != null) {
				String taskStatus = exportTask.getString("taskstatus");
				ProgressBar bar = this.getControl("progressbarap");
				// Status B copies the task's totalprocess into the bar, C fills the bar and
				// finishes, and D finishes with an error message. Any other status leaves the bar
				// and the mark as they are, so the next tick polls again.
				if ("B".equals(taskStatus)) {
					int process = exportTask.getInt("totalprocess");
					bar.setPercent(process);
				} else if ("C".equals(taskStatus)) {
					bar.setPercent(100);
					this.getPageCache().put("mark", "finish");
				} else if ("D".equals(taskStatus)) {
					log.error("导出失败,导出任务状态:{}", taskStatus);
					this.getPageCache().put("mark", "finish");
					this.getPageCache().put("result", "error");
					this.getPageCache().put("msg",
							ResManager.loadKDString("导出失败，请到导出任务页面查看失败原因。", "ExportPlanPlugin_6", "fi-fea-formplugin"));
				}
			}
		} else if ("start".equals(mark)) {
			// The mark changes to "doing" before the task is built, so the next tick polls instead
			// of building a second task.
			this.getPageCache().put("mark", "doing");
			((ProgressBar) this.getControl("progressbarap")).start();
			IDataModel model = this.getModel();
			try {
				DynamicObject exportTask = this.buildExportTask(model);
				this.getPageCache().put("exportId", exportTask.getPkValue().toString());
			} catch (Exception e) {
				log.error("build export task error", e);
				this.getPageCache().put("mark", "finish");
				this.getPageCache().put("result", "error");
				this.getPageCache().put("msg", e.getMessage());
			}

		} else {
			// This branch is reached with mark "finish". It stops the bar, then shows either the
			// cached error or the packaged result.
			ProgressBar bar = this.getControl("progressbarap");
			bar.stop();
			String result = getPageCache().get("result");
			if ("error".equals(result)) {
				this.getView().hideLoading();
				String errMsg = this.getPageCache().get("msg");
				this.getView().showErrorNotification(errMsg);
			} else {
				// The task is reloaded here because it may have been deleted, or may have failed,
				// since the last poll.
				String exportId = this.getPageCache().get("exportId");
				DynamicObject exportTask = BusinessDataServiceHelper.loadSingle(Long.valueOf(exportId),
						"fea_export_task");
				if (exportTask == null) {
					this.getView().hideLoading();
					this.getView().showErrorNotification(
							ResManager.loadKDString("导出任务不存在或已被删除。", "ExportPlanPlugin_7", "fi-fea-formplugin"));
					return;
				}
				String taskStatus = exportTask.getString("taskstatus");
				if ("D".equals(taskStatus)) {
					log.error("导出失败,导出任务状态:{}", taskStatus);
					this.getView().hideLoading();
					this.getView().showErrorNotification(ResManager
							.loadKDString("导出失败，请到导出任务页面查看失败原因。", "ExportPlanPlugin_6", "fi-fea-formplugin"));
					return;
				}

				// "packaging" is set before the possibly long packaging call, so ticks that arrive
				// meanwhile return at once.
				this.getPageCache().put("mark", "packaging");
				log.info("开始打包导出文件，exportId = {}", exportId);
				String downloadUrl;
				try {
					downloadUrl = TaskFileUtil.handleExportTaskDownloadFile(exportId, exportTask, null, null);
				} catch (Exception e) {
					log.error("package export file error", e);
					// A packaging failure ends the run as "finish" without setting result, and the
					// message is shown directly.
					this.getPageCache().put("mark", "finish");
					this.getView().hideLoading();
					this.getView().showErrorNotification(e.getMessage());
					return;
				}
				log.info("结束打包导出文件，exportId = {}", exportId);
				this.getPageCache()
						.put("msg", ResManager.loadKDString("导出成功。", "ExportPlanPlugin_2", "fi-fea-formplugin"));
				this.getPageCache().put("result", "success");
				this.getPageCache().put("mark", "finish");
				this.getView().download(downloadUrl);

				// After the download starts, one success log is written per selected org, taking
				// the org ids from the form again.
				DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
				Set<Long> idSet = orgs.stream()
						.map((orgObj) -> (Long) orgObj.getDynamicObject("fbasedataid").getPkValue())
						.collect(Collectors.toSet());
				this.addBatchLog(false, idSet);
				this.getView().hideLoading();
				this.getView().showSuccessNotification(this.getPageCache().get("msg"), 5000);
			}
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}

	/**
	 * Creates one fea_exportlog row per selected org. Every row shares the current user, the
	 * task's createtime, the plan and the display name of the standard's file type, and all rows
	 * go through a single save operation.
	 */
	private void createExportLog(DynamicObjectCollection orgs, DynamicObject plan, DynamicObject group,
			DynamicObject exportTask) {
		List<DynamicObject> saveLogs = new ArrayList<>(orgs.size());
		for (DynamicObject org : orgs) {
			DynamicObject exportLog = BusinessDataServiceHelper.newDynamicObject("fea_exportlog");
			exportLog.set("user", RequestContext.get().getCurrUserId());
			exportLog.set("datetime", exportTask.getDate("createtime"));
			exportLog.set("filetype", FileTypeEnum.getName(group.getString("filetype")));
			exportLog.set("org", org.getDynamicObject("fbasedataid").getPkValue());
			exportLog.set("plan", plan.getPkValue());

			saveLogs.add(exportLog);
		}
		OperationServiceHelper.executeOperate("save", "fea_exportlog", saveLogs.toArray(new DynamicObject[0]),
				OperateOption.create());
	}

	/**
	 * Builds the export task from the form, refusing if a matching task is still running. It then
	 * saves the task and publishes one message per task entry inside one transaction, writes
	 * export logs, and returns the saved task.
	 */
	private DynamicObject buildExportTask(IDataModel model) {
		DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("org");
		Set<Object> orgIds = new HashSet<>(orgs.size());
		for (DynamicObject orgObj : orgs) {
			DynamicObject org = orgObj.getDynamicObject("fbasedataid");
			orgIds.add(org.getPkValue());
		}
		Object periodType = model.getValue("periodtype_id");
		Object bookType = model.getValue("book_id");
		Object planId = model.getValue("plan_id");

		QFilter orgFilter = new QFilter("taskentry.org", "in", orgIds);
		QFilter planFilter = new QFilter("exportplan_id", "=", planId);
		QFilter bookFilter = new QFilter("book_id", "=", bookType);
		QFilter periodFilter = new QFilter("periodtype_id", "=", periodType);
		// A task counts as running when it has the same plan, book type and period type, includes
		// any of the selected orgs, and has status A or B.
		QFilter statusFilter = new QFilter("taskstatus", "in", new String[] { "A", "B" });
		DynamicObjectCollection runningTasks = QueryServiceHelper.query("fea_export_task",
				"number,taskentry.org.name orgname, taskentry.org orgid",
				new QFilter[] { planFilter, orgFilter, bookFilter, periodFilter, statusFilter });
		if (!runningTasks.isEmpty()) {
			List<String> orgNames = new ArrayList<>(runningTasks.size());
			Set<Long> existsOrgIds = new HashSet<>(runningTasks.size());
			// Each org name is listed once. For example, two running tasks that both include org X
			// produce only "X" in the message.
			for (DynamicObject task : runningTasks) {
				String orgName = task.getString("orgname");
				Long orgId = task.getLong("orgid");
				if (existsOrgIds.contains(orgId)) {
					// 过滤重复组织
					continue;
				}
				existsOrgIds.add(orgId);
				orgNames.add(orgName);
			}
			throw new KDBizException(ResManager.loadKDString("[%s]组织存在正在执行的导出任务，请勿重复执行。", "ExportPlanPlugin_8",
					"fi-fea-formplugin", new Object[] { String.join(",", orgNames) }));
		}

		DynamicObject exportPlan = BusinessDataServiceHelper.loadSingle(planId, "fea_plan");
		// group is the fea_standard record the plan belongs to; its entries decide which files
		// each org gets.
		DynamicObject group = BusinessDataServiceHelper.loadSingle(exportPlan.get("group_id"), "fea_standard");
		// 输出模板对应结构
		DynamicObjectCollection planStructs = exportPlan.getDynamicObjectCollection("entryentity");
		// 结构id--结构对象
		Map<Long, DynamicObject> structMap = planStructs.stream()
				.collect(Collectors.toMap(s -> s.getLong("structureid"), s -> s));
		// 输出模板id--结构id
		Map<Long, List<Long>> groupStructMap = new HashMap<>(5, 1);
		for (DynamicObject struct : planStructs) {
			Long groupId = struct.getLong("standardentryid");
			if (groupStructMap.containsKey(groupId)) {
				groupStructMap.get(groupId).add(struct.getLong("structureid"));
			} else {
				List<Long> structs = new ArrayList<>(10);
				structs.add(struct.getLong("structureid"));
				groupStructMap.put(groupId, structs);
			}
		}

		Map<Object, DynamicObject> structs = BusinessDataServiceHelper.loadFromCache(
				structMap.keySet().toArray(), "fea_datastructure");
		// Maps a data structure pk to its entity number, which is what the page configuration
		// matches through bizobj.number.
		Map<Object, String> structEntityMap = structs.values().stream()
				.collect(Collectors.toMap(d -> d.getPkValue(), (d) -> d.getString("entity")));

		String fileType = FileTypeEnum.getName(group.getString("filetype"));
		// Finds the business objects that have an enabled page configuration with singlefile set
		// and a filetype that fits the export format. For xml, filetype "2" or "0" qualifies; for
		// any other format, "2" or "1" does.
		QFilter bizObjFilter = new QFilter("bizobj.number", "in", structEntityMap.values());
		QFilter singleFilter = new QFilter("singlefile", "=", true);
		QFilter fileTypeFilter = null;

		if (FileTypeEnum.xml.getName().equals(fileType)) {
			fileTypeFilter = new QFilter("filetype", "in", Arrays.asList("2", "0"));
		} else {
			fileTypeFilter = new QFilter("filetype", "in", Arrays.asList("2", "1"));
		}
		QFilter enableFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection singleFileBizObjs = QueryServiceHelper.query("fea_exportpageconfig",
				"bizobj.number bizobj", new QFilter[] { bizObjFilter, singleFilter, fileTypeFilter, enableFilter });

		Set<String> needAddSingleEntities = singleFileBizObjs.stream().map((d) -> d.getString("bizobj"))
				.collect(Collectors.toSet());
		boolean needAddSingleFile = !singleFileBizObjs.isEmpty();
		MainEntityType exportTaskType = EntityMetadataCache.getDataEntityType("fea_export_task");
		DynamicObject exportTask = new DynamicObject(exportTaskType);
		// Every new task starts with status A and a generated string number, and takes its plan,
		// book type and periods from the form.
		String taskNum = DBServiceHelper.genStringId();
		exportTask.set("number", taskNum);
		exportTask.set("taskstatus", "A");
		exportTask.set("exportplan", exportPlan);
		exportTask.set("book", bookType);
		exportTask.set("periodtype", periodType);
		exportTask.set("beginperiod", model.getValue("beginperiod_id"));
		exportTask.set("endperiod", model.getValue("endperiod_id"));
		DynamicObjectCollection filterComAssist = (DynamicObjectCollection) this.getModel().getValue("comassist");
		// The assistant filter is stored only when rows are chosen and the page cache holds a
		// serialized DSField. The text is the field name, ":" and the row names joined by ";", cut
		// to 80 characters. The tag holds the row ids joined by ",". For example, rows 101 "A" and
		// 102 "B" give the tag "101,102".
		if (filterComAssist != null && filterComAssist.size() > 0) {
			String comAssistFieldStr = this.getPageCache().get("comAssistField");
			if (StringUtils.isNotEmpty(comAssistFieldStr)) {
				DSField comAssistField = (DSField) SerializationUtils.deSerializeFromBase64(comAssistFieldStr);
				List<String> names = new ArrayList<>(filterComAssist.size());
				List<String> pks = new ArrayList<>(filterComAssist.size());
				for (DynamicObject filterRow : filterComAssist) {
					DynamicObject row = filterRow.getDynamicObject("fbasedataid");
					long id = row.getLong("id");
					String name = row.getString("name");
					pks.add(String.valueOf(id));
					names.add(name);
				}
				String joinName = comAssistField.getFieldName().getLocaleValue() + ":" + String.join(";", names);
				exportTask.set("comassistfilter", joinName.length() > 80 ? joinName.substring(0, 80) : joinName);
				exportTask.set("comassistfilter_tag", String.join(",", pks));
			}
		}

		exportTask.set("creater", RequestContext.get().getCurrUserId());
		exportTask.set("starttime", KDDateUtils.now());
		// Adds task entries for every org and every enabled standard entry. entrySeq is declared
		// inside the org loop, so the sequence restarts at 0 for each org.
		for (DynamicObject orgObj : orgs) { // 循环组织
			DynamicObjectCollection taskEntries = exportTask.getDynamicObjectCollection("taskentry");
			DynamicObject org = orgObj.getDynamicObject("fbasedataid");
			DynamicObjectCollection standardEntries = group.getDynamicObjectCollection("standardentry");// 输出模板的子模板

			int entrySeq = 0;
			for (DynamicObject fileEntry : standardEntries) {
				boolean disable = fileEntry.getBoolean("disable");
				Object groupId = fileEntry.getPkValue();
				if (disable) {
					continue;
				}

				// For a standard entry, each structure whose entity qualifies for a single file
				// gets its own entry, named filename_structureName and carrying struct_id. In csv,
				// the plain entry is then left out; in xml, it is added as well. For example,
				// entry GL with one qualifying structure S gives "GL_S" in csv, but "GL_S" and
				// "GL" in xml.
				if (needAddSingleFile) { // 参与打包出单文件
					List<Long> structIds = groupStructMap.get(groupId);
					if (structIds != null && structIds.size() > 0) {
						boolean removeRootFile = false;
						for (Long structId : structIds) {
							String bizObjNumber = structEntityMap.get(structId);
							if (needAddSingleEntities.contains(bizObjNumber)) {
								DynamicObject taskEntry = taskEntries.addNew();
								taskEntry.set("seq", entrySeq++);
								taskEntry.set("standardentry", fileEntry.getPkValue());
								taskEntry.set("org", org.getPkValue());
								taskEntry.set("subtaskstatus", "A");
								DynamicObject structObj = structs.get(structId);
								taskEntry.set("zipname", fileEntry.getString("filename") + "_"
										+ structObj.getString("name"));
								taskEntry.set("struct_id", structId);
								if (FileTypeEnum.csv.getName().equals(fileType)) {
									removeRootFile = true;
								}
							}
						}
						if (removeRootFile) { // csv格式下不再添加原文件分录
							continue;
						}
					}
				}
				// The plain entry for the standard entry is named by the entry's filename alone
				// and has no struct_id.
				DynamicObject taskEntry = taskEntries.addNew();
				taskEntry.set("seq", entrySeq++);
				taskEntry.set("standardentry", fileEntry.getPkValue()); // 范本分录
				taskEntry.set("org", org.getPkValue());
				taskEntry.set("subtaskstatus", "A");
				taskEntry.set("zipname", fileEntry.getString("filename"));
			}
		}

		// The save, the messages and the export logs share one transaction. Any exception marks it
		// for rollback and is rethrown to onProgress, which shows the message.
		try (TXHandle h = TX.required()) {
			try {
				// 保存
				OperateOption operateOption = OperateOption.create();
				OperationResult result = OperationServiceHelper.executeOperate("save", "fea_export_task",
						new DynamicObject[] { exportTask }, operateOption);
				if (!result.isSuccess()) {
					throw new KDBizException(result.getMessage());
				}

				// 发布消息生成文件
				DynamicObjectCollection taskEntry = exportTask.getDynamicObjectCollection("taskentry");
				// One body map is reused for every message; only subTask and retry are overwritten
				// for each entry. Every message is published under the plan's pk as a string.
				Map<String, Object> publishBody = new HashMap<>();
				publishBody.put("exportId", exportTask.getPkValue());
				publishBody.put("planId", planId);
				publishBody.put("periodType", periodType);
				publishBody.put("bookType", bookType);
				publishBody.put("encoding", group.getString("xmlencoding"));
				publishBody.put("fileType", FileTypeEnum.getName(group.getString("filetype")));
				publishBody.put("beginPeriod", model.getValue("beginperiod_id"));
				publishBody.put("endPeriod", model.getValue("endperiod_id"));

				MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "fi.fea.task_queue");
				try {
					for (DynamicObject task : taskEntry) {
						publishBody.put("subTask", task.getPkValue());
						publishBody.put("retry", false);
						pub.publishInDbTranscation(exportPlan.getPkValue() + "", publishBody);
					}
				} finally {
					// The publisher is closed in finally, so it is closed even when a publish
					// throws.
					pub.close();
				}
				// 日志
				createExportLog(orgs, exportPlan, group, exportTask);
				return exportTask;
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Replaces the F7 filters of the edit with the given filter, or with an empty list when the
	 * filter is null.
	 */
	private void setF7ClickFilter(BasedataEdit edit, QFilter qFilter) {
		List<QFilter> list = new ArrayList<>();
		if (qFilter != null) {
			list.add(qFilter);
		}
		edit.setQFilters(list);
	}

	private void initOrg() {
		boolean isSupVir = false;
		BasedataEdit orgEdit = this.getControl("org");
		// The org choices are the accounting orgs the user may view for this form's entity, with
		// virtual orgs excluded. If there are none, no org, book type or plan is defaulted.
		List<Long> orgList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), isSupVir, PermissonType.VIEW);
		setF7ClickFilter(orgEdit, new QFilter("id", "in", orgList));
		Long orgId = getDefaultOrg(orgList);
		if (orgId == null) {
			return;
		}
		setDefaultOrg(orgId);
		setEntityBookType(orgId);
		setDefaultPlan(orgId);
	}

	// 设置默认组织(成员)
	private void setDefaultOrg(Long orgId) {
		// A null or 0 id clears the org field; any other id selects it as the only org.
		if (orgId == null || orgId == 0) {
			this.getModel().setValue("org", null);
		} else {
			this.getModel().setValue("org", new Long[] { orgId });
		}
	}

	// 获取组织的默认值
	private Long getDefaultOrg(List<Long> orgPkList) {
		// The login org wins if it is in the list, then the first entry, else null. For example,
		// with [7, 9], login 9 gives 9 and login 3 gives 7.
		Long curLoginOrg = RequestContext.get().getOrgId();
		if (orgPkList.contains(curLoginOrg)) {
			return curLoginOrg;
		}
		if (!orgPkList.isEmpty()) {
			return orgPkList.get(0);
		}
		return null;
	}

	/**
	 * 设置默认方案
	 */
	private void setDefaultPlan(Long orgId) {
		// planId 0 means no plan is visible to the org, and the plan field is cleared. Otherwise
		// the plan F7 is limited to the org's plans, the first plan is set, and the file type
		// follows its standard, with "0" when the standard has none.
		long planId = getDefaultPlan(orgId);
		if (0 != planId) {
			BasedataEdit planEdit = this.getControl("plan");
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("fea_plan", orgId);
			setF7ClickFilter(planEdit, baseDataFilter);
			this.getModel().setValue("plan", planId);
			DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
			DynamicObject standard = QueryServiceHelper.queryOne("fea_standard", "filetype",
					new QFilter("id", "=", plan.getLong("group.id")).toArray());
			// 获取范本的输出类型
			String fileType = standard.getString("filetype");
			// 0：xml 1：csv
			this.getModel().setValue("filetype", StringUtils.isEmpty(fileType) ? "0" : fileType);
		} else {
			this.getModel().setValue("plan", null);
		}
	}

	private long getDefaultPlan(Long orgId) {
		// Takes the first fea_plan that the org's base-data filter returns, in load order, or 0
		// when none match.
		long planId = 0;
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("fea_plan", orgId);
		QFilter[] qFilters = { baseDataFilter };
		DynamicObject[] plans = BusinessDataServiceHelper.load("fea_plan", "id", qFilters);
		if (null != plans && plans.length > 0) {
			planId = plans[0].getLong("id");
		}
		return planId;
	}

	private void setMulPlan(List<Long> orgList) {
		// The list holds the selected orgs, so the login org is used if it was selected, otherwise
		// the first selected org.
		Long orgId = getDefaultOrg(orgList);
		setDefaultPlan(orgId);

	}

	private void setEntityBookType(Long orgId) {
		HashSet<Long> childOrg = new HashSet<>();
		childOrg.add(orgId);
		// The single org is cached as "_childOrgSet", which setBook reads to find the business
		// books.
		this.getPageCache().put("_childOrgSet", toSerializedString(childOrg));
		Long defaultBookType = null;
		// 组织的全部账簿类型
		List<Long> bookTypes = AccSysUtil.getAllBookTypeByOrg(orgId);
		// defaultBookType is still null here, so the org's first book type becomes the default
		// whenever the org has any. With no book types, the book field is left unchanged.
		if (defaultBookType == null && bookTypes.size() > 0) {
			defaultBookType = bookTypes.get(0);
		}
		if (defaultBookType == null) {
			return;
		}
		setBT(bookTypes, defaultBookType);
	}

	/**
	 * 账簿值设置
	 */
	private void setBT(Collection<Long> bookTypes, long defaultBookType) {
		// The book F7 is limited to the given types before the default is set. setBook is then
		// called directly so the period fields are always refreshed.
		BasedataEdit bookTypeEdit = this.getControl("book");
		setF7ClickFilter(bookTypeEdit, new QFilter("id", "in", bookTypes));
		this.getModel().setValue("book", defaultBookType);
		setBook(defaultBookType);
	}

	// 多组织选中
	private void setMulBookType(List<Long> orgList) {
		Long defaultBookType = null;
		Set<Long> bookTypes = new LinkedHashSet<>();
		QFilter orgFilter = new QFilter("org", "in", orgList);

		// A non-null list from getBookTypeDataPermission narrows the account books to the book
		// types the user is permitted to use.
		List<Long> ids = AccSysUtil.getBookTypeDataPermission(orgList);
		if (ids != null) {
			orgFilter = orgFilter.and(new QFilter("bookstype", "in", ids));
		}

		QFilter entityFilter = new QFilter("isbizunit", "=", Boolean.TRUE);
		DynamicObjectCollection btCol = QueryServiceHelper.query("gl_accountbook",
				"org,bookstype id, bookstype.accounttype type", new QFilter[] { orgFilter, entityFilter });
		Set<Long> childOrg = new HashSet<>();
		// Book types keep their query order without duplicates. The default is the last book whose
		// accounttype is "1", or else the first type found. Only orgs that have a matching
		// business-unit book enter the cached child org set.
		for (DynamicObject bt : btCol) {
			bookTypes.add(bt.getLong("id"));
			if ("1".equals(bt.getString("type"))) {
				defaultBookType = bt.getLong("id");
			}
			childOrg.add(bt.getLong("org"));
		}
		this.getPageCache().put("_childOrgSet", toSerializedString(childOrg));
		if (defaultBookType == null && bookTypes.size() > 0) {
			defaultBookType = bookTypes.iterator().next();
		}
		if (defaultBookType == null) {
			return;
		}
		setBT(bookTypes, defaultBookType);
	}

	private void setBook(Long bookTypeId) {
		IDataModel model = this.getModel();
		Set<Long> childOrgSet = new HashSet<>();
		// The child org set comes from setEntityBookType or setMulBookType; if neither has run,
		// the set stays empty.
		String str = this.getPageCache().get("_childOrgSet");
		if (str != null) {
			childOrgSet = (Set<Long>) this.fromSerializedString(str);
		}
		// 根据账簿类型、组织list过滤出业务账簿信息
		List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, bookTypeId);
		// 期间类型
		Set<Long> periodTypes = new HashSet<>(bookInfoList.size());
		// 期间类型id
		long defaultPeriodType = 0;
		// 当前期间id
		Long defaultCurPeriod = 0L;
		Map<Long, Set<Long>> ptSpMap = new HashMap<>();
		// Groups the start period ids by period type. The first book also supplies the default
		// period type and current period; for example, books with type 1 and start periods 95 and
		// 101 give ptSpMap {1=[95,101]}.
		for (int i = 0; i < bookInfoList.size(); i++) {
			AccountBookInfo book = bookInfoList.get(i);
			long periodtype = book.getPeriodTypeId();
			// 起始期间
			long startperiod = book.getStartPeriodId();
			putMap(ptSpMap, periodtype, startperiod);
			periodTypes.add(periodtype);
			// 取第一条账簿数据
			if (i == 0) {
				defaultPeriodType = periodtype;
				defaultCurPeriod = book.getCurPeriodId();
			}
		}
		// 缓存期间类型、起始期间id的组合关系
		this.getPageCache().put("ptSpMap", toSerializedString(ptSpMap));
		// setPeriodFilter sets both periods to the earliest start period. Both are then
		// overwritten below with the first book's current period, so the filter remains but the
		// default is the current period.
		this.setPeriodFilter(defaultPeriodType, ptSpMap);

		BasedataEdit periodTypeEdit = this.getControl("periodtype");
		setF7ClickFilter(periodTypeEdit, new QFilter("id", "in", periodTypes));
		model.setValue("periodtype", defaultPeriodType);
		model.setValue("beginperiod", defaultCurPeriod);
		model.setValue("endperiod", defaultCurPeriod);
	}

	/**
	 * 设置期间过滤条件
	 * <p>
	 * 1.变更期间类型 2.修改组织或账簿时
	 */
	private void setPeriodFilter(long periodType, Map<Long, Set<Long>> ptSpMap) {
		// spSet holds the start periods cached for this period type, and the smallest one becomes
		// the lower bound. For example, {101, 95} gives 95.
		BasedataEdit startPeriod = this.getControl("beginperiod");
		BasedataEdit endPeriod = this.getControl("endperiod");
		Set<Long> spSet = ptSpMap.get(periodType);
		Long minPeriod = null;
		if (spSet != null && spSet.size() != 0) {
			minPeriod = Collections.min(spSet);
		}
		// Both period F7 lists are limited to the chosen period type and to ids at or above the
		// earliest start period.
		setF7ClickFilter(startPeriod, new QFilter("id", ">=", minPeriod).and(new QFilter("periodtype", "=", periodType)));
		setF7ClickFilter(endPeriod, new QFilter("id", ">=", minPeriod).and(new QFilter("periodtype", "=", periodType)));
		// 需要给开始期间/结束期间设置下值
		this.getModel().setValue("beginperiod", minPeriod);
		this.getModel().setValue("endperiod", minPeriod);
	}

	/**
	 * 维护map数据，value是set
	 */
	private <K, V> void putMap(Map<K, Set<V>> map, K key, V value) {
		// Adds the value to the key's set, creating the set on first use. Putting an existing set
		// back into the map changes nothing.
		Set<V> accSet = map.get(key);
		if (null != accSet) {
			accSet.add(value);
			map.put(key, accSet);
		} else {
			accSet = new HashSet<>();
			accSet.add(value);
			map.put(key, accSet);
		}
	}

	/**
	 * Java serialization to Base64 lets sets and maps be stored in the page cache, which holds
	 * strings. The object must be serializable, and any failure is wrapped as a system-error
	 * KDException.
	 */
	private String toSerializedString(Object obj) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(obj);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.systemError, new Object[0]);
		}
	}

	/**
	 * Reverses toSerializedString. Callers cast the result to the type they stored under the same
	 * page-cache key.
	 */
	private Object fromSerializedString(String s) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
			ObjectInputStream is = new ObjectInputStream(in);
			return is.readObject();
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.systemError, new Object[0]);
		}
	}

	/**
	 * 添加业务日志
	 * 
	 * @param isError true 失败
	 * @param orgs    运行组织
	 */
	private void addBatchLog(boolean isError, Set<Long> orgs) {
		// The description is the success text unless isError is set. No log is written when orgs
		// is null or empty; one org gets a single log, and several get one log each in a single
		// batch call.
		String opName = ResManager.loadKDString("导出", "ExportPlanPlugin_3", "fi-fea-formplugin");
		String description = ResManager.loadKDString("导出成功。", "ExportPlanPlugin_2", "fi-fea-formplugin");
		if (isError) {
			description = ResManager.loadKDString("导出失败", "ExportPlanPlugin_4", "fi-fea-formplugin");
		}

		if (null == orgs || orgs.size() == 0) {
			return;
		}
		// 如果只有一个组织就不用批量日志了
		if (orgs.size() == 1) {
			FeaOpLogInfo logInfo = FeaOperateLogUtil.buildOpLog("fea_exportplan", opName, description,
					orgs.iterator().next());
			FeaOperateLogUtil.addLog(logInfo);
		} else { // 这里再做下批量日志
			List<FeaOpLogInfo> appLogInfos = new ArrayList<>(orgs.size());
			for (Long org : orgs) {
				appLogInfos.add(FeaOperateLogUtil.buildOpLog("fea_exportplan", opName, description, org));
			}
			FeaOperateLogUtil.addBatchLog(appLogInfos);
		}
	}
}
