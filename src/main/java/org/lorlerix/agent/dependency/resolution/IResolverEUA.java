package org.lorlerix.agent.dependency.resolution;

import java.util.Set;

import org.lorlerix.utils.eua.ViaLanguage;

/**
 * A resolver whose dependencies the effective-usage analysis can follow.
 */
public interface IResolverEUA {

    Set<String> getEuaExtensions();

    /**
     * @return true when a precondition of the analysis fails
     */
    boolean checkEuaPreConditionFailures();

    ViaLanguage euaLanguage();
}
