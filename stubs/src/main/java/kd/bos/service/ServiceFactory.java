/*
 * Stand-in for the host platform class kd.bos.service.ServiceFactory: a plain replacement
 * with only the members that this project calls. The one service here is IInteService, whose
 * only enabled language is zh_CN.
 */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class ServiceFactory {

    /** The service of the given type; only IInteService is here. */
    public static <T> T getService(Class<T> type) {
        if (type == IInteService.class) {
            IInteService service = () -> {
                List<EnabledLang> langs = new ArrayList<>();
                langs.add(new EnabledLang("zh_CN"));
                return langs;
            };
            return type.cast(service);
        }
        throw new IllegalArgumentException("No service " + type.getName() + " here");
    }
}
