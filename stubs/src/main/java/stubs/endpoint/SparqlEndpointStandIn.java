package stubs.endpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.algebra.TableFactory;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.serializer.SerializationContext;
import com.hp.hpl.jena.sparql.sse.writers.WriterTable;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.jena.atlas.io.IndentedWriter;
import org.apache.jena.riot.RDFDataMgr;

/**
 * Stand-in for the SPARQL services that can't be had here (the EPCU and Wikipedia ontology
 * endpoints): a small HTTP endpoint on any path that evaluates each SELECT query with Jena ARQ
 * over the triples of one Turtle file.
 * <p>
 * The query comes from the parameter query or q, by GET or in a POST form body. The answer is in
 * the format named by output, type or format (json, xml, tsv or sse), else by the Accept header,
 * else JSON. Started with a user and a password, it asks for them by HTTP Basic authentication.
 */
public class SparqlEndpointStandIn implements HttpHandler {

	private final Model model;

	private SparqlEndpointStandIn(Model model) {
		this.model = model;
	}

	/**
	 * Starts an endpoint; port 0 takes a free port, which getAddress().getPort() tells.
	 *
	 * @param data a Turtle file's path, or its name on the class path
	 * @param user null for an endpoint that asks for no password
	 */
	public static HttpServer start(int port, String data, final String user, final String pass) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		SparqlEndpointStandIn handler = new SparqlEndpointStandIn(RDFDataMgr.loadModel(data));
		if (user == null) {
			server.createContext("/", handler);
		} else {
			server.createContext("/", handler).setAuthenticator(new BasicAuthenticator("sparql") {
				@Override
				public boolean checkCredentials(String u, String p) {
					return user.equals(u) && pass.equals(p);
				}
			});
		}
		server.start();
		return server;
	}

	/**
	 * Usage: PORT TURTLE_FILE [USER PASS]
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 3 ? args[2] : null,
				args.length > 3 ? args[3] : null);
		System.out.println("SPARQL endpoint stand-in at http://localhost:" + server.getAddress().getPort() + "/sparql");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		readForm(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			readForm(readAll(exchange.getRequestBody()), params);
		}
		String query = params.containsKey("query") ? params.get("query") : params.get("q");
		String format = firstOf(params.get("output"), params.get("type"), params.get("format"),
				exchange.getRequestHeaders().getFirst("Accept"), "json").toLowerCase();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int status = 200;
		String contentType;
		try {
			if (query == null) {
				throw new QueryException("no query");
			}
			QueryExecution qe = QueryExecutionFactory.create(query, model);
			try {
				ResultSet results = qe.execSelect();
				if (format.contains("json")) {
					contentType = "application/sparql-results+json";
					ResultSetFormatter.outputAsJSON(body, results);
				} else if (format.contains("xml")) {
					contentType = "application/sparql-results+xml";
					ResultSetFormatter.outputAsXML(body, results);
				} else if (format.contains("tsv") || format.contains("tab-separated")) {
					contentType = "text/tab-separated-values";
					ResultSetFormatter.outputAsTSV(body, results);
				} else if (format.contains("sse")) {
					contentType = "text/x-sse";
					// ResultSetFormatter.outputAsSSE isn't implemented in this Jena version.
					Table table = TableFactory.create(Var.varList(results.getResultVars()));
					while (results.hasNext()) {
						table.addBinding(results.nextBinding());
					}
					IndentedWriter out = new IndentedWriter(body);
					WriterTable.output(out, table, new SerializationContext());
					out.flush();
				} else {
					contentType = "application/sparql-results+json";
					ResultSetFormatter.outputAsJSON(body, results);
				}
			} finally {
				qe.close();
			}
		} catch (QueryException e) {
			status = 400;
			contentType = "text/plain";
			body.reset();
			body.write(String.valueOf(e.getMessage()).getBytes("UTF-8"));
		}
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.size());
		OutputStream os = exchange.getResponseBody();
		body.writeTo(os);
		os.close();
	}

	private static String firstOf(String... values) {
		for (String value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private static void readForm(String form, Map<String, String> params) throws IOException {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			if (!key.isEmpty() && !params.containsKey(key)) {
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static String readAll(InputStream is) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = is.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}
}
