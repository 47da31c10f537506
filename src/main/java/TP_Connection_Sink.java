/**
 * Reference counting for a sink; each add_reference is expected to be matched by a
 * release_reference.
 */
public interface TP_Connection_Sink
{
	public void add_reference( );
	
	public void release_reference( );

	//
	// Description:
	// Notification that a connection has been successfully established.
	//
	// local_id identifies the outgoing connection this confirmation corresponds to.
	//
	// connect_data encapsulates Connect response information. If it is null, no data was transmitted.
	// 
	// timeout number of milliseconds to wait for the first data indication.
	//
    int on_connect_confirm( int local_id, byte[] connect_data, long timeout);
	
	
	//
	// Description:
	// Notification that a connection has been shut down or reset.
	//
	int on_disconnect_indication( int local_id);
	
	//
	// Description:
	// Notification that data has arrived.
	// 
	// dpt The data packet holding the received data.
	//
	int on_data_indication( int local_id, ITP_Data_Packet dpt);
	
	//
	// Description:
	// Notification that data may be sent.
	//
	// Remarks:
	// 	Used for flow control.
	// 
	int on_send_buffer_ready_indication( int local_id);
    //
	// Description:
    // Method used by the TP to allow an application to assemble outbound information on demand.
    // dgpt A free data packet object the application may fill with outgoing data.
	//
    int on_get_next_out_packet( int local_id, ITP_Data_Packet dgpt);
    //
	// 	Description:
    // 	Notification that the connection has been closed.
	// 
	// 	Remarks:
    // 	Generated after the Close() method is called on the TP connection.
	//
	int on_close_confirm( );
};
