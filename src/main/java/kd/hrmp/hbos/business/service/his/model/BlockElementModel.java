/*
 * Groups field elements into a named, ordered block, built fluently through build, name,
 * fieldElement and order. For a given view position it turns every field into a name label and a
 * value control. Both lists follow the order in which fields were added, so the label and value at
 * the same index belong to one field.
 */
package kd.hrmp.hbos.business.service.his.model;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hrmp.hbos.business.service.his.utils.ViewPosition;

/**
 * 字段块实体模型（一般为字段的集合）
 */
public class BlockElementModel {
    /**
     * 字段块名称
     */
    private String name;
    /**
     * 字段项集合
     */
    private List<FieldElementModel> fieldElmentList;
    /**
     * 字段块排列顺序
     */
    private int order;

    /**
     * A block with no fields yields an empty list; otherwise there is one label per field.
     */
    public List<LabelAp> createNameApList(ViewPosition prefix){
        return Optional.ofNullable(this.fieldElmentList)
                .orElseGet(()-> Lists.newArrayListWithExpectedSize(0))
                .stream()
                .map(fieldEle->fieldEle.createNameAp(prefix))
                .collect(Collectors.toList());
    }

    /**
     * Produces one value control per field, in the same order as createNameApList.
     */
    public List<ControlAp<?>> createValueApList(ViewPosition prefix){
        return Optional.ofNullable(this.fieldElmentList)
                .orElseGet(()-> Lists.newArrayListWithExpectedSize(0))
                .stream()
                .map(fieldEle->fieldEle.createValueAp(prefix))
                .collect(Collectors.toList());
    }


    public static BlockElementModel build(){
        return new BlockElementModel();
    }

    public BlockElementModel name(String name){
        this.name = name;
        return this;
    }

    /**
     * The list is created with room for 10 on the first add, so getFieldElmentList returns null
     * until a field is added.
     */
    public BlockElementModel fieldElement(FieldElementModel fieldElement){
        if(Objects.isNull(this.fieldElmentList)){
            this.fieldElmentList = Lists.newArrayListWithExpectedSize(10);
        }
        this.fieldElmentList.add(fieldElement);
        return this;
    }

    /**
     * Stored only; nothing in this class sorts by it.
     */
    public BlockElementModel order(int order){
        this.order = order;
        return this;
    }


    public int getOrder() {
        return order;
    }


    public String getName() {
        return name;
    }


    public List<FieldElementModel> getFieldElmentList() {
        return fieldElmentList;
    }

}
