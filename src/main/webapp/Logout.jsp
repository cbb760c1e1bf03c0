<%
	// Reached through Logout.do: ends the session, which unbinds its SessionTimeoutNotifier.
	session.invalidate();
%>
<html>
<head><title>FRP configuration server</title></head>
<body>
<p>You are logged out.</p>
<p><a href="Login.jsp">Log in</a></p>
</body>
</html>
