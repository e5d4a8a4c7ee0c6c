/*
 * Describes one project-role event. The private constructor means instances only come from
 * getInstance, which fills in the operation type and stamps the current time. Source app, source
 * entity, event class and status start as fixed strings that setters may later override.
 */
package kd.hrmp.hbos.business.service.model;

import java.util.Date;

/**
 * 岗位相关事件model
 **/
public class ProjectRolesEventModel{

    private ProjectRolesEventModel(){

    }

    private String sourceApp = "haos" ;
    private String sourceEntity = "haos_projectroles" ;
    /**操作类型*/
    private String operateType ;
    /**操作时间*/
    private Date operateDate ;
    /**事件类型*/
    private String eventcls = "1";
    /**发布状态*/
    private String status = "1";

    /**
     * Each call builds a new object; the operation time is taken at the moment of the call, not
     * when the event is later used.
     */
    public static ProjectRolesEventModel getInstance(String operateType){
        ProjectRolesEventModel instance = new ProjectRolesEventModel();
        instance.setOperateType(operateType);
        instance.setOperatedate(new Date());
        return instance;
    }

    public String getSourceApp(){
        return sourceApp;
    }

    public void setSourceApp(String sourceApp){
        this.sourceApp = sourceApp;
    }

    public String getSourceEntity(){
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity){
        this.sourceEntity = sourceEntity;
    }

    public String getOperateType(){
        return operateType;
    }

    public void setOperateType(String operateType){
        this.operateType = operateType;
    }

    /**
     * The accessor pair is spelled "Operatedate", so bean-style property lookups see "operatedate"
     * rather than the field name operateDate.
     */
    public Date getOperatedate(){
        return operateDate;
    }

    public void setOperatedate(Date operatedate){
        this.operateDate = operatedate;
    }

    public String getEventcls(){
        return eventcls;
    }

    public void setEventcls(String eventcls){
        this.eventcls = eventcls;
    }

    public String getStatus(){
        return status;
    }

    public void setStatus(String status){
        this.status = status;
    }
}
