/*
 * A non-null value must be a java.util.Date and is formatted by HRDateTimeUtils.formatDate. A null
 * value falls back to the base class text.
 */
package kd.hrmp.hbos.business.service.his.model;

import java.util.Date;
import java.util.Objects;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DateFieldElmentModel extends FieldElementModel {
    @Override
    public String getValueString() {
        if(Objects.nonNull(this.getValue())){
            Date date = (Date) this.getValue();
            return HRDateTimeUtils.formatDate(date);
        }
        return super.getValueString();
    }
}
