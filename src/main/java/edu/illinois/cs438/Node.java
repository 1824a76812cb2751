/*
 * Stores a node's ID, UDP port, host name and client handler. Every getter and setter is
 * synchronized on the instance, so reads and writes from different threads take the same lock.
 */
package edu.illinois.cs438;

public class Node {
	private int nodeID;
	private int udpport;
	private String hostName;
	private ClientHandler clientHandler;
	
	
	public synchronized int getNodeID() {
		return nodeID;
	}
	public synchronized void setNodeID(int nodeID) {
		this.nodeID = nodeID;
	}
	public synchronized int getUdpport() {
		return udpport;
	}
	public synchronized void setUdpport(int udpport) {
		this.udpport = udpport;
	}
	public synchronized String getHostName() {
		return hostName;
	}
	public synchronized void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public synchronized ClientHandler getClientHandler() {
		return clientHandler;
	}
	public synchronized void setClientHandler(ClientHandler clientHandler) {
		this.clientHandler = clientHandler;
	}

	
		
}
