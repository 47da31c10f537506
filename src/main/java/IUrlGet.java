/**
 * Socket-style interface with bind, connect, send, receive and close calls, plus matching event
 * callbacks, one of which is a receive overload taking an HTTP socket PDU.
 */
public interface IUrlGet {
	int Bind(byte []pbyAddr, short nPort,int protype);


	int Connect(byte []pbyAddr, short nPort,int flag);


	int Send(byte [] pBuf,int nOffset,int nLen,int flag);


	int Receive(byte [] pBuf,int nOffset,int nLen,int flag);


	int  IOCtl(int dwcmd,int dwflag);


	int Close(int flag);


	void Crack();


	void OnConnect(int nStatusCode);



	void OnReceive(int nSize);



	void OnSend(int nSize);



	void OnClose(int dwResult);

	void Cleanup();


	void OnReceive(CATHttpSocketPdu pdu);
}
