/*
 * Describes one scripted simulation event, and type decides which fields matter: a message uses
 * src, dst, data and curnode, the node currently holding it, while a cost change uses node1,
 * node2, newcost and one ack flag per end. Unset IDs and costs start at -1 and -2.
 */
package edu.illinois.cs438;

class LinkEvent {

	public final static int MESSAGE = 1;
	public final static int LINK = 2;
	public final static int NONE = 0;

	public final static int INVALID_NODE = -1;
	public final static int INVALID_COST = -2;

	public int type = NONE;
	public int node1 = INVALID_NODE;
	public int node2 = INVALID_NODE;
	public int newcost = INVALID_COST;
	public boolean node1ack = false;
	public boolean node2ack = false;

	public int src = INVALID_NODE;
	public int dst = INVALID_NODE;
	public String data = "";
	public int curnode = INVALID_NODE;
	public boolean srcack = false;
	public boolean dstack = false;

	@Override
	public String toString() {
		String result = "ev: ";
		switch (this.type) {
		case LinkEvent.MESSAGE:
			result += "MESSAGE " + this.src + "-->" + this.dst;
			break;
		case LinkEvent.LINK:
			// No space follows LINK, so node1 2, node2 5 and cost 4 print as "ev: LINK2 -- 5 C:
			// 4".
			result += "LINK" + this.node1 + " -- " + this.node2 + " C: "
					+ this.newcost;
			break;
		default:
			result += "UNKNOWN";
			break;
		}
		return result;
	}

}
