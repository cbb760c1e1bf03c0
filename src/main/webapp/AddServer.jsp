<%@ page import="java.util.Map, net.almevan.frp.config.web.User, net.almevan.frp.engine.FRPGlobals" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After AddServer.do with action "add": the handler's error (and the fields typed, in "param"),
	// or the server invited to join, or entered by hand when it did not answer
	Map param = (Map) session.getAttribute("param");
	Object error = session.getAttribute("errorMsg");
	session.removeAttribute("errorMsg");
	boolean added = error == null && "add".equalsIgnoreCase(request.getParameter("action"));
	if (added || param == null) param = new java.util.HashMap();
	String port = param.get("tcpip_port") == null ? String.valueOf(FRPGlobals.getInstance().getDefaultS2SPort()) : param.get("tcpip_port").toString();
%>
<html>
<head><title>FRP configuration server: add a server</title></head>
<body>
<h1>Add a server</h1>
<% if (error != null) { %><p><b><%= h(error) %></b></p><% } %>
<% if (added) { %><p><b>The server <%= h(request.getParameter("host_name")) %> has been added</b></p><% } %>
<form method="post" action="<%= response.encodeURL("AddServer.do") %>">
<table>
<tr><td>Host name:</td><td><input type="text" name="host_name" value="<%= h(param.get("host_name")) %>"></td></tr>
<tr><td>IP address:</td><td><input type="text" name="ip_address" value="<%= h(param.get("ip_address")) %>"></td></tr>
<tr><td>TCP/IP port:</td><td><input type="text" name="tcpip_port" value="<%= h(port) %>"></td></tr>
<tr><td>Server password:</td><td><input type="password" name="password"></td></tr>
</table>
<input type="submit" name="action" value="Add">
</form>
<p><a href="<%= response.encodeURL("ServerOverview.do") %>">Servers</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
