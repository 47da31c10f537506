/**
 * Transport provider contract: initiate binds the sink, then listen or create_connection produce
 * connections; terminate shuts it down.
 */
public interface TP_Provider
{
	public void add_reference();
	
	public void release_reference();
  
	// Description:
	// Anchors the TP provider to the sink that receives its notifications.
	//
	// sink: The sink that receives notifications from this TP provider.
	//
	// Return Value
	// 0 on success, or an error if not.
	// 	
	int initiate(TP_Provider_Sink sink);

	// 	Description:
	// 	Turns off the TP provider. 
	// 
	// 	close_flags: specifies how the shutdown should be handled.
	void terminate(int close_flags);

	//
	// 	Description:
	// 	Instructs the TP to enter the listening state. This means that the TP will actively
	// 	attempt to receive incoming connections. 
	// 
	// 	url_address: The address that should be listened on.
	// 	
	int listen(String url_address);
      

    //
	// 	Description:
	// 	Stops a TP from listening for incoming connections.
	//
	// 	url_address The address currently listening on.

	int listen_cancel(String url_address);

    //
	// 	Description:
	// 	Instructs the TP to create a new TP Connection to send and receive data.
	//
	// 	tp_address The TP address to connect to.
	//
	TP_Connection create_connection( jTpAddress tp_address) ;


    //
	// 	Description:
	// 	Instructs the TP to set the value of a specified TP option. 
	//
	// 	option_id Option to set. 
	// 	value data to set for this option. 
	// 	value_length length of data, in bytes, of value.
	// 
	// 	TP_Provider option names are specific to the implementor.
	//
	int set_option( int option_id, byte[] value, int  value_length);

	//
	// 	Description:
	// 	Retrieves the TP implementation specific option identified by option_id.
 	// 
	// 	option_id Option to get. 
	// 	value Buffer to receive data for this option. 
	// 	value_length length of data, in bytes, of value.
	// 
	// 	TP_Provider option names are specific to the implementor.
	//
    int get_option( int option_id, byte[] value, int  value_length);

	//
	// 	Description:
	// 	Called periodically to perform TP related operations. 
	//
    void heartbeat();

};
