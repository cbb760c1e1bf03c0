<%@ page import="java.util.Calendar, java.util.Map, net.almevan.frp.config.web.User, net.almevan.frp.config.web.JobStruct, net.almevan.frp.config.web.ErrorDetails" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}

	/** The stored value, or the given default while the job has no schedule yet. */
	private static String v(String value, Object byDefault) {
		return value == null || value.length() == 0 ? String.valueOf(byDefault) : value;
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After EditJobFreq.do: the handler keeps the schedule in CURRENT_JOB; "finish" checks an
	// active job with its servers and saves it, "next" goes on to the advanced settings. A job
	// that only has warnings waits for confirmation on EditJobError.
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
		} else if (action.equalsIgnoreCase("next")) {
			next = "EditJobAdvanced.jsp";
		} else if (action.equalsIgnoreCase("back")) {
			next = "EditJob.jsp";
		}
		if (next != null) {
			response.sendRedirect(response.encodeRedirectURL(next));
			return;
		}
	}
	if (error instanceof ErrorDetails) error = ((ErrorDetails) error).getErrorMsg();
	// a new job starts now, every day, every 24 hours
	Calendar now = Calendar.getInstance();
	int hour = now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);
	String freq = v(job.getJob_freq_type(), "REPEAT");
	Map days = job.getJob_run_on();
	String[] dayNames = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
	String[][] freqs = {{"REPEAT", "Repeat"}, {"ONCE", "Once"}, {"IMMED", "Now"}};
%>
<html>
<head><title>FRP configuration server: job schedule</title></head>
<body>
<h1>Schedule of <%= h(job.getJob_name()) %></h1>
<% if (error != null) { %><p><b><%= error %></b></p><% } %>
<form method="post" action="<%= response.encodeURL("EditJobFreq.do") %>">
<table>
<tr><td>Runs:</td><td>
<% for (int i = 0; i < freqs.length; i++) { %><input type="radio" name="job_freq_type" value="<%= freqs[i][0] %>"<%= freqs[i][0].equals(freq) ? " checked" : "" %>><%= freqs[i][1] %>
<% } %></td></tr>
<tr><td>Starting on (month/day/year):</td><td>
<input type="text" name="job_start_month" size="2" value="<%= h(v(job.getJob_start_month(), new Integer(now.get(Calendar.MONTH) + 1))) %>">/<input type="text" name="job_start_day" size="2" value="<%= h(v(job.getJob_start_day(), new Integer(now.get(Calendar.DAY_OF_MONTH)))) %>">/<input type="text" name="job_start_year" size="4" value="<%= h(v(job.getJob_start_year(), new Integer(now.get(Calendar.YEAR)))) %>">
at <input type="text" name="job_start_hour" size="2" value="<%= h(v(job.getJob_start_hour(), new Integer(hour))) %>">:<input type="text" name="job_start_min" size="2" value="<%= h(v(job.getJob_start_min(), new Integer(now.get(Calendar.MINUTE)))) %>">
<% String ampm = v(job.getJob_start_ampm(), now.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"); %>
<select name="job_start_ampm"><option<%= "AM".equals(ampm) ? " selected" : "" %>>AM</option><option<%= "PM".equals(ampm) ? " selected" : "" %>>PM</option></select></td></tr>
<tr><td>On:</td><td>
<% for (int i = 1; i <= 7; i++) { %><input type="checkbox" name="job_run_on_<%= i %>" value="<%= i %>"<%= days == null || days.containsKey("job_run_on_" + i) ? " checked" : "" %>><%= dayNames[i - 1] %>
<% } %></td></tr>
<tr><td>Repeating every:</td><td><input type="text" name="job_repeat_freq" size="3" value="<%= h(v(job.getJob_repeat_freq(), "24")) %>">
<% String unit = v(job.getJob_repeat_hourmin(), "H"); %>
<select name="job_repeat_hourmin"><option value="H"<%= "H".equalsIgnoreCase(unit) ? " selected" : "" %>>hours</option><option value="M"<%= "M".equalsIgnoreCase(unit) ? " selected" : "" %>>minutes</option></select></td></tr>
<tr><td>Except:</td><td><input type="checkbox" name="job_run_exception" value="Y"<%= "Y".equals(job.getJob_run_exception()) ? " checked" : "" %>>
from <input type="text" name="job_except_start_hour" size="2" value="<%= h(v(job.getJob_except_start_hour(), "12")) %>">:<input type="text" name="job_except_start_min" size="2" value="<%= h(v(job.getJob_except_start_min(), "0")) %>">
<% ampm = v(job.getJob_except_start_ampm(), "AM"); %>
<select name="job_except_start_ampm"><option<%= "AM".equals(ampm) ? " selected" : "" %>>AM</option><option<%= "PM".equals(ampm) ? " selected" : "" %>>PM</option></select>
to <input type="text" name="job_except_end_hour" size="2" value="<%= h(v(job.getJob_except_end_hour(), "12")) %>">:<input type="text" name="job_except_end_min" size="2" value="<%= h(v(job.getJob_except_end_min(), "0")) %>">
<% ampm = v(job.getJob_except_end_ampm(), "AM"); %>
<select name="job_except_end_ampm"><option<%= "AM".equals(ampm) ? " selected" : "" %>>AM</option><option<%= "PM".equals(ampm) ? " selected" : "" %>>PM</option></select>
or for <input type="text" name="job_except_duration_hour" size="2" value="<%= h(v(job.getJob_except_duration_hour(), "0")) %>"> hours
<input type="text" name="job_except_duration_min" size="2" value="<%= h(v(job.getJob_except_duration_min(), "0")) %>"> minutes</td></tr>
</table>
<button type="submit" name="action" value="back">Back</button>
<button type="submit" name="action" value="next">Next: advanced</button>
<button type="submit" name="action" value="finish">Finish</button>
</form>
<p><a href="<%= response.encodeURL("ScheduledJobs.do") %>">Jobs</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
