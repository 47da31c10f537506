/*
 * Reader thread that pulls bytes from a socket input stream and appends them to JTcpSocket's
 * shared receive window, holding that window's lock while it writes. It runs until the shared
 * static JTcpSocket.openedNewThread flag is cleared, the stream ends, or a read fails, and then
 * closes the stream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

public class TcpReadThread extends Thread implements TPMacro
{
	public DataInputStream 	is;
	public byte[] rcvBuffer;

	public  TcpReadThread( DataInputStream raw_is)
	{
		is = raw_is;
		rcvBuffer = new byte[65536];
	}


	public void run()
	{
		int available = 0;
		log.trace("******** Created new TCP Read Thread ***********", 0);
		while( true )
		{
			// The flag is checked only between reads, so a read that is blocked delays the stop
			// until data, end of stream or an error arrives.
			if( !JTcpSocket.openedNewThread )
			{
				log.trace("TCPReadThread killed", 0);
				break;
			}

			try
			{
				available = is.read( rcvBuffer );

				log.trace("New Read Thread ::: Read from buffer total#="+Integer.toString(available), 1);

				if( available == -1 )
				{
					log.trace(" New Thread: reach end of stream", 0);
					JTcpSocket.m_state = HTTPIE_STATE_CLOSING;
					log.trace("new thread:::reading end of InputStream, restart", 0);
					break;

				}

				if( available > 0 )
				{
					synchronized(JTcpSocket.m_recv_cirwin)
					{
						JTcpSocket.m_recv_cirwin.Write(rcvBuffer, 0, available );
					}
				}

				try
				{
					sleep(5);
				}catch(InterruptedException e){ break; }

			} catch (InterruptedIOException e)
			{
				Thread.currentThread().interrupt();
				log.trace("Interrupted via InterruptedIOException", 0);
				// Clearing the shared flag also stops the write thread on its next pass.
				JTcpSocket.openedNewThread = false;
				break;
			}catch (IOException e)
			{
				JTcpSocket.m_state = HTTPIE_STATE_CLOSING;
				log.trace("new thread:::reading IO error at read InputStream : " + e, 0);
				JTcpSocket.openedNewThread = false;
				break;
			}
		}

		try
		{
			is.close();
		}catch (IOException e){ }
		is = null;
	}
}
