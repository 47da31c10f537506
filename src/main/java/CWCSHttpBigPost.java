/*
 * Streams outgoing bytes to a server as a series of large HTTP POST requests of fixed length,
 * presenting them to callers as a client socket. Callers queue bytes with Send into a shared
 * circular window, and a worker thread drains it into the body of the current POST. When one body
 * reaches the content length, the worker reads the response code and opens the next POST. Connect
 * starts the worker, Crack is polled to report connect and send events to the sink, and Close
 * clears the run flag and then stops the thread. The IOCtl calls store ids, the length and gateway
 * settings, which every later request uses.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

class CWCSHttpBigPost extends Thread implements IWbxClientSocket, TPMacro
{

    /**
     * Changed only by AddRef, ReleaseRef and ResetRef, with no locking.
     */
    private int        m_nRef;            // reference count
    private IWbxClientSocketSink   m_pSink;                //Sink
    private int     m_state;
    private int     m_dwTag;
    private byte[]     m_connect_address;
    private short     m_bind_port;
    private short    m_connect_port;
    /**
     * Body length of each POST; every request is sent with fixed-length streaming of exactly this
     * many bytes.
     */
    private int    m_content_length;

    /**
     * Run flag shared by the caller's thread and the worker; volatile so that Close's clearing is
     * seen by run and SendHttpStream on their next check.
     */
    private volatile boolean openedNewThread;

    /**
     * Queue between Send and the worker. Its monitor also guards sended whenever sended is
     * updated.
     */
    private CWSCircularWindow        m_send_cirwin = new CWSCircularWindow();
    private int                        m_dwConfId;
    private int                        m_dwSessId;
    private int                        m_dwSiteId;
    private long                    lastTick = 0;

    /**
     * Bytes written into the current POST body; reset to 0 at the start of each SendHttpStream and
     * read by IOCtl to work out the remaining budget.
     */
    private int sended = 0;

    /**
     * When set, its m_bBigGetReset flag pauses SendHttpStream without consuming queued data.
     */
    public CWCSHttpSocket m_pHSocket = null;

    private synchronized void SetState(int nState)    { m_state = nState;        }

    private synchronized int GetState()                { return m_state;        }
    
    /**
     * These four settings are static, so every instance in the process shares them and the last
     * XML parsed wins.
     */
    private static String m_strCBAddr = null;
    
    private static String m_strGWAddr = null;
    
    private static String m_strLocationID = null;
    
    private static String m_strSSLParam = null;

    public void AddRef()                                // add ref count
    {
        m_nRef++;
    }

    /**
     * At or below zero it returns true without decrementing, so OnRefZero fires only on the step
     * from 1 to 0.
     */
    public boolean ReleaseRef()                            // release a ref
                                                        // return true if ref is zero
    {
        if(m_nRef <= 0) return true;
        m_nRef--;
        if (m_nRef == 0) 
        {
            OnRefZero();
            return true;
        }
        return false;
    }
        
    public boolean IsOverFlow()
    {
        return false;
    }
    
    public void ResetRef()                            
    {
        m_nRef = 0;
    }

    /**
     * hook function when ref == 0
     */
    public void OnRefZero() {}                

    public CWCSHttpBigPost(IWbxClientSocketSink pSink, int dwTag)
    {
        log.trace("CWCSHttpBigPost:::: Created CWCSHttpBigPost Object in CWCSHttpBigPost Constructor",0);
        m_dwSiteId = 0;
        m_pSink = pSink;
        m_dwTag = dwTag;
        m_nRef = 0;
        // The worker is not started here; Connect starts it, and Crack later moves the state out
        // of 0.
        m_state = HTTPBP_STATE_IDLE;

        m_connect_address = new byte[101];
        m_connect_address[0] = 0;
        // Default body length of 104857600 bytes (100 × 1024 × 1024), used until
        // SET_HTTP_REQUEST_WRITE_LENGTH replaces it while the state is still 0.
        m_content_length = 104857600;
        m_send_cirwin.Create(65536, 0);
        openedNewThread = false;
    }

    public int Bind(byte[] binduri, short wPort, int nflags)
    {
        return 0;
    }

    public int Connect(byte[] uri, short wPort, int nflags)
    {
        // The copy replaces the 101-byte array from the constructor, so the check below tests the
        // first byte of the caller's uri.
        m_connect_address = new byte[uri.length];
        System.arraycopy(uri, 0, m_connect_address, 0, uri.length);

        //are we already connected or connecting?
        if (GetState() != 0)
        {
            log.trace("JHtttp::Connect, invalid state. state=" + Integer.toString(m_state), 0);
            return TP_ERROR_INVALID_STATE;
        }

        //check address link
        if (m_connect_address[0] == 0)
        {
            log.trace("CWCSHttpIE::Connect, invalid address  " +  new String(m_connect_address), 0);
            return TP_ERROR_INVALID_STATE;
        }

        log.trace("CWCSHttpBigPost:::: In Connect(), !!connect to remote svr", 1);
        // The flag guard keeps a second Connect from calling start while the worker is still
        // starting.
        if (!this.isAlive() && !openedNewThread)
        {
            this.setName("CWCSHttpBigPost POST");
            log.trace("START NEW THREAD!!!!!!!!!", 0);
            openedNewThread = true;
            start();
        }
        return 0;
    }

    private static HttpURLConnection GetURLConnection(int conf, int sess, int site, int nTag, String uri)
    {
            // Example: conf 1, sess 2, site 3, tag 4 give
            // "/__post__?control=0&meeting_id=1&site_id=3&user_id=2&Random=<seq>&tag=4&bigpost=1".
            // The session id goes into user_id.
            String connection_url = "/__post__?control=0&meeting_id="
            + Integer.toString(conf) + "&site_id=" + Integer.toString(site) + "&user_id="
            + Integer.toString(sess) + "&Random=" + Integer.toString(CTpConnection.g_dwRandomSequence)
            + "&tag=" + Integer.toString(nTag) + "&bigpost=1";
            log.trace("HTTPBigPost:: url "  + connection_url,0);
            // Advancing the shared sequence gives each request a different Random value.
            CTpConnection.g_dwRandomSequence++;

        java.net.URL url;
        String Conn_URL = "";
        // With no location id, the request goes straight to the given host on the default HTTPS
        // port. Otherwise the parsed gateway address is used as the prefix, and uri is ignored.
        if (m_strLocationID == null)
        {
            Conn_URL = "https://" + uri + ":" + INTERNET_DEFAULT_HTTPS_PORT + connection_url;
        }
        else
        {
            Conn_URL = m_strGWAddr + connection_url;
        }
        
        log.trace("<spa> in CWCSHttpBigPost, the conn url is " + Conn_URL, 0);

        HttpURLConnection urlconn = null;
        try
        {
            url = new java.net.URL(Conn_URL);

            urlconn = (HttpURLConnection)url.openConnection();
            urlconn.setAllowUserInteraction(true);
            urlconn.setRequestMethod("POST");
            urlconn.setDoOutput(true);
            urlconn.setDefaultUseCaches(false);
            urlconn.setUseCaches(false);
            urlconn.setRequestProperty("Cache-Control", "no-cache");
            urlconn.setRequestProperty("Pragma", "no-cache");
            urlconn.setRequestProperty("Content-Type", "application/octet-stream");

            log.trace("<spa-->in CWCSHttpBigPost. the bigpost real addr is " + m_strCBAddr,0);
            // Carries the gateway address parsed from the XML, or null if no XML has been parsed
            // yet.
            urlconn.setRequestProperty("WBX-Redirection-Address", m_strCBAddr);
            //<spa>
            if (m_strLocationID != null)
            {
                urlconn.setRequestProperty("WBX-Redirection-Option", "0");
                urlconn.setRequestProperty("WBX-Location-ID", m_strLocationID);
            }
            //</spa>
        }
        catch (Exception e)
        {
            log.trace("GetURLConnection, e=" + e, 0);
            // Any failure to build or configure the request yields null, and callers then fail
            // when they dereference it.
            return null;
        }
        log.trace("GetURLConnection, Conn_URL=" + Conn_URL, 0);
        return urlconn;
    }
    
    public static boolean IsSupport()
    {
        try
        {
            HttpURLConnection urlconn = GetURLConnection(1, 2, 3, 4, "server.example");
            // Checks by reflection that the connection class offers
            // setFixedLengthStreamingMode(int). A null connection or a missing method both end in
            // the catch and report false.
            Method thisMethod = urlconn.getClass().getMethod("setFixedLengthStreamingMode", new Class [] {int.class});
            thisMethod.invoke(urlconn, new Object[] {new Integer(888)});
        }
        catch (Exception e)
        {
            log.trace("IsSupport, can not support big post, e=" + e, 0);
            return false;
        }
        return true;
    }


    /**
     * Each pass opens a new POST, streams one full body, then reads the response code and
     * disconnects. It pauses 100 ms before the next pass.
     */
    public void run()
    {
        log.trace("=============New Thread started============", 0);
        while (true)
        {
            if (openedNewThread)
            {
                HttpURLConnection connection = null;
                try
                {
                    connection =
                        GetURLConnection(m_dwConfId, m_dwSessId, m_dwSiteId, m_dwTag,
                                         new String(m_connect_address));
                    Method thisMethod =null;
                    // Fixed-length streaming makes the connection send bytes as they are written
                    // instead of buffering the whole body. Any other length written would make the
                    // request fail.
                    thisMethod = connection.getClass().getMethod("setFixedLengthStreamingMode", new Class [] {int.class});
                    thisMethod.invoke(connection, new Object[] {new Integer(m_content_length)});

                    //send the HTTP stream
                    boolean bRet = SendHttpStream(connection, m_content_length);

                    // get out when been killed by Close();
                    if (openedNewThread == false)
                    {
                        connection.disconnect();
                        log.trace("New thread been killed", 0);
                        break;
                    }

                    if (bRet == false)
                    {
                        log.trace("CWCSHttpBigPost::: error in send", 0);
                        connection.disconnect();
                        // A failed send starts a new connection at once, skipping the 100 ms pause
                        // at the end of the pass.
                        continue;
                    }
                    log.trace("New thread: set state_receiving, to read data !!", 1);

                    // Reading the response code completes the request before disconnect; the code
                    // itself is not used.
                    connection.getResponseCode();
                    connection.disconnect();
                    connection = null;
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    // Any exception puts the state back to idle, but the loop goes on and opens a
                    // new POST after the pause while the flag is still set.
                    SetState(HTTPBP_STATE_IDLE);
                }
                catch (IOException e)
                {
                    log.trace("New thread: IO ERROR # 2" + e, 0);
                    e.printStackTrace();
                    SetState(HTTPBP_STATE_IDLE);
                }
                catch (Exception e)
                {
                    log.trace("New thread: IO ERROR # 3" + e, 0);
                    e.printStackTrace();
                    SetState(HTTPBP_STATE_IDLE);
                }
                if (connection != null)
                    connection.disconnect();

                try
                {
                    sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
            else
            {
                log.trace("New thread been killed", 0);
                try
                {
                    sleep(10);
                }
                catch (InterruptedException e)
                {
                    //ok
                }
                break;
            }
        }
        log.trace("=============New Thread stoped============", 0);
    }


    /**
     * Polled by the owner. In state 1 each call reports OnSend(0). The first call that finds the
     * worker started and the state still 0 moves to connected and reports OnConnect(0).
     */
    public void Crack()
    {
        if (GetState() == 1)
        {
            m_pSink.OnSend(0);
        }
        if (openedNewThread == true && GetState() == 0)
        {
            SetState(HTTPBP_STATE_CONNECTED);
            log.trace("CWCSHttpBigPost::in Crack(), Calling OnConnect()", 1);
            m_pSink.OnConnect(0);
        }
    }

    /**
     * Copies queued bytes into the POST body until nContentLength bytes are sent or Close clears
     * the flag. It returns false only when an exception other than an interrupted write occurs.
     */
    public boolean SendHttpStream(HttpURLConnection urlconn, int nContentLength)
    {
        boolean bRet = true;

        sended = 0;
        // set output stream
        byte[] data = new byte[131072];
        OutputStream dataOut = null;
        try
        {
            dataOut = urlconn.getOutputStream();

            while (true)
            {
                // if the sock is closed.
                if (openedNewThread == false)
                {
                    log.trace("New thread been killed", 0);
                    try
                    {
                        sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        //ok
                    }
                    break;
                }

                // if finished
                if (sended >= nContentLength)
                    break;

                int nAbleToSend = 0;
                // the reset flag is read once, so the read below and the check before the write agree
                boolean bBigGetReset = null != m_pHSocket && m_pHSocket.m_bBigGetReset;
                synchronized (m_send_cirwin)
                {
                    nAbleToSend = m_send_cirwin.GetAvailableReadSize();
                    // Example: 70000 bytes queued, content length 100000, 50000 already sent: the
                    // remaining 50000 is less than both the queued amount and the buffer, so 50000
                    // bytes are taken.
                    if (nAbleToSend > nContentLength - sended)
                    {
                        nAbleToSend = nContentLength - sended;
                    }
                    if (nAbleToSend > data.length)
                        nAbleToSend = data.length;
                    if (nAbleToSend < 0)
                    {
                        log.trace("CWCSHttpBigPost::::: SendHttpStream(), len < 0", 0);

                        nAbleToSend = 0;
                    }
                    if (nAbleToSend > 0)
                    {
                        if (null != m_pHSocket)
                        {
                            if (false == bBigGetReset)
                            {
                                // The window is advanced with Forward only after the write and
                                // flush below return.
                                m_send_cirwin.Read(data, 0, nAbleToSend);
                            }
                        }
                        else
                        {
                            m_send_cirwin.Read(data, 0, nAbleToSend);
                        }
                    }
                }

                //send out data
                if (nAbleToSend > 0)
                {
                    // Same reset flag checked outside the lock; the loop spins in 5 ms steps
                    // without consuming data until the flag clears.
                    if (true == bBigGetReset)
                    {
                        log.trace("CWCSHttpBigPost.SendHttpStream: BIGGET has reseted, BIGPOST will stop send data untill BIGGET recovered!",0);
                        try
                        {
                            sleep(5);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        continue;
                    }
                    // The stream write happens outside the lock, so Send can keep queueing while
                    // the network blocks.
                    dataOut.write(data, 0, nAbleToSend);
                    dataOut.flush();
                    synchronized (m_send_cirwin)
                    {
                        // Advancing and counting together under the lock keeps IOCtl's
                        // remaining-budget sum consistent.
                        m_send_cirwin.Forward(nAbleToSend);
                        sended += nAbleToSend;
                    }
                    lastTick = SystemUtil.GetTickCount();
                }
                else
                {
                    try
                    {
                        // Nothing queued: wait 20 ms, so a Close is noticed within that time.
                        sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

            }
        }
        catch (InterruptedIOException e)
        {
            // Restores the interrupt status so that later sleeps in this thread see the interrupt
            // from Close.
            Thread.currentThread().interrupt();
            log.trace("Interrupted via InterruptedIOException", 0);
        }
        catch (Exception e)
        {
            log.trace("CWCSHttpBigPost send http stream exception : " + e, 0);
            e.printStackTrace();
            bRet = false;

            // clean send buffer
            synchronized (m_send_cirwin)
            {
                // On failure the window's read side is reset by ResetRead before the next POST.
                m_send_cirwin.ResetRead();
            }
        }
        try
        {
            if (dataOut != null)
                dataOut.close();
        }
        catch (IOException e)
        {
            log.trace("ERROR in Closing output stream", 0);
        }
        dataOut = null;
        data = null;
        return bRet;
    }

    /**
     * Opens the response body and makes a single read into a buffer sized by Content-Length. The
     * bytes are discarded, and a read may return fewer than that. It returns false only when
     * opening or reading the stream throws.
     */
    public boolean ReadHttpStream(HttpURLConnection urlconn)
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(urlconn.getInputStream());
            log.trace("CWCSHttpBigPost:::: created InputStream.", 1);
        }
        catch (Exception e)
        {
            log.trace("X - ReadHttpStream error at creating DataInputStream : " + e, 0);
            return false;
        }

        int total_should_recv = urlconn.getContentLength();
        try
        {
            log.trace("CWCSHttpBigPost:::: In ReadHttpStream to receive data, Total_recv_len=" + Integer.toString(total_should_recv), 1);
            if (total_should_recv > 0)
            {
                byte[] data = new byte[total_should_recv];
                int len = in.read(data);
                if (len == -1)
                {
                    try
                    {
                        sleep(5);
                    }
                    catch (InterruptedException e)
                    {
                        //ignore
                    }
                }
            }
            else
            {
                log.trace("CWCSHttpBigPost ReadHttpStream, total_should_recv=" + total_should_recv, 0);
            }
        }
        catch (InterruptedIOException e)
        {
            Thread.currentThread().interrupt();
            log.trace("Interrupted via InterruptedIOException", 0);
        }
        catch (IOException e)
        {
            log.trace("new thread:::reading IO error at read InputStream : " + e, 0);
            try
            {
                in.close();
            }
            catch (IOException e1)
            {
            }
            return false;
        }

        try
        {
            in.close();
            in = null;
        }
        catch (IOException e)
        {
            log.trace("releasing input system, ........", 0);

        }
        try
        {
            sleep(10);
        }
        catch (InterruptedException e)
        {
        }
        in = null;
        return true;
    }

    /**
     * Queues the bytes and always reports nLen. Callers learn how much they may queue from IOCtl
     * with WBX_CLISOCK_IOCTL_WRITE.
     */
    public int Send(byte[] lpBuf, int nOffset, int nLen, int nFlags)
    {
        //
        //add data to cirwin queue
        //
        synchronized (m_send_cirwin)
        {
            (m_send_cirwin).Write(lpBuf, nOffset, nLen);
        }
        return nLen;
    }

    public int Receive(byte[] lpBuf, int nOffset, int nBufLen, int nFlags)
    {
        return 0;
    }

    public int IOCtl(int dwCommand, int value)
    {
        switch (dwCommand)
        {
            case WBX_CLISOCK_IOCTL_WRITE:
                //Get Maximum Packet Size Supported by Socket
                {
                    // Returns 0 until Crack has moved the state to connected.
                    if (m_state != HTTPBP_STATE_CONNECTED)
                        return 0;
                    int dataStored = 0;
                    int availMemory = 0;
                    int remain = 0;
                    synchronized (m_send_cirwin)
                    {
                        dataStored = m_send_cirwin.GetAvailableReadSize();
                        availMemory = m_send_cirwin.GetAvailableWriteSize();
                        // Example: 10000 queued, 55536 writable, length 104857600, 0 sent: remain
                        // is 104847600, so 55536 is returned. With 49152 or more queued, 0 is
                        // returned whatever space is left.
                        remain = m_content_length - sended - dataStored;
                        if (dataStored >= 49152)
                        {
                            availMemory = 0;
                        }
                        else
                            availMemory = availMemory < remain ? availMemory : remain;
                    }

                    return availMemory;
                }

            // Length changes are accepted only in state 0, returning 1. In any other state the
            // request is ignored and 0 is returned.
            case WBX_CLISOCK_IOCTL_SET_HTTP_REQUEST_WRITE_LENGTH:
                {
                    if (GetState() != 0)
                        return 0;

                    //
                    //set the content length
                    //
                    m_content_length = value;
                    return 1;
                }

            case WBX_CLISOCK_IOCTL_SET_CONF_ID:
            {
                // The ids are read each time run opens a connection, so a change takes effect from
                // the next POST.
                m_dwConfId = value;
            }
            break;


            case WBX_CLISOCK_IOCTL_SET_SESSION_ID:
                {
                    m_dwSessId = value;
                }
                break;

            case WBX_CLISOCK_IOCTL_SET_SITE_ID:
                m_dwSiteId = value;
                break;

            default:
            {
                break;
            }
        }

        return 0;
    }

    public int IOCtl(int dwCommand, byte[] lpData)
    {
        if (lpData == null)
            return TP_ERROR_INVALID_PARAMETERS;
        switch (dwCommand)
        {
            case WBX_CLISOCK_IOCTL_SET_SPA_XML:
                //set the ssl param to  m_strSSLParam
                m_strSSLParam = new String(lpData);
                GetSPAParamFromXML();
                break;
                
            default:
            {
                break;
            }
        }

        return 0;
    }

    public int Close(int nFlags)
    {
        log.trace("CWCSHttpBigPost::: CLOSE, nFlags=" + nFlags, 0);
        // Clearing the flag lets run and SendHttpStream leave their loops at their next check, at
        // most one 20 ms send-loop sleep later when no write is blocking.
        m_state = HTTPBP_STATE_IDLE;
        openedNewThread = false;
        try
        {
            // Close blocks the caller for 1200 ms, plus another second if the thread is still
            // alive.
            Thread.sleep(1200);
            log.trace("CWCSHttpBigPost::::: Called Close(),,,sleep 50ms to kill new thread",0);
        }
        catch (InterruptedException e)
        {
            //ignore, will force to stop
        }
        if (this.isAlive())
        {
            this.interrupt();

            openedNewThread = false;
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                //ignore, will force to stop
            }

            log.trace("CWCSHttpBigPost::::: Called Close(),,,stop to kill new thread",0);
            // Last resort if the thread still runs after the interrupt and another second;
            // Thread.stop() ends it wherever it is, where the runtime still allows it (before
            // Java 20), else the cleared flag and the interrupt have to do.
            try
            {
                stop();
            }
            catch (UnsupportedOperationException e)
            {
            }
        }
        return 0;
    }


    public void SetHttpAddress(byte[] ProxyName)
    {

    }

    //<spa>
    public int GetSPAParamFromXML()
    {
        if (null == m_strSSLParam)
        {
            log.trace("ERROR: in CWCSHttpBigPost, the SPA XML string is empty!!", 0);
            return 1;
        }
        
        String strParam  = m_strSSLParam;
        log.trace("<spa--> in CWCSHttpBigPost. the strParam is " + strParam, 0);
        
        int loc_s = strParam.indexOf("<location_id>");
        int adr_s = strParam.indexOf("<gateway_addr_dir>");
        log.trace("<spa--> the index of <gateway_addr_dir> is " + adr_s,0);
        int adr_e = strParam.indexOf("</gateway_addr_dir>");
        
        // Example: "<gateway_addr_dir>a.example</gateway_addr_dir>" sets m_strCBAddr to
        // "a.example". Without a location_id tag nothing else changes.
        if (-1 != adr_s && -1 != adr_e)
        {
            m_strCBAddr = strParam.substring(adr_s + "<gateway_addr_dir>".length(), adr_e);
            log.trace("abcdefg", 0);
            log.trace("<spa--> get gw address in BigPost, it is " + m_strCBAddr, 0);
            
            if (-1 != loc_s)
            {
                log.trace("<spa--> get ssl param in JHttpSocket. the param is " + strParam, 0);
                
                String SSL_GW_ADDR = "";
                String LOCATION_ID = "";
                String SSL_GW_ADDR_START = "<sslgw_addr>";
                String SSL_GW_ADDR_END   = "</sslgw_addr>";
                String LOCATION_ID_START = "<location_id>";
                String LOCATION_ID_END   = "</location_id>";
                
                int nStart = strParam.indexOf(SSL_GW_ADDR_START, 0);
                if (-1 < nStart)
                {
                    int nEnd = strParam.indexOf(SSL_GW_ADDR_END, 0);
                    if (-1 < nEnd)
                    {
                        // The gateway address is taken only when both sslgw_addr tags are present.
                        // Fields not found keep the values from an earlier parse.
                        m_strGWAddr = strParam.substring(nStart + SSL_GW_ADDR_START.length(), nEnd);
                        
                        nStart = strParam.indexOf(LOCATION_ID_START, 0);
                        nEnd = strParam.indexOf(LOCATION_ID_END, 0);
                        // Requires the start tag at an index above 0, so a location_id at the very
                        // start of the string is not taken. Once set, GetURLConnection uses the
                        // gateway address as the URL prefix.
                        if (nStart > 0 && nEnd > 0 && nEnd > nStart)
                        {
                            LOCATION_ID = strParam.substring(nStart + LOCATION_ID_START.length(), nEnd);
                            m_strLocationID = LOCATION_ID;
                        }
                    }
                }
                
                // With a location id but no sslgw_addr, the prefix becomes "", leaving only the
                // path in the URL.
                if (null == m_strGWAddr)
                {
                    m_strGWAddr = "";
                }
                
                log.trace("CWCSHttpBigPost.GetSPAParamFromXML(), SSLGW_ADDR is " + SSL_GW_ADDR, 0);
                log.trace("CWCSHttpBigPost.GetSPAParamFromXML(), LOCATION_ID is " + LOCATION_ID, 0);
            }
            return 0;
        }
        else
        {
            log.trace("ERROR: the gateway address is invilade in CTpConnection.ConnectRequest()", 0);
            m_strCBAddr = "";
            return TP_ERROR_INVALID_PARAMETERS;
        }
    }
}
