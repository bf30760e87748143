package com.bt.util.logging.admin;

import com.bt.util.logging.LogDirector;
import com.bt.util.logging.LoggingFramework;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Refreshes the log manager named by the managerName parameter, so that the next
 * message re-reads its messages file, and answers with the status page.
 * Called by UpdateLogMessagesScript.
 */
public class UpdateLogMessagesServlet extends HttpServlet
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// No messages file is read here: the manager re-reads it when its next message is logged,
		// so the page can still show the old state.
		LoggingFramework.refreshLogManager(request.getParameter("managerName"));
		
		response.setContentType("text/html");
		response.getWriter().print(LogDirector.getStatusAsHTML());
	}
}
