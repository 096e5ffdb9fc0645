/*
 * Builds SPARQL SELECT text from search words, condition lists and property lists, runs it against
 * the configured endpoint through Jena, and returns rows as maps from variable name to node. Every
 * search sends its SPARQL through executeQuery(String), which parses the query, notifies the
 * optional query listener, reads all rows and closes the execution. Paged searches ask the
 * endpoint for limit+1 rows and trim the extra row, which marks that another page exists. Each
 * listener variant starts a QueryThread that calls the matching blocking method and passes the
 * result to the listener; the listener also receives any failure as an uncaught exception. The
 * endpoint settings supply the service URL and the namespace list that turns bare words into IRIs.
 */
package jp.ac.calneria.sanken.sparql;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JenaSparqlAccessor
    implements ThreadedSparqlAccessor {

    /**
     * Read for the service URL in makeQuery and for the namespace list used by findSubject and
     * getPartQuery.
     */
    private EndpointSettings setting;

    /**
     * May be null; when set, executeQuery calls it with each query's text before running it.
     */
    private SparqlQueryListener queryListener;

    /**
     * SPARQL endpoint情報を指定して、オブジェクトを構築します。
     *
     * @param endpoint SPARQL endpoint情報
     * @param queryListener SPARQL送信時の動作
     */
    public JenaSparqlAccessor(EndpointSettings endpoint, SparqlQueryListener queryListener) {
        this.queryListener = queryListener;
        this.setting = endpoint;
    }

    /**
     * SPARQL endpoint情報を指定して、オブジェクトを構築します。
     *
     * @param endpoint SPARQL endpoint情報
     */
    public JenaSparqlAccessor(EndpointSettings endpoint) {
        // With no query listener, executeQuery skips the notification step.
        this(endpoint, null);
    }

    public EndpointSettings getSetting() {
        return this.setting;
    }

    /**
     * Prints the query to standard output, parses it and binds it to the endpoint URL; nothing is
     * sent until execSelect runs in executeQuery.
     */
    protected QueryExecution makeQuery(String queryString) {
        System.out.println("query:[" + queryString + "]");
        // Parsing happens here, so malformed text from any builder in this class fails before any
        // request is sent.
        Query query = QueryFactory.create(queryString);

        return QueryExecutionFactory.sparqlService(this.getSetting().getEndpoint(), query);
    }

    @Override
    public boolean executeQuery(String queryString, SparqlResultListener resultListener) {

        // The anonymous thread runs the blocking executeQuery and wraps any failure in a
        // RuntimeException, which reaches the listener through its uncaught-exception handler.
        Thread thread = new QueryThread(queryString, resultListener) {

            public void run() {
                try {
                    this.getSparqlResultListener().resultReceived(new SparqlResultSet(executeQuery(this.getQueryString())));
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // Set before start, so an exception thrown in run goes to the listener rather than to the
        // default handler.
        thread.setUncaughtExceptionHandler(resultListener);
        thread.start();

        // Always true; it means only that the thread was started, not that the query succeeded.
        return true;
    }

    /**
     * Each row becomes a map from every result variable to its node; an unbound variable gives a
     * null value. An error while executing or reading rows is printed and thrown, as is a null
     * execution.
     */
    @Override
    public List<Map<String, RDFNode>> executeQuery(String queryString)
            throws Exception {

        List<Map<String, RDFNode>> ret = new ArrayList<Map<String, RDFNode>>();

        QueryExecution qe = makeQuery(queryString);

        // Checked before the try block, so the close in the finally block never runs on a null
        // execution.
        if (qe == null) {
            throw new Exception("Can't connect to endpoint");
        }

        try {
            // The listener is told before execSelect, so it still sees the query when the endpoint
            // then rejects it.
            if (this.queryListener != null) {
                this.queryListener.sparqlExecuted(queryString);
            }
            try {
                ResultSet results = qe.execSelect();
                List<String> keys = results.getResultVars();

                while (results.hasNext()) {
                    QuerySolution result = results.next();
                    HashMap<String, RDFNode> map = new HashMap<String, RDFNode>();
                    for (String key : keys) {
                        RDFNode node = result.get(key);
                        map.put(key, node);
                    }
                    ret.add(map);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            // Closes the execution after success and also before every rethrown error.
            qe.close();
        }

        return ret;
    }

    @Override
    public SparqlResultSet findSubject(String word, boolean fullMatch, Integer limit, Integer offset, int type,
            String[] propList)
            throws Exception {
        String query;
        // Only the IRI form has %20 for a space: "New York" matches the literal "New York" and the
        // IRI ns/New%20York.
        String literal = escapeLiteral(word);
        String iriPart = escapeIri(word.replace(" ", "%20"));
        // In every partial branch the escaped word is used as a regex pattern with the "m" flag,
        // so regex metacharacters such as . or * in the word keep their meaning.
        if (!fullMatch) { // 曖昧検索
            // Partial subject match: any resource with an rdfs:label whose own IRI text matches
            // the pattern.
            if (type == FIND_TARGET_SUBJECT) {
                query = "select distinct ?s where {\n"
                        + "?s <http://www.w3.org/2000/01/rdf-schema#label> ?o \n"
                        + "FILTER(regex(str(?s), \"" + literal + "\", \"m\"))\n"
                        + "}";
            }
            else if (type == FIND_TARGET_OBJECT) {
                // Partial object match: any subject with some triple whose object, as a string,
                // matches the pattern.
                query = "select distinct ?s where {\n"
                        + "?s ?p ?o \n"
                        + "FILTER(regex(str(?o), \"" + literal + "\", \"m\"))\n"
                        + "}";
            }
            else if (type == FIND_TARGET_SPECIFIC_OBJECT) {
                // Type 3 and every other value build the same query here: the object of a listed
                // property must match, and rdfs:label is used when propList is null.
                query = "select distinct ?s where {\n";
                query += getPropertySparql(propList);
                query += "FILTER(regex(str(?o), \"" + literal + "\", \"m\"))\n"
                        + "}";
            }
            else {
                query = "select distinct ?s where {\n";
                query += getPropertySparql(propList);
                query += "FILTER(regex(str(?o), \"" + literal + "\", \"m\"))\n"
                        + "}";
            }
        }
        else {
            if (type == FIND_TARGET_OBJECT) {
                query = "select distinct ?s where \n{"
                        + "{?s ?p \"" + literal + "\"} UNION \n"
                        + "{?s ?p \"" + literal + "\"@en} UNION \n"
                        + "{?s ?p \"" + literal + "\"@ja} ";

                String[] namespaces = this.setting.getNamespaceList();
                // UNION is added only when namespace branches follow, so the union chain is not
                // left open.
                if (namespaces != null && namespaces.length > 0) {
                    query += "UNION \n";
                }
                for (int i = 0; i < namespaces.length; i++) {
                    String ns = namespaces[i];
                    query += "{?s ?p <" + ns + "/" + iriPart  + ">} ";
                    // The last namespace branch ends with a newline instead of UNION.
                    if (i != (namespaces.length - 1)) {
                        query += "UNION \n";
                    }
                    else {
                        query += "\n";
                    }
                }
                // A word starting with "http" is also tried as a full IRI on its own.
                if (word.startsWith("http")) {
                    query += "UNION \n";
                    query += "{?s ?p <" + iriPart  + ">} ";
                }

                query += "}";
            }
            else if (type == FIND_TARGET_SPECIFIC_OBJECT) {
                // Exact match on listed properties (rdfs:label when propList is null): the value
                // may be the plain, @en or @ja literal.
                query = "select distinct ?s where \n{";
                query += getPropertySparql(propList, word);
                query += "}";
            }
            else {
                if (type == FIND_TARGET_SUBJECT) {
                    // Sends one query per namespace and keeps each namespace under which ns/word
                    // has any triple as subject. The result is the IRI that was queried, and it
                    // returns before LIMIT and OFFSET are applied, so paging does not apply here.
                    String[] namespaces = this.setting.getNamespaceList();
                    List<Map<String, RDFNode>> ret = new ArrayList<Map<String, RDFNode>>();
                    for (int i = 0; i < namespaces.length; i++) {
                        String ns = namespaces[i];
                        String query1 = "select ?o where {\n<" + ns + "/" + iriPart + "> ?p ?o \n";
                        query1 += "}";
                        List<Map<String, RDFNode>> temp = executeQuery(query1);
                        if (temp != null && temp.size() > 0) {
                            HashMap<String, RDFNode> node = new HashMap<String, RDFNode>();
                            node.put("s", new ResourceImpl(ns + "/" + iriPart));
                            ret.add(node);
                        }
                    }
                    return new SparqlResultSet(ret, false);
                }
                else { // type == FIND_TARGET_ALL
                    // Builds the same property-list exact match as type 3.
                    query = "select distinct ?s where {\n";
                    query += getPropertySparql(propList, word);
                    query += "}";
                }
            }
        }

        // Asks for one row beyond the limit so the trim below can tell whether another page
        // exists; e.g. limit 10 sends LIMIT 11.
        if (limit != null && limit > 0) {
            query += "\n LIMIT " + (limit + 1);
        }
        // A null or zero offset adds nothing, so results start at the first row.
        if (offset != null && offset > 0) {
            query += "\n OFFSET " + offset;
        }
        List<Map<String, RDFNode>> result = this.executeQuery(query);
        SparqlResultSet ret = new SparqlResultSet(result);
        // With limit 10 and 11 rows back, the list is cut to the first 10 and hasNext is set; 10
        // rows or fewer leave the set as built.
        if (limit != null && limit > 0 && result != null && result.size() > limit) {
            result = result.subList(0, limit);
            ret.setDefaultResult(result);
            ret.setHasNext(true);
        }
        return ret;
    }

    @Override
    public String getQuery(List<FindCondition> conditions, List<TargetPredicate> predicates, String head,
            Integer limit, Integer offset) {
        // The conditions become the WHERE fragment through getFindQuery; the shared builder then
        // adds the select list, OPTIONAL patterns and paging.
        return getQuery(getFindQuery(conditions), predicates, head, limit, offset);
    }

    /**
     * 指定されたクエリを実行するSPARQL(SELECT文)を構築します。
     *
     * @param conditions 検索条件
     * @param predicates 取得するpredicate
     * @param head クエリ（SELECT文）の先頭に追加する条件、例えば検索対象のsubjectを表す?subject rdf:type xxx hoge etc.<br>
     * クエリ内のsubjectを?s、targetPredicateでpredicateをvariableにuniqueな値(unknown, predicate01, predicate02, etc]で指定。
     * @param limit 最大返却数
     * @param offset 取得順の開始位置(0から)
     * @return 検索を行うSPARQL(SELECT文)を返します。
     */
    private String getQuery(String conditions, List<TargetPredicate> predicates, String head, Integer limit,
            Integer offset) {
        // The fixed prefixes let head, condition and predicate strings use short forms such as
        // rdfs: and foaf:.
        String query = "prefix solr:<http://franz.com/ns/allegrograph/4.5/solr/>\n"
                + "prefix dbp:<http://ja.dbpedia.org/property/>\n"
                + "prefix rdfs:<http://www.w3.org/2000/01/rdf-schema#>\n"
                + "prefix foaf: <http://xmlns.com/foaf/0.1/>\n"
                + "\nselect distinct ?s ";
        // Each target predicate adds its variable to the select list; the same names are bound by
        // the OPTIONAL patterns below.
        for (TargetPredicate preds : predicates) {
            query += "?" + preds.valiable + " ";
        }
        query += "{\n";
        // head comes before the conditions, so it can restrict ?s ahead of the condition groups;
        // null adds nothing.
        if (head != null) {
            query += head;
        }
        query += conditions;
        // OPTIONAL keeps a subject that lacks the predicate; its variable is then unbound in that
        // row.
        for (TargetPredicate preds : predicates) {
            query += "OPTIONAL {?s " + preds.predicate + " ?" + preds.valiable + ". }\n";
        }
        query += "}\n";
        // The same limit+1 request as in findSubject; find(String, Integer) removes the extra row.
        if (limit != null && limit > 0) {
            query += "\n LIMIT " + (limit + 1);
        }
        if (offset != null && offset > 0) {
            query += "\n OFFSET " + offset;
        }
        return query;
    }

    @Override
    public SparqlResultSet find(String query, Integer limit)
            throws Exception {
        // Runs the text as given; when it ends in LIMIT limit+1, as getQuery emits, one surplus
        // row signals a further page and is cut off below.
        List<Map<String, RDFNode>> result = this.executeQuery(query);
        SparqlResultSet ret = new SparqlResultSet(result);
        if (limit != null && limit > 0 && result != null && result.size() > limit) {
            result = result.subList(0, limit);
            ret.setDefaultResult(result);
            ret.setHasNext(true);
        }
        return ret;
    }

    public SparqlResultSet find(String conditions, List<TargetPredicate> predicates, String head, Integer limit,
            Integer offset)
            throws Exception {

        // The limit goes both into the query text and into find, which uses it to trim the result
        // and set hasNext.
        String query = getQuery(conditions, predicates, head, limit, offset);
        return find(query, limit);
    }

    @Override
    public SparqlResultSet find(List<FindCondition> conditions, List<TargetPredicate> predicates,
            String head, Integer limit, Integer offset)
            throws Exception {
        return find(getFindQuery(conditions), predicates, head, limit, offset);
    }

    private String getFindQuery(List<FindCondition> conditions) {
        StringBuilder sb = new StringBuilder();
        // Each condition gets its own ?oN variable, so two value conditions joined by and do not
        // force the same object.
        int index = 0;
        for (FindCondition condition : conditions) {
            int findType = condition.matchType;
            // The connector comes before its part, so the first condition usually has none; "and"
            // adds nothing and the groups are joined, while any other non-null value, compared
            // case-sensitively, puts union between them; e.g. A then B with "or" gives {A}union
            // {B}.
            if (condition.andOr != null) {
                sb.append(getPartQuery(condition.andOr.equals("and")));
            }
            sb.append(getPartQuery(condition.word, condition.predicate, index++, findType));
        }
        return sb.toString();
    }

    /**
     * 検索条件1件分のSPARQLの一部を構築します。
     *
     * @param word 検索文字列
     * @param type "subject"またはpredicate
     * @param count 変数名を一意にするための連番
     * @param findType 1:部分一致、それ以外:完全一致
     * @return SPARQLの一部
     */
    private String getPartQuery(String word, String type, int count, int findType) {

        // Each part is wrapped in one brace group, so the connector in getFindQuery applies to the
        // whole part.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        if (type.equals("subject")) {
            // Partial subject match: the IRI text of ?s must match the word used as a regex.
            if (findType == FindCondition.FIND_TYPE_PART) {
                sb.append("{\n");
                sb.append("  ?s ?p ?o.\n");
                sb.append("FILTER regex (str(?s), \"" + escapeLiteral(word) + "\")\n");
                sb.append("}\n");
            }
            else {
                // One branch per namespace, joined by union. A branch needs ns/word to have a
                // triple as subject and binds ?s by string equality with it. With no namespaces
                // the fragment is an empty group.
                if (!word.startsWith("<")) {
                    String[] namespaces = this.setting.getNamespaceList();
                    for (int i = 0; i < namespaces.length; i++) {
                        String ns = namespaces[i];
                        String subject = escapeIri(ns + "/" + word);
                        sb.append("{\n");
                        sb.append("  <" + subject + "> ?p ?o.\n");
                        sb.append("  ?s ?p ?o.\n");
                        sb.append("FILTER (str(?s) = \"" + escapeLiteral(subject) + "\")\n");
                        if (i == (namespaces.length - 1)) {
                            sb.append("}\n");
                        }
                        else {
                            sb.append("} union\n");
                        }
                    }
                }
                else {
                    // A word in angle brackets is taken as a full IRI; every < and > is removed
                    // before escaping.
                    String subject = escapeIri(word.replace("<", "").replace(">", ""));
                    sb.append("{\n");
                    sb.append("  <" + subject + "> ?p ?o.\n");
                    sb.append("  ?s ?p ?o.\n");
                    sb.append("FILTER (str(?s) = \"" + escapeLiteral(subject) + "\")\n");
                    sb.append("}\n");
                }
            }
        }
        else {
            if (findType == FindCondition.FIND_TYPE_PART) {
                // For a predicate condition, a word in angle brackets is matched as an IRI object,
                // even in partial mode.
                if (word.startsWith("<")) {
                    sb.append("{  ?s " + type + " <" + escapeIri(word.replace("<", "").replace(">", "")) + ">}\n");
                }
                else {
                    sb.append("{\n");
                    // The value is bound to ?o plus the count, e.g. ?o2 for the third condition,
                    // and the regex filter follows the inner group.
                    sb.append("    {?s " + type + " ?o" + count + ".}\n");
                    sb.append("}\n");
                    sb.append("  FILTER regex(?o" + count + ", \"" + escapeLiteral(word) + "\")\n");
                }
            }
            else {    // 完全一致
                if (word.startsWith("<")) {
                    sb.append("{  ?s " + type + " <" + escapeIri(word.replace("<", "").replace(">", "")) + ">}\n");
                }
                else {
                    // An empty word only requires the predicate to be present, with any value.
                    if (word.isEmpty()) {
                        sb.append("{  ?s " + type + " ?o" + count + "}\n");
                    }
                    else {
                        String literal = escapeLiteral(word);
                        // Exact literal match in three forms: plain, @en and @ja.
                        sb.append("{  ?s " + type + " \"" + literal + "\"} union\n");
                        sb.append("{  ?s " + type + " \"" + literal + "\"@en} union\n");
                        sb.append("{  ?s " + type + " \"" + literal + "\"@ja}\n");
                        // A word that parses as a number is also compared numerically, so "3"
                        // matches a typed 3 as well as the literal "3". It goes in as an xsd:double
                        // after the parse succeeds.
                        try {
                            Double.parseDouble(word);
                            sb.append("union {\n");
                            sb.append("{  ?s " + type + " ?o" + count + "}\n");
                            sb.append("FILTER (?o" + count + " = \"" + literal + "\"^^<http://www.w3.org/2001/XMLSchema#double>)\n");
                            sb.append("}\n");
                        }
                        catch (NumberFormatException e) {
                            // 数値でない場合は数値比較の条件を追加しない
                        }
                    }
                }
            }
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Gives the text placed before a condition group: nothing for and, which leaves adjacent
     * groups joined, and "union " otherwise.
     */
    private String getPartQuery(boolean isAnd) {
        if (isAnd) {
            return "";
        }
        else {
            return "union ";
        }
    }

    /**
     * Backslash-escapes the characters that would end or break a quoted SPARQL string, so a"b
     * becomes a\"b and a newline becomes \n; all other characters pass unchanged.
     */
    private static String escapeLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Percent-encodes control characters, space and the listed characters that cannot stand inside
     * <...>, each as % and two hex digits; e.g. a space becomes %20 and < becomes %3C. % itself is
     * kept, so an already encoded %20 survives.
     */
    private static String escapeIri(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                sb.append(String.format("%%%02X", (int) c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 検索対象とするpredicateを指定したSELECT文の一部を取得します。<br>
     * 何も指定されない場合、rdfs:labelを利用します。
     *
     * @param propList 検索対象とするpredicateのリスト
     * @return 検索対象とするpredicateを指定したSELECT文の一部
     */
    private String getPropertySparql(String[] propList) {
        StringBuilder sb = new StringBuilder();

        // A null list falls back to rdfs:label; only the local parameter is reassigned.
        if (propList == null) {
            propList = new String[]{"http://www.w3.org/2000/01/rdf-schema#label"};
        }

        // One property gives a bare pattern; any other count gives a braced UNION, e.g. two give
        // {{?s <a> ?o } UNION {?s <b> ?o }}, and an empty array gives an empty group.
        if (propList.length != 1) {
            sb.append("{\n");
            for (int i = 0; i < propList.length; i++) {
                sb.append("{");
                sb.append("?s <");
                sb.append(propList[i]);
                sb.append("> ?o ");
                if (i == (propList.length - 1)) {
                    sb.append("}\n");
                }
                else {
                    sb.append("} UNION \n");
                }
            }
            sb.append("}");
        }
        else {
            sb.append("?s <");
            sb.append(propList[0]);
            sb.append("> ?o \n");
        }

        return sb.toString();
    }

    /**
     * 検索対象とするpredicateを指定したSELECT文の一部を取得します。<br>
     * 何も指定されない場合、rdfs:labelを利用します。
     *
     * @param propList 検索対象とするpredicateのリスト
     * @param word 指定値
     * @return 検索対象とするpredicateを指定したSELECT文の一部
     */
    private String getPropertySparql(String[] propList, String word) {
        StringBuilder sb = new StringBuilder();

        if (propList == null) {
            propList = new String[]{"http://www.w3.org/2000/01/rdf-schema#label"};
        }
        // Escaped once here and reused in all three literal forms.
        word = escapeLiteral(word);

        sb.append("{\n");
        // Each property adds plain, @en and @ja branches, and only the final @ja branch closes
        // without UNION, so n properties give 3n branches.
        for (int i = 0; i < propList.length; i++) {
            sb.append("{");
            sb.append("?s <");
            sb.append(propList[i]);
            sb.append("> \"");
            sb.append(word);
            sb.append("\"} UNION \n");

            sb.append("{");
            sb.append("?s <");
            sb.append(propList[i]);
            sb.append("> \"");
            sb.append(word);
            sb.append("\"@en} UNION \n");

            sb.append("{");
            sb.append("?s <");
            sb.append(propList[i]);
            sb.append("> \"");
            sb.append(word);
            sb.append("\"@ja");
            if (i == (propList.length - 1)) {
                sb.append("}\n");
            }
            else {
                sb.append("} UNION \n");
            }
        }
        sb.append("}");

        return sb.toString();
    }

    @Override
    public boolean findSubject(String word, boolean fullMatch, Integer limit, Integer offset, int type,
            String[] propList, SparqlResultListener resultListener) {

        // Arguments are packed in the order fullMatch, limit, offset, type, propList; run reads
        // them back by the same indices, so the two must change together.
        Thread thread = new QueryThread(word,
                new Object[]{fullMatch, limit, offset, type, propList},
                resultListener) {

            public void run() {
                try {
                    Boolean fullMatch = (Boolean) ((Object[]) this.getOption())[0];
                    Integer limit = (Integer) ((Object[]) this.getOption())[1];
                    Integer offset = (Integer) ((Object[]) this.getOption())[2];
                    Integer type = (Integer) ((Object[]) this.getOption())[3];
                    String[] propList = (String[]) ((Object[]) this.getOption())[4];
                    // type was boxed into the array and unboxes here into findSubject's int
                    // parameter.
                    this.getSparqlResultListener().resultReceived(
                            findSubject(this.getQueryString(), fullMatch, limit, offset, type, propList));
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.setUncaughtExceptionHandler(resultListener);
        thread.start();

        return true;
    }

    @Override
    public List<Map<String, RDFNode>> findTripleFromSubject(String subject)
            throws Exception {

        // Spaces become %20 in the IRI; the result has one row per triple, with ?p and ?o bound.
        subject = subject.replace(" ", "%20");
        String query = "select ?p ?o where {\n<" + escapeIri(subject) + "> ?p ?o\n" + "}";
        return executeQuery(query);
    }

    @Override
    public boolean findTripleFromSubject(String subject, SparqlResultListener listener) {
        Thread thread = new QueryThread(subject, listener) {

            public void run() {
                try {
                    this.getSparqlResultListener().resultReceived(
                            new SparqlResultSet(findTripleFromSubject(this.getQueryString())));
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.setUncaughtExceptionHandler(listener);
        thread.start();

        return true;
    }

    /**
     * Samples the first ten IRI subjects the endpoint returns, repeats included, and gathers their
     * predicates into one map keyed by IRI text. The list always holds exactly one map, which is
     * empty when nothing is found.
     */
    @Override
    public List<Map<String, RDFNode>> findPropertyList()
            throws Exception {

        List<Map<String, RDFNode>> ret = new ArrayList<Map<String, RDFNode>>();
        Map<String, RDFNode> result = new HashMap<String, RDFNode>();
        ret.add(result);

        String query = "select ?s {\n?s ?p ?o FILTER(isIRI(?s))\n} LIMIT 10";
        List<Map<String, RDFNode>> subjects = executeQuery(query);
        for (Map<String, RDFNode> subjectMap : subjects) {
            RDFNode subject = subjectMap.get("s");
            // Each sampled subject costs one more query; its IRI text is escaped before it goes
            // inside <...>.
            query = "select distinct ?p where {\n<" + escapeIri(subject.toString()) + "> ?p ?o\n" + "}";
            List<Map<String, RDFNode>> properties = executeQuery(query);
            for (Map<String, RDFNode> propertyMap : properties) {
                RDFNode property = propertyMap.get("p");
                // Keying by IRI text makes a predicate seen on several subjects appear once.
                result.put(property.toString(), property);
                System.out.println("p[" + property.toString() + "]");
            }
        }
        return ret;
    }

    @Override
    public boolean findPropertyList(SparqlResultListener listener) {
        // No query text is needed; the thread carries only the listener.
        Thread thread = new QueryThread(null, listener) {

            public void run() {
                try {
                    this.getSparqlResultListener().resultReceived(
                            new SparqlResultSet(findPropertyList()));
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.setUncaughtExceptionHandler(listener);
        thread.start();

        return true;
    }


    /**
     * @param args
     */
    public static void main(String[] args) {
        // Sends a fixed SPARQL query, URL-encoded in the q parameter, to a remote query page over
        // HTTP and prints the response line by line; errors are printed, not thrown.
        try {
            URL url = new URL("http://www.wikipediaontology.org/query/?q=" + URLEncoder.encode("select * {?s ?p ?o}", "UTF-8") + "&type=xml&LIMIT=100");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("User-Agent", "test");
            conn.setRequestProperty("Accept-Language", "ja");
            conn.setRequestProperty("Referer", "http://www.wikipediaontology.org/query/");

            InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
            br.close();
            conn.disconnect();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
