/*
 * Holds one device's MAC, IP and host name as a plain value object, with toString giving a
 * two-line label.
 */
package com.braranix.tetherWifi;

public class DHCPEntries {
	private String MAC;
	private String IP;
	private String HOST;
	
	public void setMAC(String mac) {
		MAC = mac.toUpperCase();
	}
	public String getMAC() {
		return MAC;
	}
	public void setIP(String ip) {
		IP = ip;
	}
	public String getIP() {
		return IP;
	}
	public void setHOST(String host) {
		HOST = host;
	}
	public String getHOST() {
		return HOST;
	}
	
	public DHCPEntries(String mac, String ip, String host) {
		MAC = mac;
		IP = ip;
		HOST = host;
	}
	@Override
	public String toString() {
		// Host name goes on the first line, then the MAC and IP on the second, separated by a
		// space.
		return HOST + "\n" + MAC + " " + IP;
	}

}
