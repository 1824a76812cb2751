package edu.illinois.cs438;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Serves one node's TCP control connection. It runs the handshake, then answers the node's replies
 * for whatever event is current in the shared Status.
 */
class ClientHandler implements Runnable {

	PrintWriter out;
	BufferedReader in;
	LinkedList<Link> links;

	private enum State {
		INIT, HELO, HOST, NEIGH, HANDSHAKEDONE,
	};

	private boolean log_on = false;

	int nodeID = -1;
	int udpPort; // UDP port of the client
	String hostname; // hostname of the client
	State curstate;
	Status globalStatus;

	private Socket clientSocket;
	private DatagramSocket udpSocket;
	private InetAddress address = null;
	private byte pkttype = 1;

	/**
	 * Counted as active for the whole session, from its creation in the accept thread, so that
	 * thread keeps turning away extra connections. The count drops only after the read loop ends.
	 */
	public void run() {
		doHandShake();
		try {
			String inputLine;
			while ((inputLine = in.readLine()) != null && !globalStatus.die) {
				// BYE removes this node from the client map under its lock, so the manager can no
				// longer dispatch events to it.
				if (inputLine.matches("^BYE$")) {
					System.out.println("Node " + nodeID
							+ " has closed the connection");
					synchronized (globalStatus.clients) {
						globalStatus.clients.remove(nodeID);
					}
					break;
				} else if (inputLine.matches("^RECEIVED .+")) {

					// RECEIVED counts only when the current event is a message for this node and
					// the last accepted FWD placed it here. Anything else answers ERR RECEIVED and
					// leaves the semaphore alone.
					if (globalStatus.getCurEvent().type == LinkEvent.MESSAGE
							&& globalStatus.getCurEvent().dst == nodeID
							&& globalStatus.getCurEvent().curnode == nodeID) {
						// The limit of 2 keeps spaces inside the payload, e.g. "RECEIVED a b"
						// gives "a b".
						String items[] = inputLine.split(" ", 2);
						String receivedData = items[1];
						if (globalStatus.getCurEvent().data.equals(receivedData)) {
							// we have received the message
							globalStatus.decEventSemaphore();
							out.println("OK");
						} else {
							out.println("ERR RECEIVED");
						}
					} else {
						out.println("ERR RECEIVED");
					}

				} else if (inputLine.matches("^DROP .+")) {

					// A DROP during a non-message event, or from a node not holding the message,
					// gets no reply at all.
					if (globalStatus.getCurEvent().type == LinkEvent.MESSAGE
							&& globalStatus.getCurEvent().curnode == nodeID) {
						String items[] = inputLine.split(" ", 2);
						String receivedData = items[1];
						if (globalStatus.getCurEvent().data.equals(receivedData)) {
							// we have lost the message
							globalStatus.decEventSemaphore();
							out.println("OK");
						} else {
							out.println("ERR DROP");
						}
					}

				} else if (inputLine.matches("^COST \\-?[0-9]+ OK$")) {

					String elements[] = inputLine.split(" ");
					// The pattern admits digit strings beyond int range, and those land in the
					// NumberFormatException branch.
					try {
						int newcost = Integer.parseInt(elements[1]);
						// The semaphore drops once per acknowledging endpoint. processEvent raised
						// it once per endpoint, so both ends must ack before the manager moves on.
						// A matching ack sends no reply line.
						if (globalStatus.getCurEvent().type == LinkEvent.LINK
								&& (globalStatus.getCurEvent().node1 == nodeID || globalStatus
										.getCurEvent().node2 == nodeID)
								&& globalStatus.getCurEvent().newcost == newcost) {
							System.out.println("Link Cost Acknowledged");
							globalStatus.decEventSemaphore();
							if (globalStatus.getCurEvent().node1 == nodeID)
								globalStatus.getCurEvent().node1ack = true;
							if (globalStatus.getCurEvent().node2 == nodeID)
								globalStatus.getCurEvent().node2ack = true;
						} else {
							out.println("ERR COST");
						}

					} catch (NumberFormatException e) {
						System.err.println("Cost should be a numeric value");
						out.println("ERR COST");
					}
				} else if (inputLine.matches("^LOG .*")) {
					String elements[] = inputLine.split(" ", 2);
					if (elements[1].equals("ON")) {
						out.println("LOG ON");
						log_on = true;
					} else if (elements[1].equals("OFF")) {
						log_on = false;
						out.println("LOG OFF");
					} else if (elements[1].matches("^FWD [0-9]+ .+")) {
						// Only the current holder, with matching data, may pass the message on.
						// Splitting the whole line in four keeps the data intact: "LOG FWD 3 hi
						// there" gives next hop "3" and data "hi there".
						String fwdelements[] = inputLine.split(" ", 4);
						if (globalStatus.getCurEvent().curnode == nodeID
								&& globalStatus.getCurEvent().data
										.equals(fwdelements[3])) {

							// The next hop is taken as given and is not checked against the link
							// list. It holds the message before LOG OK goes out, so its own report
							// cannot come too early.
							globalStatus.getCurEvent().curnode = Integer
									.parseInt(fwdelements[2]);
							out.println("LOG OK");

							if (log_on) {
								globalStatus.logger.println("[" + nodeID + "]: "
										+ elements[1]);
								globalStatus.logger.flush();
							}

						} else {
							out.println("LOG ERR");
						}

					} else {
						// It is not a FWD message
						if (log_on) {
							// Other log lines are written and acknowledged only while logging is
							// on. With logging off, nothing is written or sent back.
							synchronized (globalStatus.logger) {
								globalStatus.logger.println("[" + nodeID + "]: "
										+ elements[1]);
								globalStatus.logger.flush();
							}
							out.println("LOG OK");
						}
					}
				} else {
					out.println("ERR UNKNOWN");
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		out.close();

		// Dropping the active count here lets the accept thread finish once every handler has
		// returned.
		globalStatus.decrStillactive();

		try {
			clientSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The UDP socket exists only once the handshake reached READY.
		if (udpSocket != null)
			udpSocket.close();
	}

	/**
	 * Steps INIT, HELO, HOST, NEIGH, HANDSHAKEDONE. A line out of order gets ERR UNKNOWN and keeps
	 * the state. Returns on READY, at end of stream, or when die is set.
	 */
	private void doHandShake() {
		// Handshake
		curstate = State.INIT;
		try {
			String inputLine;
			while ((inputLine = in.readLine()) != null && !globalStatus.die) {
				System.out.println("Received: " + inputLine);
				if (curstate == State.INIT && inputLine.matches("^HELO$")) {
					curstate = State.HELO;
					out.println("ADDR " + nodeID);
				} else if (curstate == State.HELO
						&& inputLine.matches("^HOST [a-z|A-Z|0-9|\\.]+ [0-9]+$")) {
					String items[] = inputLine.split(" ");
					// See if this udp port is already taken
					boolean portexist = false;
					// A UDP port already held by a registered node is refused with ERR, and the
					// state stays HELO so the node can retry.
					synchronized (globalStatus.clients) {
						for (Integer i : globalStatus.clients.keySet()) {
							if (globalStatus.clients.get(i).udpPort == Integer
									.parseInt(items[2])) {
								portexist = true;
							}
						}
					}
					if (!portexist) {
						hostname = items[1];
						udpPort = Integer.parseInt(items[2]);
						curstate = State.HOST;
						synchronized (globalStatus.clients) {
							if (globalStatus.clients.containsKey(nodeID)) {
								System.out
										.println("ERROR, client registered already?!!!");
								// Two handlers holding the same node ID stops the whole manager.
								System.exit(-2);
							} else {
								globalStatus.clients.put(nodeID, this);
							}
						}
						// Released only once a unique port is accepted and this node is in the
						// client map. NEIGH? waits for this count to reach zero.
						globalStatus.decWaiting_for_addr();
						out.println("OK");
					} else {
						out.println("ERR");
					}
				} else if (curstate == State.HOST
						&& inputLine.matches("^NEIGH\\?$")) {
					curstate = State.NEIGH;
					// Waits until every node has registered, because the neighbour lookups below
					// read other handlers from the client map.
					while (globalStatus.getWating_for_addr() > 0) {
						Thread.sleep(100);
					}
					// Sends each link touching this node as "NEIGH id host port cost", then DONE.
					Iterator<Link> linkiterator = links.iterator();
					while (linkiterator.hasNext()) {
						Link l = linkiterator.next();
						if (l.node1 == nodeID) {
							out.println("NEIGH "
									+ l.node2
									+ " "
									+ globalStatus.clients.get(l.node2).hostname
									+ " "
									+ globalStatus.clients.get(l.node2).udpPort
									+ " " + l.cost);
						} else if (l.node2 == nodeID) {
							out.println("NEIGH "
									+ l.node1
									+ " "
									+ globalStatus.clients.get(l.node1).hostname
									+ " "
									+ globalStatus.clients.get(l.node1).udpPort
									+ " " + l.cost);

						}

					}
					out.println("DONE");
				} else if (curstate == State.NEIGH && inputLine.equals("READY")) {
					curstate = State.HANDSHAKEDONE;
					// Frees one slot of the count the manager waits on before starting events.
					globalStatus.decWaiting_for_init();
					// Create the UDP for local out conn.
					udpSocket = new DatagramSocket();
					address = InetAddress.getByName(hostname);
					out.println("OK");
					return;
				} else {
					out.println("ERR UNKNOWN");
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(-2);
		} catch (InterruptedException e) {
			e.printStackTrace();
			System.exit(-2);
		} catch (NullPointerException e) {
			// A null here, such as a neighbour absent from the client map, sets die so the manager
			// and other handlers stop.
			System.err.println("Connection closed prematurely?");
			globalStatus.die = true;
		}
	}

	/**
	 * Starts the current event from this node's side and raises the semaphore once for each reply
	 * the manager must wait for.
	 */
	public void processEvent() {
		LinkEvent e = globalStatus.getCurEvent();

		switch (e.type) {
		case LinkEvent.MESSAGE:

			String message = e.data;
			byte[] type = { pkttype };

			// Packet layout is one type byte, then the destination as two big-endian bytes, then
			// the data. E.g. dst 258 gives 0x01 0x02. IDs above 65535 lose their high bits.
			byte[] destination = { (byte) ((e.dst >> 8) & 0xFF),
					(byte) (e.dst & 0xFF) };
			// Uses the platform default charset, so the byte count can exceed the character count.
			byte[] payload = message.getBytes();

			byte[] bytemsg = new byte[type.length + destination.length
					+ payload.length];

			System.arraycopy(type, 0, bytemsg, 0, type.length);
			System.arraycopy(destination, 0, bytemsg, type.length,
					destination.length);
			System.arraycopy(payload, 0, bytemsg, type.length
					+ destination.length, payload.length);

			DatagramPacket packet = new DatagramPacket(bytemsg, bytemsg.length,
					address, udpPort);

			// we expect the message to be here. The source becomes the holder before the send, so
			// a node that answers at once is already the holder for its first LOG FWD or DROP.
			globalStatus.getCurEvent().curnode = nodeID;
			// The semaphore rises only after a successful send, so a failed send leaves the
			// manager nothing to wait for.
			try {
				udpSocket.send(packet);
				globalStatus.incEventSemaphore();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;
		case LinkEvent.LINK:
			// Deliver the event to the clients
			out.println("LINKCOST " + e.node1 + " " + e.node2 + " " + e.newcost);
			// Each endpoint adds one, so both COST acks are needed.
			globalStatus.incEventSemaphore();
			break;
		}
	}

	/**
	 * Tells the node that no more events follow.
	 */
	public void lastEvent() {
		out.println("END");
	}

	/**
	 * Autoflush sends each println at once. If getting the streams fails, out and in stay null.
	 */
	public ClientHandler(Socket socket, LinkedList<Link> links,
			Status globalStatus, int nodeID) {
		this.nodeID = nodeID;
		this.globalStatus = globalStatus;
		this.clientSocket = socket;
		this.links = links;
		globalStatus.incrStillactive();

		try {
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(
					clientSocket.getInputStream()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
