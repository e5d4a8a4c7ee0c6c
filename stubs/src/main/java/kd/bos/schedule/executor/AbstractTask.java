/*
 * Stand-in for the host platform class kd.bos.schedule.executor.AbstractTask: a plain replacement
 * with only the members that this project calls. A scheduled job; the scheduler's part is a plain
 * call of execute.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
