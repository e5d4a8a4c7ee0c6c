package kd.hrmp.hbos.business.service.his.model;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.CityProp;
import kd.hr.hbp.common.util.HRStringUtils;

public class CityPropFieldElmentModel extends FieldElementModel {

    @Override
    public String getValueString() {
        // The class must match exactly, so subclasses of CityProp skip the name lookup. When the
        // base data has a name property, the value is overwritten with that name, and later calls
        // see the string, which is shown as it is.
        if(CityProp.class== this.getProperty().getClass()){
            if(this.getValue() instanceof DynamicObject){
                DynamicObject basedata = (DynamicObject) this.getValue();
                boolean nameExist = basedata.getDataEntityType().getProperties().stream()
                        .anyMatch((pro) -> HRStringUtils.equals(pro.getName(), "name"));
                if(nameExist){
                    this.value(basedata.getString("name"));
                }
            }
        }
        // A null or empty value shows the localized "none" text.
        return Optional.ofNullable(this.getValue()).map(Object::toString)
                .filter((v)-> !HRStringUtils.isEmpty(v))
                .orElseGet(()->ResManager.loadKDString("无","CityPropFieldElmentModel_1","hrmp-hbos-business",new Object[0]));
    }
}
