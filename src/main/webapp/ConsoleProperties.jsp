<%@ page import="java.util.Map, net.almevan.frp.config.web.User" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}

	/** A check box's state: the handler's Boolean, or the box as typed before a refused save. */
	private static boolean on(Object o) {
		return o != null && !Boolean.FALSE.equals(o);
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After ConsoleProperties.do: the console and its e-mail alert settings (LanMaster); "Save"
	// stores them, "Test Email" sends a message with the settings typed
	Map param = (Map) session.getAttribute("param");
	if (param == null) param = new java.util.HashMap();
	Object error = session.getAttribute("errorMsg");
	session.removeAttribute("errorMsg");
	String action = request.getParameter("action");
	String level = (String) param.get("alert_level");
	String[][] levels = {{"FAILURE", "failed jobs"}, {"ERROR", "jobs with errors or failed"}, {"SUCCESS", "every job"}};
%>
<html>
<head><title>FRP configuration server: console properties</title></head>
<body>
<h1>Console properties</h1>
<% if (error != null) { %><p><b><%= h(error) %></b></p>
<% } else if ("Test Email".equalsIgnoreCase(action)) { %><p><b>A test e-mail has been sent to <%= h(param.get("alert_to_email")) %></b></p>
<% } else if ("save".equalsIgnoreCase(action)) { %><p><b>The settings have been saved</b></p><% } %>
<table>
<tr><td>Console:</td><td><%= h(param.get("server_name")) %> (<%= h(param.get("ip_address")) %>)</td></tr>
<tr><td>Version:</td><td><%= h(param.get("version")) %></td></tr>
</table>
<h2>E-mail alerts</h2>
<form method="post" action="<%= response.encodeURL("ConsoleProperties.do") %>">
<table>
<tr><td>SMTP server:</td><td><input type="text" name="alert_email_server" value="<%= h(param.get("alert_email_server")) %>"></td></tr>
<tr><td>SMTP port:</td><td><input type="text" name="smtp_port" value="<%= h(param.get("smtp_port")) %>"></td></tr>
<tr><td>SSL:</td><td><input type="checkbox" name="ssl_enabled"<%= on(param.get("ssl_enabled")) ? " checked" : "" %>></td></tr>
<tr><td>SMTP authentication:</td><td><input type="checkbox" name="emailAuthEnabled"<%= on(param.containsKey("emailAuthEnabled") ? param.get("emailAuthEnabled") : param.get("alert_auth_enabled")) ? " checked" : "" %>></td></tr>
<tr><td>User name:</td><td><input type="text" name="username" value="<%= h(param.containsKey("username") ? param.get("username") : param.get("alert_username")) %>"></td></tr>
<tr><td>Password:</td><td><input type="password" name="password" value="<%= h(param.containsKey("password") ? param.get("password") : param.get("alert_password")) %>"></td></tr>
<tr><td>From:</td><td><input type="text" name="alert_from_email" value="<%= h(param.get("alert_from_email")) %>"></td></tr>
<tr><td>To:</td><td><input type="text" name="alert_to_email" value="<%= h(param.get("alert_to_email")) %>"></td></tr>
<tr><td>Subject:</td><td><input type="text" name="alert_email_subject" value="<%= h(param.get("alert_email_subject")) %>"></td></tr>
<tr><td>Send alerts for:</td><td><select name="alert_level">
<% for (int i = 0; i < levels.length; i++) { %><option value="<%= levels[i][0] %>"<%= levels[i][0].equals(level) ? " selected" : "" %>><%= levels[i][1] %></option><% } %>
</select></td></tr>
<tr><td>Send alerts every (minutes):</td><td><input type="text" name="alert_freq" value="<%= h(param.get("alert_freq")) %>"></td></tr>
</table>
<input type="submit" name="action" value="Save">
<input type="submit" name="action" value="Test Email">
</form>
<p><a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
