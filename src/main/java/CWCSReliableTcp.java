/**
 * Wraps a JTcpSocket to give its sink a byte stream that reconnects and resumes by itself. Connect
 * only records the target and creates the socket, and Crack must be called repeatedly to make
 * connect attempts, apply timeouts and retry. Once TCP connects, OnConnect sends a connect-request
 * PDU carrying the tags and the receive ack count. OnReceive parses the response and trims the
 * resend buffer to the server's ack, and OnSend replays what is left before entering OPEN and
 * notifying the sink. In OPEN, incoming bytes collect in a circular window read through Receive,
 * while sent bytes are kept for replay after OnClose drops back to BEFORE_CONNECTING.
 */
public class CWCSReliableTcp extends CWbxObject implements IWbxClientSocket, IWbxClientSocketSink, TPMacro {
    public IWbxClientSocketSink m_pSink;
    public IWbxClientSocket m_pSocket;
    /**
     * States are compared with < and <= in Crack and OnReceive, so the code relies on the numeric
     * order of the WCSOCK_STATE constants.
     */
    public int m_state;
    /**
     * Set to 1 the first time OPEN is reached and cleared only by Cleanup; NotifyClose uses it to
     * choose between the sink's OnClose and OnConnect, and reconnects after OnClose do not report
     * OnConnect again.
     */
    public int m_bOpen;
    public byte m_bind_ip[];
    public short m_bind_port;
    public byte m_remote_ip[];
    public short m_remote_port;
    public short m_wDisconnectCount;
    /**
     * Tick of the latest connect attempt; 0 makes Crack try at once, and it also bases the 30 s
     * handshake timeout.
     */
    public long m_dwConnectTick;
    /**
     * Start of the 120 s window in which Crack keeps retrying; reset by Connect and by each
     * OnClose.
     */
    public long m_dwLastDisconnectTick;
    public long m_dwLastRecvTick;
    public int m_server_tag;
    public int m_client_tag;
    /**
     * Stream offset of m_send_buffer[0]; it grows as bytes leave the front of the buffer, on
     * overflow in Send or on the server's ack in OnReceive.
     */
    public int m_sequence_num;
    /**
     * Total bytes handed to the caller by Receive; sent in the connect request so the server can
     * resume after a reconnect.
     */
    public int m_sequence_ack;
    /**
     * Holds up to WCSOCK_MAX_BUFFER_SIZE of the latest sent bytes, of which m_buffer_length are
     * valid, so they can be replayed after a reconnect.
     */
    public byte m_send_buffer[];
    public int m_buffer_length;
    /**
     * Shared 32-byte scratch: it holds the outgoing request, then the incoming response with its
     * 4-byte prefix; m_response_length tracks progress, and in SEND_BUFFER_DATA it is reused as
     * the replay offset into m_send_buffer.
     */
    public byte m_response_buffer[];
    public int m_response_length;
    public int m_bind_flag;
    public int m_connect_flag;
    public CWSCircularWindow m_recv_win;
    public int m_dwConfId;
    public int m_dwSessId;
    /**
     * Staging area for socket reads in OnReceive, which reads at most 65536 bytes into it per call
     * before copying them into m_recv_win.
     */
    public byte[] recv_buf;

    @Override
    public void AddRef() {
        super.AddRef();
    }

    @Override
    public boolean ReleaseRef() {
        return super.ReleaseRef();
    }

    @Override
    public void SetHttpAddress(byte[] pszAddress) {
    }

    @Override
    public boolean IsOverFlow() {
        return false;
    }

    public CWCSReliableTcp(IWbxClientSocketSink pSink) {
        log.trace("CWCSReliableTcp:: Created in CWCSReliableTcp constructor:  ", 0);
        this.m_pSink = pSink;
        this.m_pSocket = null;
        this.m_bind_ip = new byte[101];
        this.m_bind_ip[0] = 0;
        this.m_remote_ip = new byte[101];
        this.m_bind_flag = 0;
        this.m_recv_win = new CWSCircularWindow();
        this.m_recv_win.Create(600000, 0);
        this.recv_buf = new byte[750000];
        this.m_send_buffer = new byte[WCSOCK_MAX_BUFFER_SIZE];
        this.m_response_buffer = new byte[32];
        SetState(WCSOCK_STATE_IDLE);
        this.m_bOpen = 0;
        this.m_server_tag = 0;
        this.m_client_tag = 0;
        this.m_sequence_num = 0;
        this.m_sequence_ack = 0;
        this.m_buffer_length = 0;
        this.m_recv_win.Reset(0);
        this.m_wDisconnectCount = 0;
    }

    @Override
    public int Bind(byte[] bind_ip, short bind_port, int flag) {
        if (bind_ip != null) {
            // Copies into the fixed array at offset 0. Connect binds with m_bind_ip whether or not
            // Bind was called.
            System.arraycopy(bind_ip, 0, this.m_bind_ip, 0, bind_ip.length);
        }
        this.m_bind_port = bind_port;
        this.m_bind_flag = flag;
        return 0;
    }

    @Override
    public int Connect(byte[] remote_ip, short remote_port, int flag) {
        // Only one underlying socket at a time; Close or Cleanup must clear m_pSocket before
        // Connect can be called again.
        if (this.m_pSocket != null) {
            return WBX_CLISOCK_ERROR_INVALID_STATE;
        }
        this.m_remote_ip = new byte[remote_ip.length];
        System.arraycopy(remote_ip, 0, this.m_remote_ip, 0, remote_ip.length);
        this.m_remote_port = remote_port;
        // Zero makes the first Crack call attempt the TCP connect immediately.
        this.m_dwConnectTick = 0L;
        this.m_dwLastDisconnectTick = SystemUtil.GetTickCount();
        this.m_connect_flag = this.m_bind_flag | flag;
        this.m_pSocket = new JTcpSocket(this);
        if (this.m_pSocket == null) {
            return WBX_CLISOCK_ERROR_SOCKET_FAILED;
        }
        this.m_pSocket.AddRef();
        if (this.m_bind_ip != null) {
            this.m_pSocket.Bind(this.m_bind_ip, this.m_bind_port, 0);
        }
        log.trace("CWCSReliableTcp::::In connect FN to BIND and set WCSOCK_STATE_BEFORE_CONNECTING", 1);
        // No TCP connect happens here; Crack issues it on its next call.
        SetState(WCSOCK_STATE_BEFORE_CONNECTING);
        return 0;
    }

    @Override
    public int Close(int reason) {
        if (this.m_state == WCSOCK_STATE_IDLE) {
            return 0;
        }
        Cleanup();
        return 0;
    }

    public void Cleanup() {
        // Unlike OnClose, this resets tags, sequence counters and buffered send data, so a later
        // Connect starts a fresh session.
        SetState(WCSOCK_STATE_IDLE);
        if (this.m_pSocket != null) {
            synchronized (this.m_pSocket) {
                this.m_pSocket.Close(0);
                this.m_pSocket.ReleaseRef();
                this.m_pSocket = null;
            }
        }
        this.m_bOpen = 0;
        this.m_server_tag = 0;
        this.m_client_tag = 0;
        this.m_sequence_num = 0;
        this.m_sequence_ack = 0;
        this.m_buffer_length = 0;
        this.m_recv_win.Reset(0);
        this.m_wDisconnectCount = 0;
    }

    @Override
    public int Send(byte[] buf, int offset, int cbLen, int flags) {
        // Returns 0 rather than an error when not OPEN, so callers simply retry later.
        if (this.m_state != WCSOCK_STATE_OPEN || cbLen <= 0) {
            return 0;
        }
        if (cbLen > WCSOCK_MAX_BUFFER_SIZE) {
            cbLen = WCSOCK_MAX_BUFFER_SIZE;
        }
        int nSent = this.m_pSocket.Send(buf, offset, cbLen, flags);
        if (nSent > 0) {
            // Keep sent data so it can be resent after a reconnect.
            if (WCSOCK_MAX_BUFFER_SIZE - this.m_buffer_length >= nSent) {
                System.arraycopy(buf, offset, this.m_send_buffer, this.m_buffer_length, nSent);
                this.m_buffer_length += nSent;
            } else {
                // When full, the oldest bytes are dropped and m_sequence_num advances by the same
                // amount. With a capacity of 100, length 90 and nSent 30: bytes 20..89 move to
                // 0..69, m_sequence_num grows by 20, the new 30 bytes land at 70..99, and the
                // length becomes 100.
                System.arraycopy(this.m_send_buffer, (this.m_buffer_length + nSent) - WCSOCK_MAX_BUFFER_SIZE, this.m_send_buffer, 0, WCSOCK_MAX_BUFFER_SIZE - nSent);
                this.m_sequence_num += (this.m_buffer_length + nSent) - WCSOCK_MAX_BUFFER_SIZE;
                System.arraycopy(buf, offset, this.m_send_buffer, WCSOCK_MAX_BUFFER_SIZE - nSent, nSent);
                this.m_buffer_length = WCSOCK_MAX_BUFFER_SIZE;
            }
        } else if (nSent < 0) {
            log.trace("CWCSReliableTcp::Send, return failed.", 0);
            // A send error starts a reconnect instead of surfacing; the caller sees 0 bytes sent.
            OnClose(-1);
            nSent = 0;
        }
        return nSent;
    }

    @Override
    public int Receive(byte[] recv_buf, int offset, int cbLen, int flags) {
        if (this.m_state != WCSOCK_STATE_OPEN || cbLen <= 0) {
            return 0;
        }
        // Clamps the request to what the window holds, then Forward consumes it and the ack count
        // advances by the same amount.
        int nReadLen = this.m_recv_win.GetAvailableReadSize();
        if (cbLen > nReadLen) {
            cbLen = nReadLen;
        }
        this.m_recv_win.Read(recv_buf, offset, cbLen);
        this.m_recv_win.Forward(cbLen);
        this.m_sequence_ack += cbLen;
        return cbLen;
    }

    @Override
    public int IOCtl(int nCode, int iValue) {
        switch (nCode) {
            // Reports bytes buffered in the receive window, not bytes pending on the underlying
            // socket.
            case WBX_CLISOCK_IOCTL_READ:
                if (this.m_state != WCSOCK_STATE_OPEN) {
                    return 0;
                }
                return this.m_recv_win.GetAvailableReadSize();
            // Conference and session ids are only stored here; OnConnect puts them into the next
            // connect-request PDU.
            case WBX_CLISOCK_IOCTL_SET_CONF_ID:
                this.m_dwConfId = iValue;
                return 0;
            case WBX_CLISOCK_IOCTL_SET_SESSION_ID:
                this.m_dwSessId = iValue;
                return 0;
            default:
                // Any other code is passed to the underlying socket when one exists.
                if (this.m_pSocket != null) {
                    return this.m_pSocket.IOCtl(nCode, iValue);
                }
                return 0;
        }
    }

    @Override
    public int IOCtl(int nCode, byte[] pValue) {
        return 0;
    }

    @Override
    public void Crack() {
        if (this.m_state == WCSOCK_STATE_IDLE) {
            return;
        }
        if (this.m_state == WCSOCK_STATE_BEFORE_CONNECTING || this.m_state == WCSOCK_STATE_CONNECTING) {
            // If 120 s pass since Connect or the last OnClose without getting past CONNECTING, it
            // gives up and tells the sink with reason 4.
            if (((int) (SystemUtil.GetTickCount() - this.m_dwLastDisconnectTick)) > 120000) {
                log.trace("CWCSReliableTcp::Crack, connect time out. 0", 0);
                NotifyClose(4);
                return;
            } else if (this.m_state == WCSOCK_STATE_BEFORE_CONNECTING && (this.m_dwConnectTick == 0 || SystemUtil.GetTickCount() - this.m_dwConnectTick > 3000L)) {
                log.trace("CWCSReliableTcp::Crack, connect to server, state BEFORE_CONNECTING", 1);
                this.m_dwConnectTick = SystemUtil.GetTickCount();
                if (this.m_pSocket.Connect(this.m_remote_ip, this.m_remote_port, 0) == 0) {
                    log.trace("CWCSReliableTcp::Crack, connect to server, state WCSOCK_STATE_CONNECTING", 0);
                    SetState(WCSOCK_STATE_CONNECTING);
                }
            }
        }
        // Any state before SEND_BUFFER_DATA, including SENDING_REQUEST and WAITING_RESPONSE, gets
        // 30 s from the last attempt to finish the handshake before the socket is closed and a
        // retry is queued.
        if (this.m_state < WCSOCK_STATE_SEND_BUFFER_DATA && SystemUtil.GetTickCount() - this.m_dwConnectTick > 30000) {
            log.trace("CWCSReliableTcp::Crack, connect timeout, retry", 0);
            this.m_pSocket.Close(0);
            SetState(WCSOCK_STATE_BEFORE_CONNECTING);
        } else if (this.m_state != WCSOCK_STATE_OPEN || SystemUtil.GetTickCount() - this.m_dwLastRecvTick <= 30000) {
            if (this.m_pSocket != null) {
                this.m_pSocket.Crack();
            }
        } else {
            log.trace("CWCSReliableTcp::Crack, connect timeout 1", 0);
            OnClose(WBX_CLISOCK_REASON_TIMEOUT);
        }
    }

    @Override
    public void OnConnect(int nErrorCode) {
        if (nErrorCode == 0) {
            log.trace("CWCSReliableTcp::OnConnect, send vsock_connect_request pdu, s_tag=" + this.m_server_tag + ", c_tag=" + this.m_client_tag + ", ack=" + this.m_sequence_ack, 1);
            CXVirtualSocketConnectRequestPdu oPdu = new CXVirtualSocketConnectRequestPdu();
            oPdu.SetServerTag(this.m_server_tag);
            oPdu.SetClientTag(this.m_client_tag);
            // The ack count tells the server how much of its stream was already consumed, so it
            // can resume from there.
            oPdu.SetAckNum(this.m_sequence_ack);
            oPdu.SetConfId(this.m_dwConfId);
            oPdu.SetUserSessionId(this.m_dwSessId);
            // Serialized into m_response_buffer so a partial send can be finished by OnSend
            // starting at m_response_length.
            oPdu.SerializeTo(this.m_response_buffer);
            int nLen = oPdu.GetSerialLength();
            int nSent = this.m_pSocket.Send(this.m_response_buffer, 0, nLen, 0);
            if (nSent < 0) {
                OnClose(-2);
                return;
            }
            SetState(WCSOCK_STATE_SENDING_REQUEST);
            this.m_response_length = nSent;
            // A complete send goes straight to WAITING_RESPONSE and resets m_response_length so it
            // counts response bytes from 0.
            if (nSent == nLen) {
                SetState(WCSOCK_STATE_WAITING_RESPONSE);
                this.m_response_length = 0;
                log.trace("CWCSReliableTcp:: OnConnect(0), send Reliable_connect_request, Waiting RSP, sent #= " + Integer.toString(nSent), 1);
                return;
            }
            return;
        } else if (nErrorCode == WBX_CLISOCK_ERROR_CONNECT_CANCELLED) {
            NotifyClose(nErrorCode);
            return;
        } else {
            // Other connect errors close the TCP socket and let Crack retry after the 3 s spacing.
            this.m_pSocket.Close(4);
            SetState(WCSOCK_STATE_BEFORE_CONNECTING);
            return;
        }
    }

    @Override
    public void OnReceive(int flag) {
        int nGetBytesLen;
        // Data that arrives before the request is fully sent is left on the socket.
        if (this.m_state <= WCSOCK_STATE_SENDING_REQUEST) {
            return;
        }
        int nLen = this.m_pSocket.IOCtl(WBX_CLISOCK_IOCTL_READ, 0);
        if (nLen == 0) {
            return;
        }
        if (this.m_state == WCSOCK_STATE_WAITING_RESPONSE) {
            CXVirtualSocketConnectResponsePdu oPdu = new CXVirtualSocketConnectResponsePdu();
            int nGetLen = nLen;
            // Reads no more than the 4-byte prefix plus the PDU body minus what is already held,
            // so no stream bytes after the response are consumed. With a PDU length of 20 and 10
            // bytes held, at most 14 are read.
            if (nGetLen > (oPdu.GetSerialLength() + 4) - this.m_response_length) {
                nGetLen = (oPdu.GetSerialLength() + 4) - this.m_response_length;
            }
            log.trace("CWCSReliableTcp::OnReceive, available=" + nLen + ", len=" + nGetLen + ", m_response_length=" + this.m_response_length + ", pdu_len=" + oPdu.GetSerialLength(), 1);
            int nRet = this.m_pSocket.Receive(this.m_response_buffer, this.m_response_length, nGetLen, 0);
            if (nRet >= 0) {
                this.m_response_length += nRet;
                if (this.m_response_length < oPdu.GetSerialLength() + 4) {
                    return;
                }
                log.trace("ReliableTCPSocket:::: OnReceive, Received byte# =  " + Integer.toString(nRet), 1);
                byte[] pduBytes = new byte[oPdu.GetSerialLength()];
                if (!CXVirtualSocketPdu.VerifyPduHeader(this.m_response_buffer, 4, oPdu.GetSerialLength())) {
                    log.trace("ReliableTCPSocket:::: ERROR !!!!, NOT Rsp PDU not right ", 0);
                    NotifyClose(WBX_CLISOCK_ERROR_INVALID_PROTOCOL);
                    return;
                }
                System.arraycopy(this.m_response_buffer, 4, pduBytes, 0, oPdu.GetSerialLength());
                oPdu.SerializeFrom(pduBytes);
                this.m_server_tag = oPdu.GetServerTag();
                this.m_client_tag = oPdu.GetClientTag();
                // A server tag of 0 is treated as a refusal and ends the session.
                if (this.m_server_tag == 0) {
                    log.trace("ERROR in ReliableTcp, Server tag is 0", 0);
                    NotifyClose(WBX_CLISOCK_ERROR_CONNECT_REFUSED);
                    return;
                } else if (oPdu.GetAckNum() - this.m_sequence_num >= 0 && oPdu.GetAckNum() - (this.m_sequence_num + this.m_buffer_length) <= 0) {
                    int dwTemp = oPdu.GetAckNum() - this.m_sequence_num;
                    // No move is needed when nothing or everything was acknowledged.
                    if (!(dwTemp == 0 || dwTemp == this.m_buffer_length)) {
                        System.arraycopy(this.m_send_buffer, dwTemp, this.m_send_buffer, 0, this.m_buffer_length - dwTemp);
                    }
                    this.m_sequence_num += dwTemp;
                    this.m_buffer_length -= dwTemp;
                    log.trace("ReliableTcp::::: m_sequence_num,  dwTemp,  m_buffer_length " + Integer.toString(this.m_sequence_num) + " " + Integer.toString(dwTemp) + " " + Integer.toString(this.m_buffer_length), 1);
                    SetState(WCSOCK_STATE_SEND_BUFFER_DATA);
                    this.m_dwLastRecvTick = SystemUtil.GetTickCount();
                    this.m_response_length = 0;
                    log.trace("ReliableTcp:::: OnReceive,set WCSOCK_STATE_SEND_BUFFER_DATA ", 1);
                    // Replay starts at once; m_response_length is now 0 and serves as the offset
                    // into m_send_buffer.
                    OnSend(0);
                    return;
                } else {
                    log.trace("CWCSReliableTcp::OnReceive, sequence incorrect. close it", 0);
                    NotifyClose(WBX_CLISOCK_ERROR_RECONNECT_FAILED);
                    return;
                }
            } else {
                log.trace("CWCSReliableTcp::OnReceive, receive failed, retry connect", 0);
                OnClose(-4);
                return;
            }
        } else if (this.m_state < WCSOCK_STATE_SEND_BUFFER_DATA) {
            log.trace("CWCSReliableTcp::OnReceive, invalid state, state=" + this.m_state, 0);
        } else {
            // Drains everything reported available, in chunks of at most 65536, into the window; a
            // 0 return stops the loop early.
            while (nLen > 0) {
                if (nLen > 65536) {
                    nGetBytesLen = 65536;
                } else {
                    nGetBytesLen = nLen;
                }
                int ret_bytes = this.m_pSocket.Receive(this.recv_buf, 0, nGetBytesLen, 0);
                if (ret_bytes > 0) {
                    log.trace("ReliableTcp::::: on Recieve(); while Received  #byte=" + Integer.toString(ret_bytes), 1);
                    this.m_recv_win.Write(this.recv_buf, 0, ret_bytes);
                    nLen -= ret_bytes;
                } else if (ret_bytes < 0) {
                    OnClose(-5);
                    return;
                } else {
                    nLen = 0;
                }
            }
            this.m_dwLastRecvTick = SystemUtil.GetTickCount();
            // The sink is told after the window is filled, and it reads through Receive.
            this.m_pSink.OnReceive(0);
        }
    }

    @Override
    public void OnSend(int nErrorCode) {
        int nSent;
        if (this.m_state == WCSOCK_STATE_SENDING_REQUEST) {
            CXVirtualSocketConnectRequestPdu oPdu = new CXVirtualSocketConnectRequestPdu();
            // Continues the partial request send that OnConnect began, from m_response_length.
            int nSendLen = oPdu.GetSerialLength() - this.m_response_length;
            log.trace("TCPReliableSocket::  WCSOCK_STATE_SENDING_REQUEST error#= " + Integer.toString(nErrorCode), 1);
            int nRequestSent = this.m_pSocket.Send(this.m_response_buffer, this.m_response_length, nSendLen, 0);
            if (nRequestSent < 0) {
                OnClose(-6);
                return;
            }
            this.m_response_length += nRequestSent;
            if (this.m_response_length == oPdu.GetSerialLength()) {
                SetState(WCSOCK_STATE_WAITING_RESPONSE);
                this.m_response_length = 0;
                return;
            }
            return;
        } else if (this.m_state == WCSOCK_STATE_SEND_BUFFER_DATA) {
            do {
                int nBufferLength = this.m_buffer_length;
                // Replay is complete once the offset reaches the buffered length. The state
                // becomes OPEN and the sink gets OnReceive and OnSend so it can resume both
                // directions.
                if (this.m_response_length >= nBufferLength) {
                    SetState(WCSOCK_STATE_OPEN);
                    log.trace("ReliableTcp::::: in OnSend() set WCSOCK_STATE_OPEN", 1);
                    // The object stays referenced while the sink callbacks run, and the reference
                    // is released right after them.
                    AddRef();
                    // Only the first OPEN reports OnConnect to the sink; after a reconnect the
                    // sink sees only the OnReceive and OnSend calls.
                    if (this.m_bOpen == 0) {
                        this.m_bOpen = 1;
                        this.m_pSink.OnConnect(0);
                    }
                    if (this.m_pSink != null) {
                        log.trace("ReliableTcp:::: Calling CWCSTP OnReceive()", 1);
                        this.m_pSink.OnReceive(0);
                    }
                    if (this.m_pSink != null) {
                        log.trace("ReliableTcp:::: Calling CWCSTP OnSend()", 1);
                        this.m_pSink.OnSend(0);
                    }
                    ReleaseRef();
                    return;
                }
                log.trace("ReliableTcp::::: Connection in onSend(0) WCSOCK_STATE_SEND_BUFFER_DATA", 1);
                int nSendLen = 0;
                // Sends replay data in chunks of at most 8192 bytes.
                if (this.m_buffer_length - this.m_response_length > 8192) {
                    nSendLen = 8192;
                } else {
                    nSendLen = this.m_buffer_length - this.m_response_length;
                }
                nSent = this.m_pSocket.Send(this.m_send_buffer, this.m_response_length, nSendLen, 0);
                // A 0 return ends this pass; the next OnSend callback from the socket continues
                // from m_response_length, while a negative return forces a reconnect.
                if (nSent <= 0) {
                    break;
                }
                this.m_response_length += nSent;
            } while (nSent > 0);
            if (nSent < 0) {
                log.trace("CWCSReliableTcp::OnSend, send buffered data failed.", 0);
                OnClose(-7);
                return;
            }
            return;
        } else {
            // In other states, write readiness is passed straight to the sink.
            this.m_pSink.OnSend(0);
        }
    }

    @Override
    public void OnClose(int nErrorCode) {
        // The sink is not told. Tags, sequence counters and buffered send data are kept so the
        // reconnect can resume, but unread received data is dropped.
        log.trace("CWCSReliableTcp::OnClose, retry connect, err=" + nErrorCode, 0);
        this.m_recv_win.Reset(0);
        SetState(WCSOCK_STATE_BEFORE_CONNECTING);
        this.m_pSocket.Close(nErrorCode);
        // Restarts the 120 s retry window. m_dwConnectTick is kept, so the next attempt still
        // waits 3 s from the last one.
        this.m_dwLastDisconnectTick = SystemUtil.GetTickCount();
        this.m_wDisconnectCount = (short) (this.m_wDisconnectCount + 1);
    }

    public void NotifyClose(int nErrorCode) {
        // m_bOpen is read before Close, because Cleanup clears it. A session that never opened
        // reports the error through OnConnect.
        int bOpen = this.m_bOpen;
        Close(0);
        if (bOpen != 0) {
            this.m_pSink.OnClose(nErrorCode);
        } else {
            this.m_pSink.OnConnect(nErrorCode);
        }
    }

    @Override
    public void OnReceive(CATHttpSocketPdu atDataPdu) {
    }

    public void SetState(int newState) {
        this.m_state = newState;
    }
}
