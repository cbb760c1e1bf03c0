<%@ page import="java.net.URLEncoder, java.util.Date, java.util.Enumeration, java.util.List, java.util.Map, net.almevan.frp.config.web.User, net.almevan.frp.config.web.JobStatus, net.almevan.frp.config.web.JobStruct, net.almevan.frp.config.livestatus.types.StatusEntry, net.almevan.frp.config.model.Connection, net.almevan.frp.config.model.Job, net.almevan.frp.config.model.ModelFactory" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After ReplicationStatus.do?job_id=...: the job ("jobList", none when no job has this id),
	// the live "statusList" its servers sent, and "once_start_time" of a job that runs once
	Map param = (Map) session.getAttribute("param");
	if (param == null) param = new java.util.HashMap();
	String jobID = request.getParameter("job_id");
	List jobList = (List) param.get("jobList");
	List statusList = (List) param.get("statusList");
	JobStruct job = jobList == null || jobList.isEmpty() ? null : (JobStruct) jobList.get(0);
%>
<html>
<head><title>FRP configuration server: replication status</title></head>
<body>
<h1>Replication status</h1>
<% if (job == null) { %>
<p>Choose a job:</p>
<ul>
<% Enumeration connections = ModelFactory.getInstance().getModel().enumerateConnection();
	while (connections.hasMoreElements()) {
		Enumeration jobs = ((Connection) connections.nextElement()).enumerateJob();
		while (jobs.hasMoreElements()) { Job each = (Job) jobs.nextElement(); %>
<li><a href="<%= response.encodeURL("ReplicationStatus.do?job_id=" + URLEncoder.encode(each.getJobID(), "UTF-8")) %>"><%= h(each.getJobName()) %></a></li>
<% } } %>
</ul>
<% } else {
	Map status = JobStatus.getInstance().getJobStatus(job.getJob_key()); %>
<table>
<tr><td>Job:</td><td><%= h(job.getJob_name()) %><%= "Y".equals(job.getJob_active()) ? "" : " (inactive)" %></td></tr>
<tr><td>Source:</td><td><%= h(job.getSrc_server_key()) %>:<%= h(job.getSrc_sourcepath()) %></td></tr>
<tr><td>Target:</td><td><%= h(job.getDst_server_key()) %>:<%= h(job.getDst_sourcepath()) %></td></tr>
<tr><td>Runs:</td><td><%= h(job.getJob_repeat_freq()) %> <%= h(param.get("once_start_time")) %></td></tr>
<tr><td>Status:</td><td><%= status == null ? "" : h(status.get(JobStatus.STATUS_KEY)) %> <%= status == null ? "" : h(status.get(JobStatus.NEXT_REPL_KEY)) %></td></tr>
</table>
<table border="1">
<tr><th>Time</th><th>Server</th><th>Message</th><th>Files</th><th>Folders</th><th>Deleted</th><th>Bytes</th></tr>
<% for (int i = 0; statusList != null && i < statusList.size(); i++) { StatusEntry entry = (StatusEntry) statusList.get(i); %>
<tr><td><%= h(new Date(Long.parseLong(entry.getTime()))) %></td><td><%= h(entry.getComputerID()) %></td><td><%= h(entry.getMessage()) %></td>
<td><%= entry.getTransferredFiles() %></td><td><%= entry.getDirectories() %></td><td><%= entry.getDeletedFiles() %></td><td><%= entry.getDataAmount() %></td></tr>
<% } %>
</table>
<p><a href="<%= response.encodeURL("ReplicationStatus.do?job_id=" + URLEncoder.encode(jobID == null ? "" : jobID, "UTF-8")) %>">Refresh</a></p>
<% } %>
<p><a href="<%= response.encodeURL("ScheduledJobs.do") %>">Jobs</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
