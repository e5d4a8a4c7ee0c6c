/*
 * Stand-in for the host platform class kd.bos.servicehelper.AttachmentServiceHelper: the attachments
 * of a form's row, kept in the store as rows of "bos_attachment" (formid, interid, attachkey and the
 * attachment's own fields).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    public static final String ATTACHMENT_ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter[] filters = {new QFilter("formid", "=", formId), new QFilter("interid", "=", String.valueOf(pkId)),
            new QFilter("attachkey", "=", attachKey)};
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : MemoryStore.query(ATTACHMENT_ENTITY, filters, null, -1)) {
            attachments.add(new LinkedHashMap<>(row.getValues()));
        }
        return attachments;
    }
}
