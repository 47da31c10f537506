/*
 * Reassembles PDUs from a socket byte stream and queues them by priority for the connection to
 * use. Read is called again and again: it fills a four-byte header across calls, checks it,
 * creates a CTpPdu sized from the header's length, then fills that body across further calls.
 * GetReceivingPdu hands over the finished PDU and resets for the next header, and the caller
 * queues it with Add. Consumers peek with GetPdu and drop it with RemovePdu, while Full and Empty
 * compare the queued byte and PDU counts with the constructor limits.
 */
import java.util.Vector;

//
// A Class which processing for Pdu receiving
//
public class CTpPduReceiver implements TPMacro {

	// Constructor
	public CTpPduReceiver(CTpConnection pConn, int dwMaxSize, int nMaxCount) {

		m_pConn = pConn;
		m_dwMaxSize = dwMaxSize;
		m_dwMaxCount = nMaxCount;
		m_pReceivingPdu = null;
		m_dwReceivingPos = 0;
		m_nHeaderReceivingPos = 0;
		m_dwReceivedBytes = 0;
		m_dwBufferBytes = 0;
		m_dwBufferCount = 0;
		// Only the first four bytes are used. Read writes at m_nHeaderReceivingPos, so a partial
		// header is kept between calls.
		m_abHeader = new byte[16];
		// one queue per priority level (0..3)
		m_receivingList = new Vector[TP_MAX_PRIORITIES];
		for (int i = 0; i < TP_MAX_PRIORITIES; i++) {
			m_receivingList[i] = new Vector();
			m_receivingList[i].removeAllElements();
		}
	}
	/**
	 * Drops every queued PDU and any half-received one, so the next Read starts on a fresh header.
	 */
	public void Clear()	{

		for (int i = 0; i < TP_MAX_PRIORITIES; i++)
			m_receivingList[i].removeAllElements();
		if( m_pReceivingPdu != null ){
			m_pReceivingPdu.release_reference();
		}
		m_pReceivingPdu = null;
		m_dwReceivingPos = 0;
		m_nHeaderReceivingPos = 0;
		m_dwReceivedBytes = 0;
		m_dwBufferBytes = 0;
		m_dwBufferCount = 0;
	}

	public int Read(IWbxClientSocket pSock) {

		int nAvailable;
		int nRet, nTemp;
		int nReceivedBytes;

		nReceivedBytes = 0;

		if( pSock == null )	return -9;

		// Get the number of bytes of available
		nAvailable = pSock.IOCtl(WBX_CLISOCK_IOCTL_READ, 0);
		if( nAvailable == 0 ) return 0;
		log.trace("PduReceiver::::: There are available bytes="+Integer.toString(nAvailable), 1);
		if( m_pReceivingPdu == null) {

			int nHeaderSize = CTpPdu.GetHeaderLength();

			// Reads only what the header still needs, so body bytes stay in the socket for the
			// body step; with 1 header byte held and 10 available, it reads 3.
			nTemp = nHeaderSize - m_nHeaderReceivingPos;
			if( nTemp > nAvailable )
				nTemp = nAvailable;

			log.trace("CTpPduReceiver::::: !!!!!!receive the pdu!!!!!!! m_nHeaderReceivingPos="+m_nHeaderReceivingPos+" nTemp="+nTemp, 1);
			nRet = pSock.Receive(m_abHeader,	// Buffer
								m_nHeaderReceivingPos,	// Offset
								nTemp,  // Max bytes
								0);

			if (nRet < 0){
				log.trace("CTpPduReceiver::::: ERROR in Recieve header",0);
				return -9;
			}

			m_nHeaderReceivingPos += nRet;
			nAvailable -= nRet;
			nReceivedBytes += nRet;

			// While the header is incomplete, it reports the bytes taken, and the next call
			// resumes at this position.
			if( m_nHeaderReceivingPos < nHeaderSize ) return nRet;

			if( CTpPdu.VerifyHeader(m_abHeader) == false ) {
				log.trace("CTpPduReceiver::::: ERROR in Verify Header",0);
				return -6;
			}

			// The body gets the header length minus four, so a length of 12 gives an 8-byte
			// buffer. A length of exactly four allocates nothing, which leaves raw length 0, so
			// the PDU counts as complete at once.
			m_pReceivingPdu = new CTpPdu();
			m_pReceivingPdu.ReadHeader(m_abHeader);

			// Alloc Receiving buffer
			m_pReceivingPdu.alloc_buffer(m_pReceivingPdu.GetPacketLength() - nHeaderSize);

			m_dwReceivingPos = 0;
			// Resetting the header position lets the next PDU's header be collected after this one
			// is handed over.
			m_nHeaderReceivingPos = 0;
		} // End if

		// Reached when the body is already full or empty; the count returned may cover only header
		// bytes.
		if (!(m_dwReceivingPos < m_pReceivingPdu.get_raw_length())){
			return nReceivedBytes;
		}
		// Again capped at what is available, so one body can take many calls.
		nTemp = (int)(m_pReceivingPdu.get_raw_length() - m_dwReceivingPos);
		if( nTemp > nAvailable ) nTemp = nAvailable;
		nRet = pSock.Receive(m_pReceivingPdu.get_packet_buffer(),
							m_dwReceivingPos,
							nTemp,
							0);
		log.trace("PduReceiver::::: Actually Received data byte# " + Integer.toString(nRet),1);

		if( nRet < 0 ) return -9;

		m_dwReceivingPos += nRet;
		nReceivedBytes += nRet;

		// A partial body returns 0 even though bytes were read; only the call that completes the
		// body reports its count.
		if( m_dwReceivingPos < m_pReceivingPdu.get_raw_length() )	return 0;

		return nReceivedBytes;
	} // Read

	/**
	 * Returns the PDU only once its body is full, and clears it so the next Read begins a new
	 * header; otherwise it returns null and changes nothing.
	 */
	public CTpPdu GetReceivingPdu() {
		CTpPdu pPdu;

		if( (m_pReceivingPdu != null) && (m_dwReceivingPos >= m_pReceivingPdu.get_raw_length()) ) {
			pPdu = m_pReceivingPdu;
			m_pReceivingPdu = null;
			m_dwReceivingPos = 0;
		return pPdu;
		}

		return null;
	} // GetReceivingPdu
	/**
	 * The queue index is the PDU's two-bit priority from ReadHeader. m_dwReceivedBytes only grows,
	 * while the buffer counters fall again in GetPdu.
	 */
	public void Add(CTpPdu pPdu) {
		// Add PDU to the queue
		//
		m_receivingList[pPdu.GetPriority()].addElement(pPdu);
		m_dwReceivedBytes += pPdu.get_packet_length();
		m_dwBufferBytes += pPdu.get_packet_length();
		m_dwBufferCount++;
		pPdu = null;

	}
	/**
	 * Scans from priority 0 upward, so lower indices are served first. The PDU stays queued but
	 * its size and count are subtracted here, so each GetPdu should be followed by RemovePdu with
	 * that PDU's priority.
	 */
	public CTpPdu GetPdu() {
		CTpPdu pPdu;
		for (int i = 0; i < TP_MAX_PRIORITIES; i++) {
			pPdu = null;
			if (!m_receivingList[i].isEmpty())
				pPdu = (CTpPdu)m_receivingList[i].elementAt(0);
			if (pPdu != null) {
				m_dwBufferBytes -= pPdu.get_packet_length();
				m_dwBufferCount--;
				log.trace("CTpPduReceiver:::: Get a real Pdu.len=" +Integer.toString(pPdu.get_packet_length())+" type="+pPdu.GetPduType(),1);
				return pPdu;
			}
		} // End for
		return null;
	}
	/**
	 * Removes the head of one priority queue without touching the counters, which GetPdu has
	 * already adjusted.
	 */
	public void RemovePdu(int nPriority) {
		if (!m_receivingList[nPriority].isEmpty())
			m_receivingList[nPriority].removeElementAt(0);
		log.trace("CTpPduReceiver:::: remove() pdu !", 1);
	}
	/**
	 * Uses the counter rather than the queues, so it counts PDUs not yet returned by GetPdu.
	 */
	public boolean Empty() {
		return (m_dwBufferCount==0);
	}
	public boolean Full() {
		// the bytes still queued, not all bytes ever received, count against the size limit
		return ( (m_dwBufferBytes>=m_dwMaxSize) ||
				 (m_dwBufferCount>=m_dwMaxCount) );
	}
	public long GetReceivedBytes() { return m_dwReceivedBytes;}
	public int GetBufferCount() { return m_dwBufferCount;}

	CTpConnection m_pConn ;
	CTpPdu m_pReceivingPdu;
	/**
	 * Bytes of the current body filled so far in its packet buffer.
	 */
	int m_dwReceivingPos;
	byte[] m_abHeader;
	int m_nHeaderReceivingPos;
	int m_dwMaxSize;
	int m_dwMaxCount;
	Vector[] m_receivingList; // pending pdu list
	/**
	 * Total bytes of all PDUs ever added; only Clear resets it.
	 */
	int m_dwReceivedBytes;
	/**
	 * Bytes and count of queued PDUs not yet returned by GetPdu, compared with the limits in Full.
	 */
	int m_dwBufferBytes;
	int m_dwBufferCount;
}
