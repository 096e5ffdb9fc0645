package com.franz.agraph.jena;

import com.franz.agraph.repository.AGRepositoryConnection;

/**
 * Stand-in for the AllegroGraph Java client's graph maker: gives the graph of a connection.
 */
public class AGGraphMaker {

	private final AGRepositoryConnection conn;

	public AGGraphMaker(AGRepositoryConnection conn) {
		this.conn = conn;
	}

	public AGGraph getGraph() {
		return new AGGraph(conn);
	}
}
