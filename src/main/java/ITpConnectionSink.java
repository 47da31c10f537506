/**
 * Callbacks a transport connection uses to report connect results, disconnects, incoming data,
 * status and overflow, and to pull outgoing packets.
 */
public interface ITpConnectionSink
{
	int  jtpConnectConfirm(int result,byte[] data,int nOffset,int nLength);


	int  jtpDisconnectIndication(int reason);


	int  jtpDataIndication(int packet_id,CTpPdu packet);


	int jtpStatusIndication(int status,int param);


	CTpPdu on_get_next_out_packet();

	int OnCloseIndication();

	int OnTpBufferOverFlow(int size);


}
