<%@ page import="java.net.URLEncoder, java.util.List, java.util.Map, net.almevan.frp.config.web.User, net.almevan.frp.config.web.JobStatus, net.almevan.frp.config.model.ComputerMaster, net.almevan.frp.config.model.Connection, net.almevan.frp.config.model.DirectoryPair, net.almevan.frp.config.model.Job, net.almevan.frp.config.model.JobOutput" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After ScheduledJobs.do: the "connections" with their jobs (of the session's "server" only,
	// when one is chosen), the "servers" that have jobs, and "control_cmd_status" after run_job
	// or stop_job
	Map param = (Map) session.getAttribute("param");
	Connection[] connections = param == null ? null : (Connection[]) param.get("connections");
	if (connections == null) {
		response.sendRedirect(response.encodeRedirectURL("ScheduledJobs.do"));
		return;
	}
	List servers = (List) param.get("servers");
	String server = (String) session.getAttribute("server");
	String refreshRate = (String) session.getAttribute("refreshRate");
	if (refreshRate == null) refreshRate = "0";
	String[][] rates = {{"0", "never"}, {"30", "every 30 s"}, {"60", "every minute"}};
	String[][] types = {{"C", "Copy"}, {"M", "Move"}, {"1W", "Mirror"}, {"2W", "Two-way"}};
%>
<html>
<head><title>FRP configuration server: jobs</title>
<% if (!"0".equals(refreshRate)) { %><meta http-equiv="refresh" content="<%= h(refreshRate) %>; URL=<%= h(response.encodeURL("ScheduledJobs.do")) %>"><% } %>
</head>
<body>
<h1>Jobs</h1>
<% if (param.get("control_cmd_status") != null) { %><p><b><%= h(param.get("control_cmd_status")) %></b></p><% } %>
<form method="get" action="<%= response.encodeURL("ScheduledJobs.do") %>">
Server: <select name="server"><option value="">(all)</option>
<% for (int i = 0; servers != null && i < servers.size(); i++) {
	ComputerMaster computer = (ComputerMaster) servers.get(i);
	String key = computer.getLanID() + "~" + computer.getComputerID(); %>
<option value="<%= h(key) %>"<%= key.equals(server) ? " selected" : "" %>><%= h(computer.getHostName()) %></option>
<% } %></select>
Refresh: <select name="refreshRate">
<% for (int i = 0; i < rates.length; i++) { %><option value="<%= rates[i][0] %>"<%= rates[i][0].equals(refreshRate) ? " selected" : "" %>><%= rates[i][1] %></option>
<% } %></select>
<input type="submit" value="Show">
</form>
<table border="1">
<tr><th>Job</th><th>Type</th><th>Source</th><th>Target</th><th>Schedule</th><th>Active</th><th>Status</th><th></th><th></th></tr>
<% for (int c = 0; c < connections.length; c++) {
	Job[] jobs = connections[c].getJob();
	for (int j = 0; j < jobs.length; j++) {
		Job job = jobs[j];
		String id = job.getConnectionID() + "~" + job.getJobID();
		DirectoryPair pair = job.getDirectoryPairCount() > 0 ? job.getDirectoryPair(0) : new DirectoryPair();
		String type = job.getSyncType();
		for (int t = 0; t < types.length; t++) if (types[t][0].equals(type)) type = types[t][1];
		Map status = JobStatus.getInstance().getJobStatus(job.getJobID());
%>
<tr><td><%= h(job.getJobName()) %></td><td><%= h(type) %></td>
<td><%= h(connections[c].getComputerAID()) %>:<%= h(pair.getPath1()) %></td>
<td><%= h(connections[c].getComputerBID()) %>:<%= h(pair.getPath2()) %></td>
<td><%= h(new JobOutput(job).getStatusString()) %></td>
<td><%= "Y".equals(job.getJobActive()) ? "yes" : "no" %></td>
<td><%= status == null ? "" : h(status.get(JobStatus.STATUS_KEY)) %> <%= status == null ? "" : h(status.get(JobStatus.NEXT_REPL_KEY)) %></td>
<td><form method="post" action="<%= response.encodeURL("EditJob.do") %>"><input type="hidden" name="scheduledjob_id" value="<%= h(id) %>">
<button type="submit" name="action" value="edit">Edit</button>
<button type="submit" name="action" value="disable"><%= "Y".equals(job.getJobActive()) ? "Disable" : "Enable" %></button>
<button type="submit" name="action" value="delete">Delete</button></form></td>
<td><form method="post" action="<%= response.encodeURL("ScheduledJobs.do") %>"><input type="hidden" name="scheduledjob_id" value="<%= h(id) %>">
<button type="submit" name="action" value="run_job">Run now</button>
<button type="submit" name="action" value="stop_job">Stop</button></form>
<a href="<%= response.encodeURL("ReplicationStatus.do?job_id=" + URLEncoder.encode(job.getJobID(), "UTF-8")) %>">Status</a>
<a href="<%= response.encodeURL("ViewLogs.do?log_view=J&server_job_key=&job_id=" + URLEncoder.encode(job.getJobID(), "UTF-8")) %>">Logs</a></td></tr>
<% } } %>
</table>
<p><a href="<%= response.encodeURL("EditJob.do?action=add") %>">New job</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
