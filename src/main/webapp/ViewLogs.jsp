<%@ page import="java.net.URLEncoder, java.util.Date, java.util.Iterator, java.util.List, java.util.Map, net.almevan.frp.config.web.User, net.almevan.frp.config.web.JobStruct, net.almevan.frp.config.web.handlers.ViewLogsActionHandler, net.almevan.frp.engine.model.Summary, org.apache.log4j.spi.LoggingEvent" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After ViewLogs.do: one page ("mgmt_console") from "current_position" on, of the console's
	// log (log_view M, LoggingEvents; NUM_MGMT_LOGS in all) or of the job runs' summaries by
	// server (S, "servers") or by job (J, "jobID"); "jobMap" holds the jobs by id.
	Map param = (Map) session.getAttribute("param");
	List events = param == null ? null : (List) param.get("mgmt_console");
	if (events == null) {
		response.sendRedirect(response.encodeRedirectURL("ViewLogs.do"));
		return;
	}
	String view = request.getParameter("log_view");
	if (view == null) view = "M";
	String type = request.getParameter("log_type");
	if (type == null) type = "";
	String key = param.get("jobID") != null ? (String) param.get("jobID") : request.getParameter("server_job_key");
	if (key == null) key = "";
	int position = ((Integer) param.get("current_position")).intValue();
	Map jobMap = (Map) param.get("jobMap");
	if (jobMap == null) jobMap = new java.util.HashMap();
	String[][] views = {{"M", "Console log"}, {"S", "Job runs by server"}, {"J", "Job runs by job"}};
	String[][] types = {{"", "all"}, {"ERR", "errors"}, {"ERR-WRN", "errors and warnings"}, {"ERR-WRNINF", "errors, warnings and information"}};
%>
<html>
<head><title>FRP configuration server: logs</title></head>
<body>
<h1>Logs</h1>
<form method="post" action="<%= response.encodeURL("ViewLogs.do") %>">
<select name="log_view">
<% for (int i = 0; i < views.length; i++) { %><option value="<%= views[i][0] %>"<%= views[i][0].equalsIgnoreCase(view) ? " selected" : "" %>><%= views[i][1] %></option>
<% } %></select>
<select name="log_type">
<% for (int i = 0; i < types.length; i++) { %><option value="<%= types[i][0] %>"<%= types[i][0].equals(type) ? " selected" : "" %>><%= types[i][1] %></option>
<% } %></select>
<% if (view.equalsIgnoreCase("S")) { %>
<select name="server_job_key"><option value="">(all servers)</option>
<% for (Iterator servers = (Iterator) param.get("servers"); servers != null && servers.hasNext();) { String server = (String) servers.next(); %>
<option value="<%= h(server) %>"<%= server.equals(key) ? " selected" : "" %>><%= h(server) %></option>
<% } %></select>
<% } else if (view.equalsIgnoreCase("J")) { %>
<select name="server_job_key"><option value="">(all jobs)</option>
<% for (Iterator jobs = jobMap.values().iterator(); jobs.hasNext();) { JobStruct job = (JobStruct) jobs.next(); %>
<option value="<%= h(job.getJob_key()) %>"<%= job.getJob_key().equals(key) ? " selected" : "" %>><%= h(job.getJob_name()) %></option>
<% } %></select>
<% } %>
<input type="hidden" name="current_position" value="<%= position %>">
<input type="submit" value="Show">
<% if (position > 0) { %><button type="submit" name="action" value="prev">Previous page</button><% } %>
<% if (events.size() == ViewLogsActionHandler.LOG_PAGE_LIMIT) { %><button type="submit" name="action" value="next">Next page</button><% } %>
<button type="submit" name="action" value="clearlog">Clear</button>
</form>
<% if (view.equalsIgnoreCase("M")) { %>
<p>Entries <%= events.isEmpty() ? 0 : position + 1 %> to <%= position + events.size() %> of <%= param.get("NUM_MGMT_LOGS") %></p>
<table border="1">
<tr><th>Time</th><th>Level</th><th>Source</th><th>Message</th></tr>
<% for (int i = 0; i < events.size(); i++) { LoggingEvent event = (LoggingEvent) events.get(i); %>
<tr><td><%= h(new Date(event.timeStamp)) %></td><td><%= h(event.getLevel()) %></td><td><%= h(event.getLoggerName()) %></td><td><%= h(event.getRenderedMessage()) %></td></tr>
<% } %>
</table>
<% } else { %>
<table border="1">
<tr><th>#</th><th>Job</th><th>Started</th><th>Ended</th><th>Servers</th><th>Result</th></tr>
<% for (int i = 0; i < events.size(); i++) {
	Summary summary = (Summary) events.get(i);
	JobStruct job = (JobStruct) jobMap.get(summary.getJobID());
	String result = summary.getErrors() ? "errors" : summary.getWarning() ? "warnings" : summary.getCompleted() ? "completed" : "not completed"; %>
<tr><td><%= summary.getIndex() %></td><td><a href="<%= response.encodeURL("JobSummary.do?JobID=" + URLEncoder.encode(String.valueOf(summary.getJobID()), "UTF-8") + "&job_ndc=" + URLEncoder.encode(String.valueOf(summary.getNDC()), "UTF-8")) %>"><%= h(job == null ? summary.getJobID() : job.getJob_name()) %></a></td>
<td><%= h(summary.getStartDate()) %></td><td><%= h(summary.getEndDate()) %></td>
<td><%= h(summary.getLocalServer()) %>, <%= h(summary.getRemoteServer()) %></td><td><%= result %></td></tr>
<% } %>
</table>
<% } %>
<p><a href="<%= response.encodeURL("Logs.do") %>">Logs</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
