/*
 * Runs the manager of a link-state routing simulation: it reads a topology and a list of events
 * from an XML file, accepts one TCP connection per node, waits for the nodes to finish their
 * handshakes, then plays the events one at a time. doMain checks the arguments, parseXmlFile fills
 * links, linkEvents and the node list in status, and startSimulation opens the server socket and
 * the log, starts the accept thread and drives the events. The Status object is shared with every
 * ClientHandler: the manager sets the current event and waits on its counters, and the handlers
 * lower those counters as clients acknowledge. parseXmlFile must run first, because the accept
 * thread walks the node list it builds. Setting status.die ends every waiting loop early.
 */
package edu.illinois.cs438;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.w3c.dom.Node;

/**
 * University of Illinois CS438 - MP2
 * Computer Networks
 * Link State Routing simulator
 * 
 * This is the main manager process.
 */
public class MP2manager {

	/**
	 * Required: a null value fails the check in doMain.
	 */
	@Option(name = "-t", usage = "Configuration file")
	private String topologyFile = null;
	/**
	 * Starts at -1, which fails the 1 to 65535 range check, so -p must be given.
	 */
	@Option(name = "-p", usage = "TCP port for the manager server")
	private int port = -1;

	ServerSocket managerSocket;
	/**
	 * Filled by parseXmlFile and passed by reference to every ClientHandler, which reads it to
	 * answer NEIGH?.
	 */
	LinkedList<Link> links = new LinkedList<Link>();
	/**
	 * Played strictly in document order by startSimulation.
	 */
	LinkedList<LinkEvent> linkEvents = new LinkedList<LinkEvent>();
	List<String> log = Collections.synchronizedList(new LinkedList<String>());

	/**
	 * Shared with all client handlers and the accept thread; it holds the node list, the client
	 * map, the counters, the current event and the log writer.
	 */
	Status status = new Status();

	/**
	 * On any argument error it prints usage and returns before the XML is read or a socket opened.
	 */
	public void doMain(String[] args) {
		CmdLineParser parser = new CmdLineParser(this);

		parser.setUsageWidth(80); // for automatic word wrapping

		try {
			parser.parseArgument(args);

			// For example -p 0 or -p 70000 is thrown here and reported as wrong usage.
			if (topologyFile == null || port > 65535 || port < 1) {
				throw new CmdLineException("Wrong usage");
			}

		} catch (CmdLineException e) {
			// if there's a problem in the command line,
			// you'll get this exception. This will report
			// an error message.
			System.err.println(e.getMessage());
			System.err
					.println("java " + this.getClass().getCanonicalName() + " -p <port> -t <name>");
			// print the list of available options
			parser.printUsage(System.err);
			System.err.println();

			return;
		}

		// parse the input file
		parseXmlFile(topologyFile);

		startSimulation();
	}

	public void startSimulation() {

		try {
			// Must be bound before startAccept, whose thread calls accept on this socket.
			managerSocket = new ServerSocket(port);
		} catch (IOException e) {

			// A port already in use ends the process with status 1.
			if (e instanceof BindException) {
				System.err.println("Port " + port + " already in use");
				System.exit(1);
			}
			
			e.printStackTrace();
		}
		
		// Each run writes a new file under log/ named by a month-day and hour-minute-second stamp;
		// if the directory is missing, FileWriter throws and the process exits with -3.
		DateFormat dateFormat = new SimpleDateFormat("MMdd_HHmmss");
		Date date = new Date();
		String logfile = "log/log_"+dateFormat.format(date);
		try {
			// Client handlers write their LOG lines through this writer.
			status.logger = new PrintWriter(new FileWriter(logfile));
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(-3);

		}

		// Accepting runs on its own thread, so this thread can poll the counters meanwhile.
		startAccept();

		// Wait for all the nodes to be ready
		while (status.getWaiting_for_init() > 0 ) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (status.die)
				break;
		}

		// ACTION
		System.out.println("Starting Simulation");

		// Run through the events in order
		Iterator<LinkEvent> eventIterator = linkEvents.iterator();

		while (eventIterator.hasNext()) {
			if (status.die)
				break;

			LinkEvent e = eventIterator.next();
			// Must come before processEvent, which reads the current event, and the handlers check
			// every RECEIVED, DROP and COST reply against it.
			status.setCurEvent(e);

			switch (e.type) {
			case LinkEvent.MESSAGE:
				System.out.println("Sending msg " + e.src + " --> " + e.dst
						+ ": " + e.data);
				synchronized (status.clients) {
					// Only the source acts: it makes itself the holder, sends the UDP packet and
					// raises the semaphore once.
					status.clients.get(e.src).processEvent();
				}
				break;
			case LinkEvent.LINK:
				// Each end is sent LINKCOST and raises the semaphore, so it goes 0, 1, 2 and needs
				// two COST ... OK replies to return to zero.
				synchronized (status.clients) {
					status.clients.get(e.node1).processEvent();
					status.clients.get(e.node2).processEvent();
				}
				break;
			default:
				System.err.println("Invalid message");
			}

			// Wait until the event is handled
			while (status.getEventSemaphore() > 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// This break leaves only the wait loop; the check at the top of the outer loop
				// then stops the event run.
				if (status.die)
					break;
			}

		}

		// END goes to every node still registered, and only when the run was not aborted.
		if (!status.die)
			synchronized (status.clients) {
				for (Integer c:status.clients.keySet()) // Iterate over clients
				{
					status.clients.get(c).lastEvent();
				}
			}

		terminate();

	}

	/**
	 * Closing the server socket makes a pending accept in the accept thread throw SocketException,
	 * which that thread ignores.
	 */
	private void terminate() {
		// unbind
		try {
			managerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		status.logger.close();
		System.out
				.println("Simulation terminated, all clients closed their connection. Bye.");

	}
	
	/**
	 * Works in two phases: it blocks once per listed node, giving each new connection the next
	 * node ID in list order, then switches to 100 ms timeouts and turns away any further
	 * connection until no handler is still active.
	 */
	private void startAccept() {
		// Setup the server thread to accept the clients
		Thread mainserver = new Thread(new Runnable() {
			public void run() {
					// Accept all connections from the clients

				Iterator<Integer> currentnode = status.getNodes().iterator();

				try {
					System.out.println("Waiting for a node connection...");
					
					while (currentnode.hasNext()) {
						Socket clientSocket = null;

						clientSocket = managerSocket.accept();
						// Lowered at once per accepted socket, before the handler has done any
						// handshake.
						status.decWaiting_for_connect();
						System.out.println("New Incoming Connection!");
						// The first connection gets the first node ID met in the Topology section,
						// the second the next new ID, and so on; the handler's constructor raises
						// the still-active count.
						Thread clientHandler = new Thread(new ClientHandler(
								clientSocket, links, status,
								currentnode.next()));
						clientHandler.start();
					}
					
					// To switch to non-blocking operation:
					managerSocket.setSoTimeout(100);
					
					while (status.getStillactive() > 0) {
						Socket clientSocket = null;
						try {
							clientSocket = managerSocket.accept();
						} catch (SocketTimeoutException e) {
							// This is to be expected, in non-blocking accept operation;
						} catch (SocketException se) {
							// This is to be expected, in non-blocking accept operation - ending stage;
						}
						
						// No socket means the wait timed out or the socket was closed; the thread
						// then sleeps one second before checking again.
						if(clientSocket!=null)
						{
							// Someone has connected to this serversocket
							System.out.println("All nodes connected already!");
							// All IDs are taken, so an extra connection is closed at once.
							clientSocket.close();
						}
						else
						{
							// This is a good place to sleep
							Thread.sleep(1000);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mainserver.start();
	}

	/**
	 * Reads the topology and the events from the XML file with the JDK's internal DOM parser, with
	 * external entities disabled; the children of the root element are scanned for Topology and
	 * Events sections. Errors are printed, and parsing stops at the first exception.
	 */
	private void parseXmlFile(String file) {

		DOMParser parser = new DOMParser();

		try {
			// Do not resolve external entities from the configuration file
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(file);

			// The root element is taken to be the document's last child.
			Node root = parser.getDocument().getLastChild();

			// Look for the configuration section
			// Find the last element's children

			Node configuration = root.getFirstChild();

			// Skips siblings, including whitespace text nodes, until one is named Topology.
			while (configuration != null
					&& !configuration.getNodeName().equals("Topology"))
				configuration = configuration.getNextSibling();

			if (configuration == null) {
				System.err.println("Topology section missing in the XML file");
			} else {
				// Alright, got the configuration element

				Node linkentry = configuration.getFirstChild();
				Link link = null;

				while (linkentry != null) {
					// Children that are not Link, such as whitespace text, are skipped.
					if (!linkentry.getNodeName().equals("Link")) {
						linkentry = linkentry.getNextSibling();
						continue;
					}

					if (linkentry.getNodeType() == Node.ELEMENT_NODE) {

						// Counts which node child is next: for
						// <Link><node>1</node><node>2</node><cost>5</cost></Link> this gives node1
						// 1, node2 2 and cost 5, and adds 1 and 2 to the node list if they are
						// new.
						int nodeid = 1;
						link = new Link();

						Node columns = linkentry.getFirstChild();
						while (columns != null) {
							// ugly
							if (columns.getNodeName() == "node") {
								switch (nodeid) {
								case 1:
									link.node1 = Integer.parseInt(columns
											.getTextContent());
									if (!status.getNodes().contains(link.node1))
										status.getNodes().add(link.node1);
									nodeid++;
									break;
								case 2:
									link.node2 = Integer.parseInt(columns
											.getTextContent());
									if (!status.getNodes().contains(link.node2))
										status.getNodes().add(link.node2);
									// nodeid stays at 2, so any third node child overwrites node2.
									break;

								}

							} else if (columns.getNodeName() == "cost") {
								link.cost = Integer.parseInt(columns
										.getTextContent());
							}

							columns = columns.getNextSibling();
						}

						// An incomplete link is dropped, but the node IDs it already added stay in
						// the node list.
						if (link.cost == Link.INVALID_COST
								|| link.node1 == Link.INVALID_NODE
								|| link.node2 == Link.INVALID_NODE) {
							System.err.println("Link entry is incomplete");
						} else {
							this.links.add(link);
						}

					}
					linkentry = linkentry.getNextSibling();
				}

				// How many nodes?
				int numnodes = status.getNodes().size();
				status.setNumNodes(numnodes);
				status.setWaiting_for_connect(numnodes);
				System.out.println("Number of nodes in this simulation: "
						+ numnodes);
				System.out.print("Addresses: ");
				for (int addr : status.getNodes())
					System.out.print(" " + addr);
				System.out.println();

			}

			// Look for the event section
			// Find the last element's children
			root = parser.getDocument().getLastChild();
			Node events = root.getFirstChild();
			while (events != null
					&& !events.getNodeName().equals("Events"))
				events = events.getNextSibling();

			if (events == null) {
				System.err.println("Event section missing in the XML file");
			} else {
				// Alright, got the events element

				Node evententry = events.getFirstChild();
				LinkEvent event = null;

				while (evententry != null) {
					// Message elements become MESSAGE events, Link elements become LINK events,
					// and anything else is skipped.
					if (!evententry.getNodeName().equals("Link")) {
						// Not a link event
						if (evententry.getNodeName().equals("Message")
								&& evententry.getNodeType() == Node.ELEMENT_NODE) {

							event = new LinkEvent();
							event.type = LinkEvent.MESSAGE;
							Node columns = evententry.getFirstChild();

							while (columns != null) {
								// ugly
								if (columns.getNodeName() == "src") {
									event.src = Integer.parseInt(columns
											.getTextContent());
								} else if (columns.getNodeName() == "dst") {
									event.dst = Integer.parseInt(columns
											.getTextContent());
								} else if (columns.getNodeName() == "data") {
									event.data = columns.getTextContent();
								}
								columns = columns.getNextSibling();
							}
							// Only src and dst are required; a message with no data element keeps
							// data as the empty string.
							if (event.src == LinkEvent.INVALID_NODE
									|| event.dst == LinkEvent.INVALID_NODE) {
								System.err
										.println("Message event entry is incomplete");
							} else {
								this.linkEvents.add(event);
							}
						}
					}
					// We must either process this or continue
					else if (evententry.getNodeType() == Node.ELEMENT_NODE) {
						int nodeid = 1;
						event = new LinkEvent();
						event.type = LinkEvent.LINK;

						Node columns = evententry.getFirstChild();
						while (columns != null) {
							// ugly
							if (columns.getNodeName() == "node") {
								switch (nodeid) {
								case 1:
									event.node1 = Integer.parseInt(columns
											.getTextContent());
									// An unknown ID only prints a warning; a complete event is
									// still added.
									if (!status.getNodes().contains(event.node1))
										System.err.println("Unknown node ID");
									nodeid++;
									break;
								case 2:
									event.node2 = Integer.parseInt(columns
											.getTextContent());
									if (!status.getNodes().contains(event.node2))
										System.err.println("Unknown node ID");
									break;

								}

							} else if (columns.getNodeName() == "cost") {
								event.newcost = Integer.parseInt(columns
										.getTextContent());
							}

							columns = columns.getNextSibling();
						}

						// Incomplete cost changes are left out, so the remaining events keep their
						// document order.
						if (event.newcost == LinkEvent.INVALID_COST
								|| event.node1 == LinkEvent.INVALID_NODE
								|| event.node2 == LinkEvent.INVALID_NODE) {
							System.err
									.println("Cost change event entry is incomplete");
						} else {
							this.linkEvents.add(event);
						}

					}

					evententry = evententry.getNextSibling();
				}

			}

		} catch (Exception e) {
			// whatever exception
			e.printStackTrace();
		}

	}

	/**
	 * Prints a banner, then hands the arguments to a fresh manager instance.
	 */
	public static void main(String[] args) {
		System.out
				.println("UofI - sp 12 - CS438 MP2 manager starting...");
		new MP2manager().doMain(args);
	}

}
