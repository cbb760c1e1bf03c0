<%@ page import="java.util.Map, java.util.Properties, net.almevan.frp.config.web.User, net.almevan.frp.config.model.ComputerMaster, org.apache.log4j.helpers.OptionConverter" %><%!
	private static String h(Object o) {
		return o == null ? "" : o.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}

	/**
	 * Field, node setting (s2s.properties), the node's default when its file leaves the setting
	 * out (FRPGlobals), label; a default of "true" or "false" makes a check box.
	 */
	private static final String[][] FIELDS = {
		{"logFileKeepDays", "s2s.log.days", "7", "Job logs kept (days)"},
		{"logFileSize", "s2s.log.size", "300KB", "Job log size (bytes)"},
		{"encryptionType", "s2s.crypto", "Blowfish", "Encryption"},
		{"minDSyncThreshold", "s2s.dsync.threshold", "10000000", "Delta sync from file size (bytes)"},
		{"maxDSyncThreshold", "s2s.dsync.max", "10000000000", "Delta sync up to file size (bytes)"},
		{"hostExcludes", "s2s.tcp.exclude_ips", "", "Addresses not used (comma separated)"},
		{"symLinkReplication", "s2s.symlink", "true", "Replicate symbolic links"},
		{"aclReplication", "s2s.acl", "true", "Replicate ACLs"},
		{"twoWayTimeSync", "s2s.2way.enforce_sys_time_sync", "true", "Two-way jobs need synchronized clocks"},
		{"timeSyncDiff", "s2s.2way.max_sys_time_diff", "30000", "Largest clock difference (ms)"},
		{"tcpCopnnectionTimeout", "s2s.tcp.connect_timeout", "5", "TCP connect timeout (s)"},
		{"tcpResponseTimeout", "s2s.tcp.response_timeout", "15", "TCP response timeout (s)"},
		{"tcpSessionInactivityTimeout", "s2s.tcp.session_inactivity_timeout", "300", "TCP session inactivity timeout (s)"},
		{"tcpKeepALiveInterval", "s2s.tcp.keep_alive_interval", "60", "TCP keep-alive interval (s)"},
		{"tcpBufferSize", "s2s.buffer.size", "0", "TCP buffer size (bytes, 0: system default)"},
		{"realTimeReplication", "s2s.realtime", "false", "Real-time replication"},
		{"realTimeAclTrigger", "s2s.realtime.acl", "false", "ACL changes trigger real-time replication"},
		{"maxJobInterval", "s2s.realtime.max_job_interval", "60", "Real-time: longest interval between runs (min)"},
		{"directoryScanInterval", "s2s.realtime.dir_walk_interval", "1440", "Real-time: folder scan interval (min)"},
		{"realTimeBufSize", "s2s.realtime.events_buffer_size", "100", "Real-time: events buffer"},
		{"networkDriveBufSize", "s2s.realtime.network_drives_events_buffer_size", "64", "Real-time: network drive events buffer"},
		{"realtimeEventsThreshold", "s2s.realtime.events_threshold", "0", "Real-time: events threshold"},
		{"maxEventsPerRepl", "s2s.realtime.max_events_per_replication", "10000", "Real-time: most events per run"},
		{"silentBeforeTrigger", "s2s.realtime.silent_before_trigger", "1000", "Real-time: quiet time before a run (ms)"},
		{"maxTriggerDelay", "s2s.realtime.max_trigger_delay", "15000", "Real-time: longest delay of a run (ms)"},
	};
%><%
	if (!User.ROLE_ADMIN.equals(session.getAttribute("role"))) {
		response.sendRedirect(response.encodeRedirectURL("Login.jsp"));
		return;
	}
	// After AdvancedServerProperties.do (reached from ServerProperties): the node's settings as
	// GetConfigParameters returned them, or the error of the call; after a refused save, the
	// fields typed are in "param" too
	Map param = (Map) session.getAttribute("param");
	if (param == null) param = new java.util.HashMap();
	Object error = session.getAttribute("errorMsg");
	session.removeAttribute("errorMsg");
	Properties properties = (Properties) param.get("config_properties");
	boolean typed = error != null && "save".equalsIgnoreCase(request.getParameter("action"));
%>
<html>
<head><title>FRP configuration server: advanced server properties</title></head>
<body>
<h1>Advanced properties of <%= param.get("server") == null ? "" : h(((ComputerMaster) param.get("server")).getHostName()) %></h1>
<% if (error != null) { %><p><b><%= h(error) %></b></p><% } %>
<% if (properties != null) { %>
<form method="post" action="<%= response.encodeURL("AdvancedServerProperties.do") %>">
<table>
<% for (int i = 0; i < FIELDS.length; i++) {
	String name = FIELDS[i][0];
	String value = properties.getProperty(FIELDS[i][1], FIELDS[i][2]);
	boolean checkBox = "true".equals(FIELDS[i][2]) || "false".equals(FIELDS[i][2]);
	// the node reads its job log size as log4j does, e.g. "300KB"; the page shows it in bytes
	if ("logFileSize".equals(name)) value = String.valueOf(OptionConverter.toFileSize(value, 307200));
	if (typed) value = checkBox ? String.valueOf(param.get(name) != null) : (String) param.get(name);
%>
<tr><td><%= FIELDS[i][3] %>:</td><td>
<% if (checkBox) { %><input type="checkbox" name="<%= name %>" value="true"<%= "true".equalsIgnoreCase(value) ? " checked" : "" %>>
<% } else { %><input type="text" name="<%= name %>" value="<%= h(value) %>"><% } %>
</td></tr>
<% } %>
<%
	String level = typed ? (String) param.get("debugLevel") : (String) param.get("LOG_PRIORITY");
	String[] levels = {"DEBUG", "INFO", "WARN", "ERROR"};
%>
<tr><td>Node log level:</td><td><select name="debugLevel">
<% for (int i = 0; i < levels.length; i++) { %><option<%= levels[i].equalsIgnoreCase(level) ? " selected" : "" %>><%= levels[i] %></option><% } %>
</select></td></tr>
<tr><td>Node log file size (MB):</td><td><input type="text" name="logMaxSize" value="<%= h(typed ? param.get("logMaxSize") : param.get("MAX_LOG_SIZE")) %>"></td></tr>
</table>
<input type="submit" name="action" value="Save">
</form>
<% } %>
<p><a href="<%= response.encodeURL("ServerProperties.do?action=ok&computer_id=" + java.net.URLEncoder.encode(String.valueOf(param.get("server_id")), "UTF-8")) %>">Server properties</a>
| <a href="<%= response.encodeURL("ServerOverview.do") %>">Servers</a></p>
</body>
</html>
