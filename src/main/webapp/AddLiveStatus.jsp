<%-- Answer to a node's LiveStatusSender (PUT to AddLiveStatus.do, entries kept in LiveStatusFactory) --%>OK
