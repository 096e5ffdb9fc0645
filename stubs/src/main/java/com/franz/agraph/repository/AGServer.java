package com.franz.agraph.repository;

/**
 * Stand-in for the AllegroGraph Java client's server object: no server is contacted. It only
 * leads to the catalogs whose repositories live in this process.
 */
public class AGServer {

	private final String url;

	public AGServer(String url, String user, String pass) {
		this.url = url;
	}

	public AGCatalog getCatalog(String name) {
		return new AGCatalog(url + name);
	}

	/** No server connection is held, so there is nothing to release. */
	public void close() {
	}
}
