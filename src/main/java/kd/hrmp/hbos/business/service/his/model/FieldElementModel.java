/*
 * Builds label controls that show one field's caption and value for the left or right side of a
 * view. A model comes from build() and is filled through the chained property(...) and value(...)
 * setters. The property must be set first, since both label builders read its name. createNameAp
 * and createValueAp both go through createLabelAp, which applies the shared look and then lets a
 * per-call consumer adjust it.
 */
package kd.hrmp.hbos.business.service.his.model;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.utils.ViewPosition;

/**
 * 子节点的model，用于记录变更前后的各种属性
 *
 */
public class FieldElementModel {

    private IDataEntityProperty property;
    private Object value;


    /**
     * The id joins the side name and the property name, e.g. LEFT and number give LEFTnumber,
     * which keeps the two sides apart. The caption is the localized display name followed by a
     * separator loaded as a resource.
     */
    public LabelAp createNameAp(ViewPosition prefix) {

        String mark = ResManager.loadKDString("：", "FieldElementModel_0", "hrmp-hbos-business", new Object[0]);
        return createLabelAp(prefix, prefix.name() +  property.getName(), this.getProperty().getDisplayName().getLocaleValue() + mark,
                ap -> {
                });
    }

    public String getValueString() {
        // This matches the exact class only, so subclasses of BasedataProp are not resolved. The
        // stored value is overwritten with the "name" string, so getValue afterwards returns that
        // string; a value that is no object (that name, or a bare id) is shown as it is.
        if (BasedataProp.class == getProperty().getClass() && value instanceof DynamicObject) { // 基础资料取名称
            DynamicObject basedata = (DynamicObject) value;
            // Looks for a property called name on the object's own entity type before reading it,
            // so objects whose type lacks one keep their original value.
            boolean nameExist = basedata.getDataEntityType().getProperties().stream()
                    .anyMatch(pro -> HRStringUtils.equals(pro.getName(), "name"));
            if (nameExist) {
                value = basedata.getString("name");
            }
        }
        // Null or an empty string gives a localized fallback text; any other value uses toString,
        // so 0 shows as 0.
        return Optional.ofNullable(value).map(Objects::toString)
                .filter(v -> !HRStringUtils.isEmpty(v))
                .orElseGet(() -> ResManager.loadKDString("无", "FieldElementModel_1", "hrmp-hbos-business", new Object[0]));
    }

    public ControlAp<?> createValueAp(ViewPosition prefix) {
        // The value suffix keeps this id apart from the caption id that createNameAp builds for
        // the same side and field.
        return createLabelAp(prefix, prefix.name() + property.getName() + "value", getValueString(), ap -> {
            if (prefix == ViewPosition.RIGHT) {
                ap.setForeColor("#26B175");
            } else {
                ap.setForeColor("#333333");
            }
        });
    }

    /**
     * The id serves as both id and key. The consumer runs last, so it can override the default
     * fore color set here, as createValueAp does; a null consumer leaves the defaults in place.
     */
    protected LabelAp createLabelAp(ViewPosition prefix, String id, String name, Consumer<LabelAp> apConsumer) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setKey(id);
        labelAp.setName(new LocaleString(name));
        labelAp.setGrow(0);
        labelAp.setForeColor("#999999");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        margin.setBottom("10px");
        style.setMargin(margin);

        labelAp.setStyle(style);

        Optional.ofNullable(apConsumer).ifPresent(consumer -> consumer.accept(labelAp));
        return labelAp;
    }



    public static FieldElementModel build() {
        return new FieldElementModel();
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FieldElementModel property(IDataEntityProperty property) {
        this.property = property;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public FieldElementModel value(Object value) {
        this.value = value;
        return this;
    }
}
