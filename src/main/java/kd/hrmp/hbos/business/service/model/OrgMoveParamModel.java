/*
 * Carries the inputs of moving one organization under another: source and destination ids, the
 * destination object and its parent id, an effective date, a top-level flag, and the long number
 * of the source's parent. calLevel derives a depth from that long number by counting its
 * "!"-separated segments. Instances are built either empty and filled through setters, or in one
 * step with the all-fields constructor.
 */
package kd.hrmp.hbos.business.service.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

public class OrgMoveParamModel{
	private long sourceId;// 主组织ID，移动的组织
	private long destId; // 目标组织，转移到的组织; 顶级组织转移到目标组织，那么该目标组织为 顶级组织

	private DynamicObject dest; // 目标组织，转移到的组织; 顶级组织转移到目标组织，那么该目标组织为 顶级组织
	private String sourceLongNumber; // 主组织的父级组织的longnumber，主要处理缓存
	private long destParentId; // 目标组织的父级组织id
	private Date effectDate;// 生效日期
	private boolean isTopChange;// 是否顶级组织的子组织变更组织层级

	public long getSourceId() {
		return sourceId;
	}

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
	}

	public OrgMoveParamModel(){
	}

	public long getDestParentId() {
		return destParentId;
	}

	public void setDestParentId(long destParentId) {
		this.destParentId = destParentId;
	}

	public boolean isTopChange() {
		return isTopChange;
	}

	public void setTopChange(boolean isTopChange) {
		this.isTopChange = isTopChange;
	}

	/**
	 * Returns -1 when sourceLongNumber is empty per HRStringUtils.isEmpty, otherwise the number of
	 * segments between "!" marks: "A!B!C" gives 3. Because String.split drops trailing empty
	 * strings, "A!B!" gives 2, while a leading "!" counts an empty first segment, so "!A" gives 2.
	 */
	public int calLevel() {
		if (HRStringUtils.isEmpty(this.sourceLongNumber)) {
			return -1;
		}
		return this.sourceLongNumber.split("!").length;
	}

	public String getSourceLongNumber() {
		return sourceLongNumber;
	}

	public void setSourceLongNumber(String sourceLongNumber) {
		this.sourceLongNumber = sourceLongNumber;
	}

	public DynamicObject getDest() {
		return dest;
	}

	public void setDest(DynamicObject dest) {
		this.dest = dest;
	}

	public long getDestId() {
		return destId;
	}

	public void setDestId(long destId) {
		this.destId = destId;
	}

	/**
	 * Assigns all seven fields directly with no checks; a null dest or effectDate is stored as
	 * null.
	 */
	public OrgMoveParamModel(long sourceId, long destId, DynamicObject dest, String sourceLongNumber, long destParentId, Date effectDate, boolean isTopChange){
		super();
		this.sourceId = sourceId;
		this.destId = destId;
		this.dest = dest;
		this.sourceLongNumber = sourceLongNumber;
		this.destParentId = destParentId;
		this.effectDate = effectDate;
		this.isTopChange = isTopChange;

	}

	/**
	 * Prints dest through its own toString, so the output can be long when the destination object
	 * has many fields.
	 */
	@Override
	public String toString() {
		return "OrgMoveParamModel [sourceId=" + sourceId + ", destId=" + destId + ", dest=" + dest + ", sourceLongNumber=" + sourceLongNumber + ", destParentId=" + destParentId + ", effectDate=" + effectDate + ", isTopChange=" + isTopChange + "]";
	}
}
