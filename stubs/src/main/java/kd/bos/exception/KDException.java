/*
 * Stand-in for the host platform class kd.bos.exception.KDException: a plain replacement
 * with only the members that this project calls. It is unchecked.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
