/*
 * Mixin of default methods that stamp audit fields on a data object: creator and create time are
 * filled only when empty, while modifier and modify time are overwritten on every call, both using
 * the current request user and the given date.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public interface AdminOrgSettings {

    /**
     * 系统字段赋值， 若无值进行赋值， 若有值进行修改
     * @param dy
     * @param date
     */
    default void setSysField(DynamicObject dy, Date date) {
        setCreateField(dy, date);
        setModifyField(dy, date);
    }

    /**
     * 创建人、创建时间为空时赋值
     * @param dy
     * @param date
     */
    default void setCreateField(DynamicObject dy, Date date) {
        // A creator id of 0 counts as unset.
        if (dy.getLong("creator.id") == 0) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            dy.set("creator", userId);
        }
        if (dy.getDate("createtime") == null) {
            dy.set("createtime", date);
        }
    }

    default void setModifyField(DynamicObject dy, Date date) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        dy.set("modifier", userId);
        dy.set("modifytime", date);
    }
}
