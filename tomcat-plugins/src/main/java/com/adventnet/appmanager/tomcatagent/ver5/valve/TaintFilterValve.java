/*
 * Valve that, for each request, sets security and CORS response headers, records a CSRF status
 * attribute for POST requests, and looks up the URL and action rules for the request. A rule
 * marked deny-operation ends the request with a redirect. Otherwise the request is wrapped in an
 * AMFilterableRequest whose parameter names and values get five HTML-special characters encoded,
 * unless the URI, a parameter exclusion or the action rule exempts them. The wrapper is then
 * installed before the next valve runs. filterProps is loaded from the context's real path on the
 * first request and reused afterwards.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import com.adventnet.appmanager.server.confmonitor.ConfMonitorUtil;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.http.RequestUtil;

/**
 * 
 * This class handles the XSS protection to add encoding for html or
 * reserved JS chars. HTML tags are html encoded.
 * 
 */

public class TaintFilterValve extends ValveBase{

    //Replace character to encoded html value
    public static HashMap<String, String> checkMap = new HashMap<String, String>();
    static {
        // Keys are used as regex patterns; each is a single character with no regex meaning. The
        // replacements add only '&', '#', ';', letters and digits, none of which is a key, so
        // iteration order does not change the result; for example a<b becomes a&lt;b.
        checkMap.put("\"", "&quot;");
        checkMap.put("'", "&#39;");
        checkMap.put("`", "&#96;");
        checkMap.put("<", "&lt;");
        checkMap.put(">", "&gt;");
    }

    // Contains list of parameters which needs no conversions
    private static HashSet<String> excluded_params = new HashSet<String>();
    // Contains list of URIs which needs no conversions
    private static HashSet<String> excluded_uri = new HashSet<String>();

    // Intialising the Field to List of Params which needs no changes
    static {
        // Matched case-sensitively against whole parameter names; the values of these parameters
        // are left raw.
        excluded_params.addAll(new ArrayList<String>(Arrays.asList(new String[] { "wpwebscripttxt", "xml", "criticalthresholdvalue", "warningthresholdvalue", "infothresholdvalue",
                "criticalValue", "warningValue", "clearValue", "j_username", "j_password", "apmScreengrabberObjects", "bv_pdf_objects", "updateIPDetailsObj", "configurePDBs",
                "configuredEvents", "displayProps_JSONObject", "monitorIdsList", "viewProps_bvAddm", "bv_createGroupFormGraph_graphobj", "bv_createSubGroupTreeToBVAction_subgroupdataobj",
                "bv_nodesForSave", "nodeIdVsResourceId_bvAddm", "mv_saveMapView_data", "piiSearchStr", "jobsIBMi", "queuesIBMi", "subsIBMi", "selectedusers","AlldcComponent","BRMUrls","apmSBVdata","customfieldsdata", "deleteData" })));
    }

    static {
        // Entries containing "?" are matched as a prefix of "/" plus the entry against the URI
        // with its query; the others are matched as substrings of the normalized path.
        excluded_uri.addAll(new ArrayList<String>(Arrays.asList(new String[] { "/DBaction.do", "showReports.do","createurlsequence.do","wsm.do","SyncEventServlet","Agent","MyPage.do", "showresource.do?method=deleteDependentMonitor", "DebugInfo.do", "AppManager/xml/generateAlert", "AppManager/json/generateAlert" , "/FetchReportFiles/", "/AppManager/xml/AddTrapListener", "/AppManager/json/AddTrapListener" })));
    }

    private SecurityFilterProperties filterProps;

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        if (filterProps == null) {
            filterProps = SecurityFilterProperties.getInstance(request.getContext().getRealPath(""));
        }

        HttpServletRequest req = request;
        HttpServletResponse res = response;
        
        // Headers are set before any early return, so denied requests carry them too.
        AMSecurityUtil.setResponseHeaders(req, res);
        AMSecurityUtil.setCorsPolicyHeaders(res, req); //Sets the Cross-Origin Resource Sharing Headers
        
        String req_method = req.getMethod();
        URLRule urlRule = null;
        ActionRule actionRule = null;
        String operation_param = null;
        String operation_value = null;
        String waf_url = AMSecurityUtil.getRequestURIForURLRuleLookup(req, filterProps);

        // The rule is looked up by the URI form that AMSecurityUtil derives for rule lookup, which
        // may differ from the raw request URI.
        urlRule = filterProps.getURLRule(waf_url);
        
        // Only records a csrfStatus request attribute and never blocks here; whatever reads that
        // attribute decides what to do.
        validateCSRFDetails(req, req_method);
        
        if( urlRule != null ) {
            operation_param = urlRule.getActionParamName();
            // The rule names which parameter selects the operation; its value and the HTTP method
            // together pick the action rule.
            operation_value = operation_param != null ? req.getParameter(operation_param) : null;
            actionRule = urlRule.getActionRule(req_method, operation_value);
        }

        // Only a deny-operation custom attribute of "true" (any case) denies the operation; the
        // next valve is then never invoked.
        boolean isOperationDenied = (actionRule != null && Boolean.parseBoolean(actionRule.getCustomAttribute("deny-operation")));
        if (isOperationDenied) {
            req.setAttribute("IAMSecurityException_api_i18nkey", FormatUtil.getString("am.api.security.HTTP_METHOD_NOT_ALLOWED", new String[] { req.getMethod() }));
            AMSecurityUtil.redirectUnAuthorizedReq(req, res, actionRule);
            return;
        }
        
        // Parameters are changed on this wrapper through its modifiable map.
        AMFilterableRequest hReq = new AMFilterableRequest(request.getRequest());
        try {
            boolean canInputEncodingSkipped = (actionRule != null && "true".equalsIgnoreCase(actionRule.getCustomAttribute("skip-bad-input-encoding")));

            if (!checkURIStatus(hReq) || canInputEncodingSkipped) {
                // Un Tainted Request
            } else {
                // Taint the Request
                filterParameters(hReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping in ServletException stops the chain instead of passing on a partly encoded
            // request.
            throw new ServletException(e);
        }
        // Installs the wrapper on the connector request so that components after this valve read
        // the encoded parameters.
        request.setRequest(hReq);
        getNext().invoke(request, response);
    }

    /**
     * Returns true when parameters must be encoded. The insight API, /Reports/, v3 API and Ember
     * URLs, AddMonitor API calls for script or configuration monitor types, and excluded_uri
     * matches return false.
     */
    private boolean checkURIStatus(HttpServletRequest request) {
        String requestURI = getNormalizedRequestPath(request);
        if( requestURI.startsWith("/api/v2/apminsight/") || requestURI.startsWith("/Reports/") || AMSecurityUtil.isAPIV3(requestURI) || AMSecurityUtil.isEmberURL(requestURI)) {
            return false;
        }
        String requestPath = requestURI;
        if(requestURI.contains("showresource.do") || requestURI.contains("MySql.do") || requestURI.contains("adminAction.do")){
            // The query is appended so that "?" entries can match; for example
            // "/showresource.do?method=deleteDependentMonitor&x=1" starts with that entry and is
            // exempt.
            requestURI = requestURI + "?"+request.getQueryString();
        }
        String mon_type = request.getParameter("type");
        boolean is_addmonitor_api = requestURI.startsWith("/AppManager/json/AddMonitor") || requestURI.startsWith("/AppManager/xml/AddMonitor");
        // A non-null name from ConfMonitorUtil means the type is a configuration monitor type.
        if(is_addmonitor_api && ("Script Monitor".equals(mon_type) || ConfMonitorUtil.getConfMonitorTypeName(mon_type) != null))  {
            return false;
        }
        Iterator<String> itr = excluded_uri.iterator();
        while (itr.hasNext()) {
            try {
                String uri = itr.next();
                if (uri == null) {
                    continue;
                }
                // For example "/DBaction.do" matches any path containing it, whatever the query.
                if (uri.contains("?") ? requestURI.startsWith("/" + uri) : requestPath.contains(uri)) {
                    return false;
                }
            } catch (Exception e) {
                // An exception skips only the current entry, and the loop goes on.
                e.printStackTrace();
            }
        }
        return true;
    }

    private String getNormalizedRequestPath( HttpServletRequest request ){
        // Tomcat's normalize collapses doubled slashes and resolves "." and ".." segments, so
        // "/x/../adminAction.do" compares as "/adminAction.do".
        return RequestUtil.normalize( request.getRequestURI() );
    }
    /**
     * The outer loop takes one special character at a time and the inner loop walks all
     * parameters. A parameter can therefore be renamed on one pass and seen again under its new
     * name on a later one.
     */
    private void filterParameters(AMFilterableRequest request) {
        Map<String, String[]> paramMap = request.getModifiableParameterMap();
        Pattern r = null;
        Iterator<String> keyItr = checkMap.keySet().iterator();
        Iterator<String> paramItr = null;
        String checkMapKey, paramName, changedName, paramValue, changedValue;
        boolean nameMatch, valueMatch;
        String requestURI = getNormalizedRequestPath( request );
        String requestMethod = request.getParameter("method");
        
        while (keyItr.hasNext()) {
            checkMapKey = keyItr.next();
            r = Pattern.compile(checkMapKey);
            paramItr = paramMap.keySet().iterator();
            
            while (paramItr.hasNext()) {
                paramName = paramItr.next();
                // On adminAction.do with method AddThresholdActionConfiguration, every parameter
                // except displayname is skipped. On showresource.do with either select-dependent
                // method, only selectedMonitors is skipped. excluded_params names are skipped
                // everywhere.
                if (("/adminAction.do".equals(requestURI) && "AddThresholdActionConfiguration".equals(requestMethod) && !"displayname".equals(paramName)) || 
                        ("/showresource.do".equals(requestURI) && ("selectDependentMonitor".equals(requestMethod) || "selectDependentMonitorFilter".equals(requestMethod)) && "selectedMonitors".equals(paramName))  || excluded_params.contains(paramName)) {
                    continue;
                }
                String[] values = paramMap.get(paramName);
                changedName = paramName;
                synchronized (r) {
                    nameMatch = r.matcher(paramName).find();
                }
                if (nameMatch) {
                    synchronized (r) {
                        changedName = r.matcher(paramName).replaceAll(checkMap.get(checkMapKey));
                    }
                    // The renamed key keeps the same array object, so the in-place value edits
                    // below land under the new name; for example a"b becomes a&quot;b.
                    paramMap.remove(paramName);
                    paramMap.put(changedName, values);
                }
                if (values != null) {
                    // Values are replaced element by element inside the stored array; a null array
                    // is skipped.
                    for (int i = 0; i < values.length; i++) {
                        paramValue = values[i];
                        changedValue = paramValue;
                        synchronized (r) {
                            valueMatch = r.matcher(paramValue).find();
                        }
                        if (valueMatch) {
                            synchronized (r) {
                                changedValue = r.matcher(paramValue).replaceAll(checkMap.get(checkMapKey));
                            }
                            values[i] = changedValue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only for POST. It compares the csrfToken cookie with the csrfParam parameter or,
     * failing that, with the x-zcsrf-token header in the form "csrfParam=value". The outcome is
     * stored as the csrfStatus attribute, one of CSRFCookieNotExists, CSRFCookieInvalid,
     * CSRFHeaderInvalid, CSRFHeaderValueEmpty, CSRFParamOrHeaderNotExists, CSRFInQuery,
     * CSRFParamInvalid, CSRFvalid or CSRFMismatch.
     */
    private static void validateCSRFDetails(HttpServletRequest request, String reqMethod) {
        try {
            if (SecurityUtil.isValid(reqMethod) && "post".equalsIgnoreCase(reqMethod)) {
                String csrfStatus = "CSRFCookieNotExists";
                String csrfValue = null;
                String csrfValueFromCookie = null;
                String cookieName = "csrfToken";
                Cookie[] cookies = request.getCookies();
                if (cookies != null) {
                    for (int i = 0; i < cookies.length; i++) {
                        Cookie cookie = cookies[i];
                        // When several csrfToken cookies are sent, the last one wins.
                        if (cookieName.equals(cookie.getName())) {
                            csrfValueFromCookie = cookie.getValue();
                            if (!SecurityUtil.isValid(csrfValueFromCookie)) {
                                csrfStatus = "CSRFCookieInvalid";
                            }
                        }
                    }
                }

                if (!SecurityUtil.isValid(csrfValueFromCookie)) {
                    request.setAttribute("csrfStatus", csrfStatus);
                    return;
                }

                csrfValue = request.getParameter("csrfParam");
                if (csrfValue == null && request.getHeader("x-zcsrf-token") != null) {
                    csrfValue = request.getHeader("x-zcsrf-token");
                    if (csrfValue != null && !csrfValue.contains("csrfParam=")) {
                        request.setAttribute("csrfStatus", "CSRFHeaderInvalid");
                        return;
                    }
                    // split drops trailing empty strings, so "csrfParam=" gives one element and
                    // ends with CSRFHeaderValueEmpty, while "csrfParam=abc" yields "abc".
                    String csrfArr[] = csrfValue.split("=");
                    if (csrfArr != null && csrfArr.length > 0 && "csrfParam".equals(csrfArr[0])) {
                        if (csrfArr.length <= 1) {
                            request.setAttribute("csrfStatus", "CSRFHeaderValueEmpty");
                            return;
                        }
                        csrfValue = csrfArr[1];
                    }
                }
                csrfStatus = "CSRFParamOrHeaderNotExists";
                if (csrfValue != null) {
                    // A query string mentioning csrfParam gives CSRFInQuery even when the token
                    // would match, and it is checked before validity.
                    if (request.getQueryString() != null && request.getQueryString().contains("csrfParam")) {
                        csrfStatus = "CSRFInQuery";
                    } else if (!SecurityUtil.isValid(csrfValue)) {
                        csrfStatus = "CSRFParamInvalid";
                    } else if (csrfValue.equals(csrfValueFromCookie)) {
                        csrfStatus = "CSRFvalid";
                    } else {
                        csrfStatus = "CSRFMismatch";
                    }
                }
                request.setAttribute("csrfStatus", csrfStatus);
            }
        } catch (Exception e) {
            // Exceptions are only printed, and csrfStatus may then be left unset.
            e.printStackTrace();
        }
    }

}
