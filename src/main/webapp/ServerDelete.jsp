<%@ page import="java.util.Map, net.almevan.frp.config.web.User" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After ServerDelete.do: "deleted", or "hasJobs" with the "server" name and "serverID" to confirm
	// with "delete", or the handler's refusal
	Map param = (Map) session.getAttribute("param");
	if (param == null) param = new java.util.HashMap();
	Object error = session.getAttribute("errorMsg");
	session.removeAttribute("errorMsg");
%>
<html>
<head><title>FRP configuration server: delete a server</title></head>
<body>
<h1>Delete a server</h1>
<% if (error != null) { %><p><b><%= h(error) %></b></p>
<% } else if (Boolean.TRUE.equals(param.get("deleted"))) { %><p><b>The server has been deleted</b></p>
<% } else if (Boolean.TRUE.equals(param.get("hasJobs"))) { %>
<p>The server <%= h(param.get("server")) %> has jobs. Delete the server and its jobs?</p>
<form method="post" action="<%= response.encodeURL("ServerDelete.do") %>">
<input type="hidden" name="server_id" value="<%= h(param.get("serverID")) %>">
<input type="submit" name="action" value="Delete">
</form>
<% } %>
<p><a href="<%= response.encodeURL("ServerOverview.do") %>">Servers</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
