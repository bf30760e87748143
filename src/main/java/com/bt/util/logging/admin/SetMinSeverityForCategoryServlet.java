package com.bt.util.logging.admin;

import com.bt.util.logging.LogCategory;
import com.bt.util.logging.LogDirector;
import com.bt.util.logging.LogSeverity;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets the minimum severity of the category named by the category parameter to the
 * severity parameter, and answers with the status page; an unknown severity is
 * answered with an error. Called by SetMinSeverityForCategoryScript.
 */
public class SetMinSeverityForCategoryServlet extends HttpServlet
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		LogSeverity sev = LogSeverity.logSeverityWithId(request.getParameter("severity"));
		// A missing or unknown severity gives 400, and no category is changed.
		if (sev == null)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown severity \"" + request.getParameter("severity") + "\"");
			return;
		}
		// The new minimum is set before the status page is built, so the page shows it.
		LogCategory.logCategoryWithId(request.getParameter("category"), true).setMinSeverity(sev);
		
		response.setContentType("text/html");
		// The status page is built after the change.
		response.getWriter().print(LogDirector.getStatusAsHTML());
	}
}
