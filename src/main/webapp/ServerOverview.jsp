<%@ page import="java.util.Iterator, java.util.Map, java.util.TreeMap, net.almevan.frp.config.web.User, net.almevan.frp.config.model.CompAdapterDtl, net.almevan.frp.config.model.ComputerMaster, net.almevan.frp.config.model.ModelFactory, net.almevan.frp.config.status.EngineStatusManager, net.almevan.frp.engine.utils.Utils" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After ServerOverview.do: "servers" (host name -> ComputerMaster), "viewBy", "refreshRate"
	Map param = (Map) session.getAttribute("param");
	Object error = session.getAttribute("errorMsg");
	session.removeAttribute("errorMsg");
	Map servers = param == null || param.get("servers") == null ? new TreeMap() : new TreeMap((Map) param.get("servers"));
	String viewBy = param == null || param.get("viewBy") == null ? "ALL_SERVERS" : param.get("viewBy").toString();
	String lanID = ModelFactory.getInstance().getModel().getLanMaster().getLanID();
	EngineStatusManager status = EngineStatusManager.getInstance();
%>
<html>
<head><title>FRP configuration server: servers</title>
<% if (param != null && param.get("refreshRate") != null) { %><meta http-equiv="refresh" content="<%= h(param.get("refreshRate")) %>"><% } %>
</head>
<body>
<h1>Servers</h1>
<% if (error != null) { %><p><b><%= h(error) %></b></p><% } %>
<form method="get" action="<%= response.encodeURL("ServerOverview.do") %>">
Show: <select name="viewBy">
<option value="ALL_SERVERS"<%= "ALL_SERVERS".equals(viewBy) ? " selected" : "" %>>all servers</option>
<option value="ONLINE_SERVERS"<%= "ONLINE_SERVERS".equals(viewBy) ? " selected" : "" %>>online servers</option>
<option value="OFFLINE_SERVERS"<%= "OFFLINE_SERVERS".equals(viewBy) ? " selected" : "" %>>offline servers</option>
</select>
<input type="submit" value="Show">
</form>
<table border="1">
<tr><th>Server</th><th>ID</th><th>Group</th><th>Addresses</th><th>Status</th><th>Joined</th><th>Version</th><th>Licence</th><th></th></tr>
<% for (Iterator i = servers.values().iterator(); i.hasNext();) {
	ComputerMaster server = (ComputerMaster) i.next();
	String serverID = server.getLanID() + "~" + server.getComputerID();
	StringBuffer addresses = new StringBuffer();
	CompAdapterDtl[] adapters = server.getCompAdapterDtl();
	for (int j = 0; j < adapters.length; j++)
		addresses.append(j > 0 ? ", " : "").append(adapters[j].getIPAddress()).append(':').append(adapters[j].getPort());
%>
<tr>
<td><%= h(server.getHostName()) %></td>
<td><%= h(server.getComputerID()) %></td>
<td><%= h(server.getLanID()) %></td>
<td><%= h(addresses) %></td>
<td><%= status.isServerOnline(server.getComputerID()) ? "online" : "offline" %></td>
<td><%= server.getIsManual() ? "manually" : "automatically" %></td>
<td><%= h(server.getVersion()) %></td>
<td><%= h(Utils.getLicenseStatus(server.getLicense())) %></td>
<td>
<a href="<%= response.encodeURL("ServerPassword.do?action=edit&server_id=" + java.net.URLEncoder.encode(serverID, "UTF-8")) %>">Properties</a>
<a href="<%= response.encodeURL("ServerDelete.do?action=check_delete&server_id=" + java.net.URLEncoder.encode(serverID, "UTF-8")) %>">Delete</a>
<% if (!lanID.equals(server.getLanID())) { %>
<a href="<%= response.encodeURL("ServerOverview.do?action=add&server_id=" + java.net.URLEncoder.encode(server.getComputerID(), "UTF-8")) %>">Add to this group</a>
<% } %>
</td>
</tr>
<% } %>
</table>
<p><a href="<%= response.encodeURL("AddServer.do") %>">Add a server</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
