/////////////////////////////////////////////////////////////////////////////
// Http download socket
// One long GET through a CWCSHttpReader carries the server's data pdus
/////////////////////////////////////////////////////////////////////////////
public class CWCSHttpBigGet extends CWbxObject
	implements IWbxClientSocket, IWbxClientSocketSink, TPMacro
{
	IWbxClientSocketSink m_pSink;			// event sink
	public CWCSHttpSocket m_pHSocket;

	public void AddRef()
	{
		super.AddRef();
	}
	public boolean ReleaseRef()
	{
		return super.ReleaseRef();
	}
	public void SetHttpAddress(byte[] bHttptAdress)
	{
	}
	public boolean IsOverFlow()
	{
		return false;
	}
	// Created by client
	public CWCSHttpBigGet(IWbxClientSocketSink pSink, int dwTag)
	{
		log.trace("CWCSHttpBigGet::CWCSHttpBigGet, tag="+dwTag,0);
		m_pSink = pSink;
		m_dwTag = dwTag;
		m_pHSocket = null;
		m_pSocket = null;
		m_state = HTTPBG_STATE_IDLE;		// no GET yet
	}

	public int Bind(byte[] lpszAddress, short wPortNum, int dwFlags)
	{
		// binding is done in Connect()
		return 0;
	}

	public int Connect(byte[] lpAddress, short wPortNum, int dwFlags)
	{
		// Only one GET at a time. Connect is refused while connecting or connected.
		if (m_state != HTTPBG_STATE_IDLE) {
			log.trace("CWCSHttpBigGet::Connect, invalid state, state="+m_state,0);
			return TP_ERROR_INVALID_PARAMETERS;
		}

		// a hard close dropped the reader, whose thread cannot restart: make a new one
		if (m_pSocket == null) {
			CWCSHttpReader pReader = new CWCSHttpReader(this);
			// The reader shares the parent's m_pHSocket, which must be set before Connect.
			pReader.m_pHSocket = m_pHSocket;
			m_pSocket = pReader;
			m_pSocket.AddRef();
			// SPA XML stored earlier is replayed here, since IOCtl forwards it only to a reader
			// that already exists.
			if (m_byteSSLParam != null)
				m_pSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_SPA_XML, m_byteSSLParam);
			// without the POST bit, so that it does a GET
			int nRet = m_pSocket.Bind(lpAddress, wPortNum, dwFlags & ~WBX_CLISOCK_HTTP_METHOD_POST);
			if (nRet != 0) {
				m_pSocket.ReleaseRef();
				m_pSocket = null;
				return nRet;
			}
		}

		// The ids come from IOCtl and are 0 if never set. seq is the sequence the server resumes
		// from.
		String strUrl = "/__get__?meeting_id=" + Integer.toString(m_dwConfId) +
								"&site_id=" + Integer.toString(m_dwSiteId) +
								"&user_id=" + Integer.toString(m_dwSessId) +
								"&Random=" + Integer.toString(CTpConnection.g_dwRandomSequence) +
								"&tag=" + Integer.toString(m_dwTag) +
								"&seq=" + Integer.toString(m_dwSequence);
		log.trace("HTTPBigGet:: url "+strUrl,0);
		// Bumped after each URL, so every GET carries a different Random value.
		CTpConnection.g_dwRandomSequence++;

		// Set before the call and rolled back on failure, so a failed Connect leaves the object
		// idle and retryable.
		m_state = HTTPBG_STATE_CONNECTING;
		int nRet = m_pSocket.Connect(CByteStream.toBytes(strUrl), (short)0, 0);
		if (nRet != 0)
			m_state = HTTPBG_STATE_IDLE;
		return nRet;
	}

	public int Send(byte[] lpBuffer, int offset, int nBufLen, int dwFlags)
	{
		// nothing is sent on the download leg
		return 0;
	}

	public int Receive(byte[] lpBuffer, int offset, int nBufLen, int dwFlags)
	{
		// data comes as whole pdus through OnReceive(pdu)
		return 0;
	}

	public int IOCtl(int dwIOCode, int dwIOValue)
	{
		switch (dwIOCode) {
		case WBX_CLISOCK_IOCTL_SET_HTTP_BIG_GET_SEQUENCE:		// the sequence the server resumes sending from
			m_dwSequence = dwIOValue;
			break;
		case WBX_CLISOCK_IOCTL_SET_CONF_ID:
			m_dwConfId = dwIOValue;
			break;
		case WBX_CLISOCK_IOCTL_SET_SESSION_ID:
			m_dwSessId = dwIOValue;
			break;
		case WBX_CLISOCK_IOCTL_SET_SITE_ID:
			m_dwSiteId = dwIOValue;
			break;
		}
		return 0;
	}

	public int IOCtl(int dwCommand, byte[] lpBuffer)
	{
		// Null is refused before anything is stored.
		if (lpBuffer == null)
			return TP_ERROR_INVALID_PARAMETERS;
		if (dwCommand == WBX_CLISOCK_IOCTL_SET_SPA_XML) {
			m_byteSSLParam = lpBuffer;
			if (m_pSocket != null)
				m_pSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_SPA_XML, lpBuffer);
		}
		return 0;
	}

	public int Close(int dwFlags)
	{
		log.trace("CWCSHttpBigGet::Close(), flags="+dwFlags+", state="+m_state,0);
		// graceful: the GET runs on, and its close notification finishes the close
		if ((dwFlags & WBX_CLISOCK_CLOSE_GRACEFUL) != 0)
			return 1;
		if (m_pSocket != null) {
			m_pSocket.Close(dwFlags);
			// keep the reader when force closed (4)
			if (dwFlags != 4) {
				m_pSocket.ReleaseRef();
				m_pSocket = null;
			}
		}
		m_state = HTTPBG_STATE_IDLE;
		return 0;
	}

	public void Crack()
	{
		if (m_pSocket != null)
			m_pSocket.Crack();
	}

/////////////////////////////////////////////////////////////////////////////
// Socket event sink callbacks - passed on to the parent

	public void OnConnect(int dwErrorCode)
	{
		// A failed connect returns to idle, so Connect can be tried again.
		m_state = (dwErrorCode == 0) ? HTTPBG_STATE_CONNECTED : HTTPBG_STATE_IDLE;
		m_pSink.OnConnect(dwErrorCode);
	}

	public void OnClose(int dwErrorCode)
	{
		m_state = HTTPBG_STATE_IDLE;
		m_pSink.OnClose(dwErrorCode);
	}

	public void OnReceive(int wBytesReceived)
	{
		m_pSink.OnReceive(wBytesReceived);
	}

	public void OnReceive(CATHttpSocketPdu pPdu)
	{
		m_pSink.OnReceive(pPdu);
	}

	public void OnSend(int wPacketSent)
	{
		m_pSink.OnSend(wPacketSent);
	}

	IWbxClientSocket m_pSocket;		// the internal reader socket
	int m_state;					// 0 idle, 1 connecting, 2 connected
	int m_dwTag;
	int m_dwSequence;
	int m_dwConfId;
	int m_dwSessId;
	int m_dwSiteId;
	private byte[] m_byteSSLParam=null;
}
