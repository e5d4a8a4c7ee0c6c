/*
 * Holds the settings for opening a confirmation form: which form and how it is shown, the calling
 * plugin, three count strings, two date switches, a callback class/method/argument, and the name,
 * header and rows of an Excel export. Only the constructor and setters fill it, and nothing checks
 * the values. Fields with initializers (form id, modal show type, counts "0", both switches false,
 * callback class and method) keep those defaults until a setter replaces them, while the export
 * fields stay null until set.
 */
package kd.hrmp.hbos.business.service.model;

import java.util.List;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * 架构升级功能项目修改表单参数实体类
 *
 * @packge kd/hrmp/hbos/business/service/model
 */
public class FormShowParameterModel{

    /**
     * Stores the three arguments as given, with no null checks; every other field keeps its
     * initializer value, so a caller that only uses this constructor gets the default form id,
     * modal display and the default callback class and method.
     */
    public FormShowParameterModel(IFormPlugin plugin,String operType,Object params){
        this.plugin = plugin;
        this.operType = operType;
        this.params = params;
    }

	/**
	 * 表单标识
	 */
	private String formId = "hbos_oper_confirm";
	/**
	 * 展示方式 弹窗或侧边弹窗
	 */
	private ShowType showType = ShowType.Modal;
	/**
	 * 插件
	 */
	private IFormPlugin plugin;
	
	/**
	 * 总数、符合数、不符合数
	 */
	private String allnum = "0";
	/**
	 * Counts are kept as text, not numbers, so callers must convert them before doing any
	 * arithmetic; all three read "0" until set.
	 */
	private String fitnum = "0";
	private String nofitnum = "0";

	/**
	 * Has no default; it is filled only by the constructor or setOperType, so it is null when the
	 * constructor receives null.
	 */
	private String operType;
	/**
	 * 是否生效日期changeDate是否启用
	 */
	private boolean valideDateCoin = false;
	/**
	 * 是否失效日期InvalidDate是否启用
	 */
	private boolean inValideDateCoin = false;
	/**
	 * 回调接口的类名
	 */
	private String className = "kd.hr.haos.formplugin.web.project.ProjectRolesList";
	/**
	 * 回调接口方法名
	 */
	private String methodName = "confirmCallBackEnable";
	/**
	 * 回调接口参数
	 */
	private Object params;
	/**
	 * excel名页签名
	 */
	private String excelName;
	/**
	 * 导出的头列
	 */
	private List<HRExportHeadObject> headData;
	/**
	 * 导出的数据
	 */
	private List<Map<String, Object>> exportData;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}

	public void setPlugin(IFormPlugin plugin) {
		this.plugin = plugin;
	}

	public String getAllnum() {
		return allnum;
	}

	public void setAllnum(String allnum) {
		this.allnum = allnum;
	}

	public String getFitnum() {
		return fitnum;
	}

	public void setFitnum(String fitnum) {
		this.fitnum = fitnum;
	}

	public String getNofitnum() {
		return nofitnum;
	}

	public void setNofitnum(String nofitnum) {
		this.nofitnum = nofitnum;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public boolean isValideDateCoin() {
		return valideDateCoin;
	}

	public void setValideDateCoin(boolean valideDateCoin) {
		this.valideDateCoin = valideDateCoin;
	}

	public boolean isInValideDateCoin() {
		return inValideDateCoin;
	}

	public void setInValideDateCoin(boolean inValideDateCoin) {
		this.inValideDateCoin = inValideDateCoin;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Typed as Object, so whoever reads it must know and cast to the type the caller stored.
	 */
	public Object getParams() {
		return params;
	}

	public void setParams(Object params) {
		this.params = params;
	}

	public String getExcelName() {
		return excelName;
	}

	public void setExcelName(String excelName) {
		this.excelName = excelName;
	}

	/**
	 * Returns null until setHeadData is called; the list is kept by reference, so changes the
	 * caller makes to it afterwards are visible here.
	 */
	public List<HRExportHeadObject> getHeadData() {
		return headData;
	}

	public void setHeadData(List<HRExportHeadObject> headData) {
		this.headData = headData;
	}

	/**
	 * Returns null until setExportData is called; each map is one exported row, and the list is
	 * kept by reference rather than copied.
	 */
	public List<Map<String, Object>> getExportData() {
		return exportData;
	}

	public void setExportData(List<Map<String, Object>> exportData) {
		this.exportData = exportData;
	}
}
