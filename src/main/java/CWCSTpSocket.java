/**
 * Wraps two candidate transports, a reliable TCP socket and an HTTP socket, behind one
 * client-socket interface and keeps whichever connects first. Connect records the target and
 * flags, marks each requested transport PREPARE in its sink and starts TCP at once; the periodic
 * Crack call starts HTTP only once 500 ticks have passed and HTTP is still pending. Both sinks are
 * built with this object and handed to the sub-sockets, and the mode-tagged OnConnect, OnReceive,
 * OnSend and OnClose here tell the two sides apart. OnConnect promotes the winner to
 * m_active_socket and closes the other; Send, Receive and Close then delegate to it, and Cleanup
 * returns everything to IDLE.
 */
public class CWCSTpSocket
    extends CWbxObject
    implements IWbxClientSocket, TPMacro
{

    public void AddRef()
    {
        super.AddRef();
    }

    public boolean ReleaseRef()
    {
        return super.ReleaseRef();
    }

    /**
     * Returns an unreferenced socket; callers here take their own reference with AddRef right
     * after creating one.
     */
    public static IWbxClientSocket WCSCreateTcpReliableSocket(IWbxClientSocketSink sink)
    {
        return new CWCSReliableTcp(sink);
    }

    public static IWbxClientSocket WCSCreateHttpSocket(IWbxClientSocketSink sink)
    {
        return new CWCSHttpSocket(sink);
    }

    public CWCSTpSocket(IWbxClientSocketSink sink)
    {
        m_tcp_sink = new CTcpSink(this);
        m_http_sink = new CHttpSink(this);
        m_pSink = sink;
        m_state = TPSOCK_STATE_IDLE;
        m_active_socket = null;
        m_tcp_socket = null;
        m_http_socket = null;
        m_bind_address = new byte[101];
        m_http_address = new byte[101];
        m_tcpip_address = new byte[101];
        m_tcpip_port = 0;
        m_http_port = 0;
        m_bind_port = 0;
        m_connect_flags = 0;
        m_bind_flags = 0;
        m_dwConfId = 0;
        m_dwSessId = 0;
        m_dwSiteId = 0;
        log.trace("CWCSTpSocket:::::Created CWCSTpSocket Object ", 0);
    }

    /**
     * Bind opens nothing and always returns 0; it only records defaults that Connect falls back
     * to: the bound address when Connect's address is null, the bound port when its port is 0, and
     * the bound flags ORed into its own.
     */
    public int Bind(byte address[], short port, int flags)
    {
        log.trace("CWCSTpSOcket:: Bind Tcp/ip addr=" + (address != null ? new String(address) : "null"), 0);
        if(address != null)
        {
            m_bind_address = new byte[address.length];
            System.arraycopy(address, 0, m_bind_address, 0, address.length);
        } else
        {
            m_bind_address = null;
        }
        m_bind_port = port;
        m_bind_flags = flags;
        return 0;
    }

    public int Connect(byte address[], short port, int flags)
    {
        // Only an idle object may connect; a second Connect while connecting or open is refused
        // until Close or Cleanup resets the state.
        if(m_state != TPSOCK_STATE_IDLE)
        {
            return TP_ERROR_INVALID_STATE;
        }
        // Addresses of MAX_SERVER_ADDRESS_LENGTH bytes or more are rejected before any field
        // changes.
        if(address != null && address.length >= MAX_SERVER_ADDRESS_LENGTH)
        {
            return TP_ERROR_INVALID_PARAMETERS;
        }
        if(address != null)
        {
            m_tcpip_address = new byte[address.length];
            System.arraycopy(address, 0, m_tcpip_address, 0, address.length);
        } else
        if(m_bind_address != null)
        {
            m_tcpip_address = new byte[m_bind_address.length];
            System.arraycopy(m_bind_address, 0, m_tcpip_address, 0, m_bind_address.length);
        } else
        {
            m_tcpip_address = null;
        }
        if(port != 0)
        {
            m_tcpip_port = port;
        } else
        {
            m_tcpip_port = m_bind_port;
        }
        // Example: Bind with the HTTP flag and Connect with the TCP flag leaves both flags set, so
        // both transports are prepared.
        m_connect_flags = flags | m_bind_flags;
        if((m_connect_flags & WBX_CLISOCK_CONNECT_SSL) != 0)
        {
            // With SSL the HTTP port is forced to the default HTTPS port, overwriting any port set
            // earlier through IOCtl SET_HTTP_CONNECT_PORT.
            m_http_port = INTERNET_DEFAULT_HTTPS_PORT;
        }
        // Start time that Crack compares against to delay the HTTP attempt.
        m_dwConnectTick = SystemUtil.GetTickCount();

        if((m_connect_flags & WBX_CLISOCK_CONNECT_TCP) != 0)
        {
            m_tcp_sink.SetState(TPSOCK_SOSTATE_PREPARE);
        }
        if((m_connect_flags & WBX_CLISOCK_CONNECT_HTTP) != 0)
        {
            m_http_sink.SetState(TPSOCK_SOSTATE_PREPARE);
        }

        log.trace("CWCSTpSocket::: in connect() Making Connection ", 1);
        m_state = TPSOCK_STATE_CONNECTING;
        if(m_tcp_sink.GetState() == TPSOCK_SOSTATE_PREPARE)
        {
            m_tcp_socket = WCSCreateTcpReliableSocket(m_tcp_sink);
            if(m_tcp_socket != null)
            {
                log.trace("CWCSTpSocket:::Created m_tcp_socket in Connect() ", 1);
                // Every path that later drops this socket (a failed connect just below, OnConnect
                // or Cleanup) pairs this AddRef with one ReleaseRef.
                m_tcp_socket.AddRef();
                // IDs reach this socket only if set through IOCtl before Connect; while
                // connecting, IOCtl forwards only to m_active_socket, which is still null.
                m_tcp_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_CONF_ID, m_dwConfId);
                m_tcp_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SESSION_ID, m_dwSessId);
                m_tcp_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SITE_ID, m_dwSiteId);
                // The TCP sub-socket gets flags 0 rather than m_connect_flags.
                if(m_tcp_socket.Connect(m_tcpip_address, m_tcpip_port, 0)!= 0)
                {
                    m_tcp_socket.ReleaseRef();
                    m_tcp_socket = null;
                }
            }
            if(m_tcp_socket == null)
            {
                log.trace("CWCSTpSocket:::ERROR in Created m_tcp_socket in Connect() ", 0);
                m_tcp_sink.SetState(TPSOCK_SOSTATE_IDLE);
                // With the HTTP sink idle there is nothing left to try, so everything is released
                // and error 21 returned; if HTTP is pending, 0 is returned and Crack still
                // attempts HTTP.
                if(m_http_sink.GetState() == TPSOCK_SOSTATE_IDLE)
                {
                    Cleanup();
                    return 21;
                }
            } else
            {
               m_tcp_sink.SetState(TPSOCK_SOSTATE_CONNECTING);
            }
        }
        return 0;
    }

    public int Send(byte buffer[], int offset, int length, int flags)
    {
        // Sending before OnConnect has reported success returns -1; an open object with no active
        // socket sends nothing and returns 0.
        if(m_state != TPSOCK_STATE_OPEN)
        {
            log.trace("CWCSTpSocket::: State not open!!!!", 0);
            return -1;
        }
        if(m_active_socket != null)
        {
            return m_active_socket.Send(buffer, offset, length, flags);
        } else
        {
            return 0;
        }
    }

    public boolean IsOverFlow()
    {
        if(m_active_socket != null)
        {
            return m_active_socket.IsOverFlow();
        } else
        {
            return false;
        }
    }

    public int Receive(byte buffer[], int offset, int length, int flags)
    {
        if(m_state != TPSOCK_STATE_OPEN)
        {
            return -1;
        }
        if(m_active_socket != null)
        {
            return m_active_socket.Receive(buffer, offset, length, flags);
        } else
        {
            return 0;
        }
    }

    /**
     * Crack connects HTTP to this address, while Connect's address only goes to TCP; a null
     * argument raises NullPointerException.
     */
    public void SetHttpAddress(byte address[])
    {
        m_http_address = new byte[address.length];
        System.arraycopy(address, 0, m_http_address, 0, address.length);
    }

    public int IOCtl(int code, int value)
    {
        switch(code)
        {

        // Reports the winning transport: the SSL bit if requested, plus TCP or HTTP according to
        // which sink is OPEN; 0 before any transport has connected.
        case WBX_CLISOCK_IOCTL_GET_CONNECT_TYPE:
            int status = 0;
            if(m_active_socket == null)
            {
                return 0;
            }
            if((m_connect_flags & WBX_CLISOCK_CONNECT_SSL) != 0)
            {
                status |= WBX_CLISOCK_CONNECT_SSL;
            }
            if(m_tcp_sink.GetState() == TPSOCK_SOSTATE_OPEN)
            {
                status |= WBX_CLISOCK_CONNECT_TCP;
            } else
            if(m_http_sink.GetState() == TPSOCK_SOSTATE_OPEN)
            {
                status |= WBX_CLISOCK_CONNECT_HTTP;
            }
            return status;

        // The three ID codes store the value for sub-sockets created later, then leave the switch
        // and are also forwarded to the active socket.
        case WBX_CLISOCK_IOCTL_SET_CONF_ID:
            m_dwConfId = value;
            break;

        case WBX_CLISOCK_IOCTL_SET_SESSION_ID:
            m_dwSessId = value;
            break;

        // These two codes return 1 without forwarding; the stored port is used by the later HTTP
        // connect in Crack.
        case WBX_CLISOCK_IOCTL_SET_HTTP_CONNECT_PORT:
            m_http_port = (short)value;
            return 1;

        case WBX_CLISOCK_IOCTL_SET_HTTP_CONNECT_ADDRESS:
            return 1;

        case WBX_CLISOCK_IOCTL_SET_SITE_ID:
            m_dwSiteId = value;
            break;
        }
        if(m_active_socket != null)
        {
            return m_active_socket.IOCtl(code, value);
        } else
        {
            return 0;
        }
    }

    //For IO Ctrl with SSL param
    public int IOCtl(int code, byte sslParam[])
    {
    	// Only SET_SPA_XML has an effect: the array reference itself is kept and handed to the
    	// HTTP socket when Crack creates it; other codes are ignored and return 0.
    	if(sslParam ==null)
    	{
    		return  TP_ERROR_INVALID_PARAMETERS;
    	}
        switch(code)
        {

        case WBX_CLISOCK_IOCTL_SET_SPA_XML:
            m_byteSSLParam=sslParam;
            break;
        default:
        	break;
        }
        return 0;

    }

    public int Close(int flag)
    {
        // Only an open object closes its active socket with the caller's flag; a nonzero result is
        // returned with nothing torn down. Otherwise, including when idle or connecting, Cleanup
        // runs and 0 is returned.
        if(m_state == TPSOCK_STATE_OPEN)
        {
            log.trace("CWCSTpSocket:::: Close(), state_open, flag=" + flag, 0);
            int result = m_active_socket.Close(flag);
            if(result != 0)
            {
                return result;
            }
        }
        Cleanup();
        return 0;
    }

    public void Cleanup()
    {
        // Each socket is closed with flag 0, released once and its field nulled, so a second
        // Cleanup finds nothing to release.
        m_state = TPSOCK_STATE_IDLE;
        if(m_active_socket != null)
        {
            m_active_socket.Close(0);
            m_active_socket.ReleaseRef();
            m_active_socket = null;
        }
        if(m_tcp_socket != null)
        {
            m_tcp_socket.Close(0);
            m_tcp_socket.ReleaseRef();
            m_tcp_socket = null;
        }
        if(m_http_socket != null)
        {
            m_http_socket.Close(0);
            m_http_socket.ReleaseRef();
            m_http_socket = null;

        }
        m_tcp_sink.SetState(TPSOCK_SOSTATE_IDLE);
        m_http_sink.SetState(TPSOCK_SOSTATE_IDLE);
    }

    public void Crack()
    {
        switch(m_state)
        {
        case TPSOCK_STATE_IDLE:
            return;

        case TPSOCK_STATE_CONNECTING:
            // Example: Connect at tick 1000, a Crack at tick 1400 leaves HTTP pending and one at
            // tick 1501 starts it. The PREPARE test limits this to one HTTP socket per Connect,
            // since the sink then moves to CONNECTING or, on failure, IDLE.
            if(SystemUtil.GetTickCount() - m_dwConnectTick > 500L && m_http_sink.GetState() == TPSOCK_SOSTATE_PREPARE)
            {
                m_http_socket = new CWCSHttpSocket(m_http_sink);
                //Pass the SSL parameters on to the HTTP socket
                if(m_byteSSLParam!=null)
                {
                	m_http_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SPA_XML, m_byteSSLParam);
                }
                if(m_http_socket != null)
                {
                    log.trace("CWCSTPScket::::Created m_http_socket in CWCSTpSocket!!!", 1);
                    m_http_socket.AddRef();
                    m_http_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_CONF_ID, m_dwConfId);
                    m_http_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SESSION_ID, m_dwSessId);
                    m_http_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SITE_ID, m_dwSiteId);
                    int result = m_http_socket.Connect(m_http_address, m_http_port, m_connect_flags);
                    if(result != 0)
                    {
                        log.trace("CWCSTpSocket:::: Connect ERROR, Return nOn-Zero # " + Integer.toString(result), 0);
                        m_http_socket.ReleaseRef();
                        m_http_socket = null;
                    } else
                    {
                        log.trace("CWCSTpSocket::: Connect Come back from Http_Socket", 1);
                        m_http_sink.SetState(TPSOCK_SOSTATE_CONNECTING);
                    }
                }
                if(m_http_socket == null)
                {
                    // A failed HTTP start is reported as error 99 through OnConnect, which gives
                    // up entirely only if TCP is already idle too.
                    OnConnect(TPSOCK_SINKMODE_FROM_HTTP, 99);
                }
            }
            break;
        }
        // The extra reference keeps the count above zero while sub-sockets are cracked, so a
        // ReleaseRef reached from their callbacks cannot hit zero and run OnRefZero mid-loop; each
        // field is re-read before use, so a socket cleared by an earlier callback is skipped.
        AddRef();
        if(m_active_socket != null)
        {
            m_active_socket.Crack();
        }
        if(m_tcp_socket != null)
        {
            m_tcp_socket.Crack();
        }
        if(m_http_socket != null)
        {
            m_http_socket.Crack();
        }
        ReleaseRef();
    }

    public void OnConnect(int mode, int error)
    {
        log.trace("CWCSTpSocket::::::onConnection come back mode#  error#  " + Integer.toString(mode) + "  " + Integer.toString(error), 1);
        // On failure the reporting side's socket is released without Close and its sink idled; the
        // user sink hears of the error only once both sides are idle, so one failing transport
        // stays silent while the other may still connect.
        if(error != 0)
        {
            switch(mode)
            {
            case TPSOCK_SINKMODE_FROM_TCP:
                m_tcp_sink.SetState(TPSOCK_SOSTATE_IDLE);
                log.trace("CWCSTpSocket:::::: ERROR in Tcp connect, set TPSOCK_SOSTATE_IDLE", 0);
                if(m_tcp_socket != null)
                {
                    m_tcp_socket.ReleaseRef();
                    m_tcp_socket = null;
                }
                break;

            case TPSOCK_SINKMODE_FROM_HTTP:
                m_http_sink.SetState(TPSOCK_SOSTATE_IDLE);
                log.trace("CWCSTpSocket:::::: ERROR in Http connect, set IDLE state", 0);
                if(m_http_socket != null)
                {
                    m_http_socket.ReleaseRef();
                    m_http_socket = null;
                }
                break;
            }
            if(m_tcp_sink.GetState() == TPSOCK_SOSTATE_IDLE && m_http_sink.GetState() == TPSOCK_SOSTATE_IDLE)
            {
                Cleanup();
                m_pSink.OnConnect(error);
            }
        } else
        {
            switch(mode)
            {
            case TPSOCK_SINKMODE_FROM_TCP:
                log.trace("CWCSTpSocket:::::: Succeed in Tcp connect" + "Connection assigned to m_tcp_sink, State_Open", 0);
                m_tcp_sink.SetState(TPSOCK_SOSTATE_OPEN);
                // The winner moves from its pending field into m_active_socket and the pending
                // field is nulled, so Cleanup releases it exactly once.
                m_active_socket = m_tcp_socket;
                m_tcp_socket = null;
                break;

            case TPSOCK_SINKMODE_FROM_HTTP:
                log.trace("CWCSTpSocket:::::: Succeed in Http connect" + "Connection assigned to m_http_sink, State_open", 0);
                m_http_sink.SetState(TPSOCK_SOSTATE_OPEN);
                m_active_socket = m_http_socket;
                m_http_socket = null;
                break;
            }
            // The other side, if still connecting, is closed and released; the winner's sink is
            // already OPEN, so it never matches here.
            if(m_tcp_sink.GetState() == TPSOCK_SOSTATE_CONNECTING)
            {
                m_tcp_socket.Close(0);
                m_tcp_socket.ReleaseRef();
                m_tcp_socket = null;
            }
            if(m_http_sink.GetState() == TPSOCK_SOSTATE_CONNECTING)
            {
                m_http_socket.Close(0);
                m_http_socket.ReleaseRef();
                m_http_socket = null;
            }
            m_state = TPSOCK_STATE_OPEN;
            m_pSink.OnConnect(0);
        }
    }

    public void OnReceive(int mode, int code)
    {
        // The mode is ignored; receive and send events reach the user sink unchanged.
        m_pSink.OnReceive(code);
    }

    public void OnSend(int mode, int code)
    {
        m_pSink.OnSend(code);
    }

    public void OnClose(int mode, int code)
    {
        // Any close from a sub-socket tears down every socket before the user sink is told.
        Cleanup();
        m_pSink.OnClose(code);
    }

    IWbxClientSocketSink m_pSink;
    /**
     * TPSOCK_STATE_IDLE, CONNECTING or OPEN for the whole object, separate from the per-transport
     * states kept in the two sinks.
     */
    int m_state;
    int m_trc_idx;
    byte m_bind_address[];
    short m_bind_port;
    int m_bind_flags;
    byte m_tcpip_address[];
    short m_tcpip_port;
    byte m_http_address[];
    short m_http_port;
    int m_connect_flags;
    long m_dwConnectTick;
    int m_dwConfId;
    int m_dwSessId;
    int m_dwSiteId;
    /**
     * m_tcp_socket and m_http_socket hold sockets still connecting; on success the reference moves
     * to m_active_socket, so one field owns each reference.
     */
    IWbxClientSocket m_tcp_socket;
    IWbxClientSocket m_http_socket;
    IWbxClientSocket m_active_socket;
    CTcpSink m_tcp_sink;
    CHttpSink m_http_sink;
    private byte m_byteSSLParam []=null;
}
