/////////////////////////////////////////////////////////////////////////////////////
//
// Http data connection socket
// This class is used for control data connection in http mode
//
/////////////////////////////////////////////////////////////////////////////////////
public class CWCSHttpReader extends CWbxObject
	implements IWbxClientSocket, IWbxClientSocketSink,TPMacro
{
	IWbxClientSocketSink	 	m_pSink;				// event sink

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
	public CWCSHttpReader(IWbxClientSocketSink pSink)
	{
		m_pHSocket = null;
		log.trace("CWCSHttpReader::::Created one CWCSHttpReader object",0);
		m_pSink = pSink;
		// create an internal buffer
		m_recv_buffer = new byte[120000];
		m_recv_alloc = 120000;
		m_recv_used = 0;
		m_total_send_len = 0;
		m_send_offset = 0;
		// and pdu object
		m_recv_pdu = null;
		m_total_recv_len = 0;
		m_recv_offset = 0;

		// create the socket object, which is the http socket
		m_pSocket = new JHttpSocket(this);
		if (m_pSocket != null)
			m_pSocket.AddRef();

		// initialize internal states (0: disconnected)
		m_state = HTTPRD_STATE_IDLE;
		m_wReentrance = 0;
	}

	public int Bind(byte[] lpszAddress, short wPortNum, int dwFlags)
	{
		if ( m_pSocket == null )
			m_pSocket = new JHttpSocket( this );
		if (m_pSocket == null )
			return 7;	// cannot create the socket
		((JHttpSocket)m_pSocket).m_pHSocket= 	m_pHSocket;
		log.trace("CWCSHttpReader:::: in Bind() to bind ip address and port",0);
		m_bind_flags = dwFlags;
		return m_pSocket.Bind( lpszAddress, wPortNum, dwFlags );
	}

	public int Connect(byte[] lpAddress, short wPortNum, int dwFlags)
	{	
		log.trace("CWCSHttpReader::Connect, lpszAddress="+new String(lpAddress),1);
		// Connect is refused unless the reader is disconnected (state 0), so a second Connect
		// without Close or Cleanup returns 7.
		if (m_pSocket == null || m_state != HTTPRD_STATE_IDLE)
			return 7;

		// record the time out tick
		m_dwConnectTick = SystemUtil.GetTickCount();
		// this is internal socket, non-blocking
		m_connect_flags = (m_bind_flags | dwFlags);
		m_state = HTTPRD_STATE_CONNECTING;
		// pass the SPA parameter on
		if(m_byteSPAParam!=null)
			m_pSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_SPA_XML, m_byteSPAParam);
		// try connect
		int nRet;
		nRet = m_pSocket.Connect( lpAddress, wPortNum, WBX_CLISOCK_NO_CACHE | dwFlags);
		log.trace("CWCSHttpReader::: In Connect() come back #" + Integer.toString(nRet),1);
		if (nRet != 0)
			return nRet;

		return nRet;
	}

	public int Send(byte[] lpBuffer, int offset, int nBufLen, int dwFlags)
	{
		// Ok, we are sending data
		if (m_pSocket == null) {
			log.trace("CWCSHttpReader::Send, invalid socket",0);
			return -1;
		}

		log.trace("HttpReader::Send(), Sending data to socket, len="+nBufLen,1);
		
		int nRet=m_pSocket.Send( lpBuffer, offset, nBufLen, dwFlags );
		
		log.trace("CWCSHttpReader:::: Send()  #byte=" +Integer.toString(nRet), 1);
		return nRet;
	}

	public int Receive(byte[] lpBuffer, int offset, int nBufLen, int dwFlags)
	{
		// Data is delivered only as whole pdus through the sink's OnReceive(pdu); this byte-level
		// read always fails.
		return -1;	// should not be called
	}

	public int IOCtl(int dwIOCode, int dwIOValue)
	{
		if ( m_pSocket == null )
			return 0;

		switch ( dwIOCode )	// pre-processing IO control
		{
			case WBX_CLISOCK_IOCTL_SET_HTTP_REQUEST_WRITE_LENGTH:
				// The send length is recorded only while disconnected; the value is still passed
				// on to the inner socket in every state.
				if ( m_state == HTTPRD_STATE_IDLE )
					m_total_send_len = dwIOValue;
				break;
		}

		// let the http socket to do it
		return m_pSocket.IOCtl( dwIOCode, dwIOValue );
	}
	public int IOCtl(int dwCommand, byte[] lpBuffer)
	{
		// A null buffer returns 9 for any command; unknown commands with a buffer are accepted
		// silently and return 0.
		if(lpBuffer==null)
			return TP_ERROR_INVALID_PARAMETERS;
		switch(dwCommand){
		    case WBX_CLISOCK_IOCTL_SET_SPA_XML:
		    	m_byteSPAParam = lpBuffer;
		    	break;
		}
		return 0;
	}

	public int Close(int dwFlags)
	{
		log.trace("CWCSHttpReader::Close() called",0);
		// close the http socket and clean up the socket state
		if ( m_pSocket != null )
			m_pSocket.Close( dwFlags );

		Cleanup();
		return 0;
	}

	/**
	 * Must be called periodically; it is the only place the 30000 ms connect timeout is checked.
	 */
	public void Crack()
	{
		// if the socket status in connection,
		// crack and check if time out
		if ( m_state == HTTPRD_STATE_CONNECTING &&
			SystemUtil.GetTickCount() - m_dwConnectTick > 30000L )
		{
			// timed out for connection
			Cleanup();
			m_pSocket.Close( 4 );
			m_pSink.OnConnect( 3 );
			return;
		}
		// let the http socket to do it
		if (m_pSocket != null) {
			m_pSocket.Crack();
		}
	}

/////////////////////////////////////////////////////////////////////////////
// Socket event sink callbacks

	public void OnConnect(int dwErrorCode)
	{
		log.trace("CWCSHttpReader::  OnConnect(), errcode =" +Integer.toString(dwErrorCode),1);
		if (dwErrorCode == 0)
			m_state = HTTPRD_STATE_CONNECTED;
		else
			Cleanup();

		m_pSink.OnConnect( dwErrorCode );
	}

	public void OnClose(int dwErrorCode)
	{
		// in fact, the server can close it any time it wants
		int dwCloseReason;

		// A close counts as normal (0) only when receiving had started and the received byte count
		// reached the limit taken from IOCtl(3); anything else reports 1.
		if ( m_state == HTTPRD_STATE_RECEIVING && m_recv_offset >= m_total_recv_len )
			dwCloseReason = 0;
		else
			dwCloseReason = 1;

		// The state is reset before logging, so the log always shows state 0 here.
		Cleanup();

		log.trace("CWCSHttpReader::OnClose(), err="+( dwCloseReason )+
			", state="+(m_state)+
			", recv="+(m_recv_offset)+
			", max="+(m_total_recv_len),1);

		// eh... even Close() is called, we should notify
		m_pSink.OnClose( dwCloseReason );
	}

	public void OnReceive(int wBytesReceived)
	{
		// no re-entrance
		if ( m_wReentrance >  0)
			return;

	    m_wReentrance ++;
		// Keeps this object alive while sink callbacks run, since one of them may release the last
		// outside reference.
		AddRef();

		int dwRead;
		// 2: waiting for the connect response, 3: receiving
		while ( m_state >= HTTPRD_STATE_CONNECTED )
		{
			if ( m_state == HTTPRD_STATE_CONNECTED )
			{
				log.trace("CWCSHttpReader::::: Change state to STATE_RECEIVING",1);
				m_state = HTTPRD_STATE_RECEIVING;
				// fix the upper bound for server response size
				m_total_recv_len = m_pSocket.IOCtl( WBX_CLISOCK_IOCTL_GET_HTTP_REQUEST_READ_LENGTH, m_total_recv_len );
			}

			// following is the state machine
			// read directly into buffer
			dwRead = m_pSocket.IOCtl( WBX_CLISOCK_IOCTL_READ, 0 );
			if (  dwRead == 0 )
			{
				log.trace("CWCSHttpReader::OnReceive, ioctl read back 0",1);
				break;
			}

			// request buffer from internal buffer
			// check and set buffer size
			if (  m_recv_used + dwRead > m_recv_alloc )
			{
				// The buffer grows only to the exact size needed. For example, 119000 bytes used
				// plus 5000 to read gives a 124000-byte buffer.
				byte[]new_buf = new byte[m_recv_used + dwRead];
				if ( m_recv_buffer != null && m_recv_used > 0)
					System.arraycopy( m_recv_buffer, 0, new_buf, 0, m_recv_used );
				m_recv_buffer = new_buf;
				if(m_recv_buffer==null)
					break;
				m_recv_alloc = m_recv_used + dwRead;
			}

			// read it
			int wRet = m_pSocket.Receive(m_recv_buffer, m_recv_used, dwRead, 0 );
			if ( wRet < 0 )
			{
				// log
				log.trace("CWCSHttpReader::: OnReceive() ERROR In Receiveing data",0);
				// close when error
				m_pSocket.Close( 0 );
				Cleanup();
				// The counter and reference are released before the sink is notified, because the
				// sink may close or drop this object.
				m_wReentrance--;
				ReleaseRef();
				m_pSink.OnClose( 1 );
				return;
			}

			// add the total received length
			m_recv_offset += wRet;

			m_recv_used += wRet;

			// = = = = = = = = = get full data, do pdu constructor = = = = = = = = =

			while ( m_state == HTTPRD_STATE_RECEIVING )
			{
				// construct the pdu if received data is enough
				if ( m_recv_pdu == null )
				{
					// Assumes at least two bytes are buffered; this holds because the loop only
					// continues after a read of one or more bytes.
					byte firstBytes[] = new byte[2];
					System.arraycopy(m_recv_buffer,0,firstBytes,0,2);
					String strFirst = new String(firstBytes);
					// check if the first 2 bytes are the "OK" of a small post response
					if (  m_recv_used == 2 && strFirst.equalsIgnoreCase("OK") )
					{
						log.trace("CWCSHttpReader::: Received first two bytes in post, Break out",1);
						break;
					}

					// construct the pdu
					if (  m_recv_used < CATHttpSocketPdu.GetBaseHeaderLength() )
						break;

					m_recv_pdu = CATHttpSocketPdu.FromHeader( m_recv_buffer );
					if (  m_recv_pdu == null )
					{
						log.trace("CWCSHttpReader::OnReceive, invalid pdu type.",0);

						m_pSocket.Close( 4 );
						Cleanup();
						m_pSink.OnClose( 1 );
						// Cleanup sets the state to 0, so this break also ends the outer loop.
						break;
					}
					log.trace("CWSCHttpReader:::: FromHeader OK",1);
					m_bVerified = false;
				}

				// after we construct the pdu header, we verify it first, then serialize it
				if ( !m_bVerified )
				{
					if ( m_recv_used < m_recv_pdu.GetSerialLength() )
						break;

					if ( !m_recv_pdu.VerifyPduHeader( m_recv_buffer, (short)m_recv_pdu.GetSerialLength() ) )
					{
						// protocol error
						log.trace("CWCSHttpReader::OnReceive, verify data pdu failed.",0);
						// close now
						m_pSocket.Close( 4 );
						Cleanup();
						m_pSink.OnClose( 2 );
						break;
					}
					// serialize from buffer
					m_recv_pdu.SerializeFrom( m_recv_buffer );
					// determine the data length
					switch ( m_recv_pdu.GetPduType() )
					{
					case HTTP_CONNECT_REQUEST_PDU :	// connection request
						m_dwDataSize = ((CATHttpSocketConnectRequestPdu)m_recv_pdu).GetDataSize();
						break;

					case HTTP_CONNECT_RESPONSE_PDU :	// connection response
						m_dwDataSize = ((CATHttpSocketConnectResponsePdu)m_recv_pdu).GetDataSize();
						log.trace("CWCSHttpReader::::Recieved HTTP_CONNECT_RESPONSE_PDU in OnReceive, DataSize="+
								Integer.toString(m_dwDataSize),0);
						break;

					case HTTP_DATA_INDICATION_PDU :	// data indication
						// A data indication carries one byte beyond its stated size, so its full
						// length is the data size plus 1, plus the header.
						m_dwDataSize = ((CATHttpSocketDataIndicationPdu)m_recv_pdu).GetDataSize() + 1;
						log.trace("CWCSHttpReader::::Recieved HTTP_DATA_INDICATION_PDU in OnReceive, DataSize="+
								Integer.toString(m_dwDataSize),1);
						break;

					case HTTP_DISCONNECT_INDICATION_PDU :	// disconnection
						m_dwDataSize = 0;
						log.trace("READER:::: Recieved Http-disconnection pdu",0);
						break;
					default:
						break;
					}
					log.trace("CWCSHttpReader::OnReceive, type="+Integer.toString(m_recv_pdu.GetPduType())+
						", size="+Integer.toString(m_dwDataSize)+
						", off="+Integer.toString(m_recv_used),1);
						// The header length is added to the data size, so m_dwDataSize becomes the
						// full pdu length. For example, data size 100 with a 12-byte header gives
						// 112.
						m_dwDataSize += m_recv_pdu.GetSerialLength();
					// If the sum became smaller than the header length, the data size was negative
					// or the sum wrapped around, and the pdu is rejected.
					if ( m_dwDataSize < m_recv_pdu.GetSerialLength() )
					{
						// protocol error
						log.trace("CWCSHttpReader::OnReceive, invalid pdu data size.",0);
						// close now
						m_pSocket.Close( 4 );
						Cleanup();
						m_pSink.OnClose( 2 );
						break;
					}
					// all done
					m_bVerified = true;
				}

				// now, m_dwDataSize is PDU EXACT SIZE

				// read more if not enough
				if ( m_recv_used < m_dwDataSize )
					break;
				int dwHeaderSize = m_recv_pdu.GetSerialLength();

				// good, this pdu is ok, we turn it to data pdu
				m_recv_pdu.SetDataBuffer(m_recv_buffer, dwHeaderSize);
				CATHttpSocketPdu pPdu = m_recv_pdu;

				// reset pdu, and state is done
				m_recv_pdu = null;

				log.trace("CWCSHttpReader::OnReceive, notify m_pink.OnReceive(pPdu) type="+Integer.toString(pPdu.GetPduType())+
						", size="+Integer.toString(m_dwDataSize),1);
				// notify the client
				m_pSink.OnReceive( pPdu );

				// release all data from pdu
				pPdu.ReleaseDataBuffer();
				pPdu=null;
				// the sink closed this reader: Cleanup has emptied the buffer already
				if ( m_state != HTTPRD_STATE_RECEIVING )
					break;
				// now, restore the buffer cache, and continue
				if ( m_recv_used > m_dwDataSize )
					System.arraycopy( m_recv_buffer, m_dwDataSize, m_recv_buffer, 0, m_recv_used - m_dwDataSize );
				m_recv_used -= m_dwDataSize;
			}// while(m_state == HTTPRD_STATE_RECEIVING)
		}
		// The counter is decremented only if this object is still alive after the reference is
		// released.
		if ( !ReleaseRef() )
			m_wReentrance--;
	}

	public void OnSend(int wPacketSent)
	{
		m_pSink.OnSend( wPacketSent );
	}

	public void OnReceive(CATHttpSocketPdu pPdu)
	{

	}

	public void Cleanup()
	{
		log.trace("CWCSHttpReader::Cleanup",1);
		// Only a state other than 0 triggers a reset; the receive buffer and bind flags are kept
		// for reuse.
		if ( m_state == HTTPRD_STATE_IDLE )
			return;

		m_state = HTTPRD_STATE_IDLE;
		m_recv_offset = 0;
		m_send_offset = 0;
		m_total_send_len = 0;
		if ( m_recv_pdu != null )
		{
			m_recv_pdu = null;
		}

		m_recv_used = 0;

	}

/////////////////////////////////////////////////////////////////////////////
// Attributions
	int m_state;
	long m_dwConnectTick;
	byte[] m_recv_buffer;
	int m_recv_alloc;
	int m_recv_used;
	CATHttpSocketPdu m_recv_pdu;		// the socket data pdu being received
	boolean m_bVerified;
	int m_dwDataSize;

	int m_total_recv_len;
	int m_recv_offset;

	int m_bind_flags;
	int m_connect_flags;

	short m_wReentrance;					// prohibit re-entrance
	IWbxClientSocket m_pSocket;						// the internal http socket

	int m_total_send_len;
	int m_send_offset;

	public CWCSHttpSocket m_pHSocket;

	private byte[] m_byteSPAParam=null;
}
