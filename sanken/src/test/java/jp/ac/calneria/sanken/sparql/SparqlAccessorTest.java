/*
 * Runs every accessor kind against a local endpoint loaded from one Turtle file of places under a
 * single namespace. The factory test checks which accessor class each setting produces;
 * executeQuery is driven through every accessor and every custom result format while a listener
 * counts the queries; the find tests compare keyword search and condition search between the
 * factory's accessor and a Jena-based one, covering full and partial match, language-tagged
 * literals, IRIs with spaces, and paging with its has-next flag. The last tests cover HTTP
 * credentials and the asynchronous forms, including failures for a bad query and for an endpoint
 * nothing listens on.
 */
package jp.ac.calneria.sanken.sparql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.endpoint.SparqlEndpointStandIn;

/**
 * The accessors against the SPARQL endpoint stand-in and its data file.
 */
public class SparqlAccessorTest {

    /**
     * Every subject in the data file lies under this namespace followed by a slash, which subjects
     * relies on.
     */
    static final String NS = "http://sanken.example/resource";
    static final String LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    static final String COUNTRY = "http://sanken.example/property/country";
    /**
     * Kept in angle brackets for use in conditions, and stripped when compared with property-list
     * keys.
     */
    static final String RANK = "<http://sanken.example/property/rank>";
    /**
     * Matches every triple; the data file yields 16 rows for it.
     */
    static final String ALL = "select ?s ?p ?o {?s ?p ?o}";

    static HttpServer server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Shared by all tests; port 0 picks a free port and the two nulls start it without a user
        // and password.
        server = SparqlEndpointStandIn.start(0, "standin-data.ttl", null, null);
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Sets the namespace explicitly, since the one derived from a URL like base/sparql starts from
     * the bare host.
     */
    static EndpointSettings settings(String endpoint) {
        EndpointSettings es = new EndpointSettings(endpoint);
        es.setNamespaces(NS);
        return es;
    }

    /** The local names of the subjects in column s. */
    static Set<String> subjects(List<Map<String, RDFNode>> rows) {
        Set<String> ret = new HashSet<String>();
        for (Map<String, RDFNode> row : rows) {
            // Cuts the namespace and the slash after it, e.g. NS + /Kyoto becomes Kyoto.
            ret.add(row.get("s").asResource().getURI().substring(NS.length() + 1));
        }
        return ret;
    }

    static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    @Test
    public void factoryPicksAnAccessorPerSetting() {
        EndpointSettings editable = settings(base + "/SparqlEPCU");
        editable.setEditable(true);
        EndpointSettings custom = settings(base + "/wikipediaontology");
        custom.setUseCustomParam(true);
        SparqlQueryListener listener = new SparqlQueryListener() {
            public void sparqlExecuted(String sparql) {
            }
        };
        Object[][] cases = {
            {editable, VirtuosoAccessor.class},
            {custom, CustomSparqlAccessor.class},
            {settings(base + "/SparqlEPCU/query"), EpcuAccessor.class},
            {settings(base + "/wikipediaontology/query"), WikipediaontologyAccessor.class},
            {settings(base + "/sparql"), VirtuosoAccessor.class},
        };
        for (Object[] c : cases) {
            EndpointSettings es = (EndpointSettings) c[0];
            assertSame(c[1], SparqlAccessorFactory.createSparqlAccessor(es).getClass());
            assertSame(c[1], SparqlAccessorFactory.createSparqlAccessor(es, listener).getClass());
        }
        // A list of two settings yields CrossSparqlAccessor in both forms.
        List<EndpointSettings> list = Arrays.asList(settings(base + "/sparql"), settings(base + "/SparqlEPCU"));
        assertSame(CrossSparqlAccessor.class, SparqlAccessorFactory.createSparqlAccessor(list).getClass());
        assertSame(CrossSparqlAccessor.class, SparqlAccessorFactory.createSparqlAccessor(list, listener).getClass());
    }

    @Test
    public void executeQueryThroughEveryAccessorTellsTheListener() throws Exception {
        final List<String> told = new ArrayList<String>();
        SparqlQueryListener listener = new SparqlQueryListener() {
            public void sparqlExecuted(String sparql) {
                told.add(sparql);
            }
        };
        List<SparqlAccessor> accessors = new ArrayList<SparqlAccessor>();
        accessors.add(SparqlAccessorFactory.createSparqlAccessor(settings(base + "/sparql"), listener));
        accessors.add(SparqlAccessorFactory.createSparqlAccessor(settings(base + "/SparqlEPCU"), listener));
        accessors.add(SparqlAccessorFactory.createSparqlAccessor(settings(base + "/wikipediaontology/"), listener));
        // The loop index is both the result type code and the format named in the option, and the
        // query key alternates between query and q.
        String[] options = {"type=xml", "type=json&LIMIT=100", "type=sse", "type=tsv"};
        for (int type = 0; type < options.length; type++) {
            EndpointSettings custom = settings(base + "/custom");
            custom.setUseCustomParam(true);
            custom.setQueryKey(type % 2 == 0 ? "query" : "q");
            custom.setOption(options[type]);
            custom.setResultType(type);
            accessors.add(SparqlAccessorFactory.createSparqlAccessor(custom, listener));
        }
        // Eight accessors in all: three from the factory by path, four custom formats and one
        // Jena-based.
        accessors.add(new JenaSparqlAccessor(settings(base + "/sparql"), listener));
        for (SparqlAccessor sa : accessors) {
            List<Map<String, RDFNode>> rows = sa.executeQuery(ALL);
            assertEquals(sa.getClass().getName(), 16, rows.size());
            // an answer longer than the reader's buffer is read whole
            assertEquals(sa.getClass().getName(), 256, sa.executeQuery("select * {?s ?p ?o . ?a ?b ?c}").size());
            // An OPTIONAL variable left unbound must be absent from the row map.
            Map<String, RDFNode> osaka = sa.executeQuery(
                    "select ?o ?none {<" + NS + "/Osaka> <" + COUNTRY + "> ?o OPTIONAL {?o <urn:none> ?none}}").get(0);
            assertEquals(NS + "/Japan", osaka.get("o").asResource().getURI());
            assertNull(osaka.get("none"));
        }
        // Each accessor ran three queries, 8 × 3 = 24, and the query that matches all triples is
        // one of each accessor's three.
        assertEquals(24, told.size());
        assertEquals(8, Collections.frequency(told, ALL));
    }

    @Test
    public void editableSettingsSendUserAndPasswordToThatEndpointAlone() throws Exception {
        // The guarded endpoint is started fresh for each password; the wrong one must end in
        // IOException before the size check, the right one in 16 rows.
        for (String pass : new String[]{"wrong", "secret"}) {
            HttpServer guarded = SparqlEndpointStandIn.start(0, "standin-data.ttl", "editor", "secret");
            try {
                EndpointSettings es = settings("http://localhost:" + guarded.getAddress().getPort() + "/sparql");
                es.setEditable(true);
                es.setUser("editor");
                es.setPass(pass);
                assertEquals(16, SparqlAccessorFactory.createSparqlAccessor(es).executeQuery(ALL).size());
                // Reached only with the right password; if the wrong one got through, this
                // assertion would fail the test.
                assertEquals("secret", pass);
            } catch (IOException refused) {
                assertEquals("wrong", pass);
            } finally {
                guarded.stop(0);
            }
        }
        // A new server on another port answers a plain connection with 401: the credentials given
        // for the earlier endpoint are not offered to it.
        HttpServer other = SparqlEndpointStandIn.start(0, "standin-data.ttl", "editor", "secret");
        try {
            URL url = new URL("http://localhost:" + other.getAddress().getPort() + "/sparql?query=" + URLEncoder.encode(ALL, "UTF-8"));
            assertEquals(401, ((HttpURLConnection) url.openConnection()).getResponseCode());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void findSubjectByKeyword() throws Exception {
        // The factory's accessor and the Jena-based one must give the same subjects for each
        // search.
        for (SparqlAccessor sa : new SparqlAccessor[]{
                SparqlAccessorFactory.createSparqlAccessor(settings(base + "/sparql")),
                new JenaSparqlAccessor(settings(base + "/sparql"))}) {
            String[] both = {LABEL, COUNTRY};
            String[] country = {COUNTRY};
            // partial match
            assertEquals(set("Tokyo", "Kyoto"), subjects(sa.findSubject("yo", false, null, null, 0, null).getDefaultResult()));
            assertEquals(set("Tokyo", "Kyoto"), subjects(sa.findSubject("yo", false, null, null, 1, null).getDefaultResult()));
            // With target 2 the partial word Japan reaches all four subjects; with target 3 and
            // only the country predicate, Japan itself drops out.
            assertEquals(set("Tokyo", "Osaka", "Kyoto", "Japan"),
                    subjects(sa.findSubject("Japan", false, null, null, 2, null).getDefaultResult()));
            assertEquals(set("Tokyo", "Osaka", "Kyoto", "Japan"),
                    subjects(sa.findSubject("Japan", false, null, null, 3, both).getDefaultResult()));
            assertEquals(set("Tokyo", "Osaka", "Kyoto"),
                    subjects(sa.findSubject("Japan", false, null, null, 3, country).getDefaultResult()));
            // full match: plain, @en and @ja literals, an IRI under the namespace
            assertEquals(set("Tokyo"), subjects(sa.findSubject("Tokyo", true, null, null, 0, null).getDefaultResult()));
            // A Japanese literal matches in full when only the label predicate is searched.
            assertEquals(set("Osaka"), subjects(sa.findSubject("大阪", true, null, null, 3, new String[]{LABEL}).getDefaultResult()));
            assertEquals(set("Tokyo", "Osaka", "Kyoto", "Japan"),
                    subjects(sa.findSubject("Japan", true, null, null, 2, null).getDefaultResult()));
            // A full IRI under the namespace finds the three subjects whose country is Japan, but
            // not Japan itself.
            assertEquals(set("Tokyo", "Osaka", "Kyoto"),
                    subjects(sa.findSubject(NS + "/Japan", true, null, null, 2, null).getDefaultResult()));
            assertEquals(set("Kyoto"), subjects(sa.findSubject("Kyoto", true, null, null, 0, both).getDefaultResult()));
            // The same word in full through country alone finds nothing, while the partial form
            // above found three subjects.
            assertEquals(set(), subjects(sa.findSubject("Japan", true, null, null, 3, country).getDefaultResult()));
            // type 1 full match: ns/word, also with a space in the word
            assertEquals(set("Kyoto"), subjects(sa.findSubject("Kyoto", true, 1, 1, 1, null).getDefaultResult()));
            // The space is written as %20 in the IRI, so New York finds the subject stored as
            // New%20York.
            assertEquals(set("New%20York"), subjects(sa.findSubject("New York", true, null, null, 1, null).getDefaultResult()));
            // in literals a space stays a space
            assertEquals(set("New%20York"), subjects(sa.findSubject("New York", true, null, null, 0, null).getDefaultResult()));
            assertEquals(set("New%20York"), subjects(sa.findSubject("w Y", false, null, null, 2, null).getDefaultResult()));
            // paging: limit asks for one row more, offset moves on
            SparqlResultSet page1 = sa.findSubject("Japan", false, 3, 0, 2, null);
            SparqlResultSet page2 = sa.findSubject("Japan", false, 3, 3, 2, null);
            // Four subjects in pages of 3: the first page is full with more rows left, the second
            // holds the last one.
            assertEquals(3, page1.getDefaultResult().size());
            assertTrue(page1.isHasNext());
            assertEquals(1, page2.getDefaultResult().size());
            assertFalse(page2.isHasNext());
            Set<String> all = subjects(page1.getDefaultResult());
            all.addAll(subjects(page2.getDefaultResult()));
            assertEquals(set("Tokyo", "Osaka", "Kyoto", "Japan"), all);
        }
    }

    static FindCondition cond(String predicate, String word, String type, String andOr) {
        return new FindCondition(predicate, word, type, andOr);
    }

    @Test
    public void findByConditions() throws Exception {
        List<TargetPredicate> none = new ArrayList<TargetPredicate>();
        String japan = "<" + NS + "/Japan>";
        String country = "<" + COUNTRY + ">";
        // Each case pairs the expected subjects with conditions; the first condition has a null
        // joiner and later ones join with or or and, and an empty word in full match on rank
        // selects every subject that has a rank.
        Object[][] cases = {
            {set("Tokyo", "Kyoto"), Arrays.asList(cond("rdfs:label", "Tokyo", "full", null), cond("rdfs:label", "Kyoto", "full", "or"))},
            {set("Kyoto"), Arrays.asList(cond(country, japan, "full", null), cond("rdfs:label", "京都", "full", "and"))},
            {set("Tokyo", "Kyoto"), Arrays.asList(cond("rdfs:label", "yo", "part", null))},
            {set("Tokyo", "Osaka", "Kyoto"), Arrays.asList(cond(country, japan, "part", null))},
            {set("Osaka"), Arrays.asList(cond("subject", "Osaka", "full", null))},
            {set("New%20York"), Arrays.asList(cond("subject", "New York", "full", null))},
            {set("Japan"), Arrays.asList(cond("subject", "<" + NS + "/Japan>", "full", null))},
            {set("Osaka"), Arrays.asList(cond("subject", "Osa", "part", null))},
            {set("Kyoto"), Arrays.asList(cond(RANK, "3", "full", null))},
            {set("Tokyo", "Osaka", "Kyoto", "New%20York"), Arrays.asList(cond(RANK, "", "full", null))},
        };
        for (SparqlAccessor sa : new SparqlAccessor[]{
                SparqlAccessorFactory.createSparqlAccessor(settings(base + "/sparql")),
                new JenaSparqlAccessor(settings(base + "/sparql"))}) {
            for (Object[] c : cases) {
                @SuppressWarnings("unchecked")
                List<FindCondition> conditions = (List<FindCondition>) c[1];
                // The generated query text serves as the assertion message, so a failing case
                // shows what was sent.
                assertEquals(sa.getQuery(conditions, none, null, null, null), c[0],
                        subjects(sa.find(conditions, none, null, null, null).getDefaultResult()));
            }
            // head, a column through OPTIONAL, and paging
            List<TargetPredicate> rank = Arrays.asList(new TargetPredicate("rank", RANK));
            List<FindCondition> inJapan = Arrays.asList(cond(country, japan, "full", null));
            // With the head string only Tokyo, labelled 東京 in Japanese, is left, and its rank
            // column arrives through OPTIONAL as 1.
            SparqlResultSet page = sa.find(inJapan, rank, "?s rdfs:label \"東京\"@ja .\n", 1, 0);
            assertEquals(1, page.getDefaultResult().size());
            assertEquals(1, page.getDefaultResult().get(0).get("rank").asLiteral().getInt());
            // Three subjects in pages of 2: the first reports more rows, the second does not.
            SparqlResultSet page1 = sa.find(inJapan, rank, null, 2, 0);
            SparqlResultSet page2 = sa.find(inJapan, rank, null, 2, 2);
            assertTrue(page1.isHasNext());
            assertFalse(page2.isHasNext());
            Set<String> all = subjects(page1.getDefaultResult());
            all.addAll(subjects(page2.getDefaultResult()));
            assertEquals(set("Tokyo", "Osaka", "Kyoto"), all);
            // find(query, limit) trims to the limit
            SparqlResultSet trimmed = sa.find("select ?s {?s <" + COUNTRY + "> ?o} LIMIT 3", 2);
            assertEquals(2, trimmed.getDefaultResult().size());
            assertTrue(trimmed.isHasNext());
        }
    }

    @Test
    public void triplesOfASubjectAndPropertyList() throws Exception {
        for (SparqlAccessor sa : new SparqlAccessor[]{
                SparqlAccessorFactory.createSparqlAccessor(settings(base + "/sparql")),
                new JenaSparqlAccessor(settings(base + "/sparql"))}) {
            // Tokyo has four triples and New York two; the space in its IRI is passed unencoded
            // here.
            assertEquals(4, sa.findTripleFromSubject(NS + "/Tokyo").size());
            List<Map<String, RDFNode>> ny = sa.findTripleFromSubject(NS + "/New York");
            assertEquals(2, ny.size());
            List<Map<String, RDFNode>> props = sa.findPropertyList();
            // Properties come back as one row whose keys are the three property IRIs.
            assertEquals(1, props.size());
            assertEquals(set(LABEL, COUNTRY, RANK.substring(1, RANK.length() - 1)), props.get(0).keySet());
        }
    }

    @Test
    public void asynchronousFormsReachTheListener() throws Exception {
        // The factory's form with a null listener still returns a ThreadedSparqlAccessor.
        for (ThreadedSparqlAccessor sa : new ThreadedSparqlAccessor[]{
                SparqlAccessorFactory.createSparqlAccessor(settings(base + "/sparql"), null),
                new JenaSparqlAccessor(settings(base + "/sparql"))}) {
            ResultCatcher query = new ResultCatcher();
            assertTrue(sa.executeQuery(ALL, query));
            assertEquals(16, query.await().result.getDefaultResult().size());
            ResultCatcher find = new ResultCatcher();
            assertTrue(sa.findSubject("Japan", false, 3, 0, 2, null, find));
            assertTrue(find.await().result.isHasNext());
            ResultCatcher triples = new ResultCatcher();
            assertTrue(sa.findTripleFromSubject(NS + "/Tokyo", triples));
            assertEquals(4, triples.await().result.getDefaultResult().size());
            ResultCatcher props = new ResultCatcher();
            assertTrue(sa.findPropertyList(props));
            // The property list's single row holds three keys.
            assertEquals(3, props.await().result.getDefaultResult().get(0).size());
        }
        ResultCatcher failure = new ResultCatcher();
        // A query that fails to parse reaches uncaughtException with the QueryParseException as
        // the cause, and no result is set.
        new JenaSparqlAccessor(settings(base + "/sparql")).executeQuery("select where", failure);
        assertTrue(failure.await().failure.getCause() instanceof QueryParseException);
        assertNull(failure.result);
        // an endpoint that doesn't answer is a failure, not a search with no match
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String dead = "http://localhost:" + closed.getLocalPort() + "/sparql";
        for (ThreadedSparqlAccessor sa : new ThreadedSparqlAccessor[]{
                SparqlAccessorFactory.createSparqlAccessor(settings(dead), null),
                new JenaSparqlAccessor(settings(dead))}) {
            ResultCatcher find = new ResultCatcher();
            // The call still returns true; the failure arrives later through the listener instead
            // of as an empty result.
            assertTrue(sa.findSubject("Japan", false, 3, 0, 2, null, find));
            assertNotNull(find.await().failure);
            assertNull(find.result);
        }
    }
}
