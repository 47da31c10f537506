/**
 * Forwards connect, receive-readiness, send and close callbacks to a CWCSTpSocket tagged
 * TPSOCK_SINKMODE_FROM_TCP, apart from the HTTP path's tag, ignores parsed PDUs, and keeps a state
 * starting at TPSOCK_SOSTATE_IDLE.
 */
public class CTcpSink implements IWbxClientSocketSink, TPMacro {
	public CWCSTpSocket m_pSink;

	public int m_state;

	public CTcpSink(CWCSTpSocket sink) {
		m_pSink = sink;
		m_state = TPSOCK_SOSTATE_IDLE;
	}

	public void OnConnect(int nErrorCode) {
		m_pSink.OnConnect(TPSOCK_SINKMODE_FROM_TCP, nErrorCode);
	}

	public void OnReceive(int nErrorCode) {
		m_pSink.OnReceive(TPSOCK_SINKMODE_FROM_TCP, nErrorCode);
	}
	
	//CATHTTpSocketPdu is of no use over here..
	public void OnReceive(CATHttpSocketPdu pdu){
	}

	public void OnSend(int nErrorCode) {
		m_pSink.OnSend(TPSOCK_SINKMODE_FROM_TCP, nErrorCode);
	}

	public void OnClose(int nErrorCode) {
		m_pSink.OnClose(TPSOCK_SINKMODE_FROM_TCP, nErrorCode);
	}

	public int GetState() {
		return m_state;
	}

	public void SetState(int nState) {
		m_state = nState;
	}
}
