/*
 * Handles a GET on /tools/liquibase by resolving a base path from the servlet context and running
 * LiquibaseHelper over it, then returning the "success" view.
 */
package cn.com.pelrara.liquibase.web;

import cn.com.pelrara.liquibase.LiquibaseHelper;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * liquibase更新的起点，方便重新加载和解析liquibase配置。
 *
 */
@Controller
@RequestMapping(value = "/tools")
public class LiquibaseController{
    /**
     * 重新加载liquibase配置并更新数据库。
     *
     * @param request
     *            当前请求
     * @return success
     */
    @RequestMapping(value = "/liquibase", method = RequestMethod.GET)
    public String reloadChangeLogs(HttpServletRequest request){
        // getSession() creates a session if none exists, so every call has a servlet context to
        // read.
        final ServletContext servletContext = request.getSession().getServletContext();
        // Runs during the request, so the response waits until this returns.
        LiquibaseHelper.executeMultipleLiquibaseChangelog(LiquibaseHelper.getBasePath(servletContext));
        // Without @ResponseBody, this string is a view name to resolve.
        return "success";
    }
}
