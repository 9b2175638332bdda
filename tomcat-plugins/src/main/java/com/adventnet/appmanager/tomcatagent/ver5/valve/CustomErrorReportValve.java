/*
 * A Tomcat error-report valve that turns error responses, most of all those for requests the
 * security layer rejected, into page forwards or JSON, XML or plain-text bodies that fit the
 * caller. report first has getIAMException walk the IAMSecurityException stored on the request.
 * That step logs each violation, may send a security record to TrackerErrorUtil, and leaves its
 * result in request attributes such as errorFromV3api, errorFromRestApi, errorFromRecorder or
 * errorFromNewMonitorpage. report then reads those attributes back, and handleClientError either
 * writes one of them as the body or forwards to a JSP for 400, 403 and 404; any other status goes
 * to the stock Tomcat report. Request attributes are the only state passed between these steps, so
 * the exception must be processed before they are read.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.confparser.PreConfMonitorXMLParser;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.APIResponseUtil;
import com.adventnet.appmanager.util.APMInsightCommonUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.UserUtil;
import com.adventnet.iam.security.AccessInfoLock;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.IAMSecurityException.ErrorInfo;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.URLRule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.metrack.util.TrackerErrorUtil;

import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.coyote.ActionCode;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.AssertionImpl;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomErrorReportValve extends ErrorReportValve{
	/**
	 * Validation error codes for which setErrorAttr builds a redirect back to the monitor form,
	 * with the failing parameter names in exparam; other codes get no redirect attribute.
	 */
	private static ArrayList<String> errorCodes_list = new ArrayList<String>(Arrays.asList("UNABLE_TO_PARSE_DATA_TYPE", "DATATYPE_NOT_MATCHED", "PATTERN_NOT_MATCHED", "LESS_THAN_MIN_OCCURANCE", 
																 "MORE_THAN_MAX_OCCURANCE", "LESS_THAN_MIN_LENGTH", "MORE_THAN_MAX_LENGTH", "JSON_PARSE_ERROR", "EXTRA_KEY_FOUND_IN_JSON", "JSON_ARRAY_SIZE_OUT_OF_RANGE", "EXTRA_PARAM_FOUND", "FILE_SIZE_MORE_THAN_ALLOWED_SIZE", "INVALID_FILE_EXTENSION"));
	/**
	 * Parsed once when the class loads; preConfMap below is taken from it in the same static
	 * initialisation.
	 */
	private static PreConfMonitorXMLParser preConfParser = new PreConfMonitorXMLParser();
	/**
	 * Monitor types with a pre-configured definition; setErrorAttr looks up the montype parameter
	 * here to choose editPreConfMonitor over editMonitor.
	 */
	private static HashMap<String, String> preConfMap = preConfParser.getPreConfMonitorListSupported();
	/**
	 * Maps a monitor type parameter to the restype value that setErrorAttr puts in the
	 * host-discovery reload URL; it is filled by the static block below.
	 */
	private static HashMap<String,String> noConfTypes = new HashMap<String,String>();
	/**
	 * Lower-case parameter names whose submitted value may be copied into the security record, as
	 * long as the parameter rule is not secret.
	 */
	private static List<String> meTrackerParmList=new ArrayList<String>(Arrays.asList("haid","haidvalue","resourceid","type","port","timeout","version","mode","pollinterval","pollinginterval","attributename","snmpport","jobname","rightexp1","rightexp2","leftexp1","leftexp2","sub_button","isfromresourcepage","startdate","enddate","resourcetype","creatorid","vertical_id","hashedalgorithm","sortby","credentialid","settings","oldtypetocheck","toaddg"));

	// summary of monitors doesnt have conf support - creation of such monitors will need master type.
	static{
		// Example: type "PHP:80" maps to restype "PHP", so the reload URL carries
		// type=PHP:80&restype=PHP; the JMX entry maps to an empty restype.
		noConfTypes.put("WEB:80", "WEB-server");
		noConfTypes.put("SAP:00", "SAP");
		noConfTypes.put("JMX1.2-MX4J-RMI:1099", "");
		noConfTypes.put("PHP:80", "PHP");
		noConfTypes.put("ORACLEAS:7200", "ORACLE-APP-server");
		noConfTypes.put("WLI:7001", "WEBLOGIC-Integration");
		noConfTypes.put("Generic WMI","Generic WMI");
		noConfTypes.put("SAP-CCMS","SAP-CCMS");
	}

	/**
	 * Entry point Tomcat calls for each error response; it decides between a custom body, a
	 * forward to a JSP and the inherited HTML report.
	 */
	@Override
	protected void report(Request request, Response response, Throwable throwable) {
		try {
			int statusCode = response.getStatus();
			// Non-error statuses (below 400) and responses that already have body bytes are left
			// alone; setErrorReported returns false when the error was already claimed, so each
			// response is reported at most once.
			if (statusCode < 400 || response.getContentWritten() > 0 || !response.setErrorReported()) {
				return;
			}

			AtomicBoolean result = new AtomicBoolean(false);
			// Asks the connector whether the connection can still be written to; if not, there is
			// nowhere to send a body, so reporting stops.
			response.getCoyoteResponse().action(ActionCode.IS_IO_ALLOWED, result);
			if (!result.get()) {
				return;
			}

			// The rejected request carries its IAMSecurityException as an attribute keyed by the
			// class name; without one, only the status code decides what happens.
			IAMSecurityException ex = (IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());
			if (ex != null) {
				// Finds the URL rule and, through the rule's action parameter, the action rule
				// matching this request, so the log and message helpers can see the rule's custom
				// attributes and parameter rules.
				SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance(request.getContext().getRealPath(""));
				String waf_url = AMSecurityUtil.getRequestURIForURLRuleLookup(request, filterProps);
				URLRule urlRule = filterProps.getURLRule(waf_url);
				ActionRule actionRule = null;
				String operation_value = null;
				if(urlRule != null) {
					String operation_param = urlRule.getActionParamName();
					// The operation value is read only when the URL rule names an action
					// parameter; a null value is passed on to getActionRule as it is.
					operation_value = operation_param != null?request.getParameter(operation_param):null;
					actionRule = urlRule.getActionRule(request.getMethod(), operation_value);
				}
				// Must run before the attribute reads below, because it is what sets
				// errorFromV3api, errorFromRestApi or errorFromRecorder on the request.
				getIAMException(request, response, actionRule, ex);
			}

			JSONObject errorFromV3API = (JSONObject) request.getAttribute("errorFromV3api");
			JSONObject errorFromRecorder = (JSONObject) request.getAttribute("errorFromRecorder");
			String errorFromRestApi = (String) request.getAttribute("errorFromRestApi");
			// Only 400, 403 and 404 get the custom handling; every other error status, 500 for
			// example, falls through to the parent report.
			if ((statusCode == HttpServletResponse.SC_BAD_REQUEST) || (statusCode == HttpServletResponse.SC_FORBIDDEN) || (statusCode == HttpServletResponse.SC_NOT_FOUND)) {
				handleClientError(request, response, errorFromV3API, errorFromRecorder, errorFromRestApi, statusCode);
			} 
			else {
				// setErrorReported above already claimed the error; clearing it and marking the
				// error again lets the parent's report pass its own reported check and write its
				// page.
				response.resetError();
				response.setError();
				super.report(request, response, throwable);
			}

		} catch (Exception ex) {
			// Failures while reporting are printed and not rethrown, so the response keeps
			// whatever state it had reached.
			ex.printStackTrace();
		}
	}

	/**
	 * With no prepared body, forwards to a JSP chosen by status; otherwise writes one prepared
	 * body, with V3 API JSON first, then the REST API text, then the recorder JSON.
	 */
	private void handleClientError(HttpServletRequest request, HttpServletResponse response, JSONObject errorFromV3API, JSONObject errorFromRecorder, String errorFromRestApi, int statusCode) throws Exception {
		if ((errorFromV3API == null) && (errorFromRecorder == null) && (errorFromRestApi == null)) {
			if (statusCode == HttpServletResponse.SC_BAD_REQUEST) {
				request.getRequestDispatcher("/jsp/formpages/resolve400Error.jsp").forward(request, response);
			} else if (statusCode == HttpServletResponse.SC_FORBIDDEN) {
				request.getRequestDispatcher("/jsp/formpages/AccessRestricted.jsp").forward(request, response);
			} else if (statusCode == HttpServletResponse.SC_NOT_FOUND) {
				request.getRequestDispatcher("/jsp/formpages/Error404.jsp").forward(request, response);
			}
		} else {
			// The writer is closed in the finally block, so nothing else can add to the body after
			// the prepared error.
			PrintWriter pout = response.getWriter();
			try {
				if (errorFromV3API != null) {
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					pout.println(errorFromV3API);
				} else {
					response.setCharacterEncoding("UTF-8");
					if (errorFromRestApi != null) {
						// REST API URLs whose path holds "xml" in any case get an XML content
						// type; all other REST errors are sent as plain text, both in UTF-8.
						if (request.getRequestURI().toLowerCase().contains("xml")) {
							response.setContentType("text/xml; charset=UTF-8");
						} else {
							response.setContentType("text/plain; charset=UTF-8");
						}

						pout.println(errorFromRestApi);
					} else {
						// Reached only when the V3 and REST bodies are both null, so the recorder
						// object is the one that is set.
						pout.println(errorFromRecorder.toString());
					}
				}
			} finally {
				pout.close();
			}
		}
	}

	/**
	 * Walks every error in the exception, builds one log block for them all and picks a response
	 * format per error from the request path; at the end setErrorAttr adds the page redirect
	 * details using the comma-joined parameter names gathered here.
	 */
	private void getIAMException(HttpServletRequest request, HttpServletResponse response, ActionRule actionRule, IAMSecurityException ex) {
		try {
			// Collects display names of failing parameters for the plain web pages, joined with
			// commas; for two such errors on "host" and "port" it ends as "host,port".
			String allErrorParams = "";
			ArrayList<ErrorInfo> errorList = ex.getErrorsList();
			if(errorList != null && errorList.size() != 0) {
				// The header holds the error count; each error adds a numbered section, and the
				// closing rule is appended only when the list is not empty.
				StringBuilder sb = new StringBuilder("Errors : " + errorList.size() + "\n----------------");
				for (int err = 0; err < errorList.size(); err++) {
					// Each error is handled inside its own try, so one failing entry is printed
					// and the loop goes on to the next.
					try {
						ErrorInfo error_info = errorList.get(err);
						String  uri = AMSecurityUtil.getNormalizedRequestPath(request);
						String paramName = error_info.getParameterName();
						String errorCode = error_info.getErrorCode();
						sb.append("\n" + (err+1)+ ") ").append(getRequestDetailsToPrint(request));
						sb.append("- Error code      : ").append(errorCode).append("\n");
						sb.append("- Parameter Name  : " + paramName + "\n");
						if(error_info.getParameterRule() != null){ // No I18N
							// Values of parameters whose rule is marked secret are replaced with
							// ~masked~ in the log.
							sb.append("- Parameter Value : " + ((error_info.getParameterRule().isSecret()) ? "~masked~" : request.getParameter(paramName)) + "\n"); // No I18N
						}
						if(errorCode != null && ("MORE_THAN_MAX_OCCURANCE".equalsIgnoreCase(errorCode) || "LESS_THAN_MIN_OCCURANCE".equalsIgnoreCase(errorCode))){  // No I18N
							sb.append("- No of Occurrence : ").append(error_info.getNoOfOccurance()).append("\n");  // No I18N
						}
						else if(errorCode != null && "INVALID_CSRF_TOKEN".equalsIgnoreCase(errorCode)){ // No I18N
							sb.append("- CSRF Token Status: ").append(request.getAttribute("csrfStatus")).append("\n"); // No I18N
						}
						sb.append("- Referrer        : " + error_info.getReferrer() + "\n");
						sb.append("- Action Rule     : " + actionRule + "\n");
						sb.append("- Parameter Rule  : " + error_info.getParameterRule() + "\n");
						if(error_info.getEmbedParameterRule() != null){
							sb.append("- Embeded Rule    : " + error_info.getEmbedParameterRule());
						}
						if(actionRule != null){
							sb.append("- Operation Param : " + actionRule.getOperationParam() + " | ").append("- Operation Value : " + actionRule.getOperationValue() + "\n"); // No I18N
							sb.append(getCustomAttributesFromWAF(actionRule)); 
						}

						// A security record is kept for every error except those on an empty or
						// root URI or the downtime scheduler servlet, CSRF token failures, and
						// unreadable input streams under /arh/.
						if(SecurityUtil.isValid(request.getRequestURI()) && !"/".equals(request.getRequestURI().trim()) && !"/servlet/DowntimeScheduler".equals(request.getRequestURI().trim()) && SecurityUtil.isValid(errorCode) && !"INVALID_CSRF_TOKEN".equalsIgnoreCase(errorCode) && !(uri.startsWith("/arh/") && "UNABLE_TO_READ_INPUTSTREAM".equalsIgnoreCase(errorCode))) {
							String errorMessage = constructSecurityErrorMessage(request, error_info);
							TrackerErrorUtil.insertorUpdateErrorLogDetails(errorMessage, "Security");
						} 
					
						//Handling throttle error response
						try {
							// Throttle codes share this suffix; the lock times stored here let the
							// error page show when access returns.
							if(SecurityUtil.isValid(errorCode) && errorCode.endsWith("THROTTLES_LIMIT_EXCEEDED")){
								//set the account locked time and account unlock time
								AccessInfoLock accessInfoLock = error_info.getAccessInfoLock();
								long accountLockedTime = accessInfoLock.getViolatedTimeInMillis();
								request.setAttribute("ThrottleAccountLockedTime", accountLockedTime);
								ThrottleRule throttleRule = accessInfoLock.getViolatedThrottle();
								if(throttleRule instanceof RollingWindowThrottleRule){
									RollingWindowThrottleRule rolling = (RollingWindowThrottleRule)throttleRule;
									long accountLockPeriod = rolling.getLockPeriod();
									// Unlock time is lock start plus the rolling window's lock
									// period, for example 1,000,000 ms + 60,000 ms = 1,060,000 ms;
									// other throttle kinds set only the locked time.
									long accountUnLockTime = accountLockedTime + accountLockPeriod;
									request.setAttribute("ThrottleAccountUnLockTime", accountUnLockTime);
								}
								if("/resetPassword.do".equalsIgnoreCase(uri)){
									request.setAttribute("throttleErrorFromRestPassword", "true");
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						String fromRecorder = request.getParameter("fromRecorder");
						// A recorder caller gets a small JSON with the error code and parameter
						// name, and the method returns at once, so later errors, the log output
						// and setErrorAttr are all skipped.
						if("true".equalsIgnoreCase(fromRecorder)){
							JSONObject respText = new JSONObject();
							try{
								respText.put("errorMsg",error_info.getErrorCode()); // No I18N
								respText.put("params",paramName); 
							}
							catch(Exception e){
								AMLog.debug("CustomErrorReportValve :: getIAMException() :: Secfilter | Exception while sending the response to the Recorder: " + e.getMessage());
								e.printStackTrace();
							}
							request.setAttribute("errorFromRecorder", respText);
							return;
						} 
						if(AMSecurityUtil.isRestAPIServletURL(request)){
							// Only the first error builds the REST body, since later ones see the
							// attribute already set; the response code is 4008 unless the request
							// supplies its own.
							if(request.getAttribute("errorFromRestApi") == null){
								String resp_code = "4008";
								String apiErrormsg = "";
								try {
									String message = null;
									// A request-supplied i18n key takes precedence, formatted with
									// the parameter name and HTTP method; otherwise the message
									// comes from the parameter rule.
									if(SecurityUtil.isValid(request.getAttribute("IAMSecurityException_api_i18nkey"))) {
										String i18NKey = ((String)request.getAttribute("IAMSecurityException_api_i18nkey"));
										message=FormatUtil.getString(i18NKey, new String[]{paramName, request.getMethod()});
									}
									else{
										message = getAPIErrorMessageResponse(error_info, request);
									}
									if(SecurityUtil.isValid(request.getAttribute("IAMSecurityException_api_responsecode"))) {
										resp_code = String.valueOf(request.getAttribute("IAMSecurityException_api_responsecode"));
									}
									apiErrormsg = APIResponseUtil.generateXML(request, response, message, resp_code, true);
								}
								catch(Exception e) { //No I18N
									AMLog.debug("Secfilter | Exception while constructing response to Rest API URL: " + uri + " due to" + e.getMessage());
									e.printStackTrace();
								}
								request.setAttribute("errorFromRestApi", apiErrormsg);
							}
						}
						else if(AMSecurityUtil.isAPIV3(uri)){
							// V3 API errors are appended one by one to a shared "errors" array, so
							// a request with three violations returns three entries.
							setV3APIErrorResponse(error_info, request);
						}else if("/jsonfeed.do".equals(uri)){
							setJSONfeedErrorResponse(error_info, request);
						}else{
							paramName = geti18N_paramName(paramName,actionRule,request);
							allErrorParams += paramName;
							// The comma is skipped only after the last index; since every error in
							// one request shares the same path, each of them normally reaches this
							// branch.
							if(err != (errorList.size() - 1)){
								allErrorParams += ","; // No I18N
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}	
				// The whole block goes to the filter debug log in one call, after every error has
				// been added.
				AMLog.logFilterDebug(sb.append("----------------").toString());
			}
			// Runs even when the error list is empty, using an empty parameter string.
			setErrorAttr(request,allErrorParams,actionRule,ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores one fixed localized warning keyed by a localized label; it does not depend on which
	 * error occurred, and a later error simply replaces the attribute.
	 */
	private void setJSONfeedErrorResponse(ErrorInfo error_info, HttpServletRequest request) {
		try{
			JSONObject response_json = new JSONObject();
			response_json.put(FormatUtil.getString("webclient.topo.addnoderesult.message"), FormatUtil.getString("am.webclient.publishkey.jsonfeed.warning"));
			request.setAttribute("errorFromJSONfeed", response_json);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns a localized label in place of the raw parameter name, but only for the listed
	 * monitor-creation URL and method pairs and only when an action rule is known; in every other
	 * case the name comes back unchanged.
	 */
	private String geti18N_paramName(String paramName, ActionRule actionRule, HttpServletRequest request) {

		try{
			String reqUrl = AMSecurityUtil.getNormalizedRequestPath(request);
			// String.valueOf turns a missing parameter into "null", so the equals checks below
			// never meet a null.
			String actionMethod = String.valueOf(request.getParameter("method"));
			if(actionRule != null && (reqUrl.contains("/updateScript.do") && "createscript".equals(actionMethod) || reqUrl.contains("/updateScript.do") && "filemon".equals(actionMethod) || reqUrl.contains("updateUrl.do") && "createUrlMonitor".equals(String.valueOf(request.getParameter("actionmethod"))) || reqUrl.contains("wsm.do") && "addMonitor".equals(actionMethod) || reqUrl.contains("adminAction.do") && "configureHostDiscovery".equals(actionMethod) || reqUrl.contains("CreateCustomApplicationForm.do") && "Custom-Application".equals(request.getParameter("type")) || reqUrl.contains("WMIPerfCounters.do") && "createWMIPerfmonitor".equals(actionMethod) || reqUrl.contains("/sap.do") && "createCCMSMonitors".equals(actionMethod) || reqUrl.contains("monitorType.do") && "createType".equals(actionMethod)))	
			{
				// The label key sits in the parameter rule's "description" custom attribute; a
				// missing or empty description keeps the raw name.
				ParameterRule param_rule = actionRule.getParameterRule(paramName);
				if(param_rule != null){
					String paramDescription = param_rule.getCustomAttribute("description"); // No I18N
					if(paramDescription != null && !paramDescription.equals("")){ 
						// For SAP:00 the generic port label is replaced by the SAP system-number
						// label.
						if("SAP:00".equals(request.getParameter("type")) && "am.webclient.hostdiscovery.port".equals(paramDescription)){// No I18N
							paramDescription = "am.webclient.hostdiscovery.sap.systemnumber";
						}
						paramName = FormatUtil.getString(paramDescription);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return paramName;
	}

	/**
	 * Decides where a failed monitor form goes: a JSON error for actions flagged
	 * json-error-response, or a redirect URL with an exparam list for the validation codes in
	 * errorCodes_list; V3 and REST API URLs return early because getIAMException already prepared
	 * their bodies.
	 */
	private void setErrorAttr(HttpServletRequest request, String parametersEx,ActionRule acr,IAMSecurityException ex) {
		String normalizedReqURI = AMSecurityUtil.getNormalizedRequestPath(request);
		if(AMSecurityUtil.isAPIV3(normalizedReqURI)){
			return; //APIV3 error response is already set in getIAMException()
		}
		else if(AMSecurityUtil.isRestAPIServletURL(request)){
			return; //Here also already set in getIAMException()
		}

		String actionMethod = String.valueOf(request.getParameter("method"));
		String ref=ex.getReferrer();
		String errorCode = ex.getErrorCode();
		String redirectURL = null;
		// The JSON path uses only the first error of the exception and adds its parameter name to
		// the entry.
		if( acr != null && "true".equals(acr.getCustomAttribute("json-error-response")) ) {
			setV3APIErrorResponse(ex.getErrorsList().get(0), request, true);
		}else if(ref!=null && errorCode != null && errorCodes_list.contains(errorCode)){
			if(ref.contains("adminAction.do?method=reloadHostDiscoveryForm") || ref.contains("manageConfMons.do?method=createMonitor") || ref.contains("/updateScript.do?method=createscript")  || ref.contains("/updateScript.do?method=filemon") || ref.contains("/updateUrl.do?actionmethod=createUrlMonitor") || ref.contains("/wsm.do?method=addMonitor")){
				// Referrers that are known monitor-creation forms get the same URL back, with the
				// failing parameters appended; for example ref "/wsm.do?method=addMonitor" becomes
				// "/wsm.do?method=addMonitor&exparam=host".
				redirectURL=ref+"&exparam="+parametersEx; // No I18N
			}
			else if((normalizedReqURI.contains("/adminAction.do") && "configureHostDiscovery".equals(actionMethod)) || (normalizedReqURI.contains("/CreateCustomApplicationForm.do") && "Custom-Application".equals(request.getParameter("type"))) || (normalizedReqURI.contains("/WMIPerfCounters.do") && "createWMIPerfmonitor".equals(actionMethod)) || (normalizedReqURI.contains("/sap.do") && "createCCMSMonitors".equals(actionMethod))){
				//for no conf monitors
				String type = request.getParameter("type");
				// Without a type parameter the method ends here and sets no redirect attribute at
				// all.
				if(type == null){
					return;
				}
				// Types not found in noConfTypes leave redirectURL null, which is still stored by
				// the last step.
				if(noConfTypes.containsKey(type)){
					String restype = noConfTypes.get(type) + ""; // No I18N
					redirectURL="/adminAction.do?method=reloadHostDiscoveryForm&type="+type+"&restype="+restype+"&haid=null"+"&exparam="+parametersEx; // No I18N	
				}
			}
			else if(("/manageConfMons.do".equals(normalizedReqURI) && "updateMonitor".equals(actionMethod)) || (normalizedReqURI.equals("/testCredential.do") && "testCredentialForConfMonitors".equals(actionMethod))){ // No I18N
				// Edits started from the update form reopen the edit page for the same resource
				// and monitor type; any other referrer is reused as it is before exparam is
				// appended.
				if(ref.contains("/manageConfMons.do") && ref.contains("method=updateMonitor")){ // No I18N
					String resourceid = request.getParameter("resourceid"); // No I18N
					String montype = request.getParameter("montype"); // No I18N
					redirectURL = "/manageConfMons.do?haid=null&method=editMonitor&resourceid="+resourceid+"&type="+montype; // No I18N
					if(preConfMap.containsKey(montype)){
						redirectURL = "/manageConfMons.do?haid=null&method=editPreConfMonitor&resourceid="+resourceid+"&type="+montype; // No I18N
					}
				}
				else{
					redirectURL = ref;
				}
				redirectURL += "&exparam="+parametersEx;  // No I18N
			}
			else if(ref.contains("jsp/NewMonitorType.jsp")){
				redirectURL="jsp/NewMonitorType.jsp"+"?exparam="+parametersEx; // No I18N	
			}
			// The credential test gets its redirect inside a JSON object under errorFromV3api,
			// which report later writes as the JSON body for 400, 403 and 404; all other cases
			// store the URL, possibly null, under errorFromNewMonitorpage.
			if(normalizedReqURI.equals("/testCredential.do") && "testCredentialForConfMonitors".equals(actionMethod)){
				try{
					JSONObject return_response = new JSONObject();
					return_response.put("redirect_url", redirectURL); // No I18N
					request.setAttribute("errorFromV3api", return_response);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}else{
				request.setAttribute("errorFromNewMonitorpage", redirectURL);
			}
		}
		
	}

	/**
	 * Lists each supported custom attribute the action rule defines as name:value pairs; every
	 * pair ends with ", " and the line ends with a newline.
	 */
	private Object getCustomAttributesFromWAF(ActionRule actionRule) {
		StringBuilder sb = new StringBuilder();
		if(actionRule!=null){
			Iterator<String> custom_attrs = AMSecurityUtil.getSupportedCustomAttr().iterator();
			sb.append("- Custom Attributes: "); // No I18N
			while(custom_attrs.hasNext()){
				String attr_name = custom_attrs.next();
				if(actionRule.getCustomAttribute(attr_name) != null){
					sb.append(attr_name+":"+actionRule.getCustomAttribute(attr_name)+", ");  // No I18N
				}
			}
			sb.append("\n"); // No I18N
		}
		return sb.toString();
	}

	/**
	 * Short form used by getIAMException; the parameter name is left out of the entry.
	 */
	private void setV3APIErrorResponse(ErrorInfo error_info,HttpServletRequest request) {
		setV3APIErrorResponse(error_info, request, false);
	}
	/**
	 * Adds one entry of type ERROR, message and code, plus paramName when asked, to the errors
	 * array in the errorFromV3api attribute, creating the object and array on first use so that
	 * earlier entries are kept.
	 */
	private void setV3APIErrorResponse(ErrorInfo error_info,HttpServletRequest request, boolean setAdditionalData) {
		try{
			String message = getAPIErrorMessageResponse(error_info, request);
			String parameterName = error_info.getParameterName();
			JSONObject errorJo = (JSONObject) request.getAttribute("errorFromV3api");
			if(errorJo == null){
				errorJo = new JSONObject();
			}
			if(!errorJo.has("errors")){
				JSONArray errorArr = new JSONArray();
				errorJo.put("errors",errorArr);
			}
			JSONArray errorArr = errorJo.getJSONArray("errors");
			JSONObject errorObj = new JSONObject();
			errorObj.put("type","ERROR");
			errorObj.put("message",message);
			errorObj.put("code",error_info.getErrorCode());
			if(setAdditionalData) {
				errorObj.put("paramName", parameterName);
			}
			errorArr.put(errorObj);
			request.setAttribute("errorFromV3api", errorJo);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds a localized message from the error code and the parameter rule; if anything throws,
	 * the unknown-security-error key itself is returned as the message.
	 */
	private String getAPIErrorMessageResponse(ErrorInfo error_info, HttpServletRequest request) {
		String message = "webclient.api.security.UNKNOWN_SECURITY_ERROR";
		String parameterName = null;
		Object[] msgArgs = null;
		try{
			ParameterRule rule = error_info.getParameterRule();
			// A rule on an embedded field, such as a key inside a JSON parameter, is preferred
			// over the outer parameter rule.
			if(error_info.getEmbedParameterRule() != null){
				rule = error_info.getEmbedParameterRule();
			}
			if(error_info.getParameterName() != null || rule != null){
				// The name comes from the error, else from the rule, else an empty string; limits
				// default to "" or 0 when only a name is known.
				parameterName = (error_info.getParameterName() == null) ? ((rule.getParamName() == null) ? "" : rule.getParamName()) :  error_info.getParameterName();
				String parameterRegex = (rule == null) ? "" : rule.getAllowedValueRegex();
				String paramDataType =  (rule == null) ? "" : rule.getDataType();
				int minOccurences = (rule == null) ? 0 : rule.getMinOccurrences();
				int maxOccurrences = (rule == null) ? 0 : rule.getMaxOccurrences();
				int minLength =  (rule == null) ? 0 : rule.getMinLength();
				int maxLength =  (rule == null) ? 0 : rule.getMaxLength();
				String maxSize = (rule == null) ? "" : rule.getArraySize();
				// Argument order for the message templates: name, allowed regex, data type, min
				// and max occurrences, min and max length, array size.
				msgArgs = new Object[]{parameterName, parameterRegex, paramDataType, minOccurences, maxOccurrences , minLength, maxLength, maxSize};
			}
			String errorMsgKey = "webclient.api.security."+error_info.getErrorCode();
			// UNAUTHORISED is worded separately for client V3 URLs and other API callers.
			if("UNAUTHORISED".equals(error_info.getErrorCode())) {
				if(AMSecurityUtil.isRestAPIClientV3URL(AMSecurityUtil.getNormalizedRequestPath(request))) {
					errorMsgKey = "am.webclient.api.common.error.CLIENT_USER_UNAUTHENTICATED";
				}
				else {
					errorMsgKey = "am.webclient.api.common.error.API_USER_UNAUTHENTICATED";
				}
			}
			// A message already set on the request overrides any lookup.
			if(request.getAttribute("IAMSecurityException_apiV3_errorMessage") != null){
				message = String.valueOf(request.getAttribute("IAMSecurityException_apiV3_errorMessage"));
			}else if(msgArgs == null){
				message=FormatUtil.getString(errorMsgKey, ""); // No I18N
			}else{
				message=FormatUtil.getString(errorMsgKey, msgArgs);
			}
			// When the lookup hands back the key unchanged, the code has no template of its own,
			// so the generic not-allowed message is used with the same arguments.
			if(message.equals(errorMsgKey)){
				message=FormatUtil.getString("webclient.api.security.INVALID_VALUE_NOT_ALLOWED", msgArgs);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return message;
	}
	/**
	 * Builds the single-line security record sent to TrackerErrorUtil, with fields joined by " ::
	 * "; extra fields appear only for the URIs, methods and codes checked below, and on an
	 * exception the text built so far is still returned.
	 */
	private static String constructSecurityErrorMessage(HttpServletRequest request, ErrorInfo error) {
		StringBuffer errorMessage = new StringBuffer();
		errorMessage.append("Security Error for ");
		try {
			String reqUri = AMSecurityUtil.getNormalizedRequestPath(request);
			String method = null;
			errorMessage.append("Request URI: ").append(reqUri).append(" :: "); // No I18N
			errorMessage.append("Request Method: ").append(request.getMethod()).append(" :: "); // No I18N
			errorMessage.append("Request Scheme: ").append(request.getScheme()).append(" :: "); // No I18N
			if (request.getParameter("method") != null) { // No I18N
				method = request.getParameter("method");
				errorMessage.append("Method Name: ").append(method).append(" :: ");
			}
			if (request.getParameter("methodCall") != null) { // No I18N
				errorMessage.append("Method Call Name: ").append(request.getParameter("methodCall")).append(" :: "); // No I18N
			}

			// The camel-case actionMethod parameter wins; the lower-case form is logged only when
			// the other one is missing.
			if (request.getParameter("actionMethod") != null) { // No I18N
				errorMessage.append("Action Method Name: ").append(request.getParameter("actionMethod")).append(" :: "); // No I18N
			} else if (request.getParameter("actionmethod") != null) { // No I18N
				errorMessage.append("Action Method Name: ").append(request.getParameter("actionmethod")).append(" :: "); // No I18N
			}

			String errorCode = error.getErrorCode();
			errorMessage.append("Error code: ").append(errorCode).append(" :: "); // No I18N
			if (error.getParameterName() != null) {  // No I18N
				errorMessage.append("Parameter Name: ").append(error.getParameterName()).append(" :: "); // No I18N
			}

			if (errorCode != null && ("MORE_THAN_MAX_OCCURANCE".equalsIgnoreCase(errorCode) || "LESS_THAN_MIN_OCCURANCE".equalsIgnoreCase(errorCode))) { // No I18N
				errorMessage.append("Occurrence Count: ").append(error.getNoOfOccurance()).append(" :: "); // No I18N
			} else if (errorCode != null && "INVALID_CSRF_TOKEN".equalsIgnoreCase(errorCode)) { // No I18N
				errorMessage.append("CSRF Token Status: ").append(request.getAttribute("csrfStatus")).append(" :: "); // No I18N
			}

			errorMessage.append("User roles : ").append(Arrays.toString(getUserRolesFromRequest(request)));

			String paramName = error.getParameterName();
			// Requests under /arh/ also carry the reporting agent's type and version.
			if (SecurityUtil.isValid(reqUri) && reqUri.startsWith("/arh/")) { // No I18N
				StringBuffer apmInsightAgentInfo = getApmInsightAgentInfo(request, reqUri);
				errorMessage.append(apmInsightAgentInfo);
			}

			// Checking if WAF failed from any monitor creation or edit
			if ((SecurityUtil.isValid(method) && SecurityUtil.isValid(reqUri) && "testCredentialForConfMonitors".equals(method)) || (reqUri.startsWith("/manageConfMons.do") && ("createMonitor".equals(method) || "updateMonitor".equals(method)))) { // No I18N
				// The monitor type comes from montype, else from type, else the literal "NoValue".
				String type = SecurityUtil.isValid(request.getParameter("montype")) ? request.getParameter("montype") : SecurityUtil.isValid(request.getParameter("type")) ? request.getParameter("type") : "NoValue"; // No I18N
				errorMessage.append(" :: ").append("MontiorType: " + type);
			}

			// Checking if WAF failed from dashbaord widget
			if ("UNAUTHORISED".equals(errorCode) && SecurityUtil.isValid(method) && SecurityUtil.isValid(reqUri) && reqUri.startsWith("/MyPage.do") && "getWidget".equals(method) && "false".equals(request.getAttribute("isValidWidgetId"))) { // No I18N
				String widgetid = SecurityUtil.isValid(request.getParameter("widgetid")) ? request.getParameter("widgetid") : "-1"; // No I18N
				errorMessage.append(" :: ").append("widgetid doesn't exist: " + widgetid);
			}
			
			//checking for referrer
			if (errorCode != null && (reqUri.contains(".do") || reqUri.contains(".jsp") || reqUri.startsWith("/webclient/temp/null") || reqUri.startsWith("/webclient/temp/jfreechart"))) { // No I18N
				String referrer = error.getReferrer(); // No I18N
				errorMessage.append(" :: ").append("Contains Referrer: " + (referrer != null));
				if (referrer != null) {
					try {
						// Picks the first page name in the referrer; for
						// "/showresource.do?method=showDetails" it yields "showresource.do".
						Pattern pattern = Pattern.compile("([\\w\\d_])+(\\.jsp|\\.do)"); // No I18N
						Matcher matcher = pattern.matcher(referrer);
						if (matcher.find()) {
							errorMessage.append(" :: ").append("Referrer : " + matcher.group());
						}
						
						// checking the method name in referrer param
						Pattern methodPattern = Pattern.compile("(methodCall|method|actionmethod|actionMethod|action)=(\\w+)"); // No I18N
						Matcher methodMatcher = methodPattern.matcher(referrer);
						if (methodMatcher.find()) {
							errorMessage.append(" :: ").append("ReferrerMethod : " + methodMatcher.group(2));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} 
			//check for parameter value
			if ((paramName != null) && (error.getParameterRule() != null && !error.getParameterRule().isSecret()) && (meTrackerParmList.contains(paramName.toLowerCase()))) {
				errorMessage.append(" :: ").append("Parameter Value : " + request.getParameter(paramName));
			}
			//unmaatched chars for device	name for url,IpAddress & IpAddress ranges
			if (reqUri.equals("/newDiscoveryAction.do") && "deviceName".equals(paramName) && (errorCode !=null && "PATTERN_NOT_MATCHED".equalsIgnoreCase(errorCode))){ // No I18N
				String paramValue = request.getParameter(paramName);
				// Removes the leading run of allowed characters (letters, digits, - . _ : [ ]), so
				// "host name!" leaves " name!", starting at the first rejected character.
				String unmatchedchars = paramValue.replaceAll("^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]]{1,1024}",""); // No I18N
				errorMessage.append(" :: ").append("UnMatched Characters : " + unmatchedchars);
			}
			// For JSON-typed parameters the failing field inside the template is named, taken from
			// the embedded rule.
			if ((SecurityUtil.isValid(error.getParameterRule())) && (error.getParameterRule().getDataType() !=null && error.getParameterRule().getDataType().startsWith("JSON"))) { // No I18N
				if(error.getEmbedParameterRule() != null && error.getEmbedParameterRule().getParamName() != null){
					errorMessage.append(" :: ").append("Parameter Name in Template : " + error.getEmbedParameterRule().getParamName());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return errorMessage.toString();
	}

	/**
	 * Reads agent type and version: from the agent_info object in the filtered request body for
	 * /arh/connect, otherwise by looking up the instance_id parameter; a failure is printed and
	 * whatever was appended so far is returned.
	 */
	private static StringBuffer getApmInsightAgentInfo(HttpServletRequest request, String reqUri) {
		StringBuffer apmInsightErrMsg = new StringBuffer();
		try {
			if (reqUri.startsWith("/arh/connect")) { // No I18N
				String payloadStr = ((SecurityRequestWrapper) request.getAttribute("com.adventnet.iam.security.SecurityRequestWrapper")).getFilteredStreamContent(); // No I18N
				HashMap<String, Object> payload = new ObjectMapper().readValue(payloadStr, HashMap.class);
				// An empty payload or a missing agent_info object adds nothing to the message.
				if (!payload.isEmpty()) {
					HashMap<String, Object> agentInfo = (HashMap<String, Object>) payload.getOrDefault("agent_info", new HashMap<>()); // No I18N

					if (!agentInfo.isEmpty()) {
						apmInsightErrMsg.append(" :: ").append("Agent Type: ").append(agentInfo.getOrDefault("application.type", ""));  // No I18N
						apmInsightErrMsg.append(" :: ").append("Agent Version: ").append(agentInfo.getOrDefault("agent.version", "")); // No I18N
					}
				}
			} else {
				// The instance_id parameter must parse as a long; otherwise the exception is
				// printed and the buffer comes back empty.
				HashMap<String, Object> agentDetails = APMInsightCommonUtil.getAPMInsightAgentInfoByInsId(Long.parseLong(request.getParameter("instance_id"))); 
				apmInsightErrMsg.append(" :: ").append("Agent Type: ").append(agentDetails.getOrDefault("AgentType", "")); // No I18N
				apmInsightErrMsg.append(" :: ").append("Agent Version: ").append(agentDetails.getOrDefault("AgentVersion", "").toString()); // No I18N
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return apmInsightErrMsg;
	}
	/**
	 * Formats the request section of each log entry; the query string goes through
	 * hideSensitiveDataForLog before it is printed.
	 */
	public static String getRequestDetailsToPrint(HttpServletRequest request){
		StringBuilder sb = new StringBuilder();
		sb.append("- Request URI     : "+"\""+request.getRequestURI()+"\""+" | Request Method : "+request.getMethod()+" | Content type : "+request.getContentType()+"\n");
		sb.append("- Normalised URI  : "+"\""+AMSecurityUtil.getNormalizedRequestPath(request)+"\""+"\n");
		sb.append("- Query String    : "+FormatUtil.hideSensitiveDataForLog(request.getQueryString())+"\n"); // No I18N
		sb.append("- Request User    : "+request.getRemoteUser() +" | User roles : "); // No I18N
		sb.append(Arrays.toString(getUserRolesFromRequest(request))); // No I18N
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Resolves the caller's roles: for REST and V3 API URLs from a validated API key, otherwise
	 * from the container principal, and failing that from the CAS assertion when SSO is on;
	 * returns null when none is found.
	 */
	public static String[] getUserRolesFromRequest(HttpServletRequest request){
		boolean isRestAPI = AMSecurityUtil.isRestAPIServletURL(request);
		boolean isAPIV3 = AMSecurityUtil.isRestAPIV3URL(AMSecurityUtil.getNormalizedRequestPath(request));
		String[] user_roles = null;
		if(isRestAPI || isAPIV3){
			String apiKey = null;
			if(isRestAPI){
				// REST servlet calls send the key as the apikey parameter, V3 calls in the
				// Authorization header; the apikey request attribute is the fallback when either
				// is absent.
				apiKey = request.getParameter("apikey");
			}else{
				apiKey = request.getHeader("Authorization");
			}
			if(apiKey==null && request.getAttribute("apikey")!=null){
				apiKey = String.valueOf(request.getAttribute("apikey"));
			}
			// A valid key maps to exactly one role; an invalid key leaves the result null.
			if(SecurityUtil.isValid(apiKey) && UserUtil.validateAPIKey(apiKey)){
				user_roles = new String[1];
				user_roles[0] = UserUtil.getUserRoleForAPI(apiKey);
			}
		}else{
			Principal principal = request.getUserPrincipal();
			if (principal != null && principal instanceof GenericPrincipal) {
				GenericPrincipal gp = (GenericPrincipal)principal;
				user_roles = gp.getRoles();
			}else if(Constants.isSsoEnabled() && request.getSession() != null){ // No I18N
				try{
					Object cas_assertion = request.getSession().getAttribute("_const_cas_assertion_"); // No I18N
					if(cas_assertion != null){
						AssertionImpl assertion_obj = (AssertionImpl)cas_assertion;
						AttributePrincipal cas_principal = assertion_obj.getPrincipal();
						Object cas_roles = cas_principal.getAttributes().get("USER_ROLE"); // No I18N
						if(cas_roles != null){
							// USER_ROLE may come as an ArrayList, a single String or a LinkedList;
							// any other type leaves the roles null, which is then logged as
							// "null".
							if(cas_roles instanceof ArrayList){
								ArrayList<String> roles_list = (ArrayList<String>)cas_roles;
								user_roles = roles_list.toArray(new String[0]);
							}
							else if(cas_roles instanceof String){
								user_roles = new String[] {(String) cas_roles};
							}else if(cas_roles instanceof LinkedList){
								LinkedList<String> roles_list = (LinkedList<String>)cas_roles;
								user_roles = roles_list.toArray(new String[0]);
							}
							AMLog.logFilterINFO("CustomErrorReportValve :: getUserRolesFromRequest() :: SSO USER_ROLE : "+Arrays.toString(user_roles));
						}else{
							AMLog.logFilterDebug("CustomErrorReportValve :: getUserRolesFromRequest() :: SSO USER_ROLE : null");
						}		
					} else{
						// A session without a CAS assertion is flagged on the request for later
						// role checks.
						request.setAttribute("WAF_ROLES_VALIDATION_SSO", "true");
					}			
				}
				catch(Exception e){
					e.printStackTrace();
				}				
			}
		}
		return user_roles;
	}
}
