<%@ page import="java.util.Map, net.almevan.frp.config.web.User" %><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After ChangePassword.do (a POST): the handler's error, or "OK" in its result
	String message = null;
	if ("POST".equals(request.getMethod())) {
		Object error = session.getAttribute("errorMsg");
		session.removeAttribute("errorMsg");
		Map param = (Map) session.getAttribute("param");
		if (error != null) {
			message = error.toString();
		} else if (param != null && "OK".equals(param.get("errorMsg"))) {
			message = "The password has been changed";
		}
	}
%>
<html>
<head><title>FRP configuration server: change password</title></head>
<body>
<h1>Change password</h1>
<% if (message != null) { %><p><b><%= message %></b></p><% } %>
<form method="post" action="<%= response.encodeURL("ChangePassword.do") %>">
<table>
<tr><td>Current password:</td><td><input type="password" name="cur_password"></td></tr>
<tr><td>New password:</td><td><input type="password" name="new_password"></td></tr>
<tr><td>New password again:</td><td><input type="password" name="reenter_new_password"></td></tr>
</table>
<input type="submit" value="Change password">
</form>
<p><a href="<%= response.encodeURL("Logout.do") %>">Log out</a></p>
</body>
</html>
