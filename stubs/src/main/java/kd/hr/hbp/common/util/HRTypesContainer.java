/*
 * Stand-in for the host platform class kd.hr.hbp.common.util.HRTypesContainer: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.util;

public class HRTypesContainer {

    /** A new instance of the named class, made with its no-argument constructor. */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + className, e);
        }
    }
}
