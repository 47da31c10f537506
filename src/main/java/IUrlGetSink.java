/**
 * Callback that receives incoming byte ranges and close reasons.
 */
public interface IUrlGetSink {

	void OnReceive(byte []buf,int nOffset,int nLen);


	void OnClose(int dwReason);
}
