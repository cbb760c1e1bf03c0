<%-- Answer to a node's LogSender (PUT to AddLog.do, rows written into logs/db/frp_server.db); an error status when they were not stored --%><%@ page import="java.util.Map" %><%
	Map param = (Map) session.getAttribute("param");
	if (param != null && param.get("error") != null) {
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, (String) param.get("error"));
		return;
	}
%>OK