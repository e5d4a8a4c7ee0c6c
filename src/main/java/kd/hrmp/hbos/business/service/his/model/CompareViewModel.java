/*
 * Lays out a side-by-side comparison from two block lists, left and right. Name columns hold the
 * field labels and value columns hold the value controls, each flattened across all blocks in list
 * order. Panel keys start with the view position name. The entry variants give the value column a
 * fixed 300px width that stretches and clips, while the others let content overflow.
 */
package kd.hrmp.hbos.business.service.his.model;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hrmp.hbos.business.service.his.utils.ViewPosition;

public class CompareViewModel {

    /**
     * Either side may be null; it is then treated as having no blocks.
     */
    private List<BlockElementModel> left;
    private List<BlockElementModel> right;

    /**
     * Aligning items to flex-end in a column pushes labels to the right, against the value column;
     * grow 0 keeps the column from widening.
     */
    public FlexPanelAp createNameLeftAp(ViewPosition prefix){
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(prefix.name()+"nameleftblock")
                .setDirection("column")
                .setAlignItems("flex-end")
                .setJustifyContent("flex-start")
                .setGrow(0)
                .setOverflow("visible")
                .build();
        // The supplier reads the field when this method runs, so setting left or right after
        // creating the panel has no effect on it.
        flexPanelAp.getItems().addAll(this.createNameAp(prefix,()->this.left));
        return flexPanelAp;
    }

    public FlexPanelAp createNameRightAp(ViewPosition prefix){
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(prefix.name()+"namerightblock")
                .setDirection("column")
                .setAlignItems("flex-end")
                .setJustifyContent("flex-start")
                .setGrow(0)
                .setOverflow("visible")
                .build();
        flexPanelAp.getItems().addAll(this.createNameAp(prefix,()->this.right));
        return flexPanelAp;
    }

    /**
     * Values align to the start of the column and no grow is set, unlike the name columns.
     */
    public FlexPanelAp createValueLeftAp(ViewPosition prefix){
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(prefix.name()+"valuerightblock")
                .setDirection("column")
                .setAlignItems("flex-start")
                .setJustifyContent("flex-start")
                .setOverflow("visible")
                .build();
        flexPanelAp.getItems().addAll(this.createValueAp(prefix,()->this.left));
        return flexPanelAp;
    }
    public FlexPanelAp createValueRightAp(ViewPosition prefix){
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(prefix.name()+"valuerightblock")
                .setDirection("column")
                .setAlignItems("flex-start")
                .setJustifyContent("flex-start")
                .setOverflow("visible")
                .build();
        flexPanelAp.getItems().addAll(this.createValueAp(prefix,()->this.right));
        return flexPanelAp;
    }

    /**
     * Fixed 300px width with overflow hidden clips long content; shrink 1 lets the column narrow
     * when space is short, and stretch fills its row height.
     */
    public FlexPanelAp createEntryValueLeftAp(ViewPosition prefix){
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(prefix.name()+"valuerightblock")
                .setGrow(0)
                .setShrink(1)
                .setJustifyContent("flex-start")
                .setAlignItems("stretch")
                .setDirection("column")
                .setAlignSelf("stretch")
                .setWidth("300px")
                .setOverflow("hidden")
                .build();
        flexPanelAp.getItems().addAll(this.createValueAp(prefix,()->this.left));
        return flexPanelAp;
    }
    public FlexPanelAp createEntryValueRightAp(ViewPosition prefix){
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(prefix.name()+"valuerightblock")
                .setGrow(0)
                .setShrink(1)
                .setJustifyContent("flex-start")
                .setAlignItems("stretch")
                .setDirection("column")
                .setAlignSelf("stretch")
                .setWidth("300px")
                .setOverflow("hidden")
                .build();
        flexPanelAp.getItems().addAll(this.createValueAp(prefix,()->this.right));
        return flexPanelAp;
    }


    /**
     * Concatenates each block's labels, keeping block order first and field order within each
     * block; a null list gives none.
     */
    private List<LabelAp> createNameAp(ViewPosition prefix, Supplier<List<BlockElementModel>> blocks){
        return Optional.ofNullable(blocks.get())
                .orElseGet(()-> Lists.newArrayListWithExpectedSize(0))
                .stream()
                .map(bele->bele.createNameApList(prefix))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Same traversal as createNameAp, but collects value controls, so labels and values line up
     * index by index.
     */
    private List<ControlAp<?>> createValueAp(ViewPosition prefix, Supplier<List<BlockElementModel>> blocks){
        return Optional.ofNullable(blocks.get())
                .orElseGet(()-> Lists.newArrayListWithExpectedSize(0))
                .stream()
                .map(bele->bele.createValueApList(prefix))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public static CompareViewModel build(){
       return new CompareViewModel();
    }

    /**
     * The list is stored as given, so later changes to it show up in panels built afterwards.
     */
    public CompareViewModel right(List<BlockElementModel> right){
        this.right=right;
        return this;
    }

    public CompareViewModel left(List<BlockElementModel> left){
        this.left=left;
        return this;
    }

    public List<BlockElementModel> getLeft() {
        return left;
    }

    public List<BlockElementModel> getRight() {
        return right;
    }
}
