/*
 * Stand-in for the host platform class kd.bos.org.model.OrgParam: a plain replacement
 * with only the members that this project calls. One org for the BOS org service, and the
 * outcome that the service records on it: it stays successful until the service records a
 * failure (setSuccess(false) and setMsg).
 */
package kd.bos.org.model;

public class OrgParam {

    private Long id;

    private Long customOrgId;

    private String name;

    private String number;

    private Long parentId;

    private Long orgPatternId;

    private String duty;

    private boolean success = true;

    private String msg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCustomOrgId() {
        return customOrgId;
    }

    public void setCustomOrgId(Long customOrgId) {
        this.customOrgId = customOrgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getOrgPatternId() {
        return orgPatternId;
    }

    public void setOrgPatternId(Long orgPatternId) {
        this.orgPatternId = orgPatternId;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
