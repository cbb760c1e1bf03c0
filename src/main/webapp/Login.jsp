<%@ page import="net.almevan.frp.config.web.User, net.almevan.frp.config.web.SessionTimeoutNotifier" %><%
	// The console's password page (also what misc.FrpShell posts to): the right password makes
	// the session's "role" ADMIN and sends the browser on to the console.
	String message = null;
	String password = request.getParameter("password");
	if (password != null) {
		String role = new User().authenticatedAs(password);
		// set before the notifier, which reads it when bound
		session.setAttribute("role", role);
		if (User.ROLE_ADMIN.equals(role)) {
			session.setAttribute("timeoutNotifier", new SessionTimeoutNotifier());
			response.sendRedirect(response.encodeRedirectURL("MgmtConsole.do"));
			return;
		}
		message = "Wrong password";
	}
%>
<html>
<head><title>FRP configuration server</title></head>
<body>
<h1>FRP configuration server</h1>
<% if (message != null) { %><p><b><%= message %></b></p><% } %>
<form method="post" action="<%= response.encodeURL("Login.jsp") %>">
Password: <input type="password" name="password">
<input type="submit" name="action" value="Log in">
</form>
</body>
</html>
