<%@ page import="java.util.Map, net.almevan.frp.config.web.User" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After ServerPassword.do: "auth" true (not protected, or the right password) opens the
	// server's properties; otherwise the server's password is asked for
	Map param = (Map) session.getAttribute("param");
	if (param == null) param = new java.util.HashMap();
	Object computerID = param.get("computer_id");
	if (Boolean.TRUE.equals(param.get("auth")) && computerID != null) {
		response.sendRedirect(response.encodeRedirectURL("ServerProperties.do?action=ok&computer_id="
				+ java.net.URLEncoder.encode(computerID.toString(), "UTF-8")));
		return;
	}
%>
<html>
<head><title>FRP configuration server: server password</title></head>
<body>
<h1>Server <%= h(param.get("computer_name")) %></h1>
<% if (Boolean.FALSE.equals(param.get("auth"))) { %><p><b>Wrong password</b></p><% } %>
<% if (computerID == null) { %><p><b>No such server</b></p><% } else { %>
<p>This server is protected by a password.</p>
<form method="post" action="<%= response.encodeURL("ServerPassword.do") %>">
<input type="hidden" name="computer_id" value="<%= h(computerID) %>">
Password: <input type="password" name="password">
<input type="submit" name="action" value="OK">
</form>
<% } %>
<p><a href="<%= response.encodeURL("ServerOverview.do") %>">Servers</a></p>
</body>
</html>
