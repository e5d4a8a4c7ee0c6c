/*
 * Stand-in for the host platform class kd.bos.form.control.AttachmentPanel: a plain replacement
 * with only the members that this project calls. It holds the attachments bound to it.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class AttachmentPanel {

    private List<Map<String, Object>> data;

    public void bindData(List<Map<String, Object>> data) {
        this.data = data;
    }

    /** What was last bound. */
    public List<Map<String, Object>> getData() {
        return data;
    }
}
