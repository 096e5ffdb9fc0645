/*
 * Starts three local SPARQL endpoints on free ports, each loaded from its own Turtle file, and
 * drives accessors built over several of them at once through the factory's list form. The walk
 * helper checks that paging across endpoints yields every row once with a correct has-next flag,
 * and it is run through both subject search and condition search. Other tests cover an arbitrary
 * query gathered from all endpoints, triple lookup for a subject no endpoint owns, the merged
 * property list, the refusal of raw executeQuery, and the listener forms of each call.
 */
package jp.ac.calneria.sanken.sparql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.endpoint.SparqlEndpointStandIn;

/**
 * Several endpoint stand-ins with different data searched as one: A has a1 to a4, B b1 to b3,
 * and the places of the stand-in's own data file match none of their words.
 */
public class CrossSparqlAccessorTest {

    /**
     * Written in angle brackets so it can go straight into query text and condition predicates.
     */
    static final String LABEL = "<http://www.w3.org/2000/01/rdf-schema#label>";

    /**
     * Shared by all tests in the class and stopped after the last one.
     */
    static HttpServer a;
    static HttpServer b;
    static HttpServer places;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        a = SparqlEndpointStandIn.start(0, "cross-a.ttl", null, null);
        b = SparqlEndpointStandIn.start(0, "cross-b.ttl", null, null);
        places = SparqlEndpointStandIn.start(0, "standin-data.ttl", null, null);
    }

    @AfterClass
    public static void stop() {
        a.stop(0);
        b.stop(0);
        places.stop(0);
    }

    /**
     * Builds one accessor over the given servers in the given order, which matters because the
     * paging checks expect A's rows before B's; every query the accessor runs is appended to told.
     */
    static ThreadedSparqlAccessor cross(final List<String> told, HttpServer... servers) {
        List<EndpointSettings> list = new ArrayList<EndpointSettings>();
        for (HttpServer server : servers) {
            EndpointSettings es = new EndpointSettings("http://localhost:" + server.getAddress().getPort() + "/sparql");
            // The namespace follows the server's identity: A and B get their own, any other server
            // the namespace of the places data file.
            es.setNamespaces(server == a ? "http://a.example/res" : server == b ? "http://b.example/res" : SparqlAccessorTest.NS);
            list.add(es);
        }
        return SparqlAccessorFactory.createSparqlAccessor(list, new SparqlQueryListener() {
            public void sparqlExecuted(String sparql) {
                told.add(sparql);
            }
        });
    }

    static List<String> names(List<Map<String, RDFNode>> rows) {
        List<String> ret = new ArrayList<String>();
        for (Map<String, RDFNode> row : rows) {
            ret.add(row.get("s").asResource().getURI().replaceAll(".*/", ""));
        }
        return ret;
    }

    /**
     * Lets walk run the same paging checks against different search methods.
     */
    interface Pager {
        SparqlResultSet page(SparqlAccessor sa, Integer limit, Integer offset) throws Exception;
    }

    /** Pages of 3 and of 5 rows give A's rows and then B's, each once. */
    private static void walk(Pager pager) throws Exception {
        SparqlAccessor sa = cross(new ArrayList<String>(), a, b);
        List<String> seen = new ArrayList<String>();
        List<Boolean> hasNext = new ArrayList<Boolean>();
        // Offsets 0, 3 and 6 with pages of 3 over 7 rows (4 from A, 3 from B) give sizes 3, 3 and
        // 1.
        for (int offset = 0; offset < 9; offset += 3) {
            SparqlResultSet page = pager.page(sa, 3, offset);
            assertEquals(offset < 6 ? 3 : 1, page.getDefaultResult().size());
            seen.addAll(names(page.getDefaultResult()));
            hasNext.add(page.isHasNext());
        }
        // Only the last page, holding the single remaining row, reports no further rows.
        assertEquals(Arrays.asList(true, true, false), hasNext);
        // The first four rows must all come from A and the next three from B; sorting lets each
        // endpoint return its own rows in any order.
        List<String> fromA = new ArrayList<String>(seen.subList(0, 4));
        List<String> fromB = new ArrayList<String>(seen.subList(4, 7));
        Collections.sort(fromA);
        Collections.sort(fromB);
        assertEquals(Arrays.asList("a1", "a2", "a3", "a4"), fromA);
        assertEquals(Arrays.asList("b1", "b2", "b3"), fromB);

        // A new accessor repeats the paging with pages of 5: offset 5 skips A's 4 rows and B's
        // first, leaving 2 of B's.
        SparqlAccessor fresh = cross(new ArrayList<String>(), a, b);
        SparqlResultSet first = pager.page(fresh, 5, 0);
        SparqlResultSet second = pager.page(fresh, 5, 5);
        assertEquals(5, first.getDefaultResult().size());
        assertTrue(first.isHasNext());
        assertEquals(2, second.getDefaultResult().size());
        assertFalse(second.isHasNext());

        // an endpoint with no match first, and no offset: each endpoint up to the limit
        assertEquals(4, pager.page(cross(new ArrayList<String>(), places, a), 5, 0).getDefaultResult().size());
        // With a null offset each endpoint gets its own limit: 3 from A, 3 from B and none from
        // places make 6, twice the limit.
        assertEquals(6, pager.page(cross(new ArrayList<String>(), a, b, places), 3, null).getDefaultResult().size());
    }

    @Test(timeout = 60000)
    public void findSubjectPagesAcrossEndpoints() throws Exception {
        walk(new Pager() {
            public SparqlResultSet page(SparqlAccessor sa, Integer limit, Integer offset) throws Exception {
                // Partial search for item with target type 0 and no predicate list.
                return sa.findSubject("item", false, limit, offset, 0, null);
            }
        });
    }

    @Test(timeout = 60000)
    public void findByConditionsPagesAcrossEndpoints() throws Exception {
        // A single condition: the label partly matches item.
        final List<FindCondition> item = Arrays.asList(new FindCondition(LABEL, "item", "part"));
        final List<TargetPredicate> none = new ArrayList<TargetPredicate>();
        walk(new Pager() {
            public SparqlResultSet page(SparqlAccessor sa, Integer limit, Integer offset) throws Exception {
                return sa.find(item, none, null, limit, offset);
            }
        });
        SparqlAccessor sa = cross(new ArrayList<String>(), a, b);
        // The query text a cross accessor builds must equal the one a single-endpoint accessor
        // builds for the same conditions and paging.
        assertEquals(SparqlAccessorFactory.createSparqlAccessor(new EndpointSettings("http://localhost/sparql")).getQuery(item, none, null, 3, 6),
                sa.getQuery(item, none, null, 3, 6));
        // a subject IRI with regex metacharacters matches itself alone, b1 shares its color
        List<FindCondition> b4 = Arrays.asList(new FindCondition("subject", "b(4)", "full"));
        assertEquals(Arrays.asList("b(4)"), names(sa.find(b4, none, null, null, null).getDefaultResult()));
        EndpointSettings es = new EndpointSettings("http://localhost:" + b.getAddress().getPort() + "/sparql");
        es.setNamespaces("http://b.example/res");
        // The same search through a Jena-based accessor on B alone must give the same single row.
        assertEquals(Arrays.asList("b(4)"), names(new JenaSparqlAccessor(es).find(b4, none, null, null, null).getDefaultResult()));
    }

    @Test
    public void findQueryGathersEveryEndpoint() throws Exception {
        SparqlAccessor sa = cross(new ArrayList<String>(), a, b);
        // Without a limit the rows of both endpoints are joined: 4 from A and 3 from B make 7.
        SparqlResultSet all = sa.find("select ?s {?s " + LABEL + " ?o}", null);
        assertEquals(7, all.getDefaultResult().size());
        assertFalse(all.isHasNext());
        // The query's own LIMIT 3 runs on each endpoint and the limit argument is 2; the expected
        // 4 rows are 2 per endpoint, with more rows reported.
        SparqlResultSet trimmed = sa.find("select ?s {?s " + LABEL + " ?o} LIMIT 3", 2);
        assertEquals(4, trimmed.getDefaultResult().size());
        assertTrue(trimmed.isHasNext());
    }

    @Test
    public void triplesPropertiesAndRefusal() throws Exception {
        List<String> told = new ArrayList<String>();
        ThreadedSparqlAccessor sa = cross(told, a, b);
        // told holding a single query shows that only B, whose namespace covers the subject, was
        // asked.
        List<Map<String, RDFNode>> triples = sa.findTripleFromSubject("http://b.example/res/b1");
        assertEquals(2, triples.size());
        assertEquals(1, told.size());
        // A subject under neither namespace gets null from the plain form and false from the
        // listener form.
        assertNull(sa.findTripleFromSubject("http://c.example/res/c1"));
        assertFalse(sa.findTripleFromSubject("http://c.example/res/c1", new ResultCatcher()));

        Map<String, RDFNode> props = sa.findPropertyList().get(0);
        assertTrue(props.containsKey("http://a.example/prop/size"));
        assertTrue(props.containsKey("http://b.example/prop/color"));
        // The properties of both endpoints merge into one row of three distinct keys.
        assertEquals(3, props.size());

        // Raw queries are refused on a cross accessor, in both the plain and the listener form.
        try {
            sa.executeQuery("select * {?s ?p ?o}");
            throw new AssertionError("executeQuery ran");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            sa.executeQuery("select * {?s ?p ?o}", new ResultCatcher());
            throw new AssertionError("executeQuery ran");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void asynchronousFormsReachTheListener() throws Exception {
        ThreadedSparqlAccessor sa = cross(new ArrayList<String>(), a, b);
        ResultCatcher find = new ResultCatcher();
        // The listener form returns true and delivers the rows later; await blocks until they
        // arrive.
        assertTrue(sa.findSubject("item", false, 5, 0, 0, null, find));
        assertEquals(5, find.await().result.getDefaultResult().size());
        ResultCatcher triples = new ResultCatcher();
        assertTrue(sa.findTripleFromSubject("http://a.example/res/a1", triples));
        assertEquals(2, triples.await().result.getDefaultResult().size());
        ResultCatcher props = new ResultCatcher();
        assertTrue(sa.findPropertyList(props));
        assertEquals(3, props.await().result.getDefaultResult().get(0).size());
    }
}
