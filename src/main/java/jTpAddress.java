/**
 * Holds the parts of a transport address: a type, address and object name strings, proxy and login
 * details, HTTP and TCP ports, an access type, a secure flag, and an opaque extra byte block with
 * its length. Getters and setters read and write the public fields directly with no checks, and
 * the boolean setters always return true.
 */
public class jTpAddress
{
	/// DATA
	public int	m_nType;
	public String m_strAddress;
	public String m_strObjectName;

	public String m_strProxyAddress;
	public String m_strUserName;
	public String m_strPassword;
	public int m_dwAccessType;
	public int m_nHttpPort;
	public int m_nTcpPort;
	public byte[] m_lpOtherAddress;
	public int m_dwOtherAddressLength;
	public byte	m_bSecure;

	/// METHOD
	public jTpAddress ()
	{
		m_nType = 0;
		m_nHttpPort = 0;
		m_nTcpPort = 0;
		m_dwAccessType = 0;
		m_lpOtherAddress = null;
		m_dwOtherAddressLength = 0;
		m_bSecure = 0;
	};

	/**
	 * Only the numeric fields and the extra-data reference are taken. The string fields start
	 * null, and both objects share the same extra-data array.
	 */
	public jTpAddress (jTpAddress address)
	{
		m_nType = address.m_nType;
		m_nHttpPort = address.m_nHttpPort;
		m_nTcpPort = address.m_nTcpPort;
		m_dwAccessType = address.m_dwAccessType;
		m_lpOtherAddress = address.m_lpOtherAddress;
		m_dwOtherAddressLength = address.m_dwOtherAddressLength;
		m_bSecure = address.m_bSecure;
	}

	public String toString()
	{
		// Returns null until an address is set.
		return m_strAddress;
	}

	public void SetAddressType( int nType)
	{
		m_nType = nType;
	}

	public int GetAddressType()
	{
		return m_nType;
	}

	public String GetAddress()
	{
		return m_strAddress;
	}

	public int GetSecureFlag()
	{
		return m_bSecure;
	}

	public int GetHttpPort()
	{
		return m_nHttpPort;
	}

	public int GetTcpPort()
	{
		return m_nTcpPort;
	}

	public boolean SetAddress( String strAddress)
	{
		m_strAddress = strAddress;
		return true;
	}

	public boolean SetAddress( byte[] strAddress)
	{
		// The String(byte[], int) constructor with a high byte of 0 maps each byte to the char of
		// the same value, giving one char per byte.
		m_strAddress = new String( strAddress, 0);
		return true;
	}

	public void SetHttpPort( int nHttpPort)
	{
		m_nHttpPort = nHttpPort;
	}

	public void SetTcpPort( int nTcpPort)
	{
		m_nTcpPort = nTcpPort;
	}

	public String GetObjectName()
	{
		return m_strObjectName;
	}

	public boolean SetObjectName( String strObjectName)
	{
		m_strObjectName = strObjectName;
		return true;
	}

	public String GetProxyAddress()
	{
		return m_strProxyAddress;
	}

	public boolean SetProxyAddress( String strAddress)
	{
		m_strProxyAddress = strAddress;
		return true;
	}

	/**
	 * The proxy port and the HTTP port share m_nHttpPort, so setting either one changes both.
	 */
	public int GetProxyPort()
	{
		return m_nHttpPort;
	}

	public void SetProxyPort( int nHttpPort)
	{
		m_nHttpPort = nHttpPort;
	}

	public String GetUserName()
	{
		return m_strUserName;
	}

	public boolean SetUserName( String strUserName)
	{
		m_strUserName = strUserName;
		return true;
	}

	public String GetPassword()
	{
		return m_strPassword;
	}

	public boolean SetPassword( String strPassword)
	{
		m_strPassword = strPassword;
		return true;
	}

	public int GetAccessType()
	{
		return m_dwAccessType;
	}

	public void SetAccessType( int nAccessType)
	{
		m_dwAccessType = nAccessType;
	}

	public byte[] GetOtherAddressData()
	{
		return m_lpOtherAddress;
	}

	public int GetOtherAddressDataLength()
	{
		return m_dwOtherAddressLength;
	}
};
