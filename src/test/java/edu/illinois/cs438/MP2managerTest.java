package edu.illinois.cs438;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs the real manager on a free loopback port and plays its nodes with plain sockets.
 */
public class MP2managerTest {

	@Rule
	public Timeout timeout = Timeout.seconds(30);
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out, stderr = System.err;
	private final List<TestNode> nodes = new ArrayList<TestNode>();
	private MP2manager manager;
	private final ThreadGroup threads = new ThreadGroup("manager");
	private Thread run;
	private int port;

	/** A node program played by hand: its TCP control connection and its UDP socket. */
	class TestNode {
		Socket tcp;
		BufferedReader in;
		PrintWriter out;
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int id;
		List<String> neighbours = new ArrayList<String>();

		TestNode() throws Exception {
			// The manager opens its port only after reading the file.
			while (tcp == null) {
				try {
					tcp = new Socket(InetAddress.getLoopbackAddress(), port);
				} catch (IOException e) {
					Thread.sleep(20);
				}
			}
			tcp.setSoTimeout(10000);
			udp.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(tcp.getInputStream()));
			out = new PrintWriter(tcp.getOutputStream(), true);
			nodes.add(this);
		}

		String ask(String line) throws IOException {
			out.println(line);
			return in.readLine();
		}

		String host() {
			return "HOST 127.0.0.1 " + udp.getLocalPort();
		}

		void helo() throws IOException {
			String addr = ask("HELO");
			assertTrue(addr, addr.matches("ADDR [0-9]+"));
			id = Integer.parseInt(addr.substring(5));
		}

		void neighbours() throws IOException {
			out.println("NEIGH?");
			for (String line; !(line = in.readLine()).equals("DONE");)
				neighbours.add(line);
			assertEquals("OK", ask("READY"));
		}

		/** Fails unless the manager sends nothing, over TCP or UDP, to this node for a short while. */
		void quiet() throws IOException {
			tcp.setSoTimeout(300);
			udp.setSoTimeout(300);
			try {
				fail("unexpected line: " + in.readLine());
			} catch (SocketTimeoutException expected) {
			}
			try {
				fail("unexpected datagram: " + new String(datagram()));
			} catch (SocketTimeoutException expected) {
			}
			tcp.setSoTimeout(10000);
			udp.setSoTimeout(10000);
		}

		byte[] datagram() throws IOException {
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			udp.receive(p);
			return Arrays.copyOf(p.getData(), p.getLength());
		}
	}

	static String link(int a, int b, int cost) {
		return "<Link><node>" + a + "</node><node>" + b + "</node><cost>" + cost + "</cost></Link>";
	}

	static String message(int src, int dst, String data) {
		return "<Message><src>" + src + "</src><dst>" + dst + "</dst><data>" + data + "</data></Message>";
	}

	@Before
	public void capture() {
		PrintStream both = new PrintStream(output, true);
		System.setOut(both);
		System.setErr(both);
		new File("log").mkdirs();
	}

	@After
	public void release() throws Exception {
		if (manager != null)
			manager.status.die = true;
		for (TestNode n : nodes)
			n.tcp.close();
		// The manager's threads print as they end: they must be gone before the next test captures.
		while (threads.activeCount() > 0)
			Thread.sleep(20);
		System.setOut(stdout);
		System.setErr(stderr);
	}

	/** Starts the manager on a free port as the command line would, reading the given sections. */
	private void start(String sections) throws Exception {
		File xml = tmp.newFile();
		Files.writeString(xml.toPath(), "<?xml version=\"1.0\"?><Simulation>" + sections + "</Simulation>");
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		manager = new MP2manager();
		run = new Thread(threads, () -> manager.doMain(new String[] { "-p", "" + port, "-t", xml.getPath() }));
		run.start();
	}

	/** Connects and registers count nodes through the whole handshake. */
	private List<TestNode> register(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			new TestNode().helo();
			assertEquals("OK", nodes.get(i).ask(nodes.get(i).host()));
		}
		for (TestNode n : nodes)
			n.neighbours();
		return nodes;
	}

	/** Every node gets END and says BYE, then the run must end. */
	private void finish() throws Exception {
		for (TestNode n : nodes) {
			assertEquals("END", n.in.readLine());
			n.out.println("BYE");
		}
		run.join();
	}

	@Test
	public void wrongUsagePrintsUsageAndDoesNotStart() {
		String[][] wrong = { { "-p", "5000" }, { "-t", "topology.xml" }, { "-p", "65536", "-t", "topology.xml" } };
		for (String[] args : wrong) {
			output.reset();
			new MP2manager().doMain(args);
			assertTrue(output.toString(), output.toString().startsWith("Wrong usage"));
			assertTrue(output.toString().contains("-p <port> -t <name>"));
			assertTrue(output.toString().contains("TCP port for the manager server"));
		}
	}

	@Test
	public void readsTopologyAndEventsInFileOrderDroppingIncompleteEntries() throws Exception {
		start("<Topology>" + link(3, 1, 4) + "<Link><node>1</node><cost>2</cost></Link>" + link(1, 2, 1)
				+ "</Topology><Events>" + message(3, 2, "a") + "<Link><node>1</node><node>2</node></Link>"
				+ message(3, -1, "b") + link(2, 9, 6) + "</Events>");
		new TestNode();
		assertEquals(Arrays.asList(3, 1, 2), manager.status.getNodes());
		assertEquals(2, manager.links.size());
		assertEquals(2, manager.links.get(1).node2);
		assertEquals(2, manager.linkEvents.size());
		assertEquals("a", manager.linkEvents.get(0).data);
		assertEquals(6, manager.linkEvents.get(1).newcost);
		String printed = output.toString();
		for (String expected : new String[] { "Link entry is incomplete", "Cost change event entry is incomplete",
				"Message event entry is incomplete", "Unknown node ID",
				"Number of nodes in this simulation: 3", "Addresses:  3 1 2" })
			assertTrue(expected + " in " + printed, printed.contains(expected));
	}

	@Test
	public void reportsMissingSectionsAndRunsNothing() throws Exception {
		start("<Other/>");
		run.join();
		assertTrue(output.toString().contains("Topology section missing in the XML file"));
		assertTrue(output.toString().contains("Event section missing in the XML file"));
		assertTrue(output.toString().contains("Simulation terminated"));
	}

	@Test
	public void registersNodesInConnectionOrder() throws Exception {
		start("<Topology>" + link(7, 4, 5) + "</Topology><Events></Events>");
		TestNode first = new TestNode(), second = new TestNode();
		assertEquals("ERR UNKNOWN", first.ask(first.host()));
		first.helo();
		second.helo();
		assertEquals(7, first.id);
		assertEquals(4, second.id);
		assertEquals("OK", first.ask(first.host()));
		assertEquals("ERR", second.ask(first.host()));
		assertEquals("OK", second.ask(second.host()));
		// A connection beyond the node count is closed at once.
		TestNode extra = new TestNode();
		nodes.remove(extra);
		assertNull(extra.in.readLine());
		first.neighbours();
		second.neighbours();
		assertEquals(Arrays.asList("NEIGH 4 127.0.0.1 " + second.udp.getLocalPort() + " 5"), first.neighbours);
		assertEquals(Arrays.asList("NEIGH 7 127.0.0.1 " + first.udp.getLocalPort() + " 5"), second.neighbours);
		finish();
	}

	@Test
	public void linkCostChangeWaitsForBothEnds() throws Exception {
		start("<Topology>" + link(1, 2, 1) + link(2, 3, 1) + "</Topology><Events>" + link(1, 2, 9) + link(2, 3, 5)
				+ "</Events>");
		List<TestNode> n = register(3);
		assertEquals("LINKCOST 1 2 9", n.get(0).in.readLine());
		assertEquals("LINKCOST 1 2 9", n.get(1).in.readLine());
		assertEquals("ERR COST", n.get(0).ask("COST 8 OK"));
		n.get(0).out.println("COST 9 OK");
		n.get(2).quiet();
		n.get(1).out.println("COST 9 OK");
		assertEquals("LINKCOST 2 3 5", n.get(1).in.readLine());
		assertEquals("LINKCOST 2 3 5", n.get(2).in.readLine());
		n.get(1).out.println("COST 5 OK");
		n.get(2).out.println("COST 5 OK");
		finish();
	}

	@Test
	public void messageIsInjectedAndFollowedToItsDestination() throws Exception {
		start("<Topology>" + link(1, 2, 1) + link(2, 300, 1) + "</Topology><Events>" + message(1, 300, "hi there")
				+ message(1, 2, "lost") + "</Events>");
		List<TestNode> n = register(3);
		byte[] expected = ("\u0001\u0001\u002chi there").getBytes();
		assertArrayEquals(expected, n.get(0).datagram());
		assertEquals("LOG ERR", n.get(1).ask("LOG FWD 300 hi there"));
		assertEquals("LOG OK", n.get(0).ask("LOG FWD 2 hi there"));
		assertEquals("ERR RECEIVED", n.get(2).ask("RECEIVED hi there"));
		assertEquals("LOG OK", n.get(1).ask("LOG FWD 300 hi there"));
		// The next message waits until this one arrives.
		n.get(0).quiet();
		assertEquals("ERR RECEIVED", n.get(2).ask("RECEIVED hi"));
		assertEquals("OK", n.get(2).ask("RECEIVED hi there"));
		assertArrayEquals("\u0001\u0000\u0002lost".getBytes(), n.get(0).datagram());
		assertEquals("ERR DROP", n.get(0).ask("DROP other"));
		assertEquals("OK", n.get(0).ask("DROP lost"));
		finish();
	}

	@Test
	public void loggingWritesOnlyWhileOn() throws Exception {
		String token = "t" + System.nanoTime();
		start("<Topology>" + link(1, 2, 1) + "</Topology><Events>" + message(1, 2, token) + "</Events>");
		TestNode n1 = register(2).get(0);
		assertEquals("LOG ON", n1.ask("LOG ON"));
		n1.datagram();
		assertEquals("LOG OK", n1.ask("LOG FWD 2 " + token));
		assertEquals("LOG OK", n1.ask("LOG note " + token));
		assertEquals("LOG OFF", n1.ask("LOG OFF"));
		n1.out.println("LOG hidden " + token);
		assertEquals("ERR UNKNOWN", n1.ask("FOO"));
		assertEquals("OK", nodes.get(1).ask("RECEIVED " + token));
		finish();
		List<String> logged = null;
		for (File f : new File("log").listFiles())
			if (new String(Files.readAllBytes(f.toPath())).contains(token))
				logged = Files.readAllLines(f.toPath());
		assertEquals(Arrays.asList("[1]: FWD 2 " + token, "[1]: note " + token), logged);
	}

	@Test
	public void endGoesToNodesStillConnected() throws Exception {
		start("<Topology>" + link(1, 2, 1) + link(2, 3, 1) + "</Topology><Events>" + link(1, 2, 4) + "</Events>");
		List<TestNode> n = register(3);
		TestNode leaving = n.get(2);
		assertEquals("ERR UNKNOWN", leaving.ask("HELLO"));
		leaving.out.println("BYE");
		assertNull(leaving.in.readLine());
		nodes.remove(leaving);
		assertEquals(Arrays.asList(1, 2), new ArrayList<Integer>(manager.status.clients.keySet()));
		for (TestNode t : nodes) {
			assertEquals("LINKCOST 1 2 4", t.in.readLine());
			t.out.println("COST 4 OK");
		}
		finish();
		assertTrue(output.toString().contains("Simulation terminated, all clients closed their connection. Bye."));
	}
}
