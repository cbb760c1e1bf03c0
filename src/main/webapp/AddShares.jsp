<%@ page import="net.almevan.frp.config.web.User, net.almevan.frp.config.model.ComputerMaster, net.almevan.frp.config.model.LanMaster, net.almevan.frp.config.model.ModelFactory" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// The shares of the server named by ComputerID; AddShares.do replaces them with the fields
	// share1, share2, ... (an empty field adds none)
	Object error = session.getAttribute("errorMsg");
	session.removeAttribute("errorMsg");
	boolean saved = error == null && "POST".equals(request.getMethod());
	String computerID = request.getParameter("ComputerID");
	LanMaster lanMaster = ModelFactory.getInstance().getModel().getLanMaster();
	ComputerMaster[] computers = lanMaster.getComputerMaster();
	ComputerMaster server = null;
	for (int i = 0; i < computers.length; i++)
		if (computers[i].getComputerID().equalsIgnoreCase(computerID)) server = computers[i];
%>
<html>
<head><title>FRP configuration server: shares</title></head>
<body>
<h1>Shares of <%= server == null ? "" : h(server.getHostName()) %></h1>
<% if (error != null) { %><p><b><%= h(error) %></b></p><% } %>
<% if (saved) { %><p><b>The shares have been saved</b></p><% } %>
<% if (server != null) { String[] shares = server.getShare(); %>
<form method="post" action="<%= response.encodeURL("AddShares.do") %>">
<input type="hidden" name="LanID" value="<%= h(lanMaster.getLanID()) %>">
<input type="hidden" name="ComputerID" value="<%= h(server.getComputerID()) %>">
<table>
<% for (int i = 0; i <= shares.length; i++) { %>
<tr><td>Share:</td><td><input type="text" name="share<%= i + 1 %>" value="<%= i < shares.length ? h(shares[i]) : "" %>"></td></tr>
<% } %>
</table>
<input type="submit" value="Save">
</form>
<% } %>
<p><a href="<%= response.encodeURL("ServerOverview.do") %>">Servers</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
