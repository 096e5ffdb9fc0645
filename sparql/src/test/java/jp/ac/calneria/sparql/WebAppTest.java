/*
 * Starts one local SPARQL endpoint over standin-data.ttl and the web application from
 * src/main/webapp in Jetty, both on free ports, and then posts forms to the servlets and decodes
 * their JSON answers. Initialize must be posted first: it answers a seed, and later requests pass
 * that seed back under the same session cookie. A fresh cookie jar for each test keeps sessions
 * from leaking between tests.
 */
package jp.ac.calneria.sparql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import net.arnx.jsonic.JSON;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.endpoint.SparqlEndpointStandIn;

/**
 * The servlets as web.xml joins them, in Jetty, against the SPARQL endpoint stand-in.
 */
public class WebAppTest {

    /**
     * These fields are static because the servers start once for the class; base is the Jetty root
     * URL.
     */
    static HttpServer endpoint;
    static Server jetty;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes any free port, and the two nulls start the endpoint without Basic
        // authentication.
        endpoint = SparqlEndpointStandIn.start(0, "standin-data.ttl", null, null);
        jetty = new Server(0);
        // The path is relative, so the test must run from the sparql module directory.
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // Classes are looked up on the test class path before the webapp's own.
        app.setParentLoaderPriority(true);
        jetty.setHandler(app);
        jetty.start();
        base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        endpoint.stop(0);
    }

    @Before
    public void newCookies() {
        // HttpURLConnection keeps the session cookie through the default CookieHandler, so the
        // seed saved by Initialize is found on later posts.
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * params alternate name and value; an odd count throws ArrayIndexOutOfBoundsException. Only
     * values are URL-encoded.
     */
    static Map<String, Object> post(String servlet, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // For example, ("seed", "a b", "q", "x") gives "seed=a+b&q=x".
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + servlet).openConnection();
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        os.write(form.toString().getBytes("UTF-8"));
        os.close();
        // Spaces and case are ignored, so ServletBase's "application/json; charset=UTF-8" matches.
        assertEquals("application/json;charset=utf-8", conn.getContentType().replace(" ", "").toLowerCase());
        InputStream is = conn.getInputStream();
        // The delimiter \A matches only at the start of input, so the whole body is one token; an
        // empty body throws NoSuchElementException.
        String json = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
        is.close();
        return JSON.decode(json);
    }

    static String initialize(String endpointUrl) throws Exception {
        Map<String, Object> ret = post("Initialize", "endpoint", endpointUrl, "namespaces", "http://sanken.example/resource");
        assertEquals(Boolean.TRUE, ret.get("result"));
        return (String) ret.get("seed");
    }

    @Test
    public void initializeTellsWhetherTheEndpointAnswers() throws Exception {
        initialize("http://localhost:" + endpoint.getAddress().getPort() + "/sparql");
        // Binding port 0 and closing it gives a port where nothing listens, so Initialize must
        // answer result false.
        ServerSocket unused = new ServerSocket(0);
        unused.close();
        Map<String, Object> ret = post("Initialize", "endpoint", "http://localhost:" + unused.getLocalPort() + "/sparql",
                "namespaces", "http://sanken.example/resource");
        assertEquals(Boolean.FALSE, ret.get("result"));
    }

    @Test
    public void findByQueryAnswersTheRows() throws Exception {
        // The query is encoded here and again by post, so after the container's decoding the
        // servlet receives the URL-encoded text.
        String query = URLEncoder.encode("select ?s ?o ?none {?s <http://sanken.example/property/rank> ?o"
                + " OPTIONAL {?s <urn:none> ?none}} ORDER BY ?o", "UTF-8");
        // No Initialize has run under this test's cookies yet, so the servlet answers "init
        // error".
        assertEquals("init error", post("FindByQuery", "seed", "x", "query", query).get("error"));
        String seed = initialize("http://localhost:" + endpoint.getAddress().getPort() + "/sparql");
        Map<String, Object> ret = post("FindByQuery", "seed", seed, "query", query);
        assertEquals(Boolean.FALSE, ret.get("hasNext"));
        assertEquals(Boolean.FALSE, ret.get("hasPrev"));
        List<Map<String, String>> rows = (List<Map<String, String>>) ret.get("results");
        // The endpoint data has four subjects with a rank; ?none is never bound, so its value
        // comes back null.
        assertEquals(4, rows.size());
        assertEquals("http://sanken.example/resource/Tokyo", rows.get(0).get("s"));
        assertEquals("1", rows.get(0).get("o"));
        assertNull(rows.get(0).get("none"));
        // After Initialize, a seed that is unknown or missing gives a different error than before
        // it.
        assertEquals("endpoint hasn't set", post("FindByQuery", "seed", "unknown", "query", query).get("error"));
        assertEquals("endpoint hasn't set", post("FindByQuery", "query", query).get("error"));
    }

    @Test
    public void getMenuConditionCountsTheSubjects() throws Exception {
        // The first condition matches labels containing "yo". The second gives rdfs:label as a
        // percent-encoded IRI, asks for the full label "Kyoto", and joins the first with and.
        String param = "[{\"predicate\":\"rdfs:label\",\"word\":\"yo\",\"type\":\"part\"},"
                + "{\"predicate\":\"%3Chttp%3A%2F%2Fwww.w3.org%2F2000%2F01%2Frdf-schema%23label%3E\",\"word\":\"Kyoto\",\"type\":\"full\",\"and_or\":\"and\"}]";
        assertEquals("init error", post("GetMenuCondition", "seed", "x", "param", param).get("error"));
        String seed = initialize("http://localhost:" + endpoint.getAddress().getPort() + "/sparql");
        Map<String, Object> ret = post("GetMenuCondition", "seed", seed, "param", param);
        assertEquals("1", ret.get("count"));
        ret = post("GetMenuCondition", "seed", seed, "param", "[{\"predicate\":\"rdfs:label\",\"word\":\"yo\",\"type\":\"part\"}]");
        assertEquals("2", ret.get("count"));
        // A variable such as ?s as the predicate is refused.
        assertEquals("invalid predicate", post("GetMenuCondition", "seed", seed, "param",
                "[{\"predicate\":\"?s\",\"word\":\"yo\",\"type\":\"part\"}]").get("error"));
    }
}
