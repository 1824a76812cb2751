/*
 * Holds the shared state of a coordinator that steps through the phases INVALID, INIT and
 * SIMULATION. It tracks counters of outstanding connect, init and address replies, a count of
 * still-active participants, the current link event with its counter, the node ids and the client
 * handlers by id. Counter and phase accessors are synchronized on this instance, so threads
 * updating the same counters see consistent values.
 */
package edu.illinois.cs438;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Status {
	public static final int INVALID=-1;
	public static final int INIT=1;
	public static final int SIMULATION=2;
	
	/**
	 * Starts as INVALID until a phase is set through setCurstatus.
	 */
	private int curstatus= INVALID;
	private int waiting_for_connect=0;
	private int waiting_for_init=0;
	private int waiting_for_addr=0;
	public boolean die = false;
	
	public synchronized int getStillactive() {
		return stillactive;
	}
	
	public synchronized void incrStillactive() {
		this.stillactive++;
	}
	
	public synchronized void decrStillactive() {
		this.stillactive--;
	}
	
	/**
	 * Public, but the getter and the increment and decrement methods above use the instance lock.
	 */
	public int stillactive = 0;
	
	private int numNodes=0;
	
	private LinkEvent curEvent = null;
	private int curEventSemaphore = 0;
	
	/**
	 * Synchronized wrappers make single calls atomic, but iterating over them still needs a lock
	 * on the wrapper.
	 */
	private List<Integer> nodes = Collections.synchronizedList(new LinkedList<Integer>());;	
	Map<Integer, ClientHandler> clients = Collections.synchronizedMap(new HashMap<Integer,ClientHandler>());;
	
	public PrintWriter logger;
	
	public synchronized int getEventSemaphore() {
		return curEventSemaphore;
	}

	/**
	 * Returns the value before the change: with the counter at 0 this returns 0 and leaves 1. The
	 * other inc and dec methods behave the same way.
	 */
	public synchronized int incEventSemaphore() {
		return curEventSemaphore++;
	}
	
	public synchronized int decEventSemaphore() {
		return curEventSemaphore--;
	}

	public synchronized LinkEvent getCurEvent() {
		return curEvent;
	}

	public synchronized void setCurEvent(LinkEvent curEvent) {
		this.curEvent = curEvent;
	}

	public synchronized int getCurstatus() {
		return curstatus;
	}

	public synchronized void setCurstatus(int curstatus) {
		this.curstatus = curstatus;
	}

	public synchronized int getWaiting_for_connect() {
		return waiting_for_connect;
	}

	public synchronized int incWaiting_for_connect() {
		return waiting_for_connect++;
	}
	
	public synchronized int decWaiting_for_connect() {
		return waiting_for_connect--;
	}

	/**
	 * Sets all three waiting counters at once. For example, 4 makes connect, init and address each
	 * 4, and each then counts down on its own.
	 */
	public synchronized void setWaiting_for_connect(int waiting_for_connect) {
		this.waiting_for_connect = waiting_for_connect;
		this.waiting_for_init=waiting_for_connect;
		this.waiting_for_addr=waiting_for_connect;
	}

	public synchronized int getWaiting_for_init() {
		return waiting_for_init;
	}
	
	public synchronized int incWaiting_for_init() {
		return waiting_for_init++;
	}
	
	public synchronized int decWaiting_for_init() {
		return waiting_for_init--;
	}

	public synchronized void setWating_for_init(int wating_for_init) {
		this.waiting_for_init = wating_for_init;
	}
	
	public synchronized int decWaiting_for_addr() {
		return waiting_for_addr--;
	}
	public synchronized void setWating_for_addr(int wating_for_addr) {
		this.waiting_for_addr = wating_for_addr;
	}
	
	public synchronized int getWating_for_addr() {
		return waiting_for_addr;
	}

	public synchronized int getNumNodes() {
		return numNodes;
	}

	public synchronized void setNumNodes(int numNodes) {
		this.numNodes = numNodes;
	}

	/**
	 * Returns the shared list itself, so a caller's changes are seen by every user of this Status.
	 */
	public List<Integer> getNodes() {
		return nodes;
	}

	public void setNodes(List<Integer> nodes) {
		this.nodes = nodes;
	}
}
