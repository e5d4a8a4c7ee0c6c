/*
 * Stand-in for the host platform class kd.bos.bill.BillShowParameter: a plain replacement
 * with only the members that this project calls. The show parameter of a bill form.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}
