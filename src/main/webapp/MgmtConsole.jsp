<%@ page import="net.almevan.frp.config.web.User" %><%
	// The console's menu, where Login.jsp sends the browser (MgmtConsole.do)
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
%>
<html>
<head><title>FRP configuration server</title></head>
<body>
<h1>FRP configuration server</h1>
<h2>Servers</h2>
<ul>
<li><a href="<%= response.encodeURL("ServerOverview.do") %>">Servers</a></li>
<li><a href="<%= response.encodeURL("AddServer.do") %>">Add a server</a></li>
</ul>
<h2>Jobs</h2>
<ul>
<li><a href="<%= response.encodeURL("EditJob.do") %>">New job</a></li>
<li><a href="<%= response.encodeURL("ScheduledJobs.do") %>">Scheduled jobs</a></li>
<li><a href="<%= response.encodeURL("ReplicationStatus.do") %>">Replication status</a></li>
<li><a href="<%= response.encodeURL("JobSummary.do") %>">Job summary</a></li>
</ul>
<h2>Logs</h2>
<ul>
<li><a href="<%= response.encodeURL("ViewLogs.do") %>">View logs</a></li>
<li><a href="<%= response.encodeURL("Logs.do") %>">Log files</a></li>
<li><a href="<%= response.encodeURL("SendLogs.do") %>">Send logs to support</a></li>
</ul>
<h2>Console</h2>
<ul>
<li><a href="<%= response.encodeURL("ConsoleProperties.do") %>">Console properties and e-mail alerts</a></li>
<li><a href="<%= response.encodeURL("ChangePassword.jsp") %>">Change password</a></li>
<li><a href="<%= response.encodeURL("Logout.do") %>">Log out</a></li>
</ul>
</body>
</html>
