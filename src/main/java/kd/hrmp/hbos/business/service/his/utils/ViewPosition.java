/*
 * Side of a view; FieldElementModel uses it in label ids and value colors.
 */
package kd.hrmp.hbos.business.service.his.utils;

/**
 * 视图所在的区域
 */
public enum ViewPosition {
    LEFT,
    RIGHT
}
