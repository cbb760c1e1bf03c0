<%@ page import="net.almevan.frp.config.web.User, net.almevan.frp.config.web.JobStruct, net.almevan.frp.config.web.ErrorDetails" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After EditJobAdvanced.do: the handler keeps these settings in CURRENT_JOB; "finish" checks
	// an active job with its servers and saves it. A job that only has warnings waits for
	// confirmation on EditJobError.
	JobStruct job = (JobStruct) session.getAttribute("CURRENT_JOB");
	if (job == null) {
		response.sendRedirect(response.encodeRedirectURL("ScheduledJobs.do"));
		return;
	}
	Object error = session.getAttribute("errorMsg");
	if (error instanceof ErrorDetails && ((ErrorDetails) error).getErrorLevel() == ErrorDetails.WARN) {
		response.sendRedirect(response.encodeRedirectURL("EditJobError.jsp"));
		return;
	}
	session.removeAttribute("errorMsg");
	String action = request.getParameter("action");
	if (error == null && action != null) {
		String next = null;
		if (action.equalsIgnoreCase("finish")) {
			session.removeAttribute("CURRENT_JOB");
			next = "ScheduledJobs.do";
		} else if (action.equalsIgnoreCase("back")) {
			next = "EditJobFreq.jsp";
		}
		if (next != null) {
			response.sendRedirect(response.encodeRedirectURL(next));
			return;
		}
	}
	if (error instanceof ErrorDetails) error = ((ErrorDetails) error).getErrorMsg();
	String initiator = job.getReplication_initiator();
	String throttling = job.getBandwidth_throttling();
	String[][] initiators = {{"", "(the server on this console's LAN)"}, {"A", "Source server"}, {"B", "Target server"}};
%>
<html>
<head><title>FRP configuration server: job settings</title></head>
<body>
<h1>Advanced settings of <%= h(job.getJob_name()) %></h1>
<% if (error != null) { %><p><b><%= error %></b></p><% } %>
<form method="post" action="<%= response.encodeURL("EditJobAdvanced.do") %>">
<table>
<tr><td>Connecting server:</td><td><select name="replication_initiator">
<% for (int i = 0; i < initiators.length; i++) { %><option value="<%= initiators[i][0] %>"<%= initiators[i][0].equals(initiator) ? " selected" : "" %>><%= initiators[i][1] %></option>
<% } %></select></td></tr>
<tr><td>Connect to IP address:</td><td><input type="text" name="connection_ip" value="<%= h(job.getConnectionIP()) %>">
port <input type="text" name="connection_port" size="5" value="<%= h(job.getConnectionPort()) %>"></td></tr>
<tr><td>Compress files:</td><td><input type="checkbox" name="file_compression" value="Y"<%= "Y".equals(job.getFile_compression()) ? " checked" : "" %>></td></tr>
<tr><td>Encrypt transfers:</td><td><input type="checkbox" name="file_encryption" value="Y"<%= "Y".equals(job.getFile_encryption()) ? " checked" : "" %>></td></tr>
<tr><td>Include only (patterns, comma separated):</td><td><input type="text" name="items_to_include" size="50" value="<%= h(job.getItems_to_include()) %>"></td></tr>
<tr><td>Exclude:</td><td><input type="text" name="items_to_exclude" size="50" value="<%= h(job.getItems_to_exclude()) %>"></td></tr>
<tr><td>Limit bandwidth:</td><td><input type="checkbox" name="use_bandwidth_throttling" value="Y"<%= "Y".equals(job.getUse_bandwidth_throttling()) ? " checked" : "" %>>
to <input type="text" name="bandwidth_throttling" size="3" value="<%= h(throttling == null || throttling.length() == 0 ? "100" : throttling) %>"> %,
upload <input type="text" name="max_upload_rate" size="6" value="<%= h(job.getMax_upload_rate()) %>">
download <input type="text" name="max_download_rate" size="6" value="<%= h(job.getMax_download_rate()) %>"> kbit/s (0: no limit)</td></tr>
</table>
<button type="submit" name="action" value="back">Back</button>
<button type="submit" name="action" value="finish">Finish</button>
</form>
<p><a href="<%= response.encodeURL("ScheduledJobs.do") %>">Jobs</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
