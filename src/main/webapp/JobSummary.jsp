<%@ page import="java.util.List, java.util.Map, net.almevan.frp.config.web.User, net.almevan.frp.config.web.JobStruct, net.almevan.frp.config.web.LogData, net.almevan.frp.engine.model.Summary" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After JobSummary.do?JobID=...&job_ndc=...: the "summary" of that run, its "warnings" and
	// "errors" (null when there are none), the "job" and its schedule ("status")
	Map param = (Map) session.getAttribute("param");
	if (param == null) param = new java.util.HashMap();
	Summary summary = (Summary) param.get("summary");
	JobStruct job = (JobStruct) param.get("job");
	String[] titles = {"Errors", "Warnings"};
	List[] entries = {(List) param.get("errors"), (List) param.get("warnings")};
%>
<html>
<head><title>FRP configuration server: job summary</title></head>
<body>
<h1>Job summary</h1>
<% if (job != null) { %>
<p><%= h(job.getJob_name()) %>: <%= h(job.getSrc_server_key()) %>:<%= h(job.getSrc_sourcepath()) %> to <%= h(job.getDst_server_key()) %>:<%= h(job.getDst_sourcepath()) %><br>
<%= h(param.get("status")) %></p>
<% } %>
<% if (summary == null) { %>
<p>No summary of this run. Choose a run in the <a href="<%= response.encodeURL("ViewLogs.do?log_view=J&server_job_key=") %>">job logs</a>.</p>
<% } else { %>
<table>
<tr><td>Run:</td><td><%= h(summary.getNDC()) %></td></tr>
<tr><td>Started:</td><td><%= h(summary.getStartDate()) %></td></tr>
<tr><td>Ended:</td><td><%= h(summary.getEndDate()) %><%= summary.getCompleted() ? "" : " (not completed)" %></td></tr>
<tr><td>Servers:</td><td><%= h(summary.getLocalServer()) %>, <%= h(summary.getRemoteServer()) %></td></tr>
<tr><td>From:</td><td><%= h(summary.getSourcePath()) %></td></tr>
<tr><td>To:</td><td><%= h(summary.getDestPath()) %></td></tr>
<tr><td>Uploaded:</td><td><%= summary.getUploadedFiles() %> files, <%= summary.getUploadedFolders() %> folders, <%= summary.getUpSize() %> bytes</td></tr>
<tr><td>Downloaded:</td><td><%= summary.getDownloadedFiles() %> files, <%= summary.getDownloadedFolders() %> folders, <%= summary.getDnSize() %> bytes</td></tr>
<tr><td>Deleted:</td><td>here <%= summary.getLocalDeletedFiles() %> files, <%= summary.getLocalDeletedDirs() %> folders; there <%= summary.getRemoteDeletedFiles() %> files, <%= summary.getRemoteDeletedDirs() %> folders</td></tr>
<tr><td>Skipped:</td><td><%= summary.getSkippedFiles() %> files</td></tr>
<tr><td>Job log:</td><td><%= h(summary.getTxtLogPath()) %></td></tr>
</table>
<% } %>
<% for (int t = 0; t < titles.length; t++) { %>
<h2><%= titles[t] %></h2>
<table border="1">
<% for (int i = 0; entries[t] != null && i < entries[t].size(); i++) { LogData entry = (LogData) entries[t].get(i); %>
<tr><td><%= h(entry.getTimestamp()) %></td><td><%= h(entry.getSeverity()) %></td><td><%= h(entry.getMessage()) %></td></tr>
<% } %>
</table>
<% } %>
<p><a href="<%= response.encodeURL("ViewLogs.do?log_view=J&server_job_key=") %>">Job logs</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
