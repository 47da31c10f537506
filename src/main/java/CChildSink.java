/**
 * Forwards connect, send, close and parsed-PDU events for one channel to a CWCSHttpSocket, tagged
 * with the m_mode given at construction, and keeps a state number and connect time for the owner.
 */
public class CChildSink implements IWbxClientSocketSink, TPMacro {
	public CWCSHttpSocket m_pSink;

	public int m_mode;

	public int m_state;

	public long m_dwConnectTick;

	public CChildSink(CWCSHttpSocket sink, int mode) {
		m_pSink = sink;
		m_mode = mode;
		m_state = 0;
	}

	public void OnConnect(int nErrorCode) {
		m_pSink.OnConnect(m_mode, nErrorCode);
	}

	/**
	 * Byte-level receive events are dropped, so received data reaches the owner only as PDUs.
	 */
	public void OnReceive(int nErrorCode) {
	}
	
	public void OnReceive(CATHttpSocketPdu pdu) {
		m_pSink.OnReceive(m_mode, pdu);
	}

	public void OnSend(int nErrorCode) {
		m_pSink.OnSend(m_mode, nErrorCode);
	}

	public void OnClose(int nErrorCode) {
		m_pSink.OnClose(m_mode, nErrorCode);
	}
	public int GetState() {
		return m_state;
	}

	public void SetState(int nState) {
		m_state = nState;
	}

	public void SetConnectTick() {
		m_dwConnectTick = SystemUtil.GetTickCount();
	}

	public long GetConnectTick() {
		return m_dwConnectTick;
	}
}
