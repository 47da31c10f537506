/////////////////////////////////////////////////////////////////////////////
// Small internal http socket
// Used to allow a big send, but uses http mode
/////////////////////////////////////////////////////////////////////////////
public class CWCSHttpSmallPost extends CWbxObject
 	implements IWbxClientSocket, IWbxClientSocketSink,TPMacro
{
	/**
	 * This wraps a CWCSHttpReader. Each Send makes one http post whose connect, send and close
	 * cycle is tracked in m_sostate: 0 idle, 1 data copied, 2 connecting, 3 sending, 4 sent, 5
	 * failed and waiting for a retry.
	 */
	IWbxClientSocketSink m_pSink;				// event sink
	int	m_trc_idx;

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
	public CWCSHttpSmallPost(IWbxClientSocketSink pSink, int dwTag)
	{
		log.trace("CWCSHttpSmallPost::CWCSHttpSmallPost, this=",0);
		m_pSink = pSink;
		m_dwTag = dwTag;

		// This is the packet size reported by IOCtl(1) when no send is pending.
		m_max_size = 16384;		// 16K
		m_send_buffer = null;
		m_send_size = 0;
		m_send_alloc = 0;
		m_state = HTTPSP_STATE_IDLE;		// no socket connected yet
		m_dwSiteId = 0;
		m_pSocket = null;
	}

/////////////////////////////////////////////////////////////////////////////
// interface implementations

	public int Bind(byte[] lpszAddress, short wPortNum, int dwFlags)
	{
		// binding is done in Connect()
		return 0;
	}

	public int Connect(byte[] lpAddress, short wPortNum, int dwFlags)
	{
		log.trace("CWCSHttpSmallPost::Connect, address="+new String(lpAddress)+
			", port="+ Short.toString(wPortNum)+"",1);

		// check and state
		if (m_state != HTTPSP_STATE_IDLE) {
			log.trace("CWCSHttpSmallPost::Connect, invalid state, state="+
				Integer.toString(m_state),0);
			return TP_ERROR_INVALID_PARAMETERS;
		}

		// get pdu socket
		if (m_pSocket == null)
			m_pSocket = new CWCSHttpReader(this);

		if (m_pSocket == null) {
			log.trace("CWCSHttpSmallPost::Connect, create socket failed.",0);
			return TP_ERROR_CONNECTION_FAILURE;
		}

		if(m_byteSSLParam!=null)
			m_pSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_SPA_XML, m_byteSSLParam);

		// A newly created reader already holds one reference from its constructor; this adds
		// another, which is released again if Bind fails.
		m_pSocket.AddRef();
		int nRet=0;
		// bind the reader socket
		nRet = m_pSocket.Bind( lpAddress, wPortNum, dwFlags|WBX_CLISOCK_HTTP_METHOD_POST );

		if (nRet != 0) {
			m_pSocket.ReleaseRef();
			m_pSocket = null;

			return nRet;
		}

		// connect opration
		log.trace("CWCSHttpSmallPost::Connect(), set HTTPSP_STATE_CONNECTING",1);	
		// No network connect happens here; the next Crack reports success to the sink, and the
		// real connect starts only with each Send.
		m_state = HTTPSP_STATE_CONNECTING;		// now we begin to connect
		m_sostate=HTTPSP_SOSTATE_IDLE;		// send operation idle
		m_dwLastTick=SystemUtil.GetTickCount();
		return 0;
	}

	public int Send(byte[] lpBuffer, int offset, int nBufLen, int dwFlags)
	{
		// if socket is not usable, return
		if (m_state != HTTPSP_STATE_CONNECTED) {
			log.trace("CWCSHttpSmallPost::Send, invalid state, state="+
				Integer.toString(m_state),0);
			return -1;
		}

		// if previous send not done, return
		if (m_sostate != HTTPSP_SOSTATE_IDLE) {
			log.trace("SmallPost:: SP_SoSTATE not equal Idle, nBufLen="+nBufLen,0);
			// Returning 0 means nothing was accepted while a previous post is still in progress;
			// the caller should retry after OnSend.
			return 0;
		}

		// allocate new small buffer
		if (m_send_alloc < nBufLen) { // just expand
			// The buffer only grows; a smaller send reuses it, and m_send_size marks the valid
			// length.
			m_send_buffer = new byte[nBufLen];
			if (m_send_buffer == null)
				return TP_ERROR_LOW_MEMORY;
			m_send_alloc = nBufLen;
		}
		// copy send data
		System.arraycopy(lpBuffer,offset,m_send_buffer,0,nBufLen);

		// check and hook send parameter
		m_send_size = nBufLen;

		// mark current state: sending
		m_sostate = HTTPSP_SOSTATE_PREPARING;

		// submit new internal socket for data send
		// while keeping records
		TryConnect();

		return nBufLen;
	}

	public int Receive(byte[] lpBuffer, int offset, int nBufLen, int dwFlags)
	{
		return m_pSocket.Receive(lpBuffer, offset, nBufLen, dwFlags);
	}

	public int IOCtl(int dwIOCode, int dwIOValue)
	{
		switch (dwIOCode) {
		case WBX_CLISOCK_IOCTL_WRITE :	// packet size
			if ( m_state != HTTPSP_STATE_CONNECTED)
				return 0;

			// if the current small sending has not completed, return 0
			// the packet size is total size, for we have no way to determine the boudary
			return (m_sostate != HTTPSP_SOSTATE_IDLE) ? 0 : m_max_size;

		case WBX_CLISOCK_IOCTL_SET_CONF_ID:
			m_dwConfId = dwIOValue;
			break;

		case WBX_CLISOCK_IOCTL_SET_SESSION_ID:
			m_dwSessId = dwIOValue;
			break;

		case WBX_CLISOCK_IOCTL_SET_SITE_ID:
			m_dwSiteId = dwIOValue;
			break;

		default:
			if (m_pSocket != null)
				return m_pSocket.IOCtl(dwIOCode, dwIOValue);
		}

		// Codes handled here, and codes left unhandled when there is no reader, return 1.
		return 1;
	}
	public int IOCtl(int dwCommand, byte[] lpBuffer)
	{
		if(lpBuffer==null)
			return TP_ERROR_INVALID_PARAMETERS;
		switch(dwCommand){
		    case WBX_CLISOCK_IOCTL_SET_SPA_XML:
		    	m_byteSSLParam = lpBuffer;
		    	log.trace("CWCSHttpSmallSmallPost.IOCtl(), SPA xml is configed, the spa parameter length is "+m_byteSSLParam.length,0);
		    	break;
		}
		return 0;
	}
	public int Close(int dwFlags)
	{
		if (m_pSocket != null) {
			// log
			log.trace("WCSCreateHttpSmallPost::Close(), state=" + ( m_state ), 0);
			// ok, now close it
			m_pSocket.Close( dwFlags );
			// keep the socket when force closed (4) from OnClose()
			if (dwFlags != 4) {
				m_pSocket.ReleaseRef();
				m_pSocket = null;
			}
		}
		m_state = HTTPSP_STATE_IDLE;		// not connected
		return 0;
	}

	public void TryConnect()
	{
		m_dwLastTick=SystemUtil.GetTickCount();

		// set content-length
		m_pSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_HTTP_REQUEST_WRITE_LENGTH, m_send_size);

		// Build url
		String strUrl = "/__post__?control=0"+
								"&meeting_id=" +( Integer.toString(m_dwConfId))+
								"&site_id=" +( Integer.toString(m_dwSiteId))+
								"&user_id=" +(Integer.toString(m_dwSessId))+
								"&Random=" +Integer.toString(CTpConnection.g_dwRandomSequence)+
								"&tag=" +(Integer.toString(m_dwTag))+
								"&bigpost=1";


		log.trace("HTTPSmallPost:: url "+strUrl,0);

		// The shared sequence number is increased for every post, so each url differs.
		CTpConnection.g_dwRandomSequence++;
		byte[] cstrAdress=CByteStream.toBytes(strUrl);
		
		// do connect
		m_sostate = HTTPSP_SOSTATE_CONNECTING;
		int nRet = m_pSocket.Connect(cstrAdress,(short) 0, 0);
		cstrAdress=null;
		strUrl=null;
		log.trace("CWCSHttpSmallPost::: !!!!!!!!!!!!!!TryConnect() ret="+nRet,1);

		if (nRet != 0)
			m_sostate = HTTPSP_SOSTATE_RETRY;	// error, retried from Crack()
	}
	public void Crack()
	{
		if (m_state == HTTPSP_STATE_IDLE) {
			return;
		} else if (m_state == HTTPSP_STATE_CONNECTING) {
			// current tcp object is not avaliable,here the crack method is to confirm Engine that socket connect successfully.
			m_state = HTTPSP_STATE_CONNECTED;
			m_pSink.OnConnect(0);
			return;
		} else {// now, it is connected status
			if (m_sostate == HTTPSP_SOSTATE_IDLE) {
				return;
			}
			if (m_sostate == HTTPSP_SOSTATE_RETRY) {
				// The link stays connected (state 2) while the post is retried.
				TryConnect();
				return;
			}

			// Here, a send is in progress.
			if (m_pSocket != null)
				m_pSocket.Crack();
		}
	}

/////////////////////////////////////////////////////////////////////////////
// Socket event sink callbacks - default is to tell parent

	public void OnConnect(int dwErrorCode)
	{
		if (dwErrorCode != 0) {
			// A failed connect is not reported to the sink; the post is retried on the next Crack.
			m_sostate = HTTPSP_SOSTATE_RETRY;
			return;
		}
		// log
		log.trace("HttpSmallPost:::: OnConnect(), Call OnSend()to send data",1);

		m_send_offset = 0;
		m_sostate = HTTPSP_SOSTATE_SENDING;
		// Calling OnSend directly starts sending the stored data without waiting for a send event.
		OnSend(0);	// a trick
	}

	public void OnClose(int dwErrorCode)
	{
		// log
		log.trace("SmallpostHttp: After send one packet, closed",1);

		m_sostate = HTTPSP_SOSTATE_IDLE;

		if (dwErrorCode == 0) {
			// notify the client
			m_pSink.OnSend(0);
		} else {
			// close the socket
			Close( 4 );
			// notify the client
			m_pSink.OnClose( dwErrorCode );
		}
	}

	public void OnReceive(int wBytesReceived)
	{
		// pass to the sink
		m_pSink.OnReceive(wBytesReceived);
	}

	public void OnReceive(CATHttpSocketPdu pPdu)
	{
		// pass to the sink
		m_pSink.OnReceive(pPdu);
	}

	public void OnSend(int wPacketSent)
	{
		if (m_sostate == HTTPSP_SOSTATE_SENDING) {
			// send something
			int dwCurSend = 0;
			// What is left of the buffer is handed over; a short send is continued on the next
			// OnSend.
			dwCurSend = m_pSocket.Send(m_send_buffer, m_send_offset, m_send_size - m_send_offset, 0);
			if (dwCurSend < 0) { // error
				// we close the socket now
				Close( 0 );
				m_sostate = HTTPSP_SOSTATE_IDLE;
				// and notify the caller
				m_pSink.OnClose( 1 );	// this is a simplified fake
				return;
			}

			// total and offset
			log.trace("HTTPSmallPost::::OnSend() Sent bytes="+Integer.toString(dwCurSend),1);
			m_send_offset += dwCurSend;
			// The post is sent (state 4) once the offset has reached the end of the data.
			if (m_send_offset >= m_send_size) {
				m_sostate = HTTPSP_SOSTATE_RECEIVING;
			} 
		}
	}

/////////////////////////////////////////////////////////////////////////////
// Attributes

	IWbxClientSocket m_pSocket;		// the internal reader socket

	// state
	int m_state;					// state machine
	int m_sostate;					// send operation state machine
	long m_dwLastTick;				// for time

	// about data intenaly stored
	byte[] m_send_buffer;
	int m_send_alloc;
	int m_send_size;
	int m_send_offset;
	int m_max_size;	// the largest packet we accept

	// parameters required for this internal usage
	int m_dwTag;
	// parameters required for url
	int m_dwConfId;
	int m_dwSessId;
	int m_dwSiteId;
	private byte[] m_byteSSLParam=null;
}
