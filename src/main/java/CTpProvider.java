import java.util.Vector;

/**
 * The TP provider: makes the connections, keeps them, and drives them from heartbeat().
 * States: 0 idle, 1 open, 2 closing.
 */
public class CTpProvider implements TP_Provider, TPMacro
{
	TP_Provider_Sink m_pSink;
	int m_state;
	int m_nRef;
	Vector m_connections;		// live connections
	Vector m_dead_connections;	// released connections, dropped at the next heartbeat

	public CTpProvider()
	{
		m_pSink = null;
		m_state = TP_PROVIDER_IDLE;
		m_nRef = 0;
		m_connections = new Vector();
		m_dead_connections = new Vector();
	}

	public void add_reference()
	{
		m_nRef++;
	}

	public void release_reference()
	{
		// The guard keeps the count from going below zero. Reaching zero terminates the provider.
		if (m_nRef > 0 && --m_nRef == 0)
			terminate(0);
	}

	public int initiate(TP_Provider_Sink sink)
	{
		if (sink == null)
			return TP_ERROR_INVALID_PARAMETERS;
		if (m_state != TP_PROVIDER_IDLE)
			return TP_ERROR_INVALID_STATE;
		m_pSink = sink;
		// The reference taken here is released in terminate().
		m_pSink.add_reference();
		m_state = TP_PROVIDER_OPEN;
		return 0;
	}

	public void terminate(int close_flags)
	{
		m_state = TP_PROVIDER_CLOSING;
		// A copy is iterated, so a connection that removes itself while disconnecting does not
		// disturb the loop.
		Vector connections = (Vector)m_connections.clone();
		for (int i = 0; i < connections.size(); i++)
			((CTpConnection)connections.elementAt(i)).disconnect_request(true, TP_REASON_USER_REQUESTED);
		m_connections.removeAllElements();
		m_dead_connections.removeAllElements();
		if (m_pSink != null)
			m_pSink.release_reference();
		m_pSink = null;
		// Back to idle, so initiate() may be called again.
		m_state = TP_PROVIDER_IDLE;
	}

	public int listen(String url_address)
	{
		//we never are a listening
		return 0;
	}

	public int listen_cancel(String url_address)
	{
		//we never are a listening
		return 0;
	}

	/**
	 * Adds the connection whatever the provider state is.
	 */
	public TP_Connection create_connection(jTpAddress tp_address)
	{
		CTpConnection pConn = new CTpConnection(this, tp_address);
		m_connections.addElement(pConn);
		return pConn;
	}

	public int set_option(int option_id, byte[] value, int value_length)
	{
		return TP_ERROR_INVALID_PARAMETERS;
	}

	public int get_option(int option_id, byte[] value, int value_length)
	{
		return TP_ERROR_INVALID_PARAMETERS;
	}

	public void heartbeat()
	{
		// Cleared first, so a connection marked dead during this beat is kept until the next one.
		m_dead_connections.removeAllElements();
		// a connection may drop its last reference from inside a callback
		Vector connections = (Vector)m_connections.clone();
		for (int i = 0; i < connections.size(); i++)
		{
			CTpConnection pConn = (CTpConnection)connections.elementAt(i);
			// Checked before each call, because an earlier callback may already have removed this
			// connection.
			if (m_connections.contains(pConn))
				pConn.OnTick(false);
			if (m_connections.contains(pConn))
				pConn.OnNotifyTick();
		}
	}

	public boolean IsOpen()
	{
		return m_state == TP_PROVIDER_OPEN;
	}

	public long GetConnectionQuota()
	{
		// That is 4,194,304 bytes.
		return 4 * 1024 * 1024;
	}

	public int GetMaxConnectionPduCount()
	{
		return 4096;
	}

	// longer than the 40 s after which a connection retries its connect
	public long GetConnectTimeOut()
	{
		return 90000;
	}

	public long GetDisconnectTimeOut()
	{
		return 5000;
	}

	public void RemoveConnection(CTpConnection pConn)
	{
		m_connections.removeElement(pConn);
	}

	public void AddDeadConnection(CTpConnection pConn)
	{
		m_dead_connections.addElement(pConn);
	}
}
