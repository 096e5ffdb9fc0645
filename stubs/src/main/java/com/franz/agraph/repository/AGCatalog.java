package com.franz.agraph.repository;

import java.util.HashMap;
import java.util.Map;

import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.memory.MemoryStore;

/**
 * Stand-in for the AllegroGraph Java client's catalog. Each server URL, catalog and repository
 * name has one in-memory store for the life of the process, so every opening sees the same
 * triples.
 */
public class AGCatalog {

	private static final Map<String, SailRepository> stores = new HashMap<String, SailRepository>();

	private final String name;

	AGCatalog(String name) {
		this.name = name;
	}

	public AGRepository openRepository(String repository) throws RepositoryException {
		String key = name + "\n" + repository;
		synchronized (stores) {
			SailRepository store = stores.get(key);
			if (store == null) {
				store = new SailRepository(new MemoryStore());
				store.initialize();
				stores.put(key, store);
			}
			return new AGRepository(store);
		}
	}
}
