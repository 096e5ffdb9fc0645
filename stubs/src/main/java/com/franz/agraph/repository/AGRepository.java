package com.franz.agraph.repository;

import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;

/**
 * Stand-in for the AllegroGraph Java client's repository: a handle on a store in this process.
 * shutDown releases the handle, not the store, so no triple is lost, as with a server.
 */
public class AGRepository {

	private SailRepository store;

	AGRepository(SailRepository store) {
		this.store = store;
	}

	public AGRepositoryConnection getConnection() throws RepositoryException {
		return new AGRepositoryConnection(store);
	}

	public void shutDown() {
		store = null;
	}
}
