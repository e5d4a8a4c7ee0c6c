/*
 * Stand-in for the host platform class kd.bos.form.FormShowParameter: a plain replacement
 * with only the members that this project calls. It holds what the code sets on it.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;

    private final OpenStyle openStyle = new OpenStyle();

    private CloseCallBack closeCallBack;

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The open style of this parameter, to be set in place. */
    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    /** The custom parameters themselves, not a copy. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
