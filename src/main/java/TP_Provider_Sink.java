/**
 * Receives provider-level events: new incoming connections and listen failures.
 */
public interface TP_Provider_Sink
{
	public void add_reference();

	public void release_reference();

	//	Description:
	//	Gives the application a new TP connection.
	//
	//	connection: A new connection.
	//
	//	local_address: The local address of the application.
	//
	//	remote_address: The address of the TP endpoint.
	//
	//	connect_data: encapsulates Connect information. If it is null, no data was transmitted.
	//
	int on_connection_indication( TP_Connection connection, String local_address, String remote_address, ITP_Data_Packet connect_data);

	//
	// 	Description:
	// 	Notifies the application that listening on an address failed.
	// 	address: The address that could not be listened on.
	// 	error_code: The reason of the failure.
	//
    int on_listen_failed( String address, int error_code);

}
