/*
 * Builds the body of a transport connect request in a buffer from CTpPdu. Each of the source and
 * destination addresses is written as type, length, address text, TCP port, HTTP port and secure
 * flag. A length-prefixed user payload and a 32-bit tick stamp follow. The constructor sizes the
 * buffer exactly before writing, so the field order and the length sum must change together.
 */
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CTpConnectRequestPdu extends CTpPdu implements TPMacro{

	public CTpConnectRequestPdu(jTpAddress pSrcAddress,
			                    jTpAddress pDestAddress,
			                    byte[]     pData, 
			                    int        nLen)
	{                                                			
		// A null source, or one with no address string, is replaced by a fresh jTpAddress holding
		// this host's IP, and the caller's object is not touched. If the lookup fails, the address
		// stays null and is sent with length 0.
		if ((pSrcAddress == null) || (pSrcAddress.m_strAddress == null)) {
			// set the IP to my IP
			pSrcAddress = new jTpAddress();
			
			log.trace("SRADDRESSS is null!!!", 1);
			
			try {
				pSrcAddress.m_strAddress = InetAddress.getLocalHost().getHostAddress();
			}
			catch (UnknownHostException e)
			{
			    log.trace("EXCEption addresss sr", 1);		    	
			}
		}

		short nSrcAddressLen = (short) (pSrcAddress.m_strAddress!=null? pSrcAddress.m_strAddress.length():0);
		short nDestAddressLen = (short) (pDestAddress.m_strAddress!=null? pDestAddress.m_strAddress.length():0);
		
		// Overwrites the caller's destination TCP port with 1270 before encoding, so the caller
		// sees the change too.
		pDestAddress.m_nTcpPort = 1270;
		
        log.trace("CTpConnectRquestPdu:: srcLen is=" + Short.toString(nSrcAddressLen) + " destLen=" +
        		nDestAddressLen +
        		" DataLen=" + nLen, 0);
        log.trace("CTpConnectRquestPdu:: pSrcAddress.m_strAddress=" + pSrcAddress.m_strAddress, 0);
        log.trace("CTpConnectRquestPdu:: pDestAddress.m_strAddress=" + pDestAddress.m_strAddress, 0);
        log.trace("CTpConnectRquestPdu:: pDestAddress.m_nTcpPort=" + pDestAddress.m_nTcpPort + 
        		" pDestAddress.m_nHttpPort=" + pDestAddress.m_nHttpPort +
        		" pDestAddress.m_bSecure" + pDestAddress.m_bSecure + " pDestAddress.m_nType=" + pDestAddress.m_nType, 1);
         
		int dwLength = 0;
				
		// type + length + address + tcp port + http port + secure flag, per address
		dwLength = 3 + (nSrcAddressLen & 0xffff) + 2 + 2 + 1 +
		3 + (nDestAddressLen & 0xffff) + 2 + 2 + 1 +
		2 + nLen + 4;
                    
    	alloc_buffer(dwLength);
    	
    	log.trace("CTpConnectRquestPdu:: DwLength is=" + Integer.toString(dwLength), 0);
		    	
		
		CByteStream bs = new CByteStream(get_packet_buffer(),0);		
		
		bs.writeByte((byte)pSrcAddress.m_nType);
		
		// The length written is the string's character count, and that many bytes of the
		// CByteStream.toBytes output follow.
		bs.writeShort(nSrcAddressLen);
		if (nSrcAddressLen > 0) {
			bs.writeBytes(CByteStream.toBytes(pSrcAddress.m_strAddress), 0,nSrcAddressLen);
		}
		
		bs.writeShort((short)pSrcAddress.m_nTcpPort);
		
		bs.writeShort((short)pSrcAddress.m_nHttpPort);
		
		bs.writeByte(pSrcAddress.m_bSecure);
		
		bs.writeByte((byte)pDestAddress.m_nType);
		
		bs.writeShort(nDestAddressLen);
		if (nDestAddressLen > 0) {
			bs.writeBytes(CByteStream.toBytes(pDestAddress.m_strAddress), 0,nDestAddressLen);
		}
		
		bs.writeShort((short)(pDestAddress.m_nTcpPort));
		
		bs.writeShort((short)(pDestAddress.m_nHttpPort));
		
		bs.writeByte(pDestAddress.m_bSecure);
		
		bs.writeShort((short)nLen);
		if (nLen > 0) {
			bs.writeBytes(pData,0,nLen);
		}
		// the 64bit tick count is truncated to 32 bit here
		bs.writeInt((int) SystemUtil.GetTickCount());
	}
	
	 public int GetPduType() {
			return TP_CONNECT_REQUEST_PDU;
		}


}
