package com.bt.util.logging;

/** Represents the information needed to get the configuration info for an application server.
 * The information obtained by this interface is used to identify the server where the error occurred.
 * 	
 */
public interface AppServerConfig {
	/** Gets the name of the server being used in to identify this particular server in error reports.
	 * @return String containing the server name 
	 */
	public String getServerName() ;
	/** Gets The port number of the server being used in to identify this particular server in error reports.
	 * @return String containing the port number, usually the HTTP port number.
	 */	
	public String getServerPort() ;
	/** Gets The IP address of the server being used in to identify this particular server in error reports.
	 * @return String containing the IP address.
	 */	
	public String getServerAddress() ;
}
