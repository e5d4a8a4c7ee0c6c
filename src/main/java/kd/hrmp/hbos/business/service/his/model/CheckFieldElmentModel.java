/*
 * Shows a boolean field as the localized text "是" (yes) or "否" (no).
 */
package kd.hrmp.hbos.business.service.his.model;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;

public class CheckFieldElmentModel extends FieldElementModel {
    @Override
    public String getValueString() {
        String value = ResManager.loadKDString("是","CheckFieldElmentModel_0","hrmp-hbos-business",new Object[0]);
        // The value's text goes through Boolean.valueOf, so only "true" in any case shows yes;
        // null or any other text shows no.
        if(!Optional.ofNullable(this.getValue()).map(v-> (Boolean.valueOf(v.toString())))
                .orElse(Boolean.FALSE)){
            value=ResManager.loadKDString("否","CheckFieldElmentModel_1","hrmp-hbos-business",new Object[0]);
        }
        return value;
    }
}
