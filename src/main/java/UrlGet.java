/**
 * Fetches data over an HTTP client socket and hands it to an IUrlGetSink. The caller binds and
 * connects, and the socket then calls back OnConnect, OnReceive and OnClose. These move m_state
 * from idle through connecting, connected and receiving, and Cleanup returns it to idle. Incoming
 * bytes build up in a growing buffer and reach the sink whole, either once the announced length is
 * reached or at close. Crack must be called periodically, because it drives the socket and
 * restarts a connect that has hung.
 */
public class UrlGet implements IWbxClientSocketSink, TPMacro
{
	IUrlGetSink 	m_pSink;
	IWbxClientSocket m_pSocket;

	int m_state;
	long m_dwConnectTick;

	byte[] m_recv_buffer;
	int m_recv_alloc;
	int m_recv_used;
	int m_recv_offset;
	int m_total_recv_len;

	public byte[] m_connect_address;
	public byte[] m_url;
	int m_connect_flags;
	int m_bind_flags;
	int m_total_send_len;
	int m_send_offset;

	public UrlGet(IUrlGetSink sink )
	{
		log.trace("UrlGet::::Created one UrlGet object", 0);
		m_pSink = sink;

		// m_recv_alloc must always equal the length of m_recv_buffer, and OnReceive grows both
		// together.
		m_recv_buffer = new byte[1000];
		m_recv_alloc = 1000;
		m_recv_used = 0;


		m_total_send_len = 0;
		m_send_offset = 0;

		m_total_recv_len = 0;
		m_recv_offset = 0;

		m_pSocket = new JHttpSocket(this);

		if (m_pSocket != null)
			m_pSocket.AddRef();
		m_state = HTTPRD_STATE_IDLE;
	}

	public int Bind(byte[] Address, short Port, int dwFlags)
	{
		// Close drops the socket, so binding afterward builds a new one.
		if( m_pSocket == null )
			m_pSocket = new JHttpSocket(this);
		if( m_pSocket == null )
			return 7;

		log.trace("UrlGet:::: in Bind() to bind ip address and port", 0);
		m_bind_flags = dwFlags;

		return m_pSocket.Bind(Address, Port, dwFlags);
	}

	public int Connect(byte[] lpszAddress, short Port, int dwFlags)
	{
		log.trace("CWCSHttpReader::Connect, lpszAddress="+new String(lpszAddress), 1);
		int iRet ;

		// Only an idle reader that has a socket may connect, and 7 is returned otherwise.
		if((m_pSocket == null) || (m_state != HTTPRD_STATE_IDLE))
		{
			return 7;
		}

		m_dwConnectTick = SystemUtil.GetTickCount();
		m_connect_flags = dwFlags | m_bind_flags;
		m_state = HTTPRD_STATE_CONNECTING;
		// The address and the combined flags are kept so that Crack can retry the same connect.
		m_url = new byte[lpszAddress.length];
		System.arraycopy(lpszAddress,0,m_url,0,lpszAddress.length);
		// The no-cache flag is always added to the caller's flags for this connect.
		iRet = m_pSocket.Connect(lpszAddress, Port, WBX_CLISOCK_NO_CACHE | dwFlags);

		log.trace("CWCSHttpReader::: In Connect() come back #"+Integer.toString(iRet), 1);

		if( 0 != iRet  )
		{
			return iRet;
		}

		return iRet;
	}

	public int Send(byte[] lpData, int nOffset, int nBufLen, int dwFlags)
	{
		int iRet = 0;

		if( m_pSocket == null )
		{
			log.trace("CWCSHttpReader::Send, invalid socket", 0);
			return -1;
		}

		log.trace("HttpReader::Send(), Sending data to socket, len="+nBufLen, 1);
		iRet = m_pSocket.Send(lpData, nOffset, nBufLen, dwFlags);

		log.trace("CWCSHttpReader:::: Send()  #byte="+Integer.toString(iRet), 1);
		return iRet;
	}

	/**
	 * Data is not pulled here, because it reaches the caller through the sink.
	 */
	public int Receive(byte[] lpDataBuf, int nOffset, int nBufLen, int dwFlags)
	{
		return -1;
	}

	public int IOCtl(int dwIOCode, int dwIOValue )
	{
		int iRet = 0;
		if(null == m_pSocket)
		{
			return 0;
		}

		switch(dwIOCode)
		{
		case WBX_CLISOCK_IOCTL_SET_HTTP_REQUEST_WRITE_LENGTH:
			// remember the total length to send while still idle
			if(m_state == HTTPRD_STATE_IDLE)
			{
				m_total_send_len = dwIOValue;
			}
			break;
		default:
			break;
		}
		iRet =  m_pSocket.IOCtl(dwIOCode, dwIOValue);
		return iRet;
	}

	public int Close(int dwFlags )
	{
		log.trace("UrlGet::Close() called", 0);
		if(m_pSocket != null)
		{
			m_pSocket.Close(dwFlags);
			m_pSocket = null;
		}
		Cleanup();
		return 0;
	}

	public void Crack()
	{
		// reconnect when the connect attempt takes longer than 15 seconds
		if((m_state == HTTPRD_STATE_CONNECTING) && ((SystemUtil.GetTickCount() - m_dwConnectTick) > 15000))
		{
			// Cleanup first resets the state to idle, and then the attempt restarts with a fresh
			// tick. A retry therefore fires every 15 seconds for as long as the connect stays
			// pending, and each retry passes port 0.
			Cleanup();

			m_pSocket.Close(4);
			m_state = HTTPRD_STATE_CONNECTING;
			m_dwConnectTick = SystemUtil.GetTickCount();

			m_pSocket.Connect(m_url, (short)0, WBX_CLISOCK_NO_CACHE | m_connect_flags);
			return ;
		}
		if(m_pSocket == null)
		{
			return ;
		}
		m_pSocket.Crack();
		return ;
	}

	public void OnReceive(int dwErrorCode )
	{
		int iRet = 0 ;

		// A first pass in the connected state switches to receiving and asks the socket for the
		// expected body length. Each pass then reads as many bytes as the READ ioctl reports, and
		// a result of 0 ends the loop.
		while( m_state >= HTTPRD_STATE_CONNECTED )
		{
			if( m_state == HTTPRD_STATE_CONNECTED )
			{
				log.trace("CWCSHttpReader::::: Change state to STATE_RECEIVING", 1);

				m_state = HTTPRD_STATE_RECEIVING;
				m_total_recv_len = m_pSocket.IOCtl(WBX_CLISOCK_IOCTL_GET_HTTP_REQUEST_READ_LENGTH, m_total_recv_len );
			}

			iRet = m_pSocket.IOCtl(WBX_CLISOCK_IOCTL_READ, 0 );
			if( iRet == 0 )
			{
				log.trace("CWCSHttpReader::OnReceive, ioctl read back 0", 1);
				break;
			}


			// The buffer grows to exactly the needed size and keeps the bytes it already holds:
			// with 900 of 1000 bytes used and 300 available, it becomes 1200 bytes.
			if (m_recv_used + iRet > m_recv_alloc)
			{
				byte[] lpBuffer;

				lpBuffer = new byte[m_recv_used + iRet];

				if( (m_recv_buffer != null) && (m_recv_used > 0) )
				{
					System.arraycopy(m_recv_buffer,0,lpBuffer,0,m_recv_used);
				}

				m_recv_buffer = lpBuffer;
				if(m_recv_buffer == null)
				{
					return ;
				}
				m_recv_alloc = m_recv_used + iRet;

			}

			iRet = m_pSocket.Receive(m_recv_buffer, m_recv_used, iRet, 0);

			// A failed receive closes the socket and reports error 1 to the sink.
			if( iRet < 0 )
			{
				log.trace("CWCSHttpReader::: OnReceive() ERROR In Receiveing data", 0);
				m_pSocket.Close(0);
				Cleanup();
				m_pSink.OnClose(1);
				return ;
			}

			m_recv_offset += iRet;
			m_recv_used += iRet;

			// The sink receives the whole buffer only after the expected total length has arrived;
			// a body of unknown length (-1) goes to the sink when the socket closes.
			if( m_total_recv_len >= 0 && m_recv_used >= m_total_recv_len )
			{
				m_pSink.OnReceive(m_recv_buffer,0,m_recv_used);
			}
		}
	}

	public void OnConnect(int dwErrorCode )
	{
		log.trace("CWCSHttpReader::  OnConnect(), errcode ="+Integer.toString(dwErrorCode), 1);

		if( 0 == dwErrorCode )
		{
			m_state = HTTPRD_STATE_CONNECTED;
		}
		else
		{
			Cleanup();
		}
	}

	public void OnSend(int dwErrorCode )
	{
		return;
	}

	public void OnClose(int dwErrorCode )
	{
		int err ;
		if( HTTPRD_STATE_RECEIVING == m_state )
		{
			if( m_total_recv_len < 0 )
				m_pSink.OnReceive(m_recv_buffer,0,m_recv_used);

			// err is 0 when at least the expected length arrived. With 500 bytes expected,
			// receiving 500 gives 0 and receiving 300 gives 1, and an unknown length of -1 always
			// gives 0.
			if(m_recv_offset >= m_total_recv_len )
				err = 0;
			else
				err = 1;
		}
		else
		{
			err =  1;
		}

		Cleanup();
		log.trace("CWCSHttpReader::OnClose(), err="+err+", state="+m_state+", recv="+m_recv_offset+", max="+m_total_recv_len, 1);

		m_pSink.OnClose(err);
	}

	public void Cleanup(   )
	{
		log.trace("CWCSHttpReader::Cleanup", 1);

		// Calling Cleanup when idle does nothing. The receive buffer keeps its grown size, and the
		// expected receive length is not reset.
		if( m_state == HTTPRD_STATE_IDLE )
			return;

		m_state = HTTPRD_STATE_IDLE;
		m_recv_offset = 0;
		m_total_send_len = 0;
		m_recv_used = 0;
	}

	public void OnReceive(CATHttpSocketPdu pdu )
	{
		;
	}
};
