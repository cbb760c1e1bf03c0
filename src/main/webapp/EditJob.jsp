<%@ page import="java.io.File, java.util.List, net.almevan.frp.config.web.User, net.almevan.frp.config.web.JobStruct, net.almevan.frp.config.browser.FileDetails, net.almevan.frp.config.browser.FrpNodeRemoteBrowser, net.almevan.frp.config.browser.RemoteBrowseException" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After EditJob.do: "add" and "edit" put the job being edited in the session as CURRENT_JOB;
	// next (checked by the handler), Schedule and Advanced keep the form in it and go on; delete
	// and disable change the model at once. A post without "action" keeps the form (the
	// handler reads it when a source server is chosen) and browses a server's folders.
	String action = request.getParameter("action");
	Object error = session.getAttribute("errorMsg");
	session.removeAttribute("errorMsg");
	if (error == null && action != null) {
		String next = null;
		if (action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("disable")) next = "ScheduledJobs.do";
		else if (action.equalsIgnoreCase("next") || action.equalsIgnoreCase("Schedule") || action.equalsIgnoreCase("Next:Schedule")) next = "EditJobFreq.jsp";
		else if (action.equalsIgnoreCase("Advanced")) next = "EditJobAdvanced.jsp";
		if (next != null) {
			response.sendRedirect(response.encodeRedirectURL(next));
			return;
		}
	}
	JobStruct job = (JobStruct) session.getAttribute("CURRENT_JOB");
	if (job == null) {
		response.sendRedirect(response.encodeRedirectURL("EditJob.do?action=add"));
		return;
	}
	// the fields as posted (a refused "next", browsing), otherwise as the job holds them
	boolean posted = request.getParameter("job_name") != null;
	String name = posted ? request.getParameter("job_name") : job.getJob_name();
	String active = posted ? request.getParameter("job_active") : job.getJob_active();
	String type = posted ? request.getParameter("job_type") : job.getJob_type();
	String srcKey = posted ? request.getParameter("src_server_key") : job.getSrc_server_key();
	String dstKey = posted ? request.getParameter("dst_server_key") : job.getDst_server_key();
	String srcPath = posted ? request.getParameter("src_sourcepath") : job.getSrc_sourcepath();
	String dstPath = posted ? request.getParameter("dst_sourcepath") : job.getDst_sourcepath();
	String srcPassword = posted ? request.getParameter("src_password") : job.getSrc_password();
	String dstPassword = posted ? request.getParameter("dst_password") : job.getDst_password();

	// remote folder browsing: "browse" lists the folders under a side's path, and a folder
	// chosen in the list ("src_dir" or "dst_dir") becomes that side's path
	String browse = request.getParameter("browse");
	if (request.getParameter("src_dir") != null) {
		srcPath = request.getParameter("src_dir");
		browse = "src";
	}
	if (request.getParameter("dst_dir") != null) {
		dstPath = request.getParameter("dst_dir");
		browse = "dst";
	}
	List servers = job.getServersList();
	List dirs = null;
	String browseDir = null;
	String browseError = null;
	if (browse != null) {
		String key = "src".equals(browse) ? srcKey : dstKey;
		browseDir = "src".equals(browse) ? srcPath : dstPath;
		if (browseDir == null || browseDir.length() == 0) browseDir = "/";
		String host = key;
		for (int i = 0; i < servers.size(); i++) {
			String[] server = (String[]) servers.get(i);
			if (server[0].equals(key)) host = server[1];
		}
		if (key == null || key.length() == 0) {
			browseError = "Choose the server first";
		} else {
			FrpNodeRemoteBrowser browser = new FrpNodeRemoteBrowser(host, key);
			try {
				dirs = browser.getDirList(browseDir);
			} catch (RemoteBrowseException e) {
				browseError = e.getMessage();
			}
			browser.disconnect();
		}
	}
	String[][] types = {{"C", "Copy"}, {"M", "Move"}, {"1W", "Mirror"}, {"2W", "Two-way"}};
	String[] sides = {"src", "dst"};
%>
<html>
<head><title>FRP configuration server: job</title></head>
<body>
<h1><%= JobStruct.ADD_MODE.equals(job.getMode()) ? "New job" : "Edit job" %></h1>
<% if (error != null) { %><p><b><%= h(error) %></b></p><% } %>
<form method="post" action="<%= response.encodeURL("EditJob.do") %>">
<table>
<tr><td>Job name:</td><td><input type="text" name="job_name" value="<%= h(name) %>"></td></tr>
<tr><td>Active:</td><td><input type="checkbox" name="job_active" value="Y"<%= "Y".equals(active) ? " checked" : "" %>></td></tr>
<tr><td>Type:</td><td><select name="job_type">
<% for (int i = 0; i < types.length; i++) { %><option value="<%= types[i][0] %>"<%= types[i][0].equals(type) ? " selected" : "" %>><%= types[i][1] %></option>
<% } %></select></td></tr>
<% for (int s = 0; s < sides.length; s++) {
	String side = sides[s];
	boolean src = s == 0;
	String key = src ? srcKey : dstKey;
	String share = src ? job.getSrc_share_key() : job.getDst_share_key();
%>
<tr><td><%= src ? "Source" : "Target" %> server:</td><td><select name="<%= side %>_server_key">
<option value="">(choose)</option>
<% for (int i = 0; i < servers.size(); i++) { String[] server = (String[]) servers.get(i); %><option value="<%= h(server[0]) %>"<%= server[0].equals(key) ? " selected" : "" %>><%= h(server[1]) %></option>
<% } %></select>
<% if (share != null && share.length() > 0) { %> share <%= h(share) %><% } %></td></tr>
<tr><td><%= src ? "Source" : "Target" %> folder:</td><td><input type="text" name="<%= side %>_sourcepath" size="50" value="<%= h(src ? srcPath : dstPath) %>">
<button type="submit" name="browse" value="<%= side %>">Browse</button></td></tr>
<% if (side.equals(browse)) { %>
<tr><td></td><td>
<% if (browseError != null) { %><b><%= h(browseError) %></b><% } else {
	String parent = new File(browseDir).getParent(); %>
Folders in <%= h(browseDir) %>:<br>
<% if (parent != null) { %><button type="submit" name="<%= side %>_dir" value="<%= h(parent) %>">..</button><br><% } %>
<% for (int i = 0; dirs != null && i < dirs.size(); i++) { FileDetails dir = (FileDetails) dirs.get(i); %>
<button type="submit" name="<%= side %>_dir" value="<%= h(dir.getAbsPath()) %>"><%= h(dir.getName()) %></button><br>
<% } } %>
</td></tr>
<% } %>
<tr><td><%= src ? "Source" : "Target" %> server password:</td><td><input type="password" name="<%= side %>_password" value="<%= h(src ? srcPassword : dstPassword) %>"></td></tr>
<% } %>
</table>
<button type="submit" name="action" value="next">Next: schedule</button>
<% if (!JobStruct.ADD_MODE.equals(job.getMode())) { %><button type="submit" name="action" value="Advanced">Advanced</button><% } %>
</form>
<p><a href="<%= response.encodeURL("ScheduledJobs.do") %>">Jobs</a>
| <a href="<%= response.encodeURL("MgmtConsole.do") %>">Menu</a></p>
</body>
</html>
