/*
 * A TCP client socket that connects on a helper thread, hands outgoing bytes to a writer thread
 * through a shared send buffer, and serves received bytes from a circular window. Connect moves
 * the state to connecting and waits up to two seconds for the socket. The caller's periodic Crack
 * calls then report the connect, waiting data, closing or timeout to the sink. Send and Receive
 * touch only the static buffer and window, under m_send_lock and the window's monitor. Cleanup
 * resets the shared state, closes streams, threads and socket, and returns the state to idle so
 * Connect can run again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * JTcpSocket.java
 * Implements the client IP socket of type TCP.
 */

public class JTcpSocket implements IWbxClientSocket,TPMacro {

	public int m_nRef;
	
    // Sink
    public IWbxClientSocketSink m_pSink;
    
    /**
     * Static, so every JTcpSocket shares one state; each constructor call and each Cleanup resets
     * it for all of them.
     */
    public static volatile int m_state;
    public int m_sostate;

    public int m_connectResult;
    public Socket m_socket;
    public DataInputStream is;
    public DataOutputStream os;
    /**
     * Static, like the window and the send flags, so every instance hands data through the same
     * buffer.
     */
    public static byte[] m_send_buffer;
    public static int m_send_alloc;
    /** Guards m_send_buffer, which Send may replace with a larger array. */
    public static final Object m_send_lock = new Object();
    
    public byte[] m_connect_address;
    public short m_bind_port;
    public short m_connect_port;
    public int m_bind_flags;
    public int m_connect_flags;
    public int m_content_length;
    public int m_total_recv_length;
    
    public static int m_send_length;
    public int m_recv_length;
    public byte[] m_url;
    /**
     * Set by Connect and cleared only by Cleanup, so a second Connect before Cleanup returns
     * TP_ERROR_INVALID_STATE.
     */
    public static boolean openedNewThread;
    public static boolean readyToSend = false;
    public long m_dwStartTick;
    public int m_dwTimeOut;
    public int m_dwBytesWritten;
        
    public static CWSCircularWindow m_recv_cirwin;
    
    public static int m_send_single_length;
    
    /** 
     * Writer and reader threads of the socket streams
     */
    public Thread m_write;
    public Thread m_read;
    
    /**
     * Threaded construction of a new Socket
     */
    static class NewSocket extends Thread {
    	private InetAddress addr = null;
    	int port = 0;
    	volatile Socket socket = null;
    	boolean m_bGivenUp = false;	// GetSocket timed out: a socket made later is closed
    	public NewSocket(JTcpSocket owner, InetAddress addr, int port_no) {
    		this.addr = addr;
    		this.port = port_no;
    		this.start();
    	}

    	public void run() {
    		try {
    			// The blocking connect runs on this thread, so GetSocket can stop waiting on its
    			// own schedule.
    			Socket s = new Socket(addr, port);
    			// Pairs with the lock in GetSocket: either the socket is published before the wait
    			// gives up, or it is closed here and never leaks.
    			synchronized (this) {
    				if (m_bGivenUp)
    					s.close();
    				else
    					this.socket = s;
    			}
    		} catch (IOException e) {
    			log.trace("JTcp::::: run IOERROR e="+e,0); 
    		}
    	}

    	/**
    	 * Polls every 20 ms until the socket exists or the timeout passes; returns null on timeout
    	 * or when the connect failed, and a socket the thread makes after that is closed.
    	 */
    	public Socket GetSocket(long timeout_ms) {
    		long start_time = SystemUtil.GetTickCount();
    		// The socket field is volatile, so this loop sees the value as soon as run stores it.
    		while (SystemUtil.GetTickCount() - start_time < timeout_ms &&
    				this.socket == null) {
    			try {
    				Thread.sleep(20);
    			} catch (InterruptedException e) {
    			}
    		}
    		synchronized (this) {
    			m_bGivenUp = true;
    			return socket;
    		}
    	}
    }
    
    /**
     * Static synchronized locks the class while GetState locks the instance, so the two share no
     * monitor; the volatile field is what makes each write visible to other threads.
     */
    public synchronized static void SetState(int val)
    {
        m_state = val;
    }
    
    public synchronized int GetState()
    {
        return m_state;
    }
    
    public synchronized void SetSoState(int val) {
        m_sostate = val;
    }
    
    public synchronized int GetSoState() {
        return m_sostate;
    }
    
    public void AddRef()
    {
        m_nRef++;
    }
    
    public void ResetRef()
    {
        m_nRef = 0;
    }
    
    public void OnRefZero() {}
    public void SetHttpAddress(byte[] address){}
    public boolean IsOverFlow(){ return false; }
    
    /**
     * Returns true when the count reaches zero or was already zero, but OnRefZero runs only on a
     * drop from one to zero; a count of 2 drops to 1 and returns false.
     */
    public boolean ReleaseRef()
    {
        if(m_nRef > 0)
        {
            m_nRef--;
            if(m_nRef == 0) 
            {
                OnRefZero();
                return true;
            }
        }
        else{
        	return true;
        }
        return false;
    }
    
    public JTcpSocket(IWbxClientSocketSink pSink)
    {
    	log.trace("JTCPSocket:::: Created JTCPSocket Object in JTCPSocket Constructor",0); 
        m_pSink = pSink;
        m_nRef = 0;
        // These writes reach static fields, so building a new socket also resets the state of any
        // other instance.
        m_state = HTTPIE_STATE_IDLE;
        m_sostate = HTTPIE_SOSTATE_IDLE;
        m_connect_address = new byte[101];
        m_connect_address[0] = 0;
        m_content_length = 0;
        
        m_recv_cirwin = new CWSCircularWindow();
        m_recv_cirwin.Create(600000,0);
        
        m_send_buffer = new byte[65536];
        m_send_alloc = 65536;
        readyToSend = false;
        m_dwTimeOut = 0;
        m_url = null;
        openedNewThread = false;
        m_connectResult = 0;
        
        this.m_socket = null;
        this.is = null;
        this.os = null;
        this.m_write = null;
        this.m_read = null;
    }

    /**
     * Implements IWbxClientSocket::Bind()
     */
    public int Bind(byte [] new_address, short new_port, int new_flags)
    {
        return 0;
    }
    
    /**
     * Implements IWbxClientSocket::Connect()
     */
    public int Connect(byte[] new_address, short new_port, int new_flags)
    {

        // Both error returns leave the state untouched, so the caller may retry.
        if(GetState() != HTTPIE_STATE_IDLE)
        {
            // Invalid state
            log.trace("JTCPIE::Bind, invalid state. state=" + Integer.toBinaryString(m_state),0);
            return(TP_ERROR_INVALID_STATE);
        }
        else if(new_address == null)
        {
            // Invalid parameters
        	log.trace("JTCPIE::Bind,error!!! invalid address.",0);
        	log.trace("JTCP::: ADDR=null port="+new_port,0);
        	return(TP_ERROR_INVALID_PARAMETERS);
        }
	
        // Start bind stage
        log.trace("JTcpSocket::::: Bind http address to connect address",1);
        m_dwStartTick = SystemUtil.GetTickCount();
        SetState(HTTPIE_STATE_CONNECTING);
        SetSoState(HTTPIE_SOSTATE_CONNECTING);
        
        // Start a new thread for the connection of the socket
        log.trace("JTcp:::: In Connect() FN, Start a new thread to connect to remote svr",1);
        if(!openedNewThread) {
        	openedNewThread = true;
        	try {
        		InetAddress addr = InetAddress.getByName(new String(new_address));
        		// The mask turns the signed short into 0..65535: port 50000 arrives as -15536, and
        		// -15536 & 0xffff gives 50000.
        		NewSocket nsocket = new NewSocket(this, addr, new_port & 0xffff);
        		// Blocks the caller for up to two seconds; on timeout or a failed connect it gets
        		// null.
        		this.m_socket = nsocket.GetSocket(2000);
        		if (this.m_socket != null) {
        			this.os = new DataOutputStream(m_socket.getOutputStream());
        			this.is = new DataInputStream(m_socket.getInputStream());
        			log.trace("JTcp:::: created InputStream & outputstream",1);
            
        			m_write = new TcpWriteThread(os);
        			m_write.start();
        			this.m_read = new TcpReadThread(is);
        			m_read.start();
        		} //if socket is not null
        		else {
        			log.trace("DID not created TCp connection",0);
        			
        			// Cleanup puts the state back to idle, so Connect still returns 0 and Crack
        			// then reports no connect.
        			this.Cleanup();
        		}
        	} catch(IOException e) {
        		log.trace("JTcp::::: IOERROR e="+e,0); 
        		// An unknown host also lands here, since UnknownHostException is an IOException;
        		// the next Crack sees the closing state and reports an I/O error to the sink.
        		SetState(HTTPIE_STATE_CLOSING);
            	SetSoState(HTTPIE_SOSTATE_CLOSING);
        	}
        }
        else {
        	
        	return TP_ERROR_INVALID_STATE;        	
        }
        return 0;
    }
    
    /**
     * Drives the socket states: closing, timeout, connect and data
     * available are reported to the sink.
     */
    public void Crack()
    {
        // Closing is checked before the timeout, so an I/O error is reported as such even after
        // the deadline has passed.
        if(GetState() == HTTPIE_STATE_CLOSING)
        {
        	log.trace("JTCp():::: State_closing, cleanup",0);
            // Closing
            Cleanup();
            m_pSink.OnClose(WBX_CLISOCK_REASON_IO_ERROR);
            return;
        }
        // The timeout applies only when m_dwTimeOut is nonzero; the constructor and Cleanup both
        // set it to 0.
        if(    GetState() != HTTPIE_STATE_IDLE 
            && m_dwTimeOut != 0
            && SystemUtil.GetTickCount()-m_dwStartTick > m_dwTimeOut) 
        {
            // TIMEOUT!!!
        	log.trace("JTCP:::: TIMEOUT!!!!",0);
            Cleanup();
            m_pSink.OnClose(WBX_CLISOCK_REASON_TIMEOUT);
            return;
        }
        
        if(GetState() == HTTPIE_STATE_CONNECTING)
        {
            // Connect has already finished by now, so the first Crack after it moves straight to
            // sending, and OnConnect is given 0 whether or not a socket was made.
            SetState(HTTPIE_STATE_SENDING);
            m_send_length = 0;
            /*
             * Notice Session that the socket connected 
             */
            log.trace("JTcpSocket::in state connecting, Calling OnConnect()",1);
            m_pSink.OnConnect(0);
            if(this.m_socket != null) {
            	m_pSink.OnReceive(0);
            }
        }
        else
        {
        	int nSize;
            synchronized(m_recv_cirwin)
            {
                nSize = m_recv_cirwin.GetAvailableReadSize();
            }
            if(nSize>0) {
            	log.trace("JTcpSocket::: There is data available!!!!!!!",1);
            	m_pSink.OnReceive(0);
            }
        }
        return;
    }
    
	public int IOCtl (int code, int argument) {

		int result = 0;
	    // Unknown codes fall through and return 0.
	    switch (code) {
	    case WBX_CLISOCK_IOCTL_READ:
	        // bytes available for reading
	        synchronized(m_recv_cirwin)
	        {
	            result = m_recv_cirwin.GetAvailableReadSize();
	        }
	        break;
	    case WBX_CLISOCK_IOCTL_SET_WINDOW_SIZE:
	        result = 0;
	        break;
	    case WBX_CLISOCK_IOCTL_SOCKET_ALIVE:
	        result = 0;
	        break;
	    }
	    return result;
	}
	
	public int IOCtl(int code, byte name[]) {
	    return 0;
	}
	
	/**
     * Implements IWbxClientSocket::Send()
     * Copies the data into the send buffer for the writer thread; returns 0
     * while the previous data is still pending.
     */
    public int Send(byte [] buf, int offset, int len, int flags) {
    	
        if(GetState() != HTTPIE_STATE_SENDING) {
        	log.trace("JTcp::Send, invalid state. state="+Integer.toString(m_state),0);
        	return 0;
        }
        // Locks m_send_lock, which stays the same when a larger array is assigned below.
        synchronized(m_send_lock) {
        	// The flag acts as a one-slot mailbox: new data is copied only while the flag is
        	// false, and while it is true the call returns 0 so the caller resends later.
        	if (!readyToSend) {
        		// The buffer only grows: with 65536 allocated, a 70000-byte send replaces it with
        		// a 70000-byte array, and smaller sends reuse the existing one.
        		if( m_send_buffer == null || m_send_alloc < len ) {
        			m_send_buffer = new byte[len];
        			m_send_alloc = len;
        		}
        		System.arraycopy(buf, offset, m_send_buffer, 0, len);
               
        		m_send_single_length = len;
            
        		readyToSend = true;
        		log.trace("JTcpSocket:::: In SEND() to copy the data to send_buffer, set true", 1);
        	}
        	else {
        		len = 0;
        	}
        }
        try {
        	// Every call pauses 10 ms, whether or not the data was taken.
        	Thread.sleep(10);
        } catch(InterruptedException e) {
        	
        }
        return len;
    }
    
    /**
     * Implements IWbxClientSocket::Receive()
     */
    public int Receive(byte [] buf, int offset,  int len, int flags)
    {
    	if(len <= 0)
        {
            return 0;
        }
        
        int nResult = 0;
        synchronized(m_recv_cirwin)
        {
            nResult = m_recv_cirwin.GetAvailableReadSize();
            // The copy is bounded by len, so bytes past the caller's ask stay in the window.
            if( nResult > len ) {
            	nResult = len;
            }
            
            // Read and Forward run under one lock, so no other thread can change the window
            // between the copy and the advance.
            m_recv_cirwin.Read(buf,offset,nResult);
            m_recv_cirwin.Forward(nResult); 
        }
        log.trace("JTcpSocket::Receive, request="+Integer.toString(len)+", result="+Integer.toString(nResult),1);
        
        return nResult;
    }
    
    /**
     * Implements IWbxClientSocket::Close()
     */
    public int Close(int code)
    {
    	this.Cleanup();
    	 
        return 0;
    }
    
    public void Cleanup()
    {
    	log.trace("JTcp::: CLOSE tcp Socket, CleanUp all the setings",1);
        //reset all the information in cleanup
        m_recv_length = 0;
        m_send_length = 0;
        m_content_length = 0;
        m_total_recv_length = 0;
        openedNewThread = false;
        
        synchronized(m_recv_cirwin) {
        	m_recv_cirwin.Reset(0);
        }
        
        // The state is written directly rather than through SetState, so no monitor is taken here.
        m_state = HTTPIE_STATE_IDLE;
        m_sostate = HTTPIE_SOSTATE_IDLE;
        m_dwTimeOut = 0;
        m_connectResult = 0;
        readyToSend = false;
       
        try {
        	// Every Close and every closing or timeout report from Crack blocks its caller for 1.2
        	// seconds here.
        	Thread.sleep(1200);
        } catch (InterruptedException e) {
        	log.trace("JHttpSockt:::::In Close() thread, sleep interrupted" + e,0);
        }
        if (this.os != null) {
        	try {
        		this.os.close();
        	} catch(IOException e) {
        		
            }
        	this.os = null;
        }
        if (this.is != null) {
        	try {
        		this.is.close();
        	} catch (IOException e) {
        		
        	}
        	this.is = null;
        }
        // Threads are interrupted and then stopped outright, since they may be blocked in stream
        // I/O; from Java 20 on stop() is refused, and the interrupt and the closed streams end them.
        if (m_write != null && m_write.isAlive()) {
        	this.m_write.interrupt();
        	try { this.m_write.stop(); } catch (UnsupportedOperationException e) { }
        }
        if (m_read!= null && m_read.isAlive()) {
        	this.m_read.interrupt();
        	try { this.m_read.stop(); } catch (UnsupportedOperationException e) { }
        }
        
        // The socket is closed last, after its streams and threads have been shut down.
        if (this.m_socket != null) {
        	try {
        		this.m_socket.close();
        	} catch(IOException e) {
        		
        	}
        	this.m_socket = null;
        }
        this.m_write = null;
        this.m_read = null;
        
    }
}
