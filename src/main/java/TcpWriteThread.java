/*
 * Writer thread that polls every 5 ms for a send buffer handed over through JTcpSocket's static
 * fields and writes it to the output stream. The producer and this thread meet under
 * JTcpSocket.m_send_lock. A buffer is written only when it is non-null and readyToSend is set, and
 * the flag is cleared after a successful write.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

public class TcpWriteThread extends Thread implements TPMacro
{
	DataOutputStream os;

	public TcpWriteThread( DataOutputStream raw_os)
	{
		os = raw_os;
		log.trace("TcpWrite::: Create Write objrct", 0);
	}

	public void run()
	{
		log.trace("*********** Created New TCP Write Thread *********", 0);

		while( true )
		{
			if( !JTcpSocket.openedNewThread )
			{
				log.trace("TCPWriteThread killed", 0);
				break;
			}

			synchronized(JTcpSocket.m_send_lock)
			{
				if(JTcpSocket.m_send_buffer != null && JTcpSocket.readyToSend)
				{
					try
					{
						if(os == null)
						{
							break;
						}
						os.write(JTcpSocket.m_send_buffer,0, JTcpSocket.m_send_single_length);
						os.flush();
						
						// DataOutputStream.size() is the running total of bytes written through
						// this stream, not just this buffer: writing 100 bytes and then 50 bytes
						// gives 150.
						JTcpSocket.m_send_length = os.size();
						log.trace("New Write thread:: sent byte="+JTcpSocket.m_send_single_length, 1);

					} catch (InterruptedIOException e)
					{
						Thread.currentThread().interrupt();
						log.trace("Interrupted via InterruptedIOException", 0);
						break;

					}catch(IOException e)
					{
						log.trace("TCPWriteSocket send http stream exception : "+ e, 0);
						e.printStackTrace();
						JTcpSocket.SetState(HTTPIE_STATE_CLOSING);
						JTcpSocket.openedNewThread = false;
						break;
					}

					JTcpSocket.readyToSend = false;
				}

			}

			try
			{
				sleep(5);
			}catch(InterruptedException e){ break; }

		}

		try
		{
			os.close();
		}catch (IOException e){ }
		os = null;
	}

}
