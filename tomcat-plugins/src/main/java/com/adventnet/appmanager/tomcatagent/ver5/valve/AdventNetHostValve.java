/*
 * Tomcat valve that runs before and after the rest of the pipeline for each request. Before
 * calling the next valve it rebuilds the session principal from pending session attributes, gates
 * the /cas application on the JRE and deployed war files, blocks URIs containing "_privateKey_",
 * carries the PRINTER_FRIENDLY flag from parameters into the session and back into the parameters,
 * and drops a cached privilege entry on domain-style logins. After the next valve returns, it
 * turns an uncommitted 403, 400 or 404 into a redirect to an error page, except for v3 API paths.
 * The listener callbacks only read the servlet context.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
* <p>This Custom Valve class is used for capturing the status code present 
* in the responses and redirecting to the proper pages.
* Now this Valve is a generic
* module to capture different status code and redirect the response.</p> 
* 
*/
public final class AdventNetHostValve extends ValveBase implements ServletContextListener {

    /**
     * Returning true lets Tomcat keep async-capable requests asynchronous through this valve.
     */
    @Override
    public boolean isAsyncSupported()
    {
        return true;
    }
    /**
    * When this event is dispatched.
    * That is when a Context  is created
    *
    * 
    */

    public void contextInitialized(ServletContextEvent sce) {
        ServletContext s = sce.getServletContext(); 
        String contextname = s.getServletContextName();
    }

    public void  contextDestroyed(ServletContextEvent sce) {
        ServletContext s = sce.getServletContext(); 
    }           

    /**
    * Request dispatch for redirecting each requests
    * and it also returns the status code present in http response 
    * for capturing different status code.
    *
    */
    @Override
    public final void invoke(Request request, Response response)
    throws IOException, ServletException 
    {
        
        // Set before any getParameter call, because parameters are decoded with the encoding in
        // force when they are first parsed.
        request.setCharacterEncoding("UTF-8");
        
        long startTime = System.currentTimeMillis();
        try
        {
            // Passing false never creates a session; the result is null when the client has none.
            final org.apache.catalina.Session sessionDetails = request.getSessionInternal(false);
            if( sessionDetails != null && sessionDetails.getSession() != null)
            {
                final HttpSession currentSession = sessionDetails.getSession();
                final org.apache.catalina.realm.GenericPrincipal oldPrincipal = (org.apache.catalina.realm.GenericPrincipal) sessionDetails.getPrincipal();
                try
                {
                    // The principal is rebuilt only for a logged-in session that has at least one
                    // pending update attribute.
                    if(oldPrincipal != null && ( currentSession.getAttribute("roles_update") != null || currentSession.getAttribute("username_update") != null )  )
                    {
                        final Object updatedRoles = currentSession.getAttribute("roles_update");
                        // String.valueOf turns a missing attribute into the text "null", which the
                        // next check treats as absent, so the old name is kept.
                        String updatedUsername = String.valueOf( currentSession.getAttribute("username_update") );
                        ArrayList<String> rolesList = null;
                        if( updatedUsername == null || "null".equals(updatedUsername) )
                        {
                            updatedUsername = oldPrincipal.getName();
                        }
                        
                        if(updatedRoles != null)
                        {
                            // roles_update must hold an ArrayList of role names; any other type
                            // throws, and the inner catch clears both attributes.
                            rolesList = (ArrayList<String>) updatedRoles;
                        }
                        else
                        {
                            rolesList = new ArrayList<String>( java.util.Arrays.asList( oldPrincipal.getRoles() ) );
                        }
                        
                        // The new principal keeps the old password, so only the name and roles
                        // change.
                        final org.apache.catalina.realm.GenericPrincipal newPrincipal = new org.apache.catalina.realm.GenericPrincipal(updatedUsername, oldPrincipal.getPassword(), rolesList);
                        sessionDetails.setPrincipal(newPrincipal);
                        containerLog.debug("AdventNetHostValve.invoke:: Updated new Principal! for :"+oldPrincipal.getName()+","+newPrincipal.getName()+" from "+java.util.Arrays.toString( oldPrincipal.getRoles() ) +" to "+java.util.Arrays.toString( newPrincipal.getRoles() ) );
                        // Removing both attributes makes the update one-shot; otherwise the
                        // principal would be rebuilt on every request.
                        currentSession.removeAttribute("roles_update");
                        currentSession.removeAttribute("username_update");
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // Cleared on failure too, so a bad value is not retried on every later
                    // request.
                    currentSession.removeAttribute("roles_update");
                    currentSession.removeAttribute("username_update");
                }
            }
        }
        catch(final Exception e){
            // Failures here are only printed; the request still goes on.
            e.printStackTrace();
        }
        
        final String requri  = request.getRequestURI();  
        if( requri != null )
        {
           // For example "/cas/login" yields "cas".
           final String context = getcontext(requri);  
        
           if( "cas".equals(context) )
           {
                // java.specification.version reads "1.8" on that release and "11" on later ones,
                // parsed as 1.8 and 11.0.
                final double jreVersion = Double.parseDouble(System.getProperty("java.specification.version"));
                final String cas8Path = System.getProperty("user.dir") + java.io.File.separator + "apache"+ java.io.File.separator + "tomcat" + java.io.File.separator + "webapps" + java.io.File.separator + "cas_8.war";
                final String casPath = System.getProperty("user.dir") + java.io.File.separator + "apache" + java.io.File.separator + "tomcat" + java.io.File.separator + "webapps" + java.io.File.separator + "cas.war";
                // Redirects when the JRE is 1.8 or newer and either cas_8.war is missing or
                // cas.war is present under user.dir/apache/tomcat/webapps; for example JRE 11 with
                // only cas_8.war deployed passes through.
                if( Double.compare( jreVersion, 1.8 ) >= 0 && ( !new java.io.File(cas8Path).exists() || new java.io.File(casPath).exists() ) )
                {
                    response.sendRedirect("/jsp/formpages/Error.jsp?cas=false");
                    return;
                }
                // CAS requests skip every check below, including the status-code redirects after
                // the pipeline.
                getNext().invoke(request, response);
                return;
            }
        }
        // Any URI containing "_privateKey_" is refused before reaching the application.
        if (requri != null && requri.contains("_privateKey_")) {
            response.sendRedirect("/jsp/formpages/AccessRestricted.jsp");
            return;
        }
        // Single-sign-on printer-friendly MyPage.do requests store the flag in the session so
        // later requests keep that view.
        if ((requri.indexOf("/MyPage.do") != -1) && "true".equalsIgnoreCase(request.getParameter("PRINTER_FRIENDLY"))) {
            if ("true".equalsIgnoreCase(request.getParameter("from_singlesignon"))) {
                if (request.getSession() != null) {
                    request.getSession().setAttribute("PRINTER_FRIENDLY", "true");
                    if (request.getSessionInternal(false).getPrincipal() != null) { // a logged in session only
                        // A negative interval means the session never times out, which is applied
                        // only when a principal is attached.
                        request.getSession().setMaxInactiveInterval(-1);
                    }
                }
            }
        }

        if (request.getSession() != null) {
            // With plugin_view=true, whatever PRINTER_FRIENDLY value was sent is copied into the
            // session, not only "true".
            if ("true".equalsIgnoreCase(request.getParameter("plugin_view"))) {
                if (request.getParameter("PRINTER_FRIENDLY") != null) {
                    final String printerFrindly = request.getParameter("PRINTER_FRIENDLY");
                    final HttpSession session = request.getSession();
                    session.setAttribute("PRINTER_FRIENDLY", printerFrindly);
                    if (request.getSessionInternal(false).getPrincipal() != null) { // a logged in session only
                        session.setMaxInactiveInterval(-1);
                    }
                    final String skinColor = request.getParameter("theme") ;
                    if (skinColor != null) {
                        // Any theme containing "Green" selects Green and every other theme selects
                        // Blue; for example "DarkGreen" gives Green and "Red" gives Blue.
                        session.setAttribute("selectedskin", skinColor.contains("Green") ? "Green" : "Blue");
                        session.setAttribute("selectedscheme", "default");
                        session.setAttribute("customreloadperiod", "5");
                    }
                }
            }
        }
        if (request.getSession() != null) {
            if ("true".equalsIgnoreCase((String) request.getSession().getAttribute("PRINTER_FRIENDLY"))) {
                // Injects the session flag as a request parameter so downstream code sees
                // PRINTER_FRIENDLY=true even when the request did not send it.
                request.getCoyoteRequest().getParameters().addParameter("PRINTER_FRIENDLY", "true");
            }
        }
        String loginUserName = request.getParameter("j_username");
        // Applies to login submissions whose user name is neither blank nor admin in any case.
        if (loginUserName != null && !"".equals(loginUserName.trim()) && !"admin".equalsIgnoreCase(loginUserName.trim())) {
            Hashtable<String, Boolean> userDetails = (Hashtable<String, Boolean>) request.getSession().getServletContext().getAttribute("userPrivileges");
            String userNameArray[] = loginUserName.trim().split("\\\\", 2);
            if(userNameArray.length >1){
                userDetails.remove(userNameArray[1] + "_privilege");
            }
        } 
        // Everything below runs after the rest of the pipeline has produced the response.
        getNext().invoke(request, response);
        int responseCode = response.getStatus(); 
        // A redirect is only possible while the response is uncommitted.
        if( !response.isCommitted())
        {	
            // v3 API clients receive the raw status code instead of an HTML error page.
            if( requri.startsWith("/api/v3") || requri.startsWith("/client/api/v3/") ){
                return;
            }
            if (responseCode == HttpServletResponse.SC_FORBIDDEN)
            {
                response.sendRedirect("/jsp/formpages/AccessRestricted.jsp");
            }
            else if (responseCode == HttpServletResponse.SC_BAD_REQUEST)
            {
                response.sendRedirect("/jsp/formpages/resolve400Error.jsp");
            }
            else if(responseCode == HttpServletResponse.SC_NOT_FOUND && !requri.contains("j_security_check"))
            {
                response.sendRedirect("/jsp/formpages/Error404.jsp");
            }
        }
        if ( (requri != null) && (requri.indexOf(".do") == -1))
        {
            return;
        }
    }

    /**
     * Returns the first path segment, or "/" when there is none or when the URI has one segment
     * and its second slash is absent or at index 2 or lower. Traces: "/cas/login" gives "cas";
     * "/cas" has no second slash (indexOf is -1), so it gives "/"; "/cas/" has its slash at 4, so
     * it gives "cas"; "/a/" gives "/"; "" and "/" give "/".
     */
    public static String getcontext(String uri){
        StringTokenizer st = new StringTokenizer( uri , "/" ) ;
        String to ;
        if(st.hasMoreTokens()){
            to = st.nextToken();
            if(!st.hasMoreTokens()){
                if (uri.indexOf("/",1) <= 2){
                    to = "/";
                }
            }
        }
        else {
            to = "/";
        }
            return to;
    }
}
