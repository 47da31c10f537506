/**
 * Carries one logical client socket over several HTTP child sockets and reports to the owner's
 * IWbxClientSocketSink. Connect moves from IDLE to CONNECTING_0, and TryConnect opens a POST
 * reader socket for the handshake. OnConnect then sends a connect request (CONNECTING_2), and
 * OnReceive takes the server's response, records the tag and ack, and moves to CONNECTING_3, where
 * TryConnect2 opens an upload post socket and a download big-get socket. Once both child sinks
 * report open, the state becomes OPEN. From then on, Send frames outgoing bytes as data indication
 * PDUs from m_send_cirwin, with overflow staged in m_buffer_cirwin, while OnReceive appends
 * incoming payload to m_notify_buffer for Receive. Crack has to be called repeatedly, because it
 * drives connect retries, timeouts, reconnects, idle acks and the owner's OnSend/OnReceive
 * notifications.
 */
public class CWCSHttpSocket extends CWbxObject
        implements IWbxClientSocket, TPMacro {
    /**
     * Static, so it is shared by every instance. It becomes true when TryConnect's handshake
     * connect returns 0, and becomes false on any connect error, child close, the 30 s handshake
     * timeout in Crack, or Cleanup of an upload socket.
     */
    public static boolean g_bPullingSem = false;

    public IWbxClientSocketSink m_pSink;
    /**
     * Holds one of the HTTPSOCK_STATE_* values. The normal path is IDLE, CONNECTING_0, _1, _2, _3,
     * then OPEN. Handshake failures return to CONNECTING_0, and Cleanup returns to IDLE.
     */
    public int m_state;
    /**
     * Connect replaces this with its own copy of the caller's destination bytes, and that copy is
     * handed to the Bind/Connect of every child socket.
     */
    public byte m_connect_address[];
    public short m_connect_port;
    public int m_connect_flags;
    /**
     * Each sink is created with a mode tag, so the On* callbacks can tell from nMode which child
     * spoke. Each sink also keeps that child's IDLE/CONNECTING/OPEN state and its connect tick.
     */
    public CChildSink m_upload_sink;
    public CChildSink m_download_sink;
    /**
     * While handshaking this is the CWCSHttpReader; after the handshake it is a big-post or
     * small-post socket. Every assignment is followed by AddRef, and every clearing is preceded by
     * Close and ReleaseRef.
     */
    public IWbxClientSocket m_upload_socket;
    public IWbxClientSocket m_download_socket;
    /**
     * Holds received payload the owner has not yet read: m_notify_used bytes are valid from index
     * 0, and m_notify_alloc is the length last allocated.
     */
    public byte m_notify_buffer[];
    public int m_notify_alloc;
    public int m_notify_used;
    /**
     * Holds bytes the caller wrote and framed into data PDUs that are still unacknowledged. It is
     * recreated in OnReceive with the server's window size and m_dwSequence as its start sequence.
     * m_buffer_cirwin is a 64 KiB staging area for accepted bytes that could not yet be framed.
     */
    public CWSCircularWindow m_send_cirwin;
    public CWSCircularWindow m_buffer_cirwin;
    /**
     * Set from the tick count in Connect. It is sent as the sequence of the connect request and
     * becomes the start sequence of the send window.
     */
    public long m_dwSequence;
    /**
     * Taken from the connect response. It is stamped into every data and disconnect PDU and given
     * to each new child socket.
     */
    public int m_dwConnTag;
    /**
     * Next inbound sequence expected. It advances by every new payload byte and is sent as the ack
     * of every data PDU; m_dwLastAck is the ack value most recently sent.
     */
    public int m_dwAck;
    /**
     * Throttles TryConnect/TryConnect2 to one attempt per 1000 ms and spaces reconnects in Crack
     * by 30 s. A value of 0 lets the next attempt through at once.
     */
    public long m_dwLastConnectTick;
    /**
     * Set when unacknowledged outbound data starts waiting, and 0 when nothing is outstanding;
     * Crack reconnects when it stays set for more than 40 s.
     */
    public long m_dwLastDataTick;
    /**
     * Last time an in-sequence data PDU arrived. Crack closes the connection after 150 s of
     * silence and reconnects after 30 s.
     */
    public long m_dwLastRecvTick;
    public long m_dwLastSendTick;
    /**
     * State bits; of these, only HTTPSOCK_STATE_BIT_SEND_BLOCKED is set or tested here.
     */
    public int m_dwStateBits;
    public int m_dwLastAck;
    public boolean m_bPasswordProtected;
    public String m_strUserName;
    public String m_strPassword;
    /**
     * Set by Close while OPEN. m_dwCloseSeq is then the sequence just past the last byte the
     * caller handed over, and an ack equal to it in OnReceive finishes the close.
     */
    public boolean m_bClosing;
    public int m_dwCloseSeq;
    public short m_wRetryCount;
    public int m_dwConfId;
    public int m_dwSessId;
    public int m_dwSiteId;
    /**
     * Set when Send could not frame any bytes into a PDU. OnReceive clears it once unacknowledged
     * data drops to 16384 bytes or less.
     */
    public boolean m_bOverFlow;
    /**
     * Copy of the tick of the last successful data PDU send. OnReceive sets it to 0 to ask for an
     * ack, and Crack sends an empty data PDU while it is 0.
     */
    long lastTick = 0;
    /**
     * Set through IOCtl(SET_SPA_XML), and passed to every child socket created after that.
     */
    private byte m_byteSSLParam[] = null;
    public boolean m_bBigGetReset;

    public void AddRef() {
        super.AddRef();
    }

    public boolean ReleaseRef() {
        return super.ReleaseRef();
    }

    /**
     * Only the sinks and windows are built here; no child socket exists until Connect. The staging
     * window gets 64 * 1024 = 65536 bytes, which is the same limit Send checks against.
     */
    public CWCSHttpSocket(IWbxClientSocketSink pSink) {
        m_upload_sink = new CChildSink(this, HTTPSOCK_SINKMODE_FROM_UPLOAD);
        m_download_sink = new CChildSink(this, HTTPSOCK_SINKMODE_FROM_DOWNLOAD);
        m_connect_address = new byte[101];
        m_connect_port = 0;
        m_connect_flags = 0;

        m_pSink = pSink;
        m_state = HTTPSOCK_STATE_IDLE;
        m_upload_socket = null;
        m_download_socket = null;
        m_notify_buffer = null;
        m_notify_alloc = m_notify_used = 0;
        m_dwStateBits = 0;
        m_bPasswordProtected = false;
        m_strUserName = null;
        m_strPassword = null;
        m_bClosing = false;
        m_wRetryCount = 0;
        m_dwSiteId = m_dwConfId = m_dwSessId = 0;
        m_bOverFlow = false;

        m_send_cirwin = new CWSCircularWindow();
        m_buffer_cirwin = new CWSCircularWindow();
        m_bBigGetReset = false;

        m_buffer_cirwin.Create(64 * 1024, 0);
        log.trace(
                "CWCSHttpSocket::: In Constructor created CWCSHttp Socket",
                0);

    }

    public int Bind(byte ip[], short wPort, int dwFlags) {
        return 0;
    }

    /**
     * Returns 0 once the handshake has started, even if the first attempt did not get through,
     * because Crack retries from CONNECTING_0.
     */
    public int Connect(byte destInfo[], short wPort, int dwFlags) {

        if (m_upload_sink == null) {
            m_upload_sink = new CChildSink(this, HTTPSOCK_SINKMODE_FROM_UPLOAD);
        }
        if (m_download_sink == null) {
            m_download_sink = new CChildSink(this, HTTPSOCK_SINKMODE_FROM_DOWNLOAD);
        }

        // Connect is allowed only from IDLE; a second call while connecting or open fails without
        // changing anything.
        if (m_state != HTTPSOCK_STATE_IDLE) {
            return TP_ERROR_INVALID_STATE;
        }

        if (destInfo == null) {
            log.trace("CWCSHttpSocket::::: In Connect(), EEROR, ADr is null", 0);
            return TP_ERROR_INVALID_PARAMETERS;
        } else {
            m_connect_address = new byte[destInfo.length];
            System.arraycopy(destInfo, 0, m_connect_address, 0, destInfo.length);
            m_connect_port = wPort;
            m_connect_flags = dwFlags;
            m_buffer_cirwin.Reset(0);
            SetState(HTTPSOCK_STATE_CONNECTING_0);
            // The tick count becomes the initial outbound sequence, so each connection starts its
            // numbering at a different value.
            m_dwSequence = SystemUtil.GetTickCount();
            // Setting this to zero makes TryConnect's 1000 ms throttle pass immediately.
            m_dwLastConnectTick = 0;
            log.trace("CWCSHttpSocket:::: in Connect() call TryConnect to connect", 1);
            TryConnect();
        }
        return 0;
    }

    /**
     * Returns how many payload bytes one data PDU can carry right now: -1 with no upload socket, 0
     * when there is no room. The result is capped by dwAsk, by the send window's free space (plus
     * its readable bytes when bIncludeRead is true, which SendBufferedData needs), by the socket's
     * writable room minus header and trailer, and by 32768. For example, ask 50000, window 20000,
     * socket 10000 and header H gives 10000 - H - 1.
     */
    public int GetAvailableSendSize(int dwAsk, boolean bIncludeRead) {
        CATHttpSocketDataIndicationPdu pDataPdu = new CATHttpSocketDataIndicationPdu();
        int dwPLen;
        // One extra byte is reserved for the trailer unless the socket is in polling mode.
        if (0 != (m_connect_flags & WBX_CLISOCK_MODE_POLLING)) {
            dwPLen = 0;
        } else {
            dwPLen = 1;
        }
        if (m_upload_socket == null) {
            return -1;
        }
        int dwSockAvailable = m_upload_socket.IOCtl(WBX_CLISOCK_IOCTL_WRITE, 0);
        int dwWinAvailable = m_send_cirwin.GetAvailableWriteSize();
        if (bIncludeRead) {
            dwWinAvailable += m_send_cirwin.GetAvailableReadSize();
        }
        if (dwSockAvailable == 0 || dwWinAvailable == 0) {
            log.trace("CWCSWHttpSocket::: GETAvailavle() error,dwSockAvailable=" + dwSockAvailable + "dwWinAvailable=" + dwWinAvailable, 1);
            return 0;
        } else if ((dwPLen + pDataPdu.GetSerialLength()) >= dwSockAvailable) {
            return 0;
        }
        int nBufLen = dwAsk;
        if (nBufLen > dwWinAvailable) {
            nBufLen = dwWinAvailable;
        }
        if (nBufLen + dwPLen + pDataPdu.GetSerialLength() > dwSockAvailable) {
            nBufLen = dwSockAvailable - pDataPdu.GetSerialLength() - dwPLen;
        }
        if (nBufLen > 32768) {
            nBufLen = 32768;
        }
        log.trace("CWCSHttpSocket::: Getavailable() nBufLen=" + nBufLen, 1);
        return nBufLen;
    }

    /**
     * Builds header, payload and one trailer byte into a single send. With header length H and
     * nBufLen 100, the buffer is H + 101 bytes, with the checksum at index H + 100. The caller
     * must already have nBufLen readable bytes in m_send_cirwin and must have sized nBufLen with
     * GetAvailableSendSize.
     */
    public void SendDataToSocket(int nBufLen) {
        CATHttpSocketDataIndicationPdu pDataPdu = new CATHttpSocketDataIndicationPdu();
        byte byteNotMask = 0x1;
        pDataPdu.SetConnectionTag(m_dwConnTag);
        pDataPdu.SetWindowSize((short) 0xfffffffe);
        // The PDU sequence is the window's read position before this Read, so each PDU's sequence
        // follows on from the previous one.
        pDataPdu.SetSequence(m_send_cirwin.GetReadSeq());
        pDataPdu.SetAckSequence(m_dwAck);
        pDataPdu.SetDataSize((short) nBufLen);
        byte buffer[] = new byte[pDataPdu.GetSerialLength() + nBufLen + byteNotMask];
        pDataPdu.SerializeTo(buffer);
        log.trace("CWCSHttpSocket::: Built a HTTP DataIndicationPdu", 1);
        if (nBufLen != 0) {
            m_send_cirwin.Read(buffer, pDataPdu.GetSerialLength(), nBufLen);
            buffer[pDataPdu.GetSerialLength() + nBufLen] = pDataPdu.CalcDataCheckSum(buffer, pDataPdu.GetSerialLength(), nBufLen);
        } else {
            // An empty PDU, used as a pure ack, carries a zero trailer in place of a checksum.
            buffer[pDataPdu.GetSerialLength()] = 0;
        }
        log.trace("CWCSHttpSocket::SendDataToSocket, send data pdu, tag=" + Integer.toString(m_dwConnTag)
                + ", seq=" + Integer.toString(pDataPdu.GetSequence())
                + ", ack=" + Integer.toString(m_dwAck)
                + ", len=" + Integer.toString(nBufLen), 1);
        int result = m_upload_socket.Send(buffer, 0, pDataPdu.GetSerialLength() + nBufLen + byteNotMask, 0);
        // Only a successful send moves the send timers; a nonzero lastTick stops Crack from
        // sending an idle ack.
        if (result > 0) {
            m_dwLastSendTick = SystemUtil.GetTickCount();
            lastTick = m_dwLastSendTick;
        }
        // Later acks are measured from this value: OnReceive compares m_dwAck - m_dwLastAck with
        // 30% of the window.
        m_dwLastAck = m_dwAck;
    }

    public boolean IsOverFlow() {
        return m_bOverFlow;
    }

    /**
     * Returns the number of bytes accepted, 0 when none can be taken now, or -1 when not OPEN.
     * There are three paths: the overflow path, the path where older data is still waiting (new
     * bytes go behind it), and the direct path that frames bytes straight to the socket. A call
     * with ask 0 sends one empty PDU as a pure ack.
     */
    public int Send(byte buffer[], int offset, int ask, int dwFlags) {

        // take at most one frame's worth of a large ask, so that part of it is accepted
        if (ask > 32768) {
            ask = 32768;
        }
        // buffers would overflow: only move pending data into the send window, accept nothing
        if (GetBufferSize() + ask > 65536) {
            if (m_upload_socket == null) {
                return 0;
            }
            m_send_cirwin.GetAvailableReadSize();
            int dwWinAvailable = m_send_cirwin.GetAvailableWriteSize();
            int dwBufferUsed = m_buffer_cirwin.GetAvailableReadSize();
            // Staged bytes are moved only when all of them fit in the window, so the staging
            // window is never partly drained here.
            if (dwWinAvailable >= dwBufferUsed) {
                m_send_cirwin.TransferFrom(m_buffer_cirwin, dwBufferUsed);
                m_buffer_cirwin.Forward(dwBufferUsed);
            }
            return 0;
        }
        int dwAsk = ask;
        // The state check comes after the overflow path, so that path returns 0 even when the
        // socket is not OPEN.
        if (m_state != HTTPSOCK_STATE_OPEN) {
            log.trace("CWCSHttpSocket::Send(),!!!!-1 invalid state:"
                    + Integer.toString(m_state), 0);
            return -1;
        }
        // Once blocked, Send refuses everything until Crack or OnSend finds staging space and
        // raises the owner's OnSend.
        if (SendBlocked()) {
            log.trace("CWCSHttpSocket::Send,!!!000, send blocked!!!!!!!!!!, sending len=" + ask, 1);
            return 0;
        }
        int dwWinAvailable;
        int dwBufferUsed;
        // Older data is still waiting, so new bytes are only staged; sending them directly would
        // let them overtake the waiting bytes.
        if (GetBufferSize() > 0) {
            if (m_upload_socket == null) {
                return 0;
            }
            m_send_cirwin.GetAvailableReadSize();
            dwWinAvailable = m_send_cirwin.GetAvailableWriteSize();
            dwBufferUsed = m_buffer_cirwin.GetAvailableReadSize();
            if (dwWinAvailable >= dwBufferUsed) {
                m_send_cirwin.TransferFrom(m_buffer_cirwin, dwBufferUsed);
                m_buffer_cirwin.Forward(dwBufferUsed);
            }
            int dwSend = m_buffer_cirwin.Write(buffer, offset, ask);
            if (dwSend < dwAsk) {
                log.trace("CWCSHttpSocket::: Send() !!!! set send blocked, nBufLen="
                        + dwSend + " dwAsk=" + dwAsk, 1);
                SetSendBlocked();
            }
            return dwSend;
        }
        int dwTemp;
        int dwCount;
        int dwTotal;
        dwTotal = 0;
        // With dwAsk 0 the loop runs once and frames an empty PDU. Otherwise it keeps framing
        // chunks until the ask is met or no room is left.
        while (dwAsk == 0 || dwTotal < dwAsk) {
            dwCount = GetAvailableSendSize(dwAsk - dwTotal, false);
            if (dwCount == -1) {
                break;
            }
            // When there is no room for a non-empty ask, nothing is framed, and the check below
            // ends the loop.
            if (dwAsk != 0 && dwCount <= 0) {
            } else {
                if (dwCount > 0 && m_dwLastDataTick == 0) {
                    m_dwLastDataTick = SystemUtil.GetTickCount();
                }
                // The chunk is written into the send window and then read straight back out into
                // the PDU, so the window keeps it until it is acknowledged.
                m_send_cirwin.Write(buffer, offset + dwTotal, dwCount);
                SendDataToSocket(dwCount);
            }
            if (dwAsk != 0 && dwCount != 0) {
                dwTotal += dwCount;
            } else {
                // Reaching zero room, including on the empty-ack pass, marks the socket as
                // overflowed.
                if (dwCount == 0) {
                    m_bOverFlow = true;
                }
                log.trace("CWCSHttpSocket::: !!! break at dwTemp=" + dwCount + " dwAsk=" + dwAsk, 1);
                break;
            }
        }
        dwTemp = 0;
        // Any part the socket could not take goes to staging. For example, an ask of 10000 with
        // 6000 framed stages the other 4000; only a shortfall in staging sets send-blocked.
        if (dwTotal < dwAsk) {
            log.trace("CWCSHttpSocket::: buffering data, dwask=" + dwAsk + "dwTotal" + dwTotal, 1);
            dwTemp = m_buffer_cirwin.Write(buffer, offset + dwTotal, dwAsk - dwTotal);
        }
        dwTotal += dwTemp;
        if (dwTotal < dwAsk) {
            log.trace("CWCSHttpSocket::: Send(), !!!! ????? setsendblocked, nbufLen=" + dwTotal + " dwAsk=" + dwAsk, 1);
            SetSendBlocked();
        }
        return dwTotal;
    }

    /**
     * Copies up to nCount bytes from the front of the notify buffer and shifts the rest down. For
     * example, with 10 pending and nCount 4, 4 are returned and 6 remain at index 0. Returns 0
     * when nothing is pending.
     */
    public int Receive(byte pBuf[], int offset, int nCount, int dwFlags) {
        if (m_state != HTTPSOCK_STATE_OPEN) {
            return -1;
        }
        if (nCount > m_notify_used) {
            nCount = m_notify_used;
        }
        if (nCount != 0) {
            System.arraycopy(m_notify_buffer, 0, pBuf, offset, nCount);
            if (m_notify_used > nCount) {
                System.arraycopy(m_notify_buffer, nCount, m_notify_buffer, 0, m_notify_used - nCount);
            }
            m_notify_used -= nCount;
        }

        log.trace("CWCSHttpSocket::Receive pdu, len=" + nCount + " bytes read, m_notify_used=" + m_notify_used,
                1);
        return nCount;
    }

    public int IOCtl(int nCode, int param) {
        switch (nCode) {
            // Reports how many received bytes are waiting for Receive, or 0 when not OPEN.
            case WBX_CLISOCK_IOCTL_READ:
                if (m_state != HTTPSOCK_STATE_OPEN) {
                    return 0;
                }
                return m_notify_used;
            // The conference, session and site ids are stored for later use in the handshake URL
            // and in the IOCtls sent to new child sockets.
            case WBX_CLISOCK_IOCTL_SET_CONF_ID:
                m_dwConfId = param;
                break;
            case WBX_CLISOCK_IOCTL_SET_SESSION_ID:
                m_dwSessId = param;
                break;
            case WBX_CLISOCK_IOCTL_SET_SITE_ID:
                m_dwSiteId = param;
                break;
            // Only the flag is recorded; the int parameter is discarded for both proxy codes.
            case WBX_CLISOCK_IOCTL_SET_PROXY_USERNAME:
                m_bPasswordProtected = true;
                return 0;
            case WBX_CLISOCK_IOCTL_SET_PROXY_PASSWORD:
                m_bPasswordProtected = true;
                return 0;
            default:
                return 0;
        }
        return 0;
    }

    public int IOCtl(int nCode, byte param[]) {
        if (param == null) {
            return TP_ERROR_INVALID_PARAMETERS;
        }
        switch (nCode) {
            case WBX_CLISOCK_IOCTL_SET_SPA_XML:
                // Keeps the array reference itself, so later changes by the caller reach child
                // sockets created after this call.
                m_byteSSLParam = param;
                break;
            default:
                break;
        }
        return 0;
    }

    public void SetHttpAddress(byte param[]) {
        return;
    }

    /**
     * While OPEN, sends a disconnect PDU with reason 2 if the upload socket has room, then waits
     * in closing mode. A graceful close with a download socket returns 1 and leaves the cleanup
     * pending. Every other case cleans up at once and returns 0 without calling the owner's
     * OnClose.
     */
    public int Close(int dwFlag) {
        log.trace("CWCSHttpSocket::Close(), m_state=" + m_state, 0);
        if (m_state == HTTPSOCK_STATE_OPEN) {
            int dwSockAvailable = m_upload_socket == null ? 0 : m_upload_socket.IOCtl(WBX_CLISOCK_IOCTL_WRITE, 0);
            CATHttpSocketDisconnectIndicationPdu discPdu = new CATHttpSocketDisconnectIndicationPdu();
            if (dwSockAvailable >= discPdu.GetSerialLength()) {
                log.trace("CWCSHttpSocket:::Close(), State_open, send disconnect pdu to socket.", 0);
                byte buffer[] = new byte[100];
                discPdu.SetConnectionTag(m_dwConnTag);
                discPdu.SetReason(2);
                discPdu.SerializeTo(buffer);
                m_upload_socket.Send(buffer, 0, discPdu.GetSerialLength(), 0);
            }
            log.trace("CWCSHttpSocket:::Close(), State_open, send disconnect pdu to socket.!!!!!", 0);
            m_bClosing = true;
            // Example: a write sequence of 9000 with 500 staged bytes gives 9500, the ack that
            // OnReceive waits for before finishing the close.
            m_dwCloseSeq = m_send_cirwin.GetWriteSeq() + m_buffer_cirwin.GetAvailableReadSize();
        }
        if (0 != (dwFlag & WBX_CLISOCK_CLOSE_GRACEFUL) && m_download_socket != null) {
            log.trace("CWCSHttpSocket:::State_open,, Closing download socket. m_state=" + m_state, 0);
            m_download_socket.Close(WBX_CLISOCK_CLOSE_GRACEFUL);
            // the download socket's close notification finishes the cleanup in OnClose()
            return 1;
        }
        Cleanup();
        return 0;
    }

    /**
     * Returns everything to IDLE: buffers are emptied, both children are closed and released, and
     * both sinks are set to IDLE. It never notifies the owner, so each caller that needs to report
     * the close calls m_pSink itself afterwards.
     */
    public void Cleanup() {
        log.trace("CWCSHttpSocket::Cleanup", 0);
        m_notify_used = 0;
        SetState(HTTPSOCK_STATE_IDLE);
        m_dwStateBits = 0;
        m_send_cirwin.Reset(0);
        m_buffer_cirwin.Reset(0);

        if (m_upload_socket != null) {
            m_upload_socket.Close(0);
            m_upload_socket.ReleaseRef();

            m_upload_socket = null;
            if (g_bPullingSem)
                g_bPullingSem = false;
        }

        if (m_download_socket != null) {
            m_download_socket.Close(0);
            m_download_socket.ReleaseRef();

            m_download_socket = null;
        }
        m_upload_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
        m_download_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
        m_bClosing = false;
        m_wRetryCount = 0;
    }

    /**
     * Periodic pump, with behaviour set by m_state. CONNECTING_0 retries the handshake,
     * CONNECTING_1/2 time out after 30 s, and OPEN handles the idle ack, the 150 s close and the
     * reconnect before falling into the child-socket checks of CONNECTING_3. It then cranks both
     * children and delivers the pending OnSend/OnReceive notifications.
     */
    public void Crack() {

        switch (m_state) {
            case HTTPSOCK_STATE_IDLE:
                return;
            case HTTPSOCK_STATE_CONNECTING_0:
                log.trace("CWCSHttpSocket:::::ERROR in CWCSHttpSocket, didn't change state", 0);
                // TryConnect's own 1000 ms throttle limits how often this retry can happen.
                TryConnect();
                return;
            case HTTPSOCK_STATE_CONNECTING_1:
            case HTTPSOCK_STATE_CONNECTING_2:
                // A handshake that is not answered within 30 s loses its reader socket and goes
                // back to CONNECTING_0, so the next Crack calls TryConnect again.
                if ((SystemUtil.GetTickCount() - m_dwLastConnectTick) > 30000L) {
                    log.trace("CWCSHttpSocket::Crack, reconnect connect socket", 0);
                    m_upload_socket.Close(0);
                    m_upload_socket.ReleaseRef();

                    m_upload_socket = null;
                    SetState(HTTPSOCK_STATE_CONNECTING_0);
                    g_bPullingSem = false;
                    return;
                }
                break;
            case HTTPSOCK_STATE_OPEN:
                // Zero means no data PDU has gone out yet, or that OnReceive asked for an ack; an
                // empty PDU then carries the current m_dwAck.
                if (lastTick == 0) {
                    Send(null, 0, 0, 0);
                }
                // The receive tick is set when the connection opens, so this 150 s limit counts
                // from opening if no data ever arrives; the owner is told with reason 4.
                if (((SystemUtil.GetTickCount() - m_dwLastRecvTick) > 150000L)) {
                    log.trace("CWCSHttpSocket::Crack, state_open,data timeout over 150s,Disconnect_conference called, state=" + m_state, 0);
                    Cleanup();
                    m_pSink.OnClose(4);
                    return;
                }
                long dwNow = SystemUtil.GetTickCount();
                // Example: with the last receive 35 s ago and the last reconnect 45 s ago, both
                // children are dropped. If the last reconnect was only 20 s ago, nothing happens
                // until 30 s have passed.
                if (((m_dwLastRecvTick != 0 && (dwNow - m_dwLastRecvTick) > 30000L)
                        || (m_dwLastDataTick != 0 && (dwNow - m_dwLastDataTick) > 40000L)
                        || (m_dwLastSendTick != 0 && (dwNow - m_dwLastSendTick) > 30000L))
                        && (dwNow - m_dwLastConnectTick) > 30000L) {
                    log.trace("CWCSHttpSocket::Crack(),state_open, try reconnect, recvTim=" + Long.toString(dwNow - m_dwLastRecvTick) + ", dataTim=" + Long.toString(dwNow - m_dwLastDataTick) + ", sendTim=" + Long.toString(dwNow - m_dwLastSendTick) + ", connectTim=" + Long.toString(dwNow - m_dwLastConnectTick), 0);
                    if (m_download_socket != null) {
                        log.trace("CWCSHttpSocket:::State_open,, Closing download socket.", 0);
                        m_download_socket.Close(0);
                        m_download_socket.ReleaseRef();
                        m_download_socket = null;
                        m_download_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
                    }
                    if (m_upload_socket != null) {
                        log.trace("CWCSHttpSocket:::State_open,, Closing upload socket.", 0);
                        m_upload_socket.Close(0);
                        m_upload_socket.ReleaseRef();

                        m_upload_socket = null;
                        m_upload_sink.SetState(HTTPSOCK_SOSTATE_IDLE);

                    }
                    // ResetRead is applied to the send window so that, after the reconnect, the
                    // unacknowledged bytes can be framed again over the new upload socket.
                    m_send_cirwin.ResetRead();
                    m_dwLastSendTick = SystemUtil.GetTickCount();
                    // Both ticks restart here, so the next reconnect waits at least 30 s and the
                    // send timeout starts counting again.
                    m_dwLastConnectTick = m_dwLastSendTick;
                    m_dwLastDataTick = 0;
                    IncRetryCount();
                }
                // falls through to check and reconnect the child sockets

            case HTTPSOCK_STATE_CONNECTING_3:
                // A child stuck in CONNECTING for more than 30 s is dropped and its sink set to
                // IDLE, so that TryConnect2 creates and connects a fresh one.
                if (m_upload_sink.GetState() == HTTPSOCK_SOSTATE_CONNECTING
                        && (SystemUtil.GetTickCount() - m_upload_sink.GetConnectTick()) > 30000L) {
                    log.trace("CWCSHttpSocket:::State_Connecting_3,, Closing upload socket.", 0);
                    m_upload_socket.Close(0);
                    m_upload_socket.ReleaseRef();

                    m_upload_socket = null;
                    m_upload_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
                }
                if (m_download_sink.GetState() == HTTPSOCK_SOSTATE_CONNECTING
                        && (SystemUtil.GetTickCount() - m_download_sink.GetConnectTick()) > 30000L) {
                    log.trace("CWCSHttpSocket:::State_Connecting_3,, Closing download socket.", 0);
                    m_download_socket.Close(0);
                    m_download_socket.ReleaseRef();

                    m_download_socket = null;
                    m_download_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
                }
                TryConnect2();
                break;
        }
        // The reference is held across the child Cracks and owner callbacks below, which can run
        // code that releases this object.
        AddRef();
        if (m_upload_socket != null) {
            m_upload_socket.Crack();
        }
        if (m_download_socket != null) {
            m_download_socket.Crack();
        }

        // Once staging has space again, the block is lifted and the owner is invited to write.
        if (m_state == HTTPSOCK_STATE_OPEN && SendBlocked() && (m_buffer_cirwin.GetAvailableWriteSize()) != 0) {
            log.trace("CWCWHttpsocket reset sending unblocked!!!!!! write len=" + m_buffer_cirwin.GetAvailableWriteSize(), 0);
            ResetSendBlocked();
            m_pSink.OnSend(0);
        }

        // Received data is announced again on every Crack until the owner reads it all.
        if (m_state == HTTPSOCK_STATE_OPEN && m_notify_used != 0) {
            log.trace("CWCSHttpSocket::Crack, notify receive", 1);
            m_pSink.OnReceive(0);
        }
        ReleaseRef();
    }

    public void SetAuthenticationInfo(IWbxClientSocket pSocket) {
    }

    /**
     * Drains data that is waiting into PDUs, one PDU per pass. Returns true when the window and
     * staging are both empty, and false when the socket has no room or is missing.
     */
    public boolean SendBufferedData() {
        int nLen, nSend;

        while (true) {
            nLen = GetBufferSize();
            if (nLen == 0) {
                return (true);
            }
            nSend = GetAvailableSendSize(nLen, true);
            if (nSend == 0 || nSend == -1) {
                return (false);
            }
            int dwTemp = m_send_cirwin.GetAvailableReadSize();
            // Only the part the window does not already hold is pulled from staging. For example,
            // nSend 5000 with 2000 readable moves 3000 across.
            if (nSend > dwTemp) {
                m_send_cirwin.TransferFrom(m_buffer_cirwin, nSend - dwTemp);
                m_buffer_cirwin.Forward(nSend - dwTemp);
                if (m_dwLastDataTick == 0) {
                    m_dwLastDataTick = SystemUtil.GetTickCount();
                }
            }
            SendDataToSocket(nSend);
        }
    }

    /**
     * At most one attempt per 1000 ms, except when the tick is 0.
     */
    public void TryConnect() {
        if (m_dwLastConnectTick == 0 || ((SystemUtil.GetTickCount() - m_dwLastConnectTick) >= 1000)) {
        } else {
            return;
        }

        m_dwLastConnectTick = SystemUtil.GetTickCount();
        if (m_upload_socket == null) {
            // An existing reader is reused, so a retry after Connect returned nonzero does not
            // create a second socket.
            m_upload_socket = new CWCSHttpReader(m_upload_sink);
            if (m_upload_socket == null) {
                log.trace("CWCSHttpSocket::TryConnect, create connect socket failed.", 0);
                Cleanup();
                m_pSink.OnConnect(8);
                return;
            }
            m_upload_socket.AddRef();
            // pass the SSL parameters on to the upload socket
            if (m_byteSSLParam != null) {
                m_upload_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SPA_XML, m_byteSSLParam);
            }
            SetAuthenticationInfo(m_upload_socket);
            m_upload_socket.Bind(m_connect_address, m_connect_port, m_connect_flags | WBX_CLISOCK_HTTP_METHOD_POST);
        }

        // Builds the control URL from the ids set through IOCtl plus a global counter, which is
        // bumped on every attempt so that each request URL differs.
        String buffer = "/__post__?" + "control=1&meeting_id=" + Integer.toString(m_dwConfId) + "&"
                + "site_id=" + Integer.toString(m_dwSiteId) + "&"
                + "user_id=" + Integer.toString(m_dwSessId) + "&"
                + "Random=" + Integer.toString(CTpConnection.g_dwRandomSequence);
        log.trace("First connection:: url " + buffer, 0);
        CTpConnection.g_dwRandomSequence++;
        byte buf[] = CByteStream.toBytes(buffer);
        CATHttpSocketConnectRequestPdu connectPdu = new CATHttpSocketConnectRequestPdu();
        // The request body is declared to be exactly one connect request PDU, which OnConnect
        // sends once the reader connects.
        m_upload_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_HTTP_REQUEST_WRITE_LENGTH, connectPdu.GetSerialLength());

        log.trace("CWCSHttpSocket:::: In TryConnect() to make connection in RDer SOCKET", 1);
        int res = m_upload_socket.Connect(buf, (short) 0, 0);
        log.trace("CWCSHttpSocket:::: Connect comback # " + Integer.toString(res), 1);

        // Any other result leaves the state at CONNECTING_0, so Crack tries again.
        if (res == 0) {
            SetState(HTTPSOCK_STATE_CONNECTING_1);
            g_bPullingSem = true;
        }
    }

    /**
     * Creates and connects whichever child is missing or IDLE, at most once per 1000 ms. It is
     * called right after the handshake response, when OnReceive has zeroed the tick, and on every
     * Crack in OPEN and CONNECTING_3.
     */
    public void TryConnect2() {

        if ((SystemUtil.GetTickCount() - m_dwLastConnectTick) < 1000) {
            return;
        }

        if (m_upload_socket == null) {
            // The big-post socket is used when supported, otherwise the small-post one; both get
            // the connection tag.
            if (CWCSHttpBigPost.IsSupport()) {
                m_upload_socket = new CWCSHttpBigPost(m_upload_sink, m_dwConnTag);
                ((CWCSHttpBigPost) m_upload_socket).m_pHSocket = this;
                log.trace("CWCSHttpSocket:::: Created CWCSHttpBigPost socket ! connTag=" + Integer.toString(m_dwConnTag), 0);
            } else {
                m_upload_socket = new CWCSHttpSmallPost(m_upload_sink, m_dwConnTag);
                log.trace("CWCSHttpSocket:::: Created CWCSHttpSmallPost socket ! connTag=" + Integer.toString(m_dwConnTag), 0);

            }
            if (m_upload_socket == null) {
                log.trace("CWCSHttpSocket::TryConnect2, create upload socket failed.", 0);
                return;
            }
            if (m_byteSSLParam != null) {
                m_upload_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SPA_XML, m_byteSSLParam);
            }

            m_upload_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
            m_upload_socket.AddRef();
            // Make the IOCTL call for service ID,etc
            m_upload_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_CONF_ID, m_dwConfId);
            m_upload_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SESSION_ID, m_dwSessId);
            m_upload_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SITE_ID, m_dwSiteId);
        }

        // Only an IDLE upload sink is connected. On success it becomes CONNECTING with a tick, so
        // Crack can time it out after 30 s.
        if (m_upload_sink.GetState() == HTTPSOCK_SOSTATE_IDLE) {
            m_dwLastConnectTick = SystemUtil.GetTickCount();
            int res = m_upload_socket.Connect(m_connect_address, m_connect_port, m_connect_flags);
            // On failure this returns before the download side is tried; the next call retries
            // both.
            if (res != 0) {
                log.trace("CWCSHttpSocket::TryConnect2, connect upload socket failed, err=" + Integer.toString(res), 0);
                return;
            }
            log.trace("CWCSHttpSocket::TryConnect2, connect success, err=" + Integer.toString(res), 1);
            SetAuthenticationInfo(m_upload_socket);
            m_upload_sink.SetState(HTTPSOCK_SOSTATE_CONNECTING);
            m_upload_sink.SetConnectTick();
        }

        if (m_download_socket == null) {
            m_download_socket = new CWCSHttpBigGet(m_download_sink, m_dwConnTag);
            ((CWCSHttpBigGet) m_download_socket).m_pHSocket = this;

            if (m_download_socket == null) {
                log.trace("CWCSHttpSocket::OnReceive, create download socket failed.", 0);
                return;
            }

            log.trace("CWCSHttpSocket::OnReceive, create BigGet download socket succeed.", 1);
            log.trace("<tpx> the m_byteSSLParam is " + m_byteSSLParam, 0);
            if (m_byteSSLParam != null) {
                m_download_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SPA_XML, m_byteSSLParam);
            }
            m_download_socket.AddRef();
            // The download socket starts from m_dwAck, so a reconnected big-get resumes at the
            // next inbound byte the socket still expects.
            m_download_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_HTTP_BIG_GET_SEQUENCE, m_dwAck);
            // Make the IOCTL call for service ID,etc
            m_download_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_CONF_ID, m_dwConfId);
            m_download_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SESSION_ID, m_dwSessId);
            m_download_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_SITE_ID, m_dwSiteId);
            m_download_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
        }

        if (m_download_sink.GetState() == HTTPSOCK_SOSTATE_IDLE) {
            // Each child connect refreshes this tick, which also pushes back Crack's next 30 s
            // reconnect.
            m_dwLastConnectTick = SystemUtil.GetTickCount();
            int res = m_download_socket.Connect(m_connect_address, m_connect_port, m_connect_flags);
            if (res != 0) {
                log.trace("CWCSHttpSocket::Crack, download socket connect failed.", 0);
                return;
            }

            log.trace("CWCSHttpSocket::Crack, download socket succeed. ", 1);
            SetAuthenticationInfo(m_download_socket);
            m_download_sink.SetState(HTTPSOCK_SOSTATE_CONNECTING);
            m_download_sink.SetConnectTick();
        }
    }

    /**
     * Serves two roles. In CONNECTING_1/2 it is the handshake reader: it sends the connect
     * request, or drops back to CONNECTING_0 on error. Otherwise it reports one child: an error
     * returns that sink to IDLE for reconnection, and success marks it OPEN. The whole socket
     * opens, and the owner is told, only once both sinks are OPEN.
     */
    public void OnConnect(int nMode, int nErrorCode) {
        log.trace("CWCSHttpSocket:::::In OnConnect() to be notified connected from " + Integer.toString(nMode), 1);
        if (nErrorCode != 0) {
            g_bPullingSem = false;
        }
        if (m_state == HTTPSOCK_STATE_CONNECTING_1 || m_state == HTTPSOCK_STATE_CONNECTING_2) {
            if (nErrorCode != 0) {
                log.trace("CWCSHttpSocket::OnConnect, connect failed, n=" + Integer.toString(nErrorCode), 0);
                SetState(HTTPSOCK_STATE_CONNECTING_0);
                return;
            }
            CATHttpSocketConnectRequestPdu connectPdu = new CATHttpSocketConnectRequestPdu();
            // The connect request offers a 16384-byte receive window and starts from m_dwSequence;
            // its reply is handled in OnReceive's CONNECTING_2 case.
            connectPdu.SetWindowSize((short) 16384);
            connectPdu.SetSequence((int) m_dwSequence);
            connectPdu.SetDataSize((short) 0);
            byte buf[] = new byte[100];
            connectPdu.SerializeTo(buf);
            if (m_upload_socket.Send(buf, 0, connectPdu.GetSerialLength(), 0) < 0) {
                log.trace("CWCSHttpSocket::OnConnect, send connect failed.", 0);
                SetState(HTTPSOCK_STATE_CONNECTING_0);
                m_upload_socket.Close(0);
                m_upload_socket.ReleaseRef();
                m_upload_socket = null;
                g_bPullingSem = false;
            } else {
                SetState(HTTPSOCK_STATE_CONNECTING_2);
            }
            return;
        }

        if (nErrorCode != 0) {
            log.trace("CWCSHttpSocket::OnConnect, connect failed, mode=" + nMode + ", n=" + Integer.toString(nErrorCode), 0);

            // mark the failed child as closed so that it gets reconnected
            if (nMode == HTTPSOCK_SINKMODE_FROM_DOWNLOAD) {
                m_download_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
            } else {
                m_upload_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
            }
            return;
        }

        if (nMode == HTTPSOCK_SINKMODE_FROM_DOWNLOAD) {
            m_download_sink.SetState(HTTPSOCK_SOSTATE_OPEN);
        } else {
            m_upload_sink.SetState(HTTPSOCK_SOSTATE_OPEN);
        }
        if (m_state != HTTPSOCK_STATE_OPEN) {
            if (m_upload_sink.GetState() == HTTPSOCK_SOSTATE_OPEN && m_download_sink.GetState() == HTTPSOCK_SOSTATE_OPEN) {
                SetState(HTTPSOCK_STATE_OPEN);
                // Starting the receive and send timers here keeps Crack's timeouts from firing
                // straight after opening.
                m_dwLastSendTick = m_dwLastRecvTick = SystemUtil.GetTickCount();
                m_dwLastDataTick = 0;
                AddRef();
                m_pSink.OnConnect(0);
                ReleaseRef();
            }
        } else {
            // An upload child that reconnects while OPEN gets an immediate flush of any data still
            // waiting.
            if (nMode == HTTPSOCK_SINKMODE_FROM_UPLOAD) {
                OnSend(HTTPSOCK_SINKMODE_FROM_UPLOAD, 0);
            }
        }
    }

    /**
     * Only acts for the upload child while OPEN. It flushes waiting data and, if staging then has
     * room while blocked, lifts the block and calls the owner's OnSend.
     */
    public void OnSend(int nMode, int n) {
        if (m_state == HTTPSOCK_STATE_OPEN && nMode == HTTPSOCK_SINKMODE_FROM_UPLOAD) {
        }
        else return;

        if (GetBufferSize() != 0) {
            SendBufferedData();
            if (SendBlocked() && (m_buffer_cirwin.GetAvailableWriteSize()) != 0) {
                ResetSendBlocked();
                m_pSink.OnSend(0);
            }
        }
    }

    /**
     * Handles a PDU from either child; nMode picks the socket to close on a sequence gap. In
     * CONNECTING_2 only a connect response is accepted. In every other state a disconnect PDU ends
     * the connection and a data PDU is processed for its ack and payload.
     */
    public void OnReceive(int nMode, CATHttpSocketPdu pPdu) {
        log.trace("CWCSHttpSocket::OnReceive back rsp pdu, Mode=" + Integer.toString(nMode), 1);

        IWbxClientSocket pSocket;
        if (nMode == HTTPSOCK_SINKMODE_FROM_DOWNLOAD) {
            pSocket = m_download_socket;
        } else {
            pSocket = m_upload_socket;
        }

        // Types outside the range from 1 to HTTP_DATA_INDICATION_PDU are only logged.
        if ((pPdu.GetPduType() <= HTTP_DATA_INDICATION_PDU) && (pPdu.GetPduType() > 0)) {

            switch (m_state) {
                case HTTPSOCK_STATE_CONNECTING_2:
                    if (pPdu.GetPduType() != HTTP_CONNECT_RESPONSE_PDU) {
                        log.trace("CWCSHttpSocket::OnReceive, error pdu, type=" + Integer.toString(pPdu.GetPduType()), 0);
                        return;
                    }
                    // Close the connecting socket (HTTP)
                    m_upload_socket.Close(0);
                    m_upload_socket.ReleaseRef();
                    m_upload_socket = null;
                    log.trace("CWCSHttpSocket::: FINISH half, Close http socket and delete it", 1);
                    CATHttpSocketConnectResponsePdu pResPdu = (CATHttpSocketConnectResponsePdu) pPdu;
                    log.trace("CWCSHttpSocket::::: InSide OnReceive(), processing CATHttpSocketConnectResponsePdu ", 1);
                    if (pResPdu.GetResult() != 0) {
                        log.trace("CWCSHttpSocket::OnReceive, connect refused.", 0);
                        Cleanup();
                        m_pSink.OnConnect(TP_RESULT_PHY_REFUSED);
                        g_bPullingSem = false;
                        return;
                    }
                    m_dwAck = m_dwLastAck = pResPdu.GetSequence();
                    m_dwConnTag = pResPdu.GetConnectionTag();
                    log.trace("CWCSHttpSocket::: OnReceive() windowSize=" + Integer.toString(pResPdu.GetWindowSize()) + "  Sequence= " + Long.toString(m_dwSequence), 1);
                    // The send window is sized by the server's advertised window and numbered from
                    // the connect request's sequence.
                    m_send_cirwin.Create(pResPdu.GetWindowSize(), (int) m_dwSequence);
                    SetState(HTTPSOCK_STATE_CONNECTING_3);
                    log.trace("CWCSHttpSocket:::: Change to state HTTPSOCK_STATE_CONNECTING_3", 1);
                    // Zeroing the tick lets TryConnect2's 1000 ms throttle pass straight away.
                    m_dwLastConnectTick = 0;
                    TryConnect2();

                    break;
                default:
                    if (pPdu.GetPduType() == HTTP_DISCONNECT_INDICATION_PDU) {
                        int nReason;

                        nReason = ((CATHttpSocketDisconnectIndicationPdu) pPdu).GetReason();
                        log.trace("CWCSHttpSocket::OnReceive, receive disconnect pdu, reason="
                                + Integer.toString(nReason), 0);
                        Cleanup();
                        m_pSink.OnClose(nReason);
                        return;
                    }
                    CATHttpSocketDataIndicationPdu pDataPdu = (CATHttpSocketDataIndicationPdu) pPdu;
                    // A sequence ahead of m_dwAck means bytes were missed. The delivering child is
                    // closed and the download sink set to IDLE, and the reconnected big-get
                    // resumes from m_dwAck.
                    if (pDataPdu.GetSequence() - m_dwAck > 0) {
                        log.trace("CWCSHttpSocket::OnReceive, bad pdu sequence="
                                + Integer.toString(pDataPdu.GetSequence()) + ", myack=" + Integer.toString(m_dwAck), 0);
                        pSocket.Close(0);
                        m_download_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
                        return;
                    }
                    if (m_bClosing && pDataPdu.GetAckSequence() == m_dwCloseSeq) {
                        log.trace("CWCSHttpSocket::OnReceive, last ack received. close", 0);
                        Cleanup();
                        m_pSink.OnClose(0);
                        return;
                    }
                    // If the peer has acknowledged past the window's read position, the gap is
                    // read off with no destination so the window can release up to the ack.
                    // Example: start 1000, read 1200, ack 1500 gives Read of 300.
                    if ((m_send_cirwin.GetReadSeq() - m_send_cirwin.GetStartSeq()) < (pDataPdu.GetAckSequence() - m_send_cirwin.GetStartSeq())) {
                        m_send_cirwin.Read(null, 0, (pDataPdu.GetAckSequence() - m_send_cirwin.GetStartSeq()) - (m_send_cirwin.GetReadSeq() - m_send_cirwin.GetStartSeq()));
                    }
                    // A nonzero result means the ack moved forward. The data timer then stops when
                    // nothing is left outstanding, or restarts for what remains.
                    if (m_send_cirwin.ForwardToSequence(pDataPdu.GetAckSequence()) != 0) {
                        if ((m_send_cirwin.GetAvailableForwardSize()) <= 16384) {
                            m_bOverFlow = false;
                        }
                        if ((m_send_cirwin.GetAvailableForwardSize()) == 0) {
                            m_dwLastDataTick = 0;
                        } else {
                            m_dwLastDataTick = SystemUtil.GetTickCount();
                        }

                    } else if (m_send_cirwin.GetStartSeq() != pDataPdu.GetAckSequence()) {
                        int dwLen = pDataPdu.GetSequence() + pDataPdu.GetDataSize() - m_dwAck;
                        log.trace("CWCSHttpSocket:::: OnReceive()  GetSequence=" + pDataPdu.GetSequence()
                                + " m_dwAvk=" + m_dwAck + " GetDataSize=" + pDataPdu.GetDataSize() + " dwLen=" + dwLen, 0);

                        log.trace("m_send_cirwin.GetReadSeq()=" + m_send_cirwin.GetReadSeq()
                                + ", m_send_cirwin.GetStartSeq()" + m_send_cirwin.GetStartSeq()
                                + ", pDataPdu.GetAckSequence()=" + pDataPdu.GetAckSequence(), 0);
                    }
                    // Counts the bytes of this PDU that lie beyond m_dwAck. Example: seq 5000,
                    // size 800, ack 5300 gives 500, which are copied from data offset 300 onward.
                    int dwLen = pDataPdu.GetSequence() + pDataPdu.GetDataSize() - m_dwAck;
                    log.trace("CWCSHttpSocket:::: OnReceive()  GetSequence=" + pDataPdu.GetSequence()
                            + " m_dwAvk=" + m_dwAck + " GetDataSize=" + pDataPdu.GetDataSize() + " dwLen=" + dwLen, 1);

                    // A PDU exactly at m_dwAck, such as a pure ack, still counts as life for the
                    // receive timeout.
                    if (dwLen >= 0) {
                        m_dwLastRecvTick = SystemUtil.GetTickCount();
                    }
                    // Old or empty data carries nothing new, but its ack may have freed window
                    // space, so waiting sends are flushed.
                    if (dwLen <= 0) {
                        log.trace("CWCSHttpSocket::OnReceive, empty or old data received, seq="
                                + Integer.toString(pDataPdu.GetSequence()) + ", size=" + Integer.toString(pDataPdu.GetDataSize())
                                + ", ack=" + Integer.toString(m_dwAck), 1);
                        OnSend(HTTPSOCK_SINKMODE_FROM_UPLOAD, 0);
                        return;
                    }

                    // The buffer grows to exactly m_notify_used + dwLen, and the old contents are
                    // copied to the front of the new array.
                    if (m_notify_used + dwLen > m_notify_alloc) {
                        byte[] buf = new byte[m_notify_used + dwLen];
                        if (m_notify_buffer != null) {
                            System.arraycopy(m_notify_buffer, 0, buf, 0, m_notify_buffer.length);

                            m_notify_buffer = null;
                        }
                        m_notify_buffer = buf;
                        if (m_notify_buffer == null) {
                            return;
                        }

                        m_notify_alloc = m_notify_used + dwLen;
                    }
                    System.arraycopy(pDataPdu.GetDataBuffer(),
                            pDataPdu.GetDataOffSet() + pDataPdu.GetDataSize() - dwLen,
                            m_notify_buffer, m_notify_used, dwLen);
                    m_notify_used += dwLen;
                    m_dwAck += dwLen;
                    if (m_download_socket != null) {
                        // Keeps the download child's resume point equal to the new ack.
                        m_download_socket.IOCtl(WBX_CLISOCK_IOCTL_SET_HTTP_BIG_GET_SEQUENCE, m_dwAck);
                    }
                    // acknowledge received data once enough of the window has been used
                    if ((m_dwAck - m_dwLastAck) >= ((pDataPdu.GetWindowSize() * 3) / 10)) {
                        lastTick = 0;
                        Send(null, 0, 0, 0);
                    }
                    // The reference is held while the owner's callback runs, since it can lead to
                    // this object being released.
                    AddRef();
                    // While closing, data is still acknowledged but no longer announced to the
                    // owner.
                    if (!m_bClosing)
                        m_pSink.OnReceive(0);
                    if (m_state == HTTPSOCK_STATE_OPEN) {
                        OnSend(HTTPSOCK_SINKMODE_FROM_UPLOAD, 0);
                    }
                    ReleaseRef();

                    break;
            }
        } else {
            log.trace("CWCSHttpSocket::OnReceive, pdu type=" + Integer.toString(pPdu.GetPduType()), 0);
        }
    }

    /**
     * Handles a child closing. A download close while closing finishes the close. In the handshake
     * states it returns to CONNECTING_0, and a cancelled connect is reported through the owner's
     * OnConnect. Otherwise a cancel closes the owner, and any other close just returns that
     * child's sink to IDLE for Crack to reconnect, leaving m_state unchanged.
     */
    public void OnClose(int nMode, int nErrorCode) {
        log.trace("CWCSHttpSocket::OnClose, mode=" + nMode + ", n=" + Integer.toString(nErrorCode), 0);
        g_bPullingSem = false;
        if (m_bClosing && nMode == HTTPSOCK_SINKMODE_FROM_DOWNLOAD) {
            Cleanup();
            m_pSink.OnClose(0);
            return;
        }

        if (m_state == HTTPSOCK_STATE_CONNECTING_1 || m_state == HTTPSOCK_STATE_CONNECTING_2) {
            SetState(HTTPSOCK_STATE_CONNECTING_0);
            if (nErrorCode == WBX_CLISOCK_ERROR_CONNECT_CANCELLED) {
                m_pSink.OnConnect(nErrorCode);
            } else {
                IncRetryCount();
            }
            return;
        }

        if (nErrorCode == WBX_CLISOCK_ERROR_CONNECT_CANCELLED) {
            // receive an error: site not hosting meeting
            m_pSink.OnClose(nErrorCode);
            return;
        }

        if (nErrorCode != 0) {
            // This connection has not been shut down cleanly and is being given another chance.
            IncRetryCount();
        }
        if (nMode == HTTPSOCK_SINKMODE_FROM_DOWNLOAD) {
            m_download_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
        } else {
            m_upload_sink.SetState(HTTPSOCK_SOSTATE_IDLE);
            if (nErrorCode != 0) {
                // After an error on the upload child, the window's read position is reset so
                // unacknowledged bytes go out again over the next upload socket.
                m_send_cirwin.ResetRead();
            }
        }
    }

    public void SetState(int nState) {
        m_state = nState;
    }

    public void SetSendBlocked() {
        m_dwStateBits |= HTTPSOCK_STATE_BIT_SEND_BLOCKED;
    }

    public void ResetSendBlocked() {
        m_dwStateBits &= ~HTTPSOCK_STATE_BIT_SEND_BLOCKED;
    }

    /**
     * Bytes accepted from the caller but not yet framed: the window's readable part plus
     * everything staged.
     */
    public int GetBufferSize() {
        return (m_send_cirwin.GetAvailableReadSize())
                + (m_buffer_cirwin.GetAvailableReadSize());
    }

    public void IncRetryCount() {
        m_wRetryCount++;
    }

    public boolean SendBlocked() {
        return ((m_dwStateBits & HTTPSOCK_STATE_BIT_SEND_BLOCKED) != 0);
    }
}
