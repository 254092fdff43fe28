/*
 * Holds one ARP table row: IP, MAC, interface name and whether a ping answered within the timeout;
 * only reachable has a setter.
 */
package com.selmelix.backup.model;

public class ArpDevice {
	
    private String ip;
    private String mac;
    private String device;
    private boolean reachable;
 
    public ArpDevice(String ip, String mac, String device, boolean reachable) {
    	this.ip = ip;
    	this.mac = mac;
    	this.device = device;
    	this.setReachable(reachable);
    }

	public void setReachable(boolean reachable) 
	{
		this.reachable = reachable;
	}
}
