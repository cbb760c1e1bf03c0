<%@ page import="net.almevan.frp.config.web.User, net.almevan.frp.config.web.JobStruct, net.almevan.frp.config.web.ErrorDetails" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// The warnings the servers found in the job of the wizard (CURRENT_JOB); after
	// EditJobError.do, "Confirm" has saved the job as it is.
	JobStruct job = (JobStruct) session.getAttribute("CURRENT_JOB");
	if (job == null || "Confirm".equalsIgnoreCase(request.getParameter("action"))) {
		session.removeAttribute("CURRENT_JOB");
		response.sendRedirect(response.encodeRedirectURL("ScheduledJobs.do"));
		return;
	}
	Object error = session.getAttribute("errorMsg");
	session.removeAttribute("errorMsg");
	if (error instanceof ErrorDetails) error = ((ErrorDetails) error).getErrorMsg();
%>
<html>
<head><title>FRP configuration server: job warnings</title></head>
<body>
<h1>Warnings for <%= h(job.getJob_name()) %></h1>
<% if (error != null) { %><p><b><%= error %></b></p><% } %>
<form method="post" action="<%= response.encodeURL("EditJobError.do") %>">
Save the job anyway?
<button type="submit" name="action" value="Confirm">Confirm</button>
</form>
<p><a href="<%= response.encodeURL("EditJobAdvanced.jsp") %>">Back to the job</a>
| <a href="<%= response.encodeURL("ScheduledJobs.do") %>">Jobs</a></p>
</body>
</html>
