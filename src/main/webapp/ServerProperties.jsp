<%@ page import="java.util.Map, net.almevan.frp.config.web.User, net.almevan.frp.config.web.JobStruct, net.almevan.frp.config.model.CompAdapterDtl, net.almevan.frp.config.model.ComputerMaster, net.almevan.frp.engine.utils.Utils" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After ServerProperties.do: "server", its "jobs", and "LICENSE.MESG" when the node refused a key
	Map param = (Map) session.getAttribute("param");
	if (param == null) param = new java.util.HashMap();
	Object error = session.getAttribute("errorMsg");
	session.removeAttribute("errorMsg");
	ComputerMaster server = (ComputerMaster) param.get("server");
	// the handler keeps the stored password while the fields hold this value
	String unchanged = "default" + Runtime.getRuntime().hashCode();
%>
<html>
<head><title>FRP configuration server: server properties</title></head>
<body>
<h1>Server properties</h1>
<% if (error != null) { %><p><b><%= h(error) %></b></p><% } %>
<% if (param.get("LICENSE.MESG") != null) { %><p><b><%= h(param.get("LICENSE.MESG")) %></b></p><% } %>
<% if (server == null) { %><p><b>No such server</b></p><% } else {
	CompAdapterDtl[] adapters = server.getCompAdapterDtl();
	String port = adapters.length > 0 ? String.valueOf(adapters[0].getPort()) : "";
	String serverID = server.getLanID() + "~" + server.getComputerID();
	Object[] jobs = (Object[]) param.get("jobs");
%>
<form method="post" action="<%= response.encodeURL("ServerProperties.do") %>">
<input type="hidden" name="computer_id" value="<%= h(server.getComputerID()) %>">
<table>
<tr><td>Server:</td><td><%= h(server.getHostName()) %> (<%= h(server.getComputerID()) %>)</td></tr>
<tr><td>New name (empty keeps it):</td><td><input type="text" name="server_name" value=""></td></tr>
<tr><td>TCP/IP port:</td><td><input type="text" name="tcpip_port" value="<%= h(port) %>"></td></tr>
<tr><td>Password protected:</td><td><select name="password_enable">
<option value="y"<%= server.getPasswordProtected() ? " selected" : "" %>>yes</option>
<option value="n"<%= server.getPasswordProtected() ? "" : " selected" %>>no</option>
</select></td></tr>
<tr><td>Password:</td><td><input type="password" name="password" value="<%= unchanged %>"></td></tr>
<tr><td>Password again:</td><td><input type="password" name="confirm_password" value="<%= unchanged %>"></td></tr>
<tr><td>Licence status:</td><td><%= h(Utils.getLicenseStatus(server.getLicense())) %></td></tr>
<%-- a key ending with a space is left as it is --%>
<tr><td>Licence key:</td><td><input type="text" name="license_key" value="<%= h(Utils.getLicenseKey(server.getLicense() == null ? "" : server.getLicense())) %> "></td></tr>
</table>
<input type="submit" name="action" value="Save">
</form>
<h2>Jobs of this server</h2>
<ul>
<% for (int i = 0; jobs != null && i < jobs.length; i++) { JobStruct job = (JobStruct) jobs[i]; %>
<li><%= h(job.getJob_name()) %>: <%= h(job.getSrc_server_key()) %> to <%= h(job.getDst_server_key()) %></li>
<% } %>
</ul>
<p><a href="<%= response.encodeURL("AdvancedServerProperties.do") %>">Advanced properties</a>
| <a href="<%= response.encodeURL("AddShares.jsp?ComputerID=" + java.net.URLEncoder.encode(server.getComputerID(), "UTF-8")) %>">Shares</a>
| <a href="<%= response.encodeURL("ServerDelete.do?action=check_delete&server_id=" + java.net.URLEncoder.encode(serverID, "UTF-8")) %>">Delete</a></p>
<% } %>
<p><a href="<%= response.encodeURL("ServerOverview.do") %>">Servers</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
