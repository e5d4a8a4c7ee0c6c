/*
 * Stand-in for the host platform class kd.bos.exception.KDBizException: a plain replacement
 * with only the members that this project calls. A business failure with a message for the user.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
