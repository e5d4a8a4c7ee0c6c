/*
 * Builds the string paths of an org tree: it pads a number to three digits, joins a parent long
 * number to a child with "!", and joins per-language full names with "_".
 */
package kd.hrmp.hbos.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 行政组织结构的长编码、排序码、全路径名称拼接工具
 */
public class HBOSAdminOrgUtils {

    /** 长编码、排序码的层级分隔符 */
    private static final String LONG_NUMBER_SEPARATOR = "!";

    /** 全路径名称的层级分隔符，组织名称中不允许出现 */
    private static final String FULL_NAME_SEPARATOR = "_";

    private HBOSAdminOrgUtils() {
    }

    /**
     * 左补零到三位，如 "7" 为 "007"、"42" 为 "042"；其他长度原样返回
     */
    public static String changeNumberToThree(String number) {
        // A null number throws NullPointerException here; an empty string is returned unchanged
        // and "1234" stays four digits.
        int length = number.length();
        if (length == 1) {
            number = "00" + number;
        } else if (length == 2) {
            number = "0" + number;
        }
        return number;
    }

    /**
     * 拼接长编码（或排序码）：上级 + "!" + 本级
     */
    public static String getOrgLongNumberString(String parentLongNumber, String number) {
        // For example "G!C1" and "D1" give "G!C1!D1"; a null parent is concatenated as the text
        // "null".
        return parentLongNumber + LONG_NUMBER_SEPARATOR + number;
    }

    /**
     * 按语言拼接全路径名称：上级全称 + "_" + 本级名称；某语言缺失时取该对象的当前语言值。
     * 上级为空时返回本级名称的副本。
     */
    public static ILocaleString getOrgFullNameString(ILocaleString parentFullName, ILocaleString name) {
        LocaleString fullName = new LocaleString();
        // If either side is null, the result copies the other side's values; both null give an
        // empty LocaleString.
        if (parentFullName == null || name == null) {
            ILocaleString own = parentFullName == null ? name : parentFullName;
            if (own != null) {
                fullName.putAll(own);
            }
            return fullName;
        }
        // The LinkedHashSet keeps the parent's languages in order first, then adds any language
        // only the name has, so each language appears once.
        Set<String> langs = new LinkedHashSet<>(parentFullName.keySet());
        langs.addAll(name.keySet());
        for (String lang : langs) {
            fullName.put(lang, join(valueOf(parentFullName, lang), valueOf(name, lang)));
        }
        return fullName;
    }

    private static String valueOf(ILocaleString text, String lang) {
        String value = text.get(lang);
        // For example, if the parent has zh_CN and en_US but the name only zh_CN, then en_US uses
        // the name's current-locale value.
        return value != null ? value : text.getLocaleValue();
    }

    private static String join(String parent, String own) {
        // When both values are null the language is stored with null; when only one is null the
        // other is used without a separator.
        if (parent == null) {
            return own;
        }
        // For example "Group" and "Dept" give "Group_Dept".
        return own == null ? parent : parent + FULL_NAME_SEPARATOR + own;
    }
}
