/*
 * Maps the enable field's string codes to three states and their display names.
 */
package kd.hrmp.hbos.common.enums;

/**
 * 业务状态（enable 字段）：0 已禁用，1 已启用，2 待启用
 */
public enum BusinessStateEnum {

    ENABLE("1", "已启用"),

    DISABLE("0", "已禁用"),

    UNCREATE("2", "待启用");

    /** 状态编码 */
    private final String code;

    /** 状态名称 */
    private final String desc;

    BusinessStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据状态编码获取状态名称，未知编码返回 null
     */
    public static String getDesc(String code) {
        // Scans the three constants in order, so getDesc("2") gives the UNCREATE name; a null code
        // returns null because state.code is the receiver of equals.
        for (BusinessStateEnum state : values()) {
            if (state.code.equals(code)) {
                return state.desc;
            }
        }
        return null;
    }
}
