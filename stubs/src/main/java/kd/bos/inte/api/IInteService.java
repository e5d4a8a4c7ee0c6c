/*
 * Stand-in for the host platform class kd.bos.inte.api.IInteService: a plain replacement
 * with only the members that this project calls. The internationalisation service.
 */
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    List<EnabledLang> getEnabledLang();
}
