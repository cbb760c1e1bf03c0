<%-- Answer to a node's StatusSender (ServerStatus.do, job status kept in JobStatus) --%>OK
