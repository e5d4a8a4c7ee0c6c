/*
 * Default methods stamp creator, modifier and their times on a record, using the current request's
 * user id.
 */
package kd.hrmp.hbos.business.service.his.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

// 设置创建人,创建时间,修改人和修改时间
public interface AdminOrgSettings {
    default void setSysField(DynamicObject dy, Date date){
        setCreateField(dy, date);
        setModifyField(dy, date);
    }
    default void setCreateField(DynamicObject dy, Date date){
        // Creator and create time are filled only when empty (id 0, null date), so a second call
        // keeps them; modifier fields are always overwritten.
        if (dy.getLong("creator.id")==0L){
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            dy.set("creator", userId);
        }
        if (dy.getDate("createtime") == null){
            dy.set("createtime",  date);
        }
    }

    default void setModifyField(DynamicObject dy, Date date){
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        dy.set("modifier",userId);
        dy.set("modifytime",date);
    }
}
