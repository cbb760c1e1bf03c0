<%-- Answer to a node's LogSender (PUT to AddLog.do, rows written into logs/db/frp_server.db) --%>OK
