package com.franz.agraph.repository;

import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.repository.sail.SailRepositoryConnection;
import org.openrdf.sail.SailException;

/**
 * Stand-in for the AllegroGraph Java client's connection: a Sesame connection to a store in
 * this process.
 */
public class AGRepositoryConnection extends SailRepositoryConnection {

	AGRepositoryConnection(SailRepository store) throws RepositoryException {
		super(store, open(store));
	}

	private static org.openrdf.sail.SailConnection open(SailRepository store) throws RepositoryException {
		try {
			return store.getSail().getConnection();
		} catch (SailException e) {
			throw new RepositoryException(e);
		}
	}
}
