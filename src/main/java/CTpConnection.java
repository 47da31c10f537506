/*
 * Runs one client transport connection over a socket, moving it through connect, open and close
 * while queuing outgoing PDUs in a sender and incoming PDUs in a receiver. Socket callbacks
 * (OnConnect, OnReceive, OnSend, OnClose) and OnTick move bytes, change the state and, on errors,
 * inject synthetic connect-response or disconnect PDUs into the receiver. OnNotifyTick later
 * enforces the state timeouts and hands queued PDUs to the application sink. Outgoing data comes
 * from the sink through TrySendData or jtpSendDataRequest and is flushed by CheckOutput. States
 * are compared by order, and CleanupConnection returns every piece of state to idle.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class CTpConnection implements IWbxClientSocketSink, TP_Connection, TPMacro {

	public static int g_dwRandomSequence=1;
	CTpProvider m_pProvider;	//TP_Provider

	/**
	 * Filled from the caller, or else from the local host address; if that lookup fails it stays a
	 * default jTpAddress with no address string set.
	 */
	jTpAddress m_srcAddress;	//local address

	/**
	 * Created by ConnectRequest and released and nulled only in CleanupConnection, so code that
	 * runs after cleanup must check it for null.
	 */
	IWbxClientSocket m_pWorkSocket;	//worked socket provided by client 
	/**
	 * Set by ConnectRequest and nulled by ReleaseSink after a final connect failure or close
	 * notification; later callbacks call it without a null check.
	 */
	ITpConnectionSink	m_pSink;	//Sink set by the application
	long m_last_latency;	//latency time in the ping 

	//CObject members
	CMyObject m_object;		//AddRef/ReleaseRef

	int m_cRefCount;
	//connection state: 0 cleaned up, 1 idle, 2 connecting, 3 socket connected, 4 open, 5 closing, 6 physically closing
	int m_state;
	/**
	 * Bits are only ever added by CloseConnection and are reset to zero by CleanupConnection;
	 * CanSend, CanReceive and CanPump each test one bit.
	 */
	int m_dwStopFlags;	//stop flags: 1 write, 2 read, 4 pump
	
	int m_nCheckNotifyReentranceCount;
	int m_nCheckInputReentranceCount;
	int m_nCheckOutputReentranceCount;

	CTpPduSender	m_pdu_sender;
	/**
	 * Set by send_data_request when it reports a full buffer; OnNotifyTick clears it and sends a
	 * status indication once the sender drains while open.
	 */
	boolean			m_bSendBlocked;	//whether there is room in the SendQueues
	CTpPduReceiver	m_pdu_receiver;	//used to receive

	/**
	 * Updated when a keep-alive is queued and on open; OnTick uses it to send a keep-alive after
	 * 10000 ticks without one.
	 */
	long	m_dwLastSendDataTick;
	/**
	 * Refreshed for each complete PDU read and on open; OnTick closes a TCP connection whose gap
	 * exceeds 150000 ticks.
	 */
	long	m_dwLastRecvDataTick;

	long	m_dwConnectStartTick;	//tick count value when connection start
	long	m_dwDisconnectStartTick;	//tick count value when disconnect starts
	long	m_dwOpenStartTick;	//tick count value when connection opens
	//connection request packet
	CTpConnectRequestPdu m_pCRPdu;

	/**
	 * Unlike m_dwConnectStartTick, this restarts on each 40-second connect retry in OnTick, while
	 * the overall connect timeout in OnNotifyTick still counts from the first attempt.
	 */
	long	m_dwConnectSingleStartTick;	//tick count value when connect() is initiated.

	int m_dwConfId;
	int m_dwSessId;
	int m_dwSiteId;
	
	private byte[] m_byteSSLParam = null;
	/**
	 * Holds TpIdleListener entries; removed listeners stay here, only marked inactive, until
	 * OnIdle prunes them.
	 */
	Vector	m_idle_listeners;

	//construction/destruction
	//----------------------
	public CTpConnection( CTpProvider provider, jTpAddress srcAddress)
	{
		log.trace("CTpConnection:::::: Created CTpConnection ",1);
		m_pdu_sender = new CTpPduSender(this);
		// The receiver is bounded by the provider's connection quota and maximum PDU count.
		m_pdu_receiver = new CTpPduReceiver(this, (int)provider.GetConnectionQuota(), provider.GetMaxConnectionPduCount());
		
		m_object = new CMyObject(this);

		m_pProvider = provider;

		if (srcAddress != null)
			m_srcAddress = srcAddress;	//local address
		else
		{
			m_srcAddress = new jTpAddress();
			try
			{
				InetAddress local_addr;
				local_addr = InetAddress.getLocalHost();
				m_srcAddress.m_strAddress = local_addr.getHostAddress();
			}
			catch(UnknownHostException ex)
			{
			}
		}

		m_pWorkSocket = null;	//worked socket provided by client 
		
		// Starts the connection with one reference, which terminate() gives back.
		m_object.AddRef();
		SetState(1);
		m_dwStopFlags = 0;

		m_bSendBlocked = false;
			
		//reentrance variables
		m_nCheckNotifyReentranceCount = 0;
		m_nCheckInputReentranceCount = 0;
		m_nCheckOutputReentranceCount = 0;

		m_dwLastSendDataTick = 0;

		m_dwConnectStartTick = 0;
		m_dwDisconnectStartTick = 0;
		m_dwOpenStartTick = 0;
		m_pCRPdu = null;
		m_dwConnectSingleStartTick = 0;

		// -1 means unset; ConnectRequest still passes these to the socket, and for the session id
		// it swaps -1 or 0 for a generated value.
		m_dwConfId = -1;
		m_dwSiteId = -1;
		m_dwSessId = -1;

		m_last_latency = 0;
		m_idle_listeners = new Vector();
	}

	public void add_reference()
	{
		m_object.AddRef();
	}

	public void release_reference()
	{
		m_object.ReleaseRef();
	}

	public int GetObjInstNum()
	{
		return m_object.GetObjInstNum();
	}

	//append functions
	//-----------------
	public CTpProvider GetProvider()
	{
		return m_pProvider;
	}

	public IWbxClientSocket GetWorkSocket()
	{
		return m_pWorkSocket;
	}

	public boolean CanSend()
	{
		// TPF_STOP_SENDING is the write bit (1 in the flag comment above); it is set only by
		// CloseConnection.
		return (m_dwStopFlags & TPF_STOP_SENDING) == 0;
	}

	public boolean CanPump()
	{
		return (m_dwStopFlags & TPF_STOP_PUMPING) == 0;
	}

	public boolean CanReceive()
	{
		return (m_dwStopFlags & TPF_STOP_RECEIVING) == 0;
	}

	public static IWbxClientSocket WCSCreateTpSocket(IWbxClientSocketSink _Sink) 
	{
		return new CWCSTpSocket(_Sink);
	}

	//IWbxClientSocketSink implementation
	public void OnReceive(CATHttpSocketPdu pPdu)
	{
		//empty implementation
	}

	/**
	 * Chooses TCP and HTTP endpoints from the two addresses, queues the connect request PDU at top
	 * priority, configures the socket and starts its connect. TCP comes from dst first and HTTP
	 * from calledAddress first; an AUTO address serves both. Example: dst AUTO with calledAddress
	 * null gives both endpoints from dst, so a non-secure call arms TCP and HTTP. On a socket
	 * connect failure the queued request is dropped and the state returns to
	 * TP_CONNECTION_CREATED.
	 */
	public int ConnectRequest(
			jTpAddress dst, 
			jTpAddress calledAddress, 
			byte[] userData, 
			int length, 
			ITpConnectionSink TpConSink)
		{
		int nStatus=0;
		if ((dst==null) || (TpConSink==null))
			return TP_ERROR_INVALID_PARAMETERS;
		// Only a connection that has never connected, on an open provider, may start; a second
		// call while connecting is rejected here.
		if (!m_pProvider.IsOpen() || TpConSink == null || m_state != TP_CONNECTION_CREATED)
			return TP_ERROR_INVALID_STATE;

		m_pSink = TpConSink;
		log.trace(
				"CTpConnection::invoking Connect Request in CTpConnection"
				, 0 
				);
		
		String addr = null;
		String strHttpAddr = null;

		int nHttpPort = 0;
		int nPort = 0;

		int bSecure = 0;
		
		log.trace(
				"CTpConnection:: DESTADreess - m_nType = " + dst.GetAddressType()
				, 0 
				);
		if (dst.GetAddressType() == ATTP_TCP_ADDRESS || dst.GetAddressType() == ATTP_AUTO_ADDRESS)
		{
			addr = dst.GetAddress() ;
			nPort = dst.GetTcpPort();
		}
		else if (calledAddress != null && (calledAddress.GetAddressType() == ATTP_TCP_ADDRESS ||
			calledAddress.GetAddressType() == ATTP_AUTO_ADDRESS))
		{
			addr = calledAddress.GetAddress() ;
			nPort = calledAddress.GetTcpPort();
		}

		if (calledAddress != null && (calledAddress.GetAddressType() == ATTP_HTTP_ADDRESS ||
			calledAddress.GetAddressType() == ATTP_AUTO_ADDRESS))
		{
			strHttpAddr = calledAddress.GetAddress() ;
			nHttpPort = calledAddress.GetHttpPort();
			bSecure = calledAddress.GetSecureFlag();
		}
		else if (dst.GetAddressType() == ATTP_HTTP_ADDRESS || dst.GetAddressType() == ATTP_AUTO_ADDRESS)
		{
			strHttpAddr = dst.GetAddress() ;
			nHttpPort = dst.GetHttpPort();
			bSecure = dst.GetSecureFlag();
		}

		// should have an address, either Http or tcp
		if (addr==null && strHttpAddr==null)
		{
			log.trace(
					"CTpConnection::: Error in ADDREss"
					, 0 
					);
			return TP_ERROR_INVALID_PARAMETERS;
		}

		m_pWorkSocket = WCSCreateTpSocket(this);
		if (m_pWorkSocket==null)
			return TP_ERROR_LOW_MEMORY;

		// Matched by ReleaseRef in CleanupConnection.
		m_pWorkSocket.AddRef();
		
		log.trace(
				"CTpConnection::: Connect11111 local address="+m_srcAddress.m_strAddress 
				, 0 
				);
		
		log.trace(
				"before building connect pdu assigned http_addr=" + strHttpAddr + " http_port="+ nHttpPort + " " + " bSecure = " + bSecure
				, 0 
				);
		
		m_pCRPdu = new CTpConnectRequestPdu(m_srcAddress,
										dst, 
										userData,
										length);

		if (m_pCRPdu == null)
			return TP_ERROR_LOW_MEMORY;
	
		// Kept referenced until the connection opens or is cleaned up, because the OnTick retry
		// re-queues this same PDU.
		m_pCRPdu.add_reference();
        
		m_pdu_sender.Add(TP_CONNECT_REQUEST_PDU, TP_TOP_PRIORITY, m_pCRPdu);
		SetState(TP_CONNECTION_PHY_CONNECTING);

		m_dwConnectStartTick = SystemUtil.GetTickCount();
		m_dwConnectSingleStartTick = m_dwConnectStartTick;

		//Make connect to TP-Socket object
		nStatus=0;
		// In the secure branch TCP is never armed; the HTTP leg is set only when an HTTP address
		// exists, so with none only the SSL bit is passed.
		if (bSecure == 1)
		{
			nStatus |= WBX_CLISOCK_CONNECT_SSL;
			log.trace(
					"CTpConnection:::: Connecting CB using secure Https channel"
					, 0 
					);
			
			if (strHttpAddr !=null)
				nStatus |= WBX_CLISOCK_CONNECT_HTTP;
			else
				log.trace(
						"CTpConnection::: Passing NO https tag,no connection made!!!"
						, 0 
						);
			
		}
		else
		{
			log.trace(
					"CTpConnection:: Connection_request, bSecure=" + bSecure
					, 0 
					);
			
			if (addr !=null && strHttpAddr ==null)          //use TCP/IP
			{
				nStatus |= WBX_CLISOCK_CONNECT_TCP;
			}
			else if (addr ==null && strHttpAddr !=null)
			{
				nStatus |= WBX_CLISOCK_CONNECT_HTTP;
			}
			else if (addr !=null && strHttpAddr !=null)
			{
				nStatus |= (WBX_CLISOCK_CONNECT_TCP | WBX_CLISOCK_CONNECT_HTTP);
		    }
		}
		//Do both TCP and HTTP parameter set in IOCTL
		
		if (strHttpAddr != null)
		{
			// The XML parameter stored by the byte-array set_option is passed only when an HTTP
			// leg is used.
			if(null!=m_byteSSLParam)
			{
				m_pWorkSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_SPA_XML, m_byteSSLParam);
			}			

			log.trace(
					"CTpConnection::: using http_addr=" + strHttpAddr + " httpport=" + nHttpPort
					, 0 
					);
			
			byte[] byte_array = CByteStream.toBytes(strHttpAddr);
			m_pWorkSocket.SetHttpAddress(byte_array);
			m_pWorkSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_HTTP_CONNECT_PORT, nHttpPort);
		}

		if (addr != null)
		{
			log.trace(
					"CTpConnection::: using TCP/IP address= " + addr
				+" TcpPort="+ nPort
				, 0 
				);

			byte[] byte_array = CByteStream.toBytes(addr);
			m_pWorkSocket.Bind(byte_array, (short)nPort, nStatus);		
        }
		else	// records the legs to arm, for the connect retry in OnTick
			m_pWorkSocket.Bind(null, (short)0, nStatus);

		// session id
		long lTickCount;
		// Uses the session id from set_option if one was given; otherwise builds a value from the
		// tick count, for example tick 2147483650 gives 2147483650 % 2147483647 = 3 and a session
		// id of -3, which always fits in an int.
		if (m_dwSessId != -1 && m_dwSessId != 0)
		{
			lTickCount = m_dwSessId;
		}
		else
			lTickCount = - (SystemUtil.GetTickCount() % 2147483647L);

		//user id
		m_pWorkSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_CONF_ID, m_dwConfId);	

		//session id
		m_pWorkSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_SESSION_ID, (int)lTickCount);
		
		//set hid component id
		m_pWorkSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_SITE_ID, m_dwSiteId);

		log.trace(
				"CTpConnection:::Make connect to m_pWorkSocket"
				, 1 
				);

		// The socket reuses the addresses and flags from Bind, so only the flags are passed here;
		// a nonzero result is a synchronous failure, while later failures arrive through
		// OnConnect.
		nStatus = m_pWorkSocket.Connect(null, (short)0, nStatus);

		if (nStatus != 0)
		{
			m_pdu_sender.Clear();
			SetState(TP_CONNECTION_CREATED);
			return TP_ERROR_CONNECTION_FAILURE;
		}

		return 0;
	}

	public int connect_response(
			int Result, 
			byte [] pProfile, 
			int length, 
			TP_Connection_Sink TpConSink)
	{
	    //empty implementation
		return TP_ERROR_INVALID_STATE;
	}

	/**
	 * Idle or never-connected connections return 0 at once. When open, a disconnect indication is
	 * queued at top priority and flushed first so the peer is told. With bClean the connection is
	 * torn down now; otherwise it enters closing and stops receiving and pumping but keeps
	 * sending, so OnNotifyTick can drain the queue and then close the socket gracefully.
	 */
	public int disconnect_request(
			boolean bClean, 
			int Reason)
	{
		switch(GetState())
		{
		case TP_CONNECTION_IDLE:			
		case TP_CONNECTION_CREATED:
			return 0;
		case TP_CONNECTION_PHY_CONNECTING:
		case TP_CONNECTION_CONNECTING:
		case TP_CONNECTION_OPEN:
		case TP_CONNECTION_CLOSING:
		case TP_CONNECTION_PHY_CLOSING:
			break;
		}

		// An unspecified reason is reported to the peer as a user request.
		if (Reason == TP_REASON_NO_REASON)
			Reason = TP_REASON_USER_REQUESTED;

		if (GetState() == TP_CONNECTION_OPEN)
		{
			CTpDisconnectIndicationPdu pPdu = 
				new CTpDisconnectIndicationPdu(Reason);

			if (pPdu == null)
				return TP_ERROR_LOW_MEMORY;

			m_pdu_sender.Add(TP_DISCONNECT_INDICATION_PDU, TP_TOP_PRIORITY, pPdu);
			m_dwDisconnectStartTick = SystemUtil.GetTickCount();
			log.trace(
					"CTpConnection::: DisConnect_request to send discon pdu"
					, 0 
					);
			CheckOutput();
		}

		if (bClean)
		{
			CleanupConnection();
		}
		else 
		{
			// A connection already physically closing keeps that state so OnNotifyTick's
			// disconnect timeout still applies.
			if (GetState() != TP_CONNECTION_PHY_CLOSING)
			{
				SetState(TP_CONNECTION_CLOSING);
				CloseConnection(0, TPF_STOP_RECEIVING | TPF_STOP_PUMPING);
			}
		}
		return 0;
	}

	/**
	 * Returns 0 only when nothing is pending; otherwise it marks the connection blocked so
	 * OnNotifyTick later sends the status indication once the sender empties.
	 */
	public int send_data_request()
	{
		if (GetState() < TP_CONNECTION_OPEN)
			return TP_ERROR_INVALID_STATE;

		if (!m_bSendBlocked  && m_pdu_sender.Empty())
			return 0;
		m_bSendBlocked = true;

		return TP_ERROR_TRANSMIT_BUFFER_FULL;
		//0 means no blocking
		//5 means block until jtpStatusIndication	
	}
	

	/**
	 * Refills the sender from the sink only while its buffer is empty. The inner loop pulls
	 * packets until at least 1024 bytes are buffered or the sink returns null; CheckOutput then
	 * writes, and if that empties the buffer the outer loop pulls again. Example: three 400-byte
	 * packets fill 1200 bytes and stop the inner loop; a full write empties the buffer and another
	 * round starts.
	 */
	public void TrySendData()
	{
		CTpPdu pPdu;
		while(m_pdu_sender.GetBufferBytes() == 0)
		{
			while (m_pdu_sender.GetBufferBytes() < 1024)
			{
				pPdu = m_pSink.on_get_next_out_packet();
				if(pPdu == null)	
					break;
				m_pdu_sender.Add(TP_DATA_INDICATION_PDU, pPdu.m_nPriority, pPdu);
				// The sender now holds the data, so the pulled packet's buffer and reference are
				// given back here.
				pPdu.release_buffer();
				pPdu.release_reference();
				pPdu = null;
			}
			if(m_pdu_sender.GetBufferBytes() == 0)
				break;
		
			CheckOutput();
		}
	}		
	

	public int receive_buffer_ready_request(int nMaxSize)
	{
		//not implemented
		return 0;
	}

	public void terminate()
	{
		m_object.ReleaseRef();
	}

	/**
	 * Every recognised option needs a nonzero value and a length of 4; ids and values are stored
	 * for the next ConnectRequest, which passes them to the socket.
	 */
	public int set_option(int nOption, int dwValue, int nLength)
	{
		switch (nOption)
		{
		case TP_Option_Set_Window_Size:
			if (dwValue == 0 || nLength != 4)
				return TP_ERROR_INVALID_PARAMETERS;
			if (m_pWorkSocket == null)
				return TP_ERROR_INVALID_STATE;
			
			m_pWorkSocket.IOCtl(WBX_CLISOCK_IOCTL_SET_WINDOW_SIZE, 0);
			break;
		case TP_Option_Set_Conference_Id:
			
			if (dwValue == 0 || nLength != 4)
				return TP_ERROR_INVALID_PARAMETERS;
			m_dwConfId = dwValue;
			break;
		case TP_Option_Set_User_Session_Id:
			
			if (dwValue == 0 || nLength != 4)
				return TP_ERROR_INVALID_PARAMETERS;
			m_dwSessId = dwValue;
			break;
		case TP_Option_Set_Site_Id:
			
			if (dwValue == 0 || nLength != 4)
				return TP_ERROR_INVALID_PARAMETERS;
			m_dwSiteId = dwValue;
			break;
		default:
			return TP_ERROR_INVALID_PARAMETERS;

		}

		return 0;
	}

	/**
	 * Results come back as the return value, so pValue is only checked for null and the lengths
	 * are only range-checked; error codes share that return channel.
	 */
	public int get_option(int nOption, String pValue, int nLength)
	{
		int nValue;
		switch (nOption)
		{
		case TP_Option_Query_Sent_Bytes:
			if (nLength == 0 || pValue == null || nLength < 4)
				return TP_ERROR_INVALID_PARAMETERS;
			return (int)m_pdu_sender.GetSentBytes();
		case TP_Option_Query_Received_Bytes:
			if (nLength == 0 || pValue == null || nLength < 8)
				return TP_ERROR_INVALID_PARAMETERS;
			return (int)m_pdu_receiver.GetReceivedBytes();
		case TP_Option_Query_Connection_Type:
			if (nLength == 0 || pValue == null || nLength < 4)
				return TP_ERROR_INVALID_PARAMETERS;
			nValue = 0;
			if (m_pWorkSocket != null)
				nValue = m_pWorkSocket.IOCtl(WBX_CLISOCK_IOCTL_GET_CONNECT_TYPE, nValue);
			String pOut = "2";		//type unknown
			
			// TCP is tested first, so a socket reporting both TCP and HTTP yields 0; 1 means HTTP
			// only and 2 means neither.
			if ((nValue & WBX_CLISOCK_CONNECT_TCP) != 0)
				pOut = "0";
			else if ((nValue & WBX_CLISOCK_CONNECT_HTTP) != 0)
				pOut = "1";
			
			return Integer.parseInt(pOut);
		case TP_Option_Query_Source_IP:
			if (nLength == 0 || pValue == null)
				return TP_ERROR_INVALID_PARAMETERS;

			String strVal = null;
			try 
			{
				strVal =  InetAddress.getLocalHost().getHostAddress();
			} 
			catch(IOException e) 
			{
			}

			// Reports the address length plus one for a terminator, cut to nLength; a 9-character
			// address gives 10, or 4 when nLength is 4, and a failed lookup gives 0.
			int nLen = (strVal != null) ? strVal.length() + 1 : 0;
		
			//if the buffer is too small to hold the string	
			if (nLen > nLength)
				nLen = nLength;
		
			return nLen;
		
		default:
			return TP_ERROR_INVALID_PARAMETERS;
		}
	}

	public int get_conn_id()
	{
		return 0;
	}
	
	//IWbxClientSocketSink implementation
	public void OnConnect(int nResult)
	{
		if(nResult == 0)
		{
			log.trace(
					"CTpConnection:::: onConnect() succeed, state_connecting, TPsocket open"
					, 0 
					);
			
			SetState(TP_CONNECTION_CONNECTING);
			CheckOutput();
		}
		else 
			CloseConnection(nResult, TPF_STOP_SENDING | TPF_STOP_RECEIVING);
	}

	/**
	 * Reads until the receiver reports an error (a negative return, negated into a close reason)
	 * or has no complete PDU; each complete PDU is referenced and queued for OnNotifyTick.
	 * OnTick(true) then runs the timers without idle listeners or Crack.
	 */
	public void OnReceive(int nFlag)
	{
		int i = 0;
		int nTotal = 0;
		if (m_pWorkSocket == null)
			return;

		if(CanReceive())
		{
			while(true)
			{
				i = m_pdu_receiver.Read(m_pWorkSocket);
			
				if(i < 0)
				{
					log.trace(
							"CTpConnection::: Read ERROR ?????  nRet="+i
							, 0 
							);
					CloseConnection(-i, TPF_STOP_SENDING | TPF_STOP_RECEIVING);
					break;
				}
				
				log.trace(
						"CTpConnection::: Read back # len= "+Integer.toString(i)
						, 1 
						);
				
				nTotal += i;
				CTpPdu pPdu = m_pdu_receiver.GetReceivingPdu();
				if(pPdu == null)
				{
					log.trace(
							"CTpConnection::::: pdu recieved is null. Going out OnRecieve read() pdu"
							, 1 
							);
					break; 
				}
			
				m_dwLastRecvDataTick = SystemUtil.GetTickCount();
									
				pPdu.add_reference();//attach pdu in receiver
				m_pdu_receiver.Add(pPdu);
				pPdu = null;
		   }
		}
		OnTick(true);
	}

	/**
	 * Flushes whatever is queued; if that empties the sender, more data is pulled from the sink.
	 */
	public void OnSend(int nFlag)
	{
		if (!m_pdu_sender.Empty())
			CheckOutput();

		 if (m_pdu_sender.Empty())
		 {
			TrySendData();
		 }
	}

	/**
	 * In active states the close becomes a queued synthetic PDU for OnNotifyTick to report; only
	 * when already physically closing is the sink notified here directly. Idle and never-connected
	 * states ignore it.
	 */
	public void OnClose(int nError)
	{
		switch(m_state)
		{
		case TP_CONNECTION_OPEN:
		case TP_CONNECTION_PHY_CONNECTING:
		case TP_CONNECTION_CONNECTING:
		case TP_CONNECTION_CLOSING:
			CloseConnection(nError, TPF_STOP_SENDING | TPF_STOP_RECEIVING);
			break;
		case TP_CONNECTION_PHY_CLOSING:
			CleanupConnection();
			m_pSink.OnCloseIndication();
			ReleaseSink();
			break;
		}
	}

	/**
	 * With false, idle listeners run and the socket's Crack is called; OnReceive passes true to
	 * skip both. The rest handles the connect retry, the open-state receive timeout and
	 * keep-alive, pending output, and the overflow report.
	 */
	public void OnTick(boolean bClearReentranceCount)
	{
		if (!bClearReentranceCount)
		{
			switch (GetState())
			{
			case TP_CONNECTION_PHY_CONNECTING:
			case TP_CONNECTION_CONNECTING:
			case TP_CONNECTION_OPEN:
			case TP_CONNECTION_CLOSING:
            case TP_CONNECTION_PHY_CLOSING:
				OnIdle();
				break;
			default:
				break;
			}
		}
		
		// Retries only while nothing has been received, so a connect response already waiting is
		// not thrown away.
		if ((GetState() == TP_CONNECTION_PHY_CONNECTING || GetState() == TP_CONNECTION_CONNECTING) &&
			SystemUtil.GetTickCount() - m_dwConnectSingleStartTick > 40000L &&
			m_pdu_receiver.Empty())
		{	
			// 40 seconds, then recall the connect().
			log.trace(
					"CTpConnection::::OnTick() state_connecting,, time out call close TP socket"
					, 0 
					);
			
			m_pWorkSocket.Close(4);
			
			
			m_pdu_sender.Clear();
			// The sender was cleared, so the stored connect request must be queued again before
			// the fresh connect.
			m_pdu_sender.Add(TP_CONNECT_REQUEST_PDU, TP_TOP_PRIORITY, m_pCRPdu);
			SetState(TP_CONNECTION_PHY_CONNECTING);

			m_pWorkSocket.Connect(null, (short)0, 0);
			m_dwConnectSingleStartTick = SystemUtil.GetTickCount();
		}
		
		
		if (GetState() == TP_CONNECTION_OPEN)
		{
			// The receive timeout applies only when the socket reports a TCP leg; an HTTP-only
			// connection never times out here.
			if((m_pWorkSocket.IOCtl(WBX_CLISOCK_IOCTL_GET_CONNECT_TYPE, 0)&WBX_CLISOCK_CONNECT_TCP) != 0)
			{		
				if(SystemUtil.GetTickCount() - m_dwLastRecvDataTick > 150000L)
				{
					// if too late (2.5 mins) for a keep alive pdu, time to cut the ties
					log.trace(
										"CTpConnetion:::::OnTick(), State_Open, connection time out "
										, 0 
										);
					
					CloseConnection(TP_REASON_TIMEOUT, TPF_STOP_SENDING | TPF_STOP_RECEIVING);
					return;   //break out of onTick()
				}
			}
		

			if(SystemUtil.GetTickCount() - m_dwLastSendDataTick > 10000L)
			{
				
				m_dwLastSendDataTick = SystemUtil.GetTickCount();
				
				// The keep-alive carries the last measured latency and its own send tick; the
				// peer's reply lets OnNotifyTick measure the round trip.
				CTpKeepAlivePdu pPdu = new CTpKeepAlivePdu((int)m_last_latency,(int)m_dwLastSendDataTick);
				log.trace(
									"CTpConnetion::: OnTick, State_Open,,  send keepalive packet"
									, 1 
									);
				m_pdu_sender.Add(TP_KEEPALIVE_PDU, TP_TOP_PRIORITY, pPdu);
				CheckOutput();
			}
			
			if (m_pdu_sender.Empty())
			{
				TrySendData();
			}
			else
			{
				CheckOutput();
			}
		}

		if (m_pWorkSocket!=null)
		{
			if(m_pWorkSocket.IsOverFlow())
			{
				// Called on every tick with a socket, reporting 1 while the socket overflows and 0
				// otherwise, so the sink sees the current state each time.
				m_pSink.OnTpBufferOverFlow(1);
			}
			else
			{
				m_pSink.OnTpBufferOverFlow(0);
			}
		}
		if(!bClearReentranceCount && m_pWorkSocket!=null)
		{
			m_pWorkSocket.Crack();
		}
	}
	
	public void SetState(int nNewState)
	{
		m_state = nNewState;
	}
	
	public int GetState()
	{
		return m_state;
	}

	/////////////////////////////////////////////////////////////	
	////////////// Socket Sendering Function ///////////////////
	public int CheckOutput()
	{
		int nRet;
		int nState = GetState();
		if (nState < TP_CONNECTION_CONNECTING)
		{
			log.trace(
					"CTpConnection::: ChecKOutput() not in open state"
					, 0 
					);
			
			return -1;
		}

		nRet = m_pdu_sender.Send(m_pWorkSocket);
      
		if (nRet < 0)
			CloseConnection(TP_REASON_PHY_SEND_ERROR, TPF_STOP_SENDING | TPF_STOP_RECEIVING);
		return nRet;
	}

	//handle the state timeouts, then dispatch received pdus for up to one second
	public void OnNotifyTick()
	{
		int nReason;
		CTpPdu pPdu;

		switch(GetState())
		{
		case TP_CONNECTION_IDLE:			
		case TP_CONNECTION_CREATED:
			return;
		case TP_CONNECTION_PHY_CONNECTING:
		case TP_CONNECTION_CONNECTING:
			if(SystemUtil.GetTickCount() - m_dwConnectStartTick >= m_pProvider.GetConnectTimeOut())
			{
				CleanupConnection();
				m_pSink.jtpConnectConfirm(
									TP_RESULT_PHY_TIMEOUT, 
									null,
									0,
									0);
				log.trace(
									"CTpConnection::::Called jtpConnectConfirm in TP_CONNECTION_CONNECTING: Time out in CTpConnection"
									, 0 
									);		
				
				ReleaseSink();
				return;
			}
			break;
		case TP_CONNECTION_OPEN:			
			if(m_bSendBlocked && m_pdu_sender.Empty())
			{
				m_bSendBlocked = false;
				m_pSink.jtpStatusIndication(10, 0);
			}
			break;
		case TP_CONNECTION_CLOSING:
			if(m_pdu_sender.Empty())
			{
				log.trace(
						"CTpConnection::: OnNotifyTick(),,, state_connection_closing, close gracefully"
						, 0 
						);
				// A nonzero result means the graceful close is still in progress; OnClose or the
				// disconnect timeout finishes it.
				if (m_pWorkSocket.Close(WBX_CLISOCK_CLOSE_GRACEFUL) != 0)
				{
					SetState(TP_CONNECTION_PHY_CLOSING);
				}
				else
				{
					CleanupConnection();
					m_pSink.OnCloseIndication();
					ReleaseSink();
					return;
				}
			}
			// fall through to the disconnect timeout check
		case TP_CONNECTION_PHY_CLOSING:
			if(SystemUtil.GetTickCount() - m_dwDisconnectStartTick >= m_pProvider.GetDisconnectTimeOut())
			{
				log.trace(
									"CTpConnection::: OnNotifyTick(),, state_phy_closing,,, close work socket"
									, 0 
									);
				CleanupConnection();

				m_pSink.OnCloseIndication();
				ReleaseSink();
				return;
			}
			break;
		default:
			break;
		}

		long dCurTick = SystemUtil.GetTickCount();

		while (SystemUtil.GetTickCount() - dCurTick < MAX_NOTIFY_TIME)
		{
			boolean bQuit = false;
			pPdu = m_pdu_receiver.GetPdu();
			if (pPdu == null)
				break;
			log.trace(
					"CTpConnection::: OnNotifyTick() Get received Pdu type=" + Integer.toString(pPdu.GetPduType())
					, 1 
					);

			int nPduType = pPdu.GetPduType();
			switch(nPduType)
			{
			case TP_CONNECT_RESPONSE_PDU:
				// A late response after leaving the connecting states is dropped; if closing has
				// begun, it ends the close at once.
				if (GetState() != TP_CONNECTION_PHY_CONNECTING && GetState() != TP_CONNECTION_CONNECTING)
				{
					if (GetState() >= TP_CONNECTION_CLOSING)
					{
						CleanupConnection();
						m_pSink.OnCloseIndication();
						ReleaseSink();
					}
					break;	
				}

				log.trace(
						"CTpConnection::: Get into Connect response pdu block"
						, 1 
						);
					
				int result = pPdu.GetRespResult();
				byte[] pProfile = pPdu.GetRespData();
				int nProfileLength = pPdu.GetRespDataLength();
				// A failed result cleans up, which also empties the receiver, and drops the sink
				// after the confirm below, so the app sees the error exactly once.
				if (result != 0)
				{
					log.trace(
							"CTpConnection::: Response ERROR, to clean up the connections, result="+result
							, 0 
							);	
					CleanupConnection();
				}
				else
				{
					SetState(TP_CONNECTION_OPEN);
					// The connect request is no longer needed for retries once open.
					m_pCRPdu.release_reference();
					m_pCRPdu = null;
					
					m_dwOpenStartTick = SystemUtil.GetTickCount();
					m_dwLastSendDataTick = m_dwOpenStartTick;
					m_dwLastRecvDataTick = m_dwOpenStartTick;

					
					log.trace("CTpConnection:::: Hay!!! we got connected", 1);
				}

				//notify after set state
				m_pSink.jtpConnectConfirm(result, pProfile, 0, nProfileLength);
				pProfile = null;

				if (result != 0)
				{
					ReleaseSink();
				}

				m_pdu_receiver.RemovePdu(pPdu.GetPriority());

				break;
			case TP_DISCONNECT_INDICATION_PDU:
				nReason = pPdu.GetDiscReason();
				// Decides the callback: a close the app started (closing or later) gets
				// OnCloseIndication, while one arriving when open, such as the synthetic one
				// CloseConnection queues on a keep-alive timeout, is reported with its reason
				// through jtpDisconnectIndication.
				boolean bInternalClosing = (GetState() >= TP_CONNECTION_CLOSING);
				//terminate the connection, clean up the work socket
				log.trace(
						"CTPConnection:: Disconnection Resaon="+ nReason
						, 0 
						);
					
				CleanupConnection();	//internal pdus, such as connection_request, disconnect_request will be cleared in this

				if (bInternalClosing)
				{
					log.trace(
							"CTpConnection::: Received Disconnect indication pdu"
							, 0 
							);
					m_pSink.OnCloseIndication();
				}
				//added especially for internal disconnect packet
				else
				{
					log.trace(
							"CTpConnection::: Received Disconnect indication pdu from server"
							, 0 
							);
					m_pSink.jtpDisconnectIndication(nReason);		
				}
				ReleaseSink();
				break;
			case TP_KEEPALIVE_PDU:
				// If there is a packet, peek at it
				if (pPdu.GetPacketLength() >= 8)
				{
					log.trace("CTpConnection:::: KKKKKKKKKKK OnNotifyTick();; Received keep alive pdu", 1);
					
					int nClientTick = pPdu.GetKAClientTick();
					pPdu.GetKAServerTick();
     
					//divide by 2 to get the one way latency
					int diff = (int)SystemUtil.GetTickCount() - nClientTick;
					m_last_latency = diff/2;
				}
				pPdu.release_buffer();

				m_pdu_receiver.RemovePdu(pPdu.GetPriority());
				break;

			case TP_DATA_INDICATION_PDU:
				synchronized (pPdu)
				{
					log.trace(
							"CTpConnection::: Packet length="+pPdu.get_packet_length()
							, 1 
							);

					if(m_pSink != null)
					{
						log.trace(
								"CTpConnection::: pdu.priority="+pPdu.GetPriority()
								, 1 
								);
					
						//the sink has no buffer left, keep the pdu and stop dispatching
						if (m_pSink.jtpDataIndication(pPdu.GetPriority(), pPdu) == 1112)
						{
							// The PDU is left in the receiver, so the same PDU is offered again on
							// the next notify tick.
							bQuit = true;
							break;
						}
		  	      			
						pPdu.release_buffer();
						m_pdu_receiver.RemovePdu(pPdu.GetPriority());
					} 
				}
				break;
			default:
				break;
			}
			if (bQuit)
				break;
		}
	}

	//End socket receiving functions
	////////////////////////////////////////////////////////
	
	public void CloseConnection(int nError, int dwStopFlags)
	{
		log.trace(
				"CTpConnection:::CloseConnection(),,, "
				, 0 
				);
			
		m_dwStopFlags |= dwStopFlags;
		if (nError != 0)
		{
			switch (GetState())
			{
			case TP_CONNECTION_PHY_CONNECTING:
			case TP_CONNECTION_CONNECTING:
				CTpConnectResponsePdu pPdu = 
						new CTpConnectResponsePdu(nError);
				pPdu.add_reference(); //release when pdu is deleted.
				m_pdu_receiver.Add(pPdu) ;
				break;
			case TP_CONNECTION_OPEN:
			case TP_CONNECTION_CLOSING:
            case TP_CONNECTION_PHY_CLOSING:
				CTpDisconnectIndicationPdu pPdu1 = 
					new CTpDisconnectIndicationPdu(nError);
				pPdu1.add_reference(); //release when pdu is deleted.
					
				m_pdu_receiver.Add(pPdu1);
				break;
			}
		}

		if ((dwStopFlags & TPF_STOP_SENDING) != 0)
			m_pdu_sender.Clear();
			
		// Pumping stops by clearing the receiver after any PDU above is queued, so a call carrying
		// an error and this flag would drop that PDU too; current callers that pass this flag pass
		// error 0.
		if ((dwStopFlags & TPF_STOP_PUMPING) != 0)
			m_pdu_receiver.Clear();
	}

	/**
	 * Returns the connection to idle and can be called more than once: the socket is closed and
	 * released under its own lock, the stored connect request is dropped, ticks reset, both queues
	 * cleared and stop flags and send blocking reset.
	 */
	public void CleanupConnection()
	{
		SetState(TP_CONNECTION_IDLE);
		if (m_pWorkSocket != null)
		{
			synchronized(m_pWorkSocket)
			{
				log.trace(
						"CTpConnection::: CleanupConnnection(),, close work socket"
						, 0 
						);

				m_pWorkSocket.Close(0);
				m_pWorkSocket.ReleaseRef();
				m_pWorkSocket = null;
			}
		}

		if (m_pCRPdu != null)
		{
			m_pCRPdu.release_reference();
			m_pCRPdu = null;
		}
		
		m_dwLastSendDataTick = 0;
		m_dwConnectStartTick = 0;
		m_dwDisconnectStartTick = 0;

		m_pdu_sender.Clear();
		m_pdu_receiver.Clear();
		m_dwStopFlags = 0;
		m_bSendBlocked = false;
     }

	public void ReleaseSink()
	{	
		if(m_pSink!=null)
			m_pSink = null;
	}
	
	/**
	 * True only after CleanupConnection has left the connection idle.
	 */
	public boolean CanClose()
	{
		if (GetState() == TP_CONNECTION_IDLE)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Tears the connection down and moves it from the provider's active connections to its dead
	 * list.
	 */
	public void OnRefZero()
	{
		CleanupConnection();//first release all reference
		ReleaseSink();
		m_pProvider.RemoveConnection(this);
		m_pProvider.AddDeadConnection(this);
	}
	/// from interface TP_Connection    
	
	public int listen(String weblink_address) 
	{
		//we never are a listening
		return 0;
	}


	public int listen_cancel(String weblink_address) 
	{
		//we never are a listening
		return 0;
	}


	public int create_connection(String weblink_address, TP_Connection connection) 
	{
		//not implemented 
		return 0;
	}

	public int set_option(int option_id, byte [] val,long nLength)
	{
		switch(option_id)
		{
			case TP_Option_Set_Xml_Param:
				if ((val == null) || (nLength == 0))
					return TP_ERROR_INVALID_PARAMETERS;
				m_byteSSLParam = val;
			break;
			default:
				return TP_ERROR_INVALID_PARAMETERS;
		}
		return 0;
	}


	public int get_option(int option_id, byte[] val, long nSize) 
	{
		return 0;
	}


	public void heartbeat() 
	{
		return;
	}


	public int initiate(TP_Provider_Sink provider_sink) 
	{
		//non implemented yet
		return 0;
	}


	public void terminate(long delay) 
	{
		//empty implementation
	}

	/**
	 * Out-of-range priorities are clamped to the last one, so -1 or TP_MAX_PRIORITIES both become
	 * TP_MAX_PRIORITIES - 1. Data is accepted only while open, and a null PDU is ignored with
	 * success.
	 */
	public int jtpSendDataRequest(
			int nPriority,
			CTpPdu data)
	{
		if(nPriority < 0 || nPriority >= TP_MAX_PRIORITIES)
			nPriority = TP_MAX_PRIORITIES - 1;

		if (m_state != TP_CONNECTION_OPEN)
		{
			log.trace("jtpSendDataRequest error: TP_ERROR_INVALID_STATE", 0);
			return TP_ERROR_INVALID_STATE;
		}

		if(data == null)
		{
			log.trace("jtpSendDataRequest, pdu is null!!", 0);
			return 0;
		}

		log.trace("CTpConnection::::jtpSendDataRequest packet length="
					+data.get_packet_length(), 1);
		
		m_pdu_sender.Add(TP_DATA_INDICATION_PDU, nPriority, data);
		// The sender holds the data now, so the caller's buffer is given back; unlike TrySendData,
		// the caller keeps its reference.
		data.release_buffer();

		return 0;
	}

	public void AddIdleListener(TpIdleListener listener, int timer_elapse)
	{
		listener.m_timer_elapse = timer_elapse;
		// A zero last tick lets the listener fire on the first OnIdle whose tick has reached
		// timer_elapse.
		listener.m_last_tick = 0;
		listener.m_active = true;
		m_idle_listeners.addElement(listener);
	}

	public void RemoveIdleListener(TpIdleListener listener)
	{
		// Only marks the listener; OnIdle removes it later, so it is safe to call from inside
		// OnTpIdle.
		listener.m_active = false;
	}

	/**
	 * First calls each active listener whose interval has passed, then prunes inactive ones
	 * walking backward so removals do not shift entries still to be checked. Example: elapse 500
	 * and last tick 1000 fires at tick 1500 or later.
	 */
	void OnIdle()
	{
		long current_tick = SystemUtil.GetTickCount();
		TpIdleListener listener;
		for (int i = 0; i < m_idle_listeners.size(); i++)
		{
			listener = (TpIdleListener)m_idle_listeners.elementAt(i);
			if (listener.m_active)
			{
				if (current_tick >= listener.m_last_tick + listener.m_timer_elapse)
				{
					listener.m_last_tick = current_tick;
					listener.OnTpIdle();
				}
			}
        }
		for (int i = m_idle_listeners.size() - 1; i >= 0; i--)
		{
			listener = (TpIdleListener)m_idle_listeners.elementAt(i);
			if (!listener.m_active)
				m_idle_listeners.removeElementAt(i);
		}			
	}
}
