<%@ page import="net.almevan.frp.config.web.User" %><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After Logs.do: the logs the console keeps (logs/db/frp_server.db), shown by ViewLogs
%>
<html>
<head><title>FRP configuration server: logs</title></head>
<body>
<h1>Logs</h1>
<ul>
<li><a href="<%= response.encodeURL("ViewLogs.do?log_view=M") %>">Console log</a>
(<a href="<%= response.encodeURL("ViewLogs.do?log_view=M&log_type=ERR-WRN") %>">errors and warnings</a>)</li>
<li><a href="<%= response.encodeURL("ViewLogs.do?log_view=S&server_job_key=") %>">Job runs by server</a></li>
<li><a href="<%= response.encodeURL("ViewLogs.do?log_view=J&server_job_key=") %>">Job runs by job</a>
(<a href="<%= response.encodeURL("ViewLogs.do?log_view=J&server_job_key=&log_type=ERR-WRN") %>">with errors or warnings</a>)</li>
</ul>
<p><a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
