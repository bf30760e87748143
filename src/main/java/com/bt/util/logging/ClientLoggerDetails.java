package com.bt.util.logging;

/** 
 * 
 * A wrapper for LogMessage
 *
 */
public class ClientLoggerDetails {
		/**
		 * Creates a new object which is used to log messages with.
		 */
		protected ClientLoggerDetails(LogMessage lm){
			// Keeps the given LogMessage itself, so every setter below changes that object and is
			// seen by anyone else holding it. A null lm makes every accessor throw
			// NullPointerException.
			this.lm=lm;
		};
        
		/** 
		 * Gets the Universal Message Id.
		 * @return String containing the unique id of the message.
		 */
		public String getUMI() {
			return lm.getUMI();
		}
		/**
		 * Sets the Universal Message Id.
		 * @param UMI 
		 */
		public void setUMI(String UMI) {
			// The UMI is what ApplicationServer quotes when it appends the current log message to
			// an error line.
			lm.setUMI(UMI);
		}
		
		/**
		 * Gets the total text of the message to be logged.
		 * @return String containing the message to be logged.
		 */
		public String  getText() {
			return  lm.getText();
		}
		/**
		 * Sets the total text of the message to be logged.
		 * @param text 
		 */
		public void setText(String text) {
			 lm.setText(text);
		}		
		/**
		 *  Gets the end to end data in the log message
		 * @return String containing the end to end data
		 */
		public String getE2EData() {
			return lm.getE2EData();
		}
		/**
		 *  Sets the end to end data in the log message
		 * @param E2EData String containing the end to end data.
		 */
		public void setE2EData(String E2EData){
			lm.setE2EData(E2EData);
		}
		
		/** 
		 * Gets the PCK of the log message.
		 * @return String containing the PCK
		 */
		public String getPCK() {
			return lm.getPCK();
		}
		
		/**
		 * Sets the PCK of the log message.
		 * @param PCK
		 */
		public void setPCK(String PCK) {
				lm.setPCK(PCK);
		}
		
		/**
		 * Gets The caller id of the object that wants to log an error.
		 * @return the caller id
		 */
		public String getCallerID() {
			return  lm.getCallerID();
		}
		
		/**
		 * Sets The caller id of the object that wants to log an error.
		 * @param callerID
		 */
		public void setCallerID(String callerID) {
				 lm.setCallerID(callerID);
		}
		
		
		/**
		 * Gets the machineName of the client making a call to the error logger.
		 * @return String containing the name of the machine
		 */
		public String getMachineName() {
			return  lm.getMachineName();
		}
		
		/**
		 * Sets the machineName of the client making a call to the error logger.
		 * @param machineName
		 */
		public void setMachineName(String machineName) {
				 lm.setMachineName(machineName);
		}
		
		
			
		/**
		 * Gets the IP address of the server.
		 * @return String containing the server address.
		 */
		public String getIPAddress() {
			// The IP address is kept as the wrapped message's server address, so both names refer
			// to the same value.
			return lm.getServerAddress();
		} 	
		
		/**
		 * Sets the IP address of the server.
		 * @param IPAddress
		 */
		public void setIPAddress(String IPAddress) {
			 // This overwrites the server address of the wrapped message, not a separate field.
			 lm.setServerAddress(IPAddress);
		}	
		
		
			
		/**
		 * Gets the name of the server you want to log an error message from
		 * @return String containing the name of the server.
		 */
		public  String  getServerName() {
			return  lm.getServerName();
		}
		
		/**
		 * Sets the name of the server you want to log an error message from.
		 * @param serverName
		 */
		public void setServerName(String serverName) {
				 lm.setServerName(serverName);
		}	
		
		/**
		 * Gets the port number for the application the log message is being sent
		 * from.
		 * 
		 * @return String containing the port number.
		 */
		public  String  getServerPort() {
			return  lm.getServerPort();
		}
		
		/**
		 * Sets the port number for the application the log message is being sent
		 * from.
		 * @param serverPort
		 */
		public void setServerPort(String serverPort) {
				 lm.setServerPort(serverPort);
		}	
		
		/**
		 * Gets The location where the message was logged. 
		 * @return String containing the location.
		 */
		public String getLocation() {
			return  lm.getLocation();
		}	
		
		/**
		 * Sets the location where the message was logged.
		 * @param location
		 */
		public void setLocation(String location) {
			 lm.setLocation(location);
		}

		/** 
		 * Gets the Epoch value of the log message.
		 * 
		 * @return String containing the epoch
		 */
		public String getEpoch() {
			return  lm.getEpoch();
		}
		/** Sets the Epoch value of the log message.
		 * @param epoch 
		 */
		public void setEpoch(String epoch) {
			 lm.setEpoch(epoch);
		}
		
		

		
		/** Gets a flag to indicate that the message has been retried
		 * 
		 */
		public boolean isRetry() {
			// The retry flag is read straight from the wrapped message; this wrapper keeps no
			// state of its own.
			return  lm.isRetry();	
		}
		
		/**
		 * Sets a flag to indicate that the message has been retried
		 */
		public void setRetry(boolean retry) {
			 lm.setRetry(retry);	
		}


		/** 
		 * Gets the Tier name
		 */
		public  String getTier(){
			return  lm.getTier();	
		}
	
		/**
		 * Sets the Tier name
		 */
		public  void setTier(String tier){
			 lm.setTier(tier);	
		}

		/** 
		 * Gets the Application Context name
		 */
		public  String getAppContext(){
			return  lm.getAppContext();
		}
	
		/**
		 * Sets the Application Context name
		 */
		public  void setAppContext(String app){
			 lm.setAppContext(app);
		}

		/**
		 * These flags pass straight through to the wrapped message. This wrapper adds no checks on
		 * how they are combined.
		 */
		public boolean isStartInboundMsg() {
			return  lm.isStartInboundMsg();
		}

		public void setStartInboundMsg(boolean startInboundMsg) {
			 lm.setStartInboundMsg(startInboundMsg);
		}

		public boolean isEndInboundMsg() {
			return  lm.isEndInboundMsg();
		}

		public void setEndInboundMsg(boolean endInboundMsg){
			 lm.setEndInboundMsg(endInboundMsg);
		}

		public boolean isStartOutboundMsg() {
			return  lm.isStartOutboundMsg();
		}

		public void setStartOutboundMsg(boolean startOutboundMsg){
			 lm.setStartOutboundMsg(startOutboundMsg);
		}

		public boolean isEndOutboundMsg() {
			return  lm.isEndOutboundMsg();
		}

		public void setEndOutboundMsg(boolean endOutboundMsg){
			 lm.setEndOutboundMsg(endOutboundMsg);
		}

		public boolean isStartTimingPeriodMsg() {
			return  lm.isStartTimingPeriodMsg();
		}

		public void setStartTimingPeriodMsg(boolean startTimingPeriodMsg){
			 lm.setStartTimingPeriodMsg(startTimingPeriodMsg);
		}

		public boolean isEndTimingPeriodMsg() {
			return  lm.isEndTimingPeriodMsg();
		}

		public void setEndTimingPeriodMsg(boolean endTimingPeriodMsg){
			 lm.setEndTimingPeriodMsg(endTimingPeriodMsg);
		}

		public boolean isFailed() {
			return  lm.isFailed();
		}

		public void setFailed(boolean failed) {
			 lm.setFailed(failed);
		}

		public boolean isAborted() {
			return  lm.isAborted();
		}

		public void setAborted(boolean aborted) {
			 lm.setAborted(aborted);
		}

		public boolean isNewAPI(){
			return  lm.isNewAPI();
		}
		/**
		 * Takes no argument, so through this wrapper the flag can be set but never cleared.
		 */
		public void setNewAPI(){
			 lm.setNewAPI();
		}
 
		/**
		 * A local handler for the relevant LogMessage
		 */
		private LogMessage lm = null;
			}
