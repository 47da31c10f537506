/*
 * Carries a client socket interface over HTTP(S) requests made with URLConnection, using this
 * object itself as the background thread that does the network I/O. A caller binds an address, may
 * set a POST content length and a timeout through IOCtl, and then calls Connect. Connect records
 * the URL and flags, sets the so-state to connecting and starts the thread on first use. The
 * thread (run) builds the URL, opens a connection and, for a POST, waits for Send to fill
 * m_send_buffer before writing it and reading the reply; a GET reads at once. Received bytes go
 * into the m_recv_cirwin window, which Receive and IOCtl drain under its lock. Crack is called
 * from outside and turns the shared m_state and m_sostate values into sink callbacks for connect,
 * send, receive, close and timeout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

//	 m_state 	  - HTTP level state(Connected, Connecting etc.)	
// 	 m_sostate	  - Socket level states (Sending, Receiving etc.)
// Connect flags: 1 = SSL, 2 = POST.

class JHttpSocket extends Thread implements IWbxClientSocket, TPMacro
{
    /**
     * AddRef raises this count and ReleaseRef lowers it; Crack wraps its OnConnect call in an
     * AddRef/ReleaseRef pair.
     */
    public  int m_nRef;  // reference counting on to do low level operations, like we receive data
						 // in closed state.or receive data after close is called.

    public IWbxClientSocketSink m_pSink; //sink hitting for events
    
// HTTP  variables
    public int m_state;
    /**
     * Progress of the background thread: run acts only when it is connecting, and moves it to
     * sending or receiving once a request has been started.
     */
    public int m_sostate;
    /**
     * Bit set holding the send-blocked flag; Send sets it when it refuses data, and Crack clears
     * it just before calling OnSend.
     */
    public int m_state_bits;

    public int m_connectResult;    
    public boolean readyRead = false;
    /**
     * Handshake between Send and the thread: Send sets it after copying a chunk, and the thread
     * clears it after a successful write, so Send returns 0 while a chunk is still pending.
     */
    public boolean readyToSend = false;

    /**
     * Holds the one pending POST chunk, and is also the lock for both the copy in Send and the
     * write in run.
     */
    public byte[] m_send_buffer;
    /**
     * Capacity of m_send_buffer; Send allocates a larger buffer when a chunk is bigger than this.
     */
    public int m_send_alloc;
    /**
     * Starts zero-filled, so Connect's first-byte check refuses to connect until Bind has copied
     * in an address.
     */
    public byte[] m_connect_address;
    public short m_bind_port;
    public short m_connect_port;
    public int m_bind_flags;
    public int m_connect_flags;
    /**
     * Set through IOCtl only while idle; a POST Connect is refused while it is 0, and Crack
     * compares m_send_length against it.
     */
    public int m_content_length;
    /**
     * Content-Length of the response as reported by URLConnection, which is -1 when the server
     * sends none.
     */
    public int m_total_recv_length;
    public int m_send_length;
    public int m_recv_length;
    public byte[] m_url;
    /**
     * The run loop and ReadHttpStream keep going only while this is true; Close clears it to end
     * them.
     */
    public volatile boolean openedNewThread = false;

    /**
     * 102400-byte window that the thread writes and Receive reads; every access locks on the
     * window object.
     */
    public CWSCircularWindow m_recv_cirwin;
    public long m_dwStartTick;
    /**
     * Time limit checked by Crack against ticks elapsed since m_dwStartTick; 0 turns the check
     * off.
     */
    public int  m_dwTimeOut;
    public int	m_dwBytesWritten;
    /**
     * Number of valid bytes in m_send_buffer for the pending chunk.
     */
    public int m_send_single_length;
    /**
     * 65556-byte scratch buffer for each stream read before the bytes are copied into the window.
     */
    public byte[] rcvbuffer;

    /**
     * Filled by GetSPAParamFromXML and sent by run as a request header.
     */
    private String	m_strCBAddr = null;
    private String	m_strLocationID = null;
    private String	m_strSSLParam = null;
    /**
     * Used by run as the URL prefix in place of the https form whenever a location ID was parsed.
     */
    private String	m_strGWAddr	= null;


    /**
     * When set, its m_bBigGetReset flag is raised when the response stream ends and lowered
     * whenever data arrives.
     */
    public CWCSHttpSocket m_pHSocket = null;
    
    /**
     * State reads and writes go through these synchronized accessors because both the thread and
     * the caller of Crack, Send and Receive use them.
     */
    public synchronized void SetState(int nState)
    {
		m_state	 = nState;
    }
	
    public synchronized int GetState()
    {
		return  m_state;
    }

    public synchronized void SetSoState(int nState)
    {
		m_sostate = nState;
    }

    public synchronized int GetSoState()
    {
		return m_sostate;
    }

    public void AddRef()
    {
		m_nRef++;
    }

    /**
     * Returns true when the count reaches zero, calling OnRefZero, or when it was already zero or
     * below. For example, a count of 1 drops to 0, runs the hook and returns true, while a count
     * of 2 drops to 1 and returns false.
     */
    public boolean ReleaseRef()
    {
		if (this.m_nRef <= 0)
		{
	    	return true;
		}
		
		m_nRef--;
		if (m_nRef == 0)
		{
	    	OnRefZero();
	    	return true;
		}

		return false;
    }

    public boolean IsOverFlow() {return false;}

    public void ResetRef()
    {
		m_nRef = 0;
    }

    /**
     * Empty hook run by ReleaseRef when the count hits zero; a subclass can override it.
     */
    public void OnRefZero()
    {

    }

    /**
     * Leaves both states idle and the address zeroed, so Bind must come before Connect; the thread
     * is not started here.
     */
    public JHttpSocket (IWbxClientSocketSink	pSink)
    {
    	log.trace("JHttpSocket:::: Created JHttpSocket Object in JHttpSocket Constructor",0);
	m_pSink = pSink;
	
	m_nRef = 0;
		
// HTTP 
	m_state          = HTTPIE_STATE_IDLE;
	m_sostate	= HTTPIE_SOSTATE_IDLE;
	m_state_bits     = 0;
		
	m_connect_address = new byte[101];
	m_connect_address[0]=0;
	m_content_length = 0;
	
    m_recv_cirwin = new CWSCircularWindow();
	m_recv_cirwin.Create(102400,0);    
	m_send_buffer = new byte[17408];
	m_send_alloc=17408;
	rcvbuffer = new byte[65556];
	
	m_dwTimeOut = 0;
	m_url = null;

	openedNewThread = false;

	m_connectResult = 0;
	readyRead = false;
    }
    
    
	public int Bind(byte[] address,       
					short port, 
					int flags)
	{
		// Binding is allowed only while idle, which is also the state Cleanup restores.
		if (GetState() != HTTPIE_STATE_IDLE)
		{
			log.trace("CWCSHttpIE::Bind, invalid state. state="+
			      Integer.toString(m_state),0);

			return TP_ERROR_INVALID_STATE;
		}

		// Only addresses shorter than 100 bytes are accepted; the bytes are copied, and the port
		// and flags are kept to be merged with those given to Connect.
		if (address != null && address.length < 100)
		{
	log.trace("JHttpSocket::::: Bind http address to connect address" ,1);

			m_connect_address = new byte[address.length];
			System.arraycopy(address, 0, m_connect_address, 0, address.length);
			m_bind_port = port;
			m_bind_flags = flags;
		}
		else
		{
			log.trace("CWCSHttpIE::Bind, invalid address.",0);

			return TP_ERROR_INVALID_PARAMETERS;
		}

		return 0;
	}

	public int Connect(byte[] url, 
					   short port, 
					   int flags)
	{
		if (GetState() != HTTPIE_STATE_IDLE)
		{
	log.trace("JHtttp::Connect, invalid state. state="+
			      Integer.toString(m_state),0);

			return TP_ERROR_INVALID_STATE;
		}
			
// if Bind() is not called yet.Though we need to return error. Because 
// shared socket needs the address.																			
		if (m_connect_address[0] == 0)
		{
		log.trace("CWCSHttpIE::Connect, invalid address  "+
			       	new String(m_connect_address),0);
			
			return TP_ERROR_INVALID_STATE;  
		}

		// a POST needs the content length to be set before connecting
		if (url != null && (((flags|m_bind_flags) & WBX_CLISOCK_HTTP_METHOD_POST) == 0 || m_content_length!=0))
		{
			m_connect_flags = flags | m_bind_flags;
			this.m_connect_port=port;
			String gtpUrlString = new String(url);
			// Keeps the stored copy when the text matches and copies the new bytes otherwise, so
			// either way m_url ends up equal to url.
			if (m_url != null)
			{
				String currenturlstring = new String(m_url);
				if (!gtpUrlString.equals(currenturlstring))
				{		
        			        m_url = null;
				}
			}
			if (m_url == null)
			{
				m_url = new byte[url.length];
				System.arraycopy(url, 0, m_url, 0,url.length);                       
			}

	        // A bind port of 0 or the default HTTP port becomes the HTTPS default when the SSL
	        // flag is set, and the HTTP default otherwise; any other port is left as it is.
	        if ( this.m_bind_port == 0 || this.m_bind_port == INTERNET_DEFAULT_HTTP_PORT)
	        {
	        	if ((m_connect_flags & WBX_CLISOCK_CONNECT_SSL) != 0 )
			  	{
	        		this.m_bind_port=INTERNET_DEFAULT_HTTPS_PORT;
			  	}
	        	else 
	        	{
			  	     this.m_bind_port = INTERNET_DEFAULT_HTTP_PORT;
			  	}
	        }
        	
			m_dwStartTick = SystemUtil.GetTickCount();
	log.trace("JHttpSocket:::: In Connect(), !!connect to remote svr",1);

			m_connect_port = m_bind_port;
               
			m_dwStartTick = SystemUtil.GetTickCount();
               
                    // Set the state
			this.SetSoState(HTTPIE_SOSTATE_CONNECTING);
			  
	      // The so-state is already connecting, so the first loop pass issues the request. The
	      // thread is started only once, because a Thread cannot be started twice; later Connects
	      // only reset the so-state that the running loop polls.
	      if(isAlive() == false && openedNewThread == false){
		    if ((m_connect_flags & WBX_CLISOCK_HTTP_METHOD_POST)!=0) setName("JHttpSocket POST");
		    else setName("JHttpSocket GET");
	   log.trace("START NEW THREAD!!!!!!!!!",0);
		       openedNewThread = true;
		       start();
	      } 
			
			// A POST stays connecting until run reports sending, and Crack then calls OnConnect. A
			// GET goes straight to waiting-response, which Crack turns into receiving before
			// calling OnConnect.
			if ((m_connect_flags & WBX_CLISOCK_HTTP_METHOD_POST) != 0)
			{
				SetState(HTTPIE_STATE_CONNECTING);
			}
			else
			{
				SetState(HTTPIE_STATE_WAITING_RESPONSE);
			}
			 			                                 
			return 0;
		}
		log.trace("CWCSHttpIE::Connect, content length is 0 when post",0);
		return TP_ERROR_INVALID_PARAMETERS;
	}

	/**
	 * Polls every 5 ms and starts a request only when the so-state is connecting. Each pass moves
	 * it on to sending or receiving, or to closed/closing on error, and the loop exits once
	 * openedNewThread is cleared.
	 */
	public void run()
	{
		
	 log.trace("=============New Thread started============",0);
	 while (true)
	 {
		if (!openedNewThread)
		{
			log.trace("New thread been killed",0);
			return;
		}
		  try
		  {
			if (GetSoState() == HTTPIE_SOSTATE_CONNECTING)
			{
// always connect on the https port
			    m_bind_port = INTERNET_DEFAULT_HTTPS_PORT;
			     	String strAddress = new String(m_connect_address);
			     	String strPath = new String(m_url);
				String strPort = Integer.toString(INTERNET_DEFAULT_HTTPS_PORT);
			     	String strUrl="";

				if (m_strLocationID == null)
				{
					strUrl = "https://" + strAddress + ":" + strPort + strPath;
				}
				else
				{
					 strUrl = m_strGWAddr + strPath;	 
				}	
				log.trace("<spa> the connection address is " + strUrl ,0);

				
				URL url = new URL(strUrl);
				// openConnection does not contact the server; the request goes out when
				// SendHttpStream or ReadHttpStream first asks for a stream.
				URLConnection connection = (url).openConnection();
				connection.setAllowUserInteraction(true);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setDefaultUseCaches(false);
				connection.setUseCaches(false);
				connection.setRequestProperty("Cache-Control", "no-cache");
				connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("Content-Type","application/octet-stream");
				log.trace("<spa--> in JHttpSocket. the real address is " + m_strCBAddr ,0);
				connection.setRequestProperty("WBX-Redirection-Address",m_strCBAddr);
				if (m_strLocationID != null)
				{
				    connection.setRequestProperty("WBX-Redirection-Option","0");
				    if (m_strLocationID != null) connection.setRequestProperty("WBX-Location-ID",m_strLocationID);                             
				}
				
	log.trace("New Thread::::: Able to Connect to remote svr, result="+Integer.toString(m_connectResult),1);

		    // POST path: the so-state moves to sending, and Crack sees this and lets the sink
		    // start calling Send.
		    if ((m_connect_flags & WBX_CLISOCK_HTTP_METHOD_POST) != 0)
		    {
		    		log.trace("JHttp:: New Thread set SOstate Sending",1);
					SetSoState(HTTPIE_SOSTATE_SENDING);  
					m_send_length = 0;
					  // Issue an HTTP POST				 
			if (GetSoState() == HTTPIE_SOSTATE_SENDING)
			{
				int sendres = -1;
				// wait until Send() has filled the send buffer, and after a failed write until
				// Crack() has turned state 3 back into sending
				while((readyToSend == false || GetState() == HTTPIE_STATE_SEND_WAITING) && openedNewThread == true){
                        	try{
                            	sleep(5);
                        	}
                        	catch (InterruptedException e){log.trace("new Post thread, sleep interrupted"+e,1);}                 
                		}
			// Takes the same lock that Send holds while copying, so a chunk is never written while
			// it is only partly copied.
			synchronized (m_send_buffer)
			{// don't send a null buffer
				if(m_send_buffer!=null && readyToSend==true){
     				
		log.trace("New thread: Posting data SOSTATE_SENDING to "+ strUrl,1);
		      sendres = SendHttpStream(connection, m_send_buffer,m_send_single_length);
		    // Cleared under the buffer lock so Send() can fill the buffer again only after this
		    // write has finished; a failed write keeps the chunk for the resend.
		    readyToSend = (sendres == -1);
                                
					if (sendres == -1)
					{    
		    log.trace("JHttpSocket::: error in send",0);
						SetSoState(HTTPIE_SOSTATE_CONNECTING);
						
			// A failed POST goes back to so-state 1, so the next loop pass opens a fresh
			// connection to the same URL and sends the kept chunk again.
			continue;
					}
		
		log.trace("New thread: set state_receiving, to read data !!",1);
				    // After a successful write the state becomes waiting-response, which Crack
				    // turns into receiving; ReadHttpStream then blocks reading the reply into the
				    // window.
				    SetState(HTTPIE_STATE_WAITING_RESPONSE);
				
						ReadHttpStream(connection) ; 
			}
			}
			} 
		    }  // End of POST Connect
				else
		   	 	{           
log.trace("new thread: In GET mode to receive data!!!",1);
		        // GET path: nothing is sent, and the response is read right away.
		        SetSoState(HTTPIE_SOSTATE_RECEIVING);
			ReadHttpStream(connection) ;
			}	
        	
		url = null;
        	
		}
	
		 }  
		  catch(MalformedURLException me) {
		  		me.printStackTrace();
		  		  		                  
				// The window may still hold data; Crack delivers it first and calls OnClose once
				// the window is empty.
				SetState(HTTPIE_STATE_CLOSED);		// Crack() reports the close
				SetSoState(HTTPIE_SOSTATE_CLOSING);
		  }
		catch(IOException ie){
                        	log.trace("New thread: IO ERROR # 2"+ ie,0);
                        	ie.printStackTrace();
                        	
							SetState(HTTPIE_STATE_CLOSED);
							SetSoState(HTTPIE_SOSTATE_CLOSING);
                        }
			// Keeps the idle loop from spinning while it waits for the next connecting so-state.
			try{sleep(5);} catch(InterruptedException e){}
		  }          
	  }
			
	
	/**
	 * The order of checks matters: closing first, then closed with an empty window, then timeout,
	 * and only then the connect and send transitions. Any pass that does not return early ends by
	 * calling OnReceive if the window holds bytes.
	 */
	public void Crack()
	{
		
// Case of send only. let client know we want to close
		if (GetState() == HTTPIE_STATE_CLOSING)
		{
	log.trace("JHttpSocket():::: State_closing, cleanup",0);

		    Cleanup();
			m_pSink.OnClose(WBX_CLISOCK_REASON_IO_ERROR);
			return;
		}
// do the delay close here, if the recv buffer is empty now
		int closedataAvail;
		synchronized(m_recv_cirwin)
		{
		    closedataAvail = m_recv_cirwin.GetAvailableReadSize(); 		
		}
		// A closed connection whose window still holds data falls through to OnReceive, so
		// buffered bytes are delivered before the close is reported on a later call.
		if ( GetState() == HTTPIE_STATE_CLOSED && closedataAvail == 0 )
		{
		log.trace(
		"JHttpSocket::: Fall into HTTPIE_STATE_CLOSED to clean up, restart GET",1);

					Cleanup();
					m_pSink.OnClose(0);
		return;
		}
			
// timeout checking
		if (GetState() != HTTPIE_STATE_IDLE && 
		    m_dwTimeOut != 0 &&
		    (SystemUtil.GetTickCount() - m_dwStartTick) 
		    > m_dwTimeOut)
		{
	 log.trace("JHttpSocket:::: TIMEOUT!!!!",0);
		   Cleanup();
		   m_pSink.OnClose(WBX_CLISOCK_REASON_TIMEOUT); 
		  
		  return;
		}

// now check read and send   				
		if (GetState() == HTTPIE_STATE_CONNECTING && GetSoState() == HTTPIE_SOSTATE_SENDING)
		{
// Change it to the sending state
			SetState(HTTPIE_STATE_SENDING);
// Initialize the send_length variable
			m_send_length = 0;

		log.trace("JHttpSocket::in Crack(), Calling OnConnect()",1);	
			m_pSink.OnConnect(0);  
		}
		
                // resume sending after a failed send
                if(m_state == HTTPIE_STATE_SEND_WAITING)
                {
	 log.trace("JHttpSocket::: In send_waiting to change to Sending",0);
	m_state = HTTPIE_STATE_SENDING;
	if(m_content_length == 0 || m_send_length < m_content_length){
//	resume send here, trigger on send
		if (IsSendBlocked())
		{		
			ResetSendBlocked();

		m_pSink.OnSend(0);
		}
		return;	
	}
	
	else{   SetState(HTTPIE_STATE_WAITING_RESPONSE);
		return;
	}                 
		}
		// OnConnect goes to GET sockets only here, because POST sockets already received it when
		// sending began.
		if (GetState() == HTTPIE_STATE_WAITING_RESPONSE)
		{
			SetState(HTTPIE_STATE_RECEIVING);
			log.trace("JHttpSocket:::: Reaching waiting state to receive data!!!",1);
			 AddRef();
// Initiating the client with connectionOK	

			if ((m_connect_flags & WBX_CLISOCK_HTTP_METHOD_POST) == 0)
			{
			   log.trace("JHttpSocket::: Get method initiating call OnConnect(0)",1);
			   m_pSink.OnConnect(0);							
			}                       
			ReleaseRef();          
			}
			int datareadAvail;
		synchronized(m_recv_cirwin)
		{
		    datareadAvail = m_recv_cirwin.GetAvailableReadSize(); 		
		}
		if (datareadAvail  > 0  ){
			log.trace("JHttpSocket::: There is data available!!!!!!!",1);
			m_pSink.OnReceive(0);
		}
	  }

		
//	*************************************  SendHttpStream() ***************************************
//	
//	 Write the buffer to the output stream of the HTTP POST connection
//
 //	********************************************************************************************
//	                                	

   public int SendHttpStream(URLConnection connection, byte[]buffer, int length)
   {
	DataOutputStream output = null;
    try
	{
		
		// Open Outgoing Data Stream
		
		output = new DataOutputStream(connection.getOutputStream());

		output.write(buffer, 0, length);	

		output.flush();
		// size() counts the bytes written through this new stream, so this is the length of this
		// chunk alone.
		m_send_length = output.size();
		log.trace("JHttpSocket::::: SendHttpStream() to send data  length = " +Integer.toString(length),1);
	}
	catch (Exception ex)
	{
	log.trace("HTTPSocket send http stream exception : "+ex,0);
		ex.printStackTrace();
    try{
		output = new DataOutputStream(connection.getOutputStream());
		output.write(buffer, 0, length);	
		output.flush();
		m_send_length = output.size();
		
	}
	catch (java.io.InterruptedIOException e) {
          // The interrupt flag is restored for the caller, and the write counts as failed.
          Thread.currentThread().interrupt();
   // the interruption will be handled, so don't rethrow the
   // exception and just log it.
          log.trace("Interrupted via InterruptedIOException", 0);
          try{if(output!=null)output.close();}catch(IOException e2){}
          return -1;
        }
	catch(Exception ex1){
    	log.trace("HTTPSocket send http stream  fail again: exception : "+ex,0);
		try{if(output!=null)output.close();}catch(IOException e2){}
		SetState(HTTPIE_STATE_SEND_WAITING);
		try{sleep(5);}catch(InterruptedException e1){}
    	return -1;
	}
    }
    try{output.close();}catch(IOException e){log.trace("ERROR in Closing output stream",0);}
	output = null;
	
	return length;
    
   }	
    	
   /**
    * Opening the input stream waits for the response. Reading then continues until the announced
    * length has arrived, the stream ends, the so-state becomes closed or openedNewThread is
    * cleared. It returns false, having set the close states, when the stream cannot be opened or a
    * read fails.
    */
   public boolean ReadHttpStream(URLConnection connection)
   {
	int readlength = 0;
  	DataInputStream input = null;
  	
	 
// Open Incoming Data Stream
		while (true){
			try {
				input = new DataInputStream(connection.getInputStream());
	log.trace("JHttpSocket:::: created InputStream.",1);
				break;
				}
				catch (Exception e){
log.trace("X - ReadHttpStream error at creating DataInputStream : "+ e,0);
			    		SetState(HTTPIE_STATE_CLOSED);					// Error occured, reset the connection
			    		SetSoState(HTTPIE_SOSTATE_CLOSING);
			    		return false;
				}	
		}

// Now Receiving Data starts			
            m_total_recv_length= connection.getContentLength();
    	// bytes still expected from the server
    	int nRemainingLen = m_total_recv_length;
			while (true)
			{
				// Cleanup sets the so-state to closed, which ends this loop from the caller's
				// side.
				if (GetSoState() == HTTPIE_SOSTATE_CLOSED){
	 log.trace("New thread::::: break out receiving state",0);
	 
					break;}
				if (openedNewThread == false){
	log.trace("New thread will be closed.....",0);
					break;}
     		try{
	    log.trace("JHttpSocket:::: In ReadHttpStream to receive data, Total_recv_len="+Integer.toString(m_total_recv_length),1);                                           
				// Reading stops once the announced number of bytes has arrived, without waiting
				// for end of stream; a body of unknown length (-1) is read to its end.
				if (nRemainingLen <= 0 && m_total_recv_length >= 0){
			
	    log.trace(" New Thread:  finished receive supposed data,  m_total_recv_length ="+Integer.toString(m_total_recv_length),1);
	    	
			SetState(HTTPIE_STATE_CLOSED);
			try{sleep(5);}catch(InterruptedException e){}
			break;
				}

// got the data from InputStream and pass them to the next layer
                    readlength = input.read(rcvbuffer); 
                      	// End of stream marks the connection closed, which Crack reports once the
                      	// window has been drained.
                      	if (readlength == -1)
                      	{
                      		log.trace("is.readlength = -1, BIGGET connection will be reseted, BIGPOST"+
                      			" thread will stop sending data until BIGGET recover",0);
                      		if (m_pHSocket != null)
                      		{
                  		m_pHSocket.m_bBigGetReset = true;
                      		}
                  	try{sleep(5);}catch(InterruptedException e){}
                     	SetState(HTTPIE_STATE_CLOSED);
				break;
                      }

                     if ( readlength > 0)
                     {
                     			    if (null != m_pHSocket)
                     			    		{
                     	m_pHSocket.m_bBigGetReset = false;
                     	}
                     	          // With a Content-Length of 1000, reads of 600 and then 400 bring
                     	          // the remaining count to 0, so the next pass sets closed and
                     	          // stops. With -1 the count only goes more negative, and only end
                     	          // of stream stops the loop.
                     	          synchronized(m_recv_cirwin)
                     	          {
				m_recv_cirwin.Write(rcvbuffer,0,readlength);
                     	          	 	 nRemainingLen = nRemainingLen - readlength;	
                     	          }
                    log.trace("New thread reading::: Read from buffer byte="+Integer.toString(readlength),1);
                     
               	   log.trace("New thread::::: Currebt_recv_length ="+nRemainingLen,1);
                     
                     }   
                     else{
    			try{sleep(5);}catch(InterruptedException e){}
                    }                                      
					
				
			}
			
			  catch(java.io.InterruptedIOException e) {
          Thread.currentThread().interrupt();
  		 // the interruption will be handled, so don't rethrow the
   		// exception and just log it.
          log.trace("Interrupted via InterruptedIOException", 0);
          break;
        }                                       
			catch (IOException e) {
			  			
				// A failed read closes the connection, and Crack reports it after the window is
				// drained.
				SetState(HTTPIE_STATE_CLOSED);
					
		log.trace
		    ("new thread:::reading IO error at read InputStream : "+ e,0);
				try{input.close();}catch(IOException e1){}
				return false;
			}
				
		}   //while()
		try{input.close();}catch(IOException e){log.trace("releasing input system, ........",0);}
	try{sleep(10);}catch(InterruptedException e){}
	input = null;

	return true;
   }	

   
      /**
       * Returns snd_len when the chunk is accepted, 0 when the caller must retry later, and -1
       * when the state is not sending. A refusal while blocked or send-waiting also sets the
       * blocked bit, so Crack calls OnSend when sending resumes.
       */
      public int Send(byte[]buffer, int offset, int snd_len, int flags)
   {	 	    
	  if (!IsSendBlocked() && GetState() != HTTPIE_STATE_SEND_WAITING)
	  {
	if (GetState() == HTTPIE_STATE_SENDING)  
	{
		    /* put data in the send buffer and read these in separate thread  */
		   if (readyToSend == false){
            	   synchronized(m_send_buffer)
			{
		      // Only grows the buffer, so a chunk always fits and m_send_alloc tracks the
		      // capacity.
		      if (m_send_buffer == null || m_send_alloc < snd_len)
		      {
				 m_send_buffer = new byte[snd_len];
                                             
				 m_send_alloc = snd_len;
		      }
                                   
		      System.arraycopy(buffer, offset, m_send_buffer, 0,snd_len);    								
		      m_send_single_length = snd_len;
				readyToSend = true;	 
				
			}
		log.trace("JHttpSocket:::: In SEND() to copy the data to send_buffer, set true",1);
		   return  snd_len;
	   }
	   
	   else{log.trace("JHttpSocket::Send, readyToSend == true",0);
	  // WE have to hold the data until the current data is sent.
	  	return  0;
       }
    	
	 
    }
    else
			{
	 log.trace("JHttpSocket::Send, invalid state. state="+Integer.toString(m_state),0);
    	
			return -1;
    
			}
		              
	  }
	  else
	  {
	log.trace("JHttpSocket::: ERROR sending blocked",0);	  
	SetSendBlocked();
	return 0;
	  }
	  
    } 


	/**
	 * Allowed only in states at or past receiving, and returns -1 before that. It copies the
	 * available bytes, capped by the room after offset: 500 available with a 300-byte buffer and
	 * offset 100 gives 200.
	 */
	public int Receive(byte[]buffer, int offset, int nLen, int flags)
	{					
		if (GetState() < HTTPIE_STATE_RECEIVING)
		{
	log.trace("JHttpSocket::Receive, invalid state. state="+Integer.toString(m_state),0);
			
			return  -1;
		} 
				
		
	 
		int BytesRead;
			 
		{
			synchronized(m_recv_cirwin)
			{
				BytesRead = m_recv_cirwin.GetAvailableReadSize();
					if (BytesRead > buffer.length - offset)
				{
					BytesRead = buffer.length - offset;
				}

				m_recv_cirwin.Read(buffer, offset, BytesRead);
				// Read copies without consuming, and Forward then advances the window past the
				// copied bytes.
				m_recv_cirwin.Forward(BytesRead);
			}
		}

		return BytesRead;	
	}
      

    /**
     * Always runs Cleanup. Unless flags is 4, it also clears openedNewThread, waits 1200 ms for
     * the 5 ms polling loop to notice, and if the thread is still alive interrupts it and tries to
     * stop it; flags 4 leaves the thread running for a later Connect.
     */
    public int Close(int flags)
    {
          Cleanup();		// Clean up the connection.

          if( flags != 4)
          {
	openedNewThread = false;
	try
		{
			Thread.sleep(1200);
	log.trace(
		     "JHttpSocket::::: Called Close(),,,sleep 50ms to kill new thread",0);
		}
		catch (InterruptedException e){}
	    	if(isAlive()){
			interrupt();
			openedNewThread = false;
			try
			{
				Thread.sleep(1000);
			}catch (InterruptedException e){}
			
			try{stop();}catch(UnsupportedOperationException e){}	// Java 20 on: the interrupt must do
			
	    		}
          }
          return 0;
    }

    /**
     * Returns the state to idle so Bind and Connect are allowed again, and sets the so-state to
     * closed, which stops ReadHttpStream. It also empties the window and drops any pending chunk,
     * but keeps the address, URL, flags and thread.
     */
    public void Cleanup()
    {
	 log.trace("JHttpSocket::: CLOSE Http Socket, CleanUp all the setings",1);
	
	//HTTP
	

	m_recv_length = 0;

	m_send_length = 0;
	

	m_content_length = 0;

	m_total_recv_length =0;
	
	m_state = HTTPIE_STATE_IDLE;                   
	
    m_sostate= HTTPIE_SOSTATE_CLOSED;

	m_dwTimeOut = 0;
	synchronized(m_recv_cirwin)
	{
	    m_recv_cirwin.Reset(0);
	}

	m_connectResult = 0;

	readyToSend = false;

	return;
    }
	
	/**
	 * A POST counts as connected from sending onward and a GET from receiving onward, which relies
	 * on the state constants being ordered.
	 */
	public boolean IsConnected()
	{
		if ((m_connect_flags & WBX_CLISOCK_HTTP_METHOD_POST) != 0)
		{
		
			return   m_state >= HTTPIE_STATE_SENDING;
		}
		else
		{
			
			return   m_state >= HTTPIE_STATE_RECEIVING;
		}
	}
	

    /**
     * Only SET_SPA_XML is handled, and it returns 0 even when parsing fails; other commands are
     * ignored.
     */
    public int IOCtl(int cmd, byte[] lpInBuffer)
    {
	if (lpInBuffer == null)
	{
	    return TP_ERROR_INVALID_PARAMETERS;
	}

	switch(cmd)
	{
	case WBX_CLISOCK_IOCTL_SET_SPA_XML:	// SSL parameters
	{																
		m_strSSLParam = new String (lpInBuffer);
		  
			  GetSPAParamFromXML();
		  
		  break;
	}
	default:
	    break;
	}

	return 0;
    }

    /**
     * READ reports the bytes waiting in the window. The content length can be set only while idle,
     * returning 1 when set and 0 when refused. The timeout can be changed at any time and takes
     * effect on the next Crack.
     */
    public int IOCtl(int cmd, int dwValue) 
    {
	switch(cmd)
	{
	case WBX_CLISOCK_IOCTL_READ:		// bytes available to read
	{
		if (GetState() < HTTPIE_STATE_RECEIVING)
	{
		    return 0;
	}
		int BytesRead;
			synchronized(m_recv_cirwin)
		{
		    BytesRead = m_recv_cirwin.GetAvailableReadSize();
		}
			return BytesRead;
	}        
	case WBX_CLISOCK_IOCTL_SET_HTTP_REQUEST_WRITE_LENGTH:		// content length of the POST
	{
		if (GetState() != HTTPIE_STATE_IDLE)
		{
		    return 0;
		}
		m_content_length = dwValue;
	    return 1;
	}
	case WBX_CLISOCK_IOCTL_GET_HTTP_REQUEST_READ_LENGTH:		// total length of the response
	{
		if (GetState() < HTTPIE_STATE_RECEIVING)
		{
		    return 0;
		}
	    return m_total_recv_length;
	}
	case WBX_CLISOCK_IOCTL_SET_HTTP_TIMEOUT:		// timeout
	{
	    m_dwTimeOut = dwValue;
	    break;
		}
	default:
	    break;
	}

	return 0;
    }

	  public void SetHttpAddress(byte[] address) 
	  {
	  }
		
	   /**
	    * Send sets this bit and the send-waiting branch of Crack clears it, so the sink is given
	    * one OnSend per blocked attempt.
	    */
	   public boolean IsSendBlocked()
	   {
		return (m_state_bits & HTTPIE_STATE_BIT_SEND_BLOCKED) != 0;           
	   }
	
	   
	   public void  SetSendBlocked()
	   {
				m_state_bits |= HTTPIE_STATE_BIT_SEND_BLOCKED;
	   }
           public void  ResetSendBlocked()
	   {
				m_state_bits &= ~HTTPIE_STATE_BIT_SEND_BLOCKED;
	   }	
	   
	   
// **********************************  GetSPAParamFromXML() **********************************
	public int
	GetSPAParamFromXML()
	{
		// Finds values by plain substring search, not XML parsing. For example,
		// "<gateway_addr_dir>a</gateway_addr_dir>" sets m_strCBAddr to "a", and without a
		// location_id tag m_strLocationID stays null, so run builds the https URL from the bound
		// address.
		if (m_strSSLParam == null)
		{
// this is an exception, should never happen here
log.trace("ERROR: in CWCSHttpBigPost, the SPA XML string is empty!!",0); 
	return 1;
		}

		String strParam = m_strSSLParam;
		
log.trace("<spa--> in JHttpSocket. the strParam is " + strParam,0);    
// packet <spa> values
		String	str_gw_addr_prefix = "<gateway_addr_dir>";
		String	str_gw_addr_suffix = "</gateway_addr_dir>";
    
		String  str_location_id_prefix = "<location_id>";
		String  str_location_id_suffix = "</location_id>";

		String	str_gw_addr ;
		String	str_location_id ;
		
	
	int iLocationIDIndex = strParam.indexOf(str_location_id_prefix);
	int iIndexInfo = strParam.indexOf(str_gw_addr_prefix);
log.trace("<spa--> the index of <gateway_addr_dir> is " + iIndexInfo,0);    

	int iEndTagInfo = strParam.indexOf(str_gw_addr_suffix);

	// Without both gateway tags, the header value becomes empty and the call reports invalid
	// parameters.
	if (-1==iIndexInfo || -1 == iEndTagInfo) // didn't find the info
	{
log.trace("ERROR: the gateway address is invilade in CTpConnection.ConnectRequest()",0); 
	     m_strCBAddr = "";
	     return TP_ERROR_INVALID_PARAMETERS;
	}

	m_strCBAddr = strParam.substring(iIndexInfo + str_gw_addr_prefix.length(),iEndTagInfo);
log.trace("<spa--> get gw address in JHttpSocket, it is " + m_strCBAddr,0);    

	if (-1!=iLocationIDIndex)
	{
log.trace("<spa--> get ssl param in JHttpSocket. the param is " + strParam,0);    

		str_gw_addr  = "";
		str_location_id  = "";

		String	str_sslgw_addr_prefix = "<sslgw_addr>";
		String	str_sslgw_addr_suffix = "</sslgw_addr>";
    
		int		sslgw_addr_start_pos = 0;
		int		sslgw_addr_end_pos = 0;
    
		int		location_id_start_pos = 0;
		int		location_id_end_pos = 0;
    
		// With a location_id tag, the text between the sslgw_addr tags becomes the URL prefix. The
		// location ID is stored only when its end tag comes after its start tag.
		if ((sslgw_addr_start_pos = strParam.indexOf(str_sslgw_addr_prefix, 0)) > -1)
		{
			if ((sslgw_addr_end_pos = strParam.indexOf(str_sslgw_addr_suffix, 0)) > -1)
			{
				m_strGWAddr =  strParam.substring(
					sslgw_addr_start_pos + str_sslgw_addr_prefix.length(),
					sslgw_addr_end_pos);
// find the location_id
				location_id_start_pos = strParam.indexOf(str_location_id_prefix, 0);
				location_id_end_pos = strParam.indexOf(str_location_id_suffix, 0);
				if ((location_id_start_pos > 0) && (location_id_end_pos > 0) && (location_id_end_pos > location_id_start_pos))
				{
			       str_location_id = strParam.substring(
			       location_id_start_pos + str_location_id_prefix.length(),
			       location_id_end_pos);
			       m_strLocationID = str_location_id;
				}
			}
		}   
    
		// Stays empty rather than null when the sslgw_addr tags are missing.
		if (null == m_strGWAddr)
		{
			m_strGWAddr = "";
		}
   
log.trace("JHttpSocket.GetSPAParamFromXML(), SSLGW_ADDR is " + 
			str_gw_addr,0); 
log.trace("JHttpSocket.GetSPAParamFromXML(), LOCATION_ID is " + 
				str_location_id,0);           
	}
	else
	{
log.trace("<spa> in JHttpSocket, no locationID configed here",0);    	     
	}

	return 0;
	}
	


}
