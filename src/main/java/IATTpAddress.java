/**
 * Plain holder for address bytes, TCP and HTTP ports and a security flag.
 */
public class IATTpAddress
{
	public int		type;
	public byte[]		lpszAddress;
	public short		nTcpPort;
	public short		nHttpPort;
	public byte			bSecure;
	public byte[]		lpszTempAddress;
	
}
