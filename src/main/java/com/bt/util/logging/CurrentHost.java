/*
 * Resolves the local host name once, when the single shared instance is first built, and returns
 * that cached value on every later call.
 */
package com.bt.util.logging;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This singleton provides host information.
 *
 */
public class CurrentHost {

	private static CurrentHost theInstance = null;
	private String localMachineName;

	/**
	 * Synchronized so concurrent first calls cannot each construct an instance and resolve the
	 * name twice.
	 */
	public static synchronized CurrentHost getInstance() {
		if (theInstance == null) {
			theInstance = new CurrentHost();
		}
		return theInstance;
	}
	
	private CurrentHost() {
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			localMachineName = inetAddress.getHostName();
		} catch (UnknownHostException UHex) {
			localMachineName = "unobtainable";
			ApplicationServer.getInstance().log("Can't get local machine name.", UHex);
		}
	}

	/**
	 * @return local machine name or string "unobtainable"
	 */
	public String getMachineName() {
		return localMachineName;
	}

}
