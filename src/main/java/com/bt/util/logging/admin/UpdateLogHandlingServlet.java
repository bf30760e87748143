package com.bt.util.logging.admin;

import com.bt.util.logging.LogDirector;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Re-reads the log handling file the framework was initialised from,
 * and answers with the status page. Called by UpdateLogHandlingScript.
 */
public class UpdateLogHandlingServlet extends HttpServlet
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The file is re-read before the status page is built, so the page shows the result.
		LogDirector.updateLogHandlingFromPropertiesFile();
		
		response.setContentType("text/html");
		response.getWriter().print(LogDirector.getStatusAsHTML());
	}
}
