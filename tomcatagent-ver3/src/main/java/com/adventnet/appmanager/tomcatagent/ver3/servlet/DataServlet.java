/*
 * Answers GET with a line-per-value status report: agent and server version tags, JVM heap figures
 * in bytes, then container and JDK details. A JSP page context is borrowed only to reach the
 * ServletContext and is released in the finally block even if writing fails.
 */
package com.adventnet.appmanager.tomcatagent.ver3.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class DataServlet extends HttpServlet
{
	  public void init() throws ServletException
	  {
	  }

	  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	  {
	    JspFactory _jspxFactory = JspFactory.getDefaultFactory();
	    PageContext pageContext = null;
	    PrintWriter pw = null;

	    // Arguments mean no error page, no session, an 8192-byte buffer and autoflush; output
	    // bypasses this context's writer.
	    pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
	    try
	    {
		ServletContext application = pageContext.getServletContext();

		pw = response.getWriter();
	
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		// Used is allocated heap minus its free part, e.g. total 64 MB with 24 MB free reports 40
		// MB.
		long used = total - free;
		response.setContentType("text/html");
		
		pw.println("AgentVersion:6003");
		pw.println("TomcatVersion:3");
		pw.println("MemoryDetails");
		pw.println("Free:"+free);
		pw.println("Total:"+total);
		pw.println("Used:"+used);
		
		pw.println("ServerInfoStart");
		// With no context the section holds only its start marker and the note goes to the
		// console.
		if(application == null)
		{
			System.out.println("application is null");
		}
		else
		{
			// Label and value are joined with no separator.
			pw.println("Version"+application.getServerInfo());
			pw.println("jdk"+System.getProperty("java.version"));
			pw.println("jdkvendor"+System.getProperty("java.vm.vendor"));
		}
	    }
	    finally
	    {
		_jspxFactory.releasePageContext(pageContext);
	    }
	  }
}
