<%@ page import="java.util.Map, net.almevan.frp.config.web.User, net.almevan.frp.config.model.ComputerMaster, net.almevan.frp.config.model.ModelFactory" %><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After SendLogs.do: what the handler reports for the console and each server, under "result"
	Map param = (Map) session.getAttribute("param");
	Object result = param == null ? null : param.get("result");
	ComputerMaster[] servers = ModelFactory.getInstance().getModel().getLanMaster().getComputerMaster();
%>
<html>
<head><title>FRP configuration server: send logs</title></head>
<body>
<h1>Send logs to support</h1>
<% if (result != null) { %><p><%= result %></p><% } %>
<form method="post" action="<%= response.encodeURL("SendLogs.do") %>">
<table>
<tr><td>Logs of:</td><td><select name="serverName" multiple size="4">
<option value="console">Console</option>
<option value="all">Console and all servers</option>
<% for (int i = 0; i < servers.length; i++) { %><option value="<%= servers[i].getHostName() %>"><%= servers[i].getHostName() %></option>
<% } %></select></td></tr>
<tr><td>E-mail address:</td><td><input type="text" name="emailAddress"></td></tr>
<tr><td>Comments:</td><td><textarea name="comments" rows="4" cols="40"></textarea></td></tr>
</table>
<input type="submit" value="Send logs">
</form>
<p><a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
