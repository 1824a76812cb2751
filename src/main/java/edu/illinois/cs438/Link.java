/*
 * Pairs two node IDs with a cost; -1 and -2 mark unset fields.
 */
package edu.illinois.cs438;

class Link {
	public final static int INVALID_NODE = -1;
	public final static int INVALID_COST = -2;
	int node1 = INVALID_NODE;
	int node2 = INVALID_NODE;
	int cost = INVALID_COST;
}
