/**
 * Event callbacks for connect, receive, send and close results, plus PDU delivery.
 */
public interface IWbxClientSocketSink {

	void OnConnect(int nResult);
	
	void OnReceive(int nSize);
	
	void OnSend(int nSize);
	
	void OnClose(int nResult);


	void OnReceive(CATHttpSocketPdu pdu);
}
