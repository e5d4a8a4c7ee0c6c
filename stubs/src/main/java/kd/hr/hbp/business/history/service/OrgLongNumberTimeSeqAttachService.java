/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.OrgLongNumberTimeSeqAttachService: a handler of
 * a history that follows the org structure history, with the hooks that this project's subclasses override. A new
 * version's long number is made of the numbers that the main history gives the parts of the structure long number.
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgLongNumberTimeSeqAttachService extends AbstractAttachService {

    protected String getStructHisPageNumber() {
        return null;
    }

    protected String getMainHisPageNumber() {
        return null;
    }

    /**
     * Fills longnumber from the bo's structure version in force on the row's start (pending or effective):
     * each structure number of its structure long number becomes the number of the main version that holds
     * it (the latest), joined with "!".
     */
    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper(getStructHisPageNumber());
        HRBaseServiceHelper mainHelper = new HRBaseServiceHelper(getMainHisPageNumber());
        for (DynamicObject row : hisDyList) {
            DynamicObject[] structs = structHelper.query("structlongnumber", new QFilter[] {new QFilter("bo", "=", row.getLong("bo")),
                new QFilter("datastatus", "in", new String[] {"0", "1"}), new QFilter("bsed", "<=", row.getDate("bsed"))}, "bsed desc", 1);
            if (structs.length == 0 || structs[0].getString("structlongnumber") == null) {
                continue;
            }
            List<String> numbers = new ArrayList<>();
            for (String structNumber : structs[0].getString("structlongnumber").split("!")) {
                DynamicObject[] mains = mainHelper.query("number", new QFilter[] {new QFilter("structnumber", "=", structNumber)}, "bsed desc", 1);
                numbers.add(mains.length == 0 ? structNumber : mains[0].getString("number"));
            }
            row.set("longnumber", String.join("!", numbers));
        }
    }
}
