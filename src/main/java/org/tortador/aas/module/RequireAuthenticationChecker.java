package org.tortador.aas.module;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides per request whether authentication must take place at all.
 */
public interface RequireAuthenticationChecker {

    /**
     * 判断是否需要认证过程
     * 
     * @param request
     * @return true= 需要认证
     */
    public boolean requireAuthentication(HttpServletRequest request);

}
