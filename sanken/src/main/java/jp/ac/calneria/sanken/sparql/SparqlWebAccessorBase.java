/*
 * Runs SPARQL SELECT queries against the configured endpoint and turns their rows into lists of
 * variable-to-node maps, and builds the query text for subject searches, condition-based finds,
 * triple lookups and predicate sampling. Subclasses supply the transport through customQuery, and
 * every query builder here sends its text through executeQuery(String), which first reports the
 * query to the optional listener. Each asynchronous overload runs its synchronous counterpart on a
 * QueryThread, hands the result to the listener, and rethrows failures so they reach that same
 * listener as the thread's uncaught-exception handler. Search words are escaped with escapeLiteral
 * inside quoted literals and with escapeIri inside angle-bracketed IRIs.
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

public abstract class SparqlWebAccessorBase implements ThreadedSparqlAccessor {
    /**
     * Endpoint configuration: URL, credentials, editability, namespace list and encoding. It is
     * protected so subclasses can read it when they send a query.
     */
    protected EndpointSettings setting;
    /**
     * May be null when the one-argument constructor is used, which is why executeQuery(String)
     * checks it before notifying.
     */
    private SparqlQueryListener queryListener;
    
    public SparqlWebAccessorBase(EndpointSettings endpoint, SparqlQueryListener queryListener){
        this.queryListener = queryListener;
        this.setting = endpoint;
    }

    public SparqlWebAccessorBase(EndpointSettings endpoint){
        this(endpoint,null);
    }

    public EndpointSettings getSetting(){
        return this.setting;
    }
    
    /**
     * Parses the text with QueryFactory.create, which throws on bad syntax, and binds it to the
     * endpoint URL through Jena's remote sparqlService execution; nothing is run until the caller
     * executes it.
     */
    protected QueryExecution makeQuery(String queryString) {
        System.out.println("query:[" + queryString + "]");
        Query query = QueryFactory.create(queryString);
        return QueryExecutionFactory.sparqlService(this.getSetting().getEndpoint(), query);
    }
    
    /**
     * Returns true as soon as the worker starts, not when the query finishes; the rows arrive
     * later through resultListener on the worker thread.
     */
    public boolean executeQuery(final String queryString, SparqlResultListener resultListener){
        Thread thread = new QueryThread(queryString,resultListener){
            public void run(){
                try {
                    // Wrapping a checked failure in RuntimeException is what lets it leave run()
                    // and reach the uncaught-exception handler.
                    this.getSparqlResultListener().resultReceived(new SparqlResultSet(executeQuery(getQueryString())));
                }
                catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
        };
        // Installed before start(), so even an immediate failure reaches the listener.
        thread.setUncaughtExceptionHandler(resultListener);
        thread.start();
        return true;
    }
    
    /**
     * Turns each solution into a map from result variable to node; a variable unbound in that row
     * maps to null. A failure inside customQuery or during iteration is printed and thrown.
     */
    public List<Map<String,RDFNode>> executeQuery(String queryString) throws Exception{
        // Installs a JVM-wide default Authenticator; it gives these credentials only to this
        // endpoint's host and port.
        if(this.getSetting().isEditable()){
            java.net.Authenticator.setDefault(new HttpAuthenticator( this.getSetting().getUser(), this.getSetting().getPass(), new URL(this.getSetting().getEndpoint()) ));
        }
        
        List<Map<String,RDFNode>> ret = new ArrayList<Map<String,RDFNode>>();
        try {
            System.out.println("query:"+queryString);
            // The listener is told before the query runs, so it also sees queries that go on to
            // fail.
            if(queryListener!=null){
                queryListener.sparqlExecuted(queryString);
            }
            try {
                ResultSet results = customQuery(queryString);
                // Every row map gets an entry for each projected variable, so all maps in the list
                // share one key set in the endpoint's row order.
                List<String> keys = results.getResultVars();
                while (results.hasNext()) {
                    QuerySolution result = results.next();
                    HashMap<String, RDFNode> map = new HashMap<String,RDFNode>();
                    for( String key : keys ) {
                        RDFNode node = result.get( key );
                        map.put(key,node);
                    }
                    ret.add(map);
                }
            }
            catch(Exception e){
                e.printStackTrace();
                throw e;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        return ret;
    }
    
    /**
     * Sends the query over the subclass's own transport and returns a Jena ResultSet; any
     * exception propagates out of executeQuery unchanged.
     */
    protected abstract ResultSet customQuery(String queryString) throws Exception;


    public SparqlResultSet findSubject(String word,boolean fullMatch,Integer limit, Integer offset,int type,String[] propList) throws Exception{
        // Only the IRI form has %20 for a space, so "New York" matches the literal "New York" and
        // the IRI ns/New%20York.
        String literal = escapeLiteral(word);
        String iri = escapeIri(word.replace(" ","%20"));
        String query;
        // Partial match: the word becomes a regex pattern, escaped only for string-literal syntax,
        // so regex metacharacters in it keep their meaning, e.g. "a.c" also matches "abc".
        if(!fullMatch){
            // Requires an rdfs:label on ?s, but the regex is tested against the subject's own IRI
            // string, not the label.
            if(type==FIND_TARGET_SUBJECT){
                query = "select distinct ?s where {\n";
                query += "?s <http://www.w3.org/2000/01/rdf-schema#label> ?o \n";
                query += "FILTER(regex(str(?s), \""+literal+"\", \"m\"))\n";
                query += "}";
            }
            else if(type==FIND_TARGET_OBJECT){
                query = "select distinct ?s where {\n";
                query += "?s ?p ?o \n";
                query += "FILTER(regex(str(?o), \""+literal+"\", \"m\"))\n";
                query += "}";
            }
            else if(type==FIND_TARGET_SPECIFIC_OBJECT){
                query = "select distinct ?s where {\n";
                query += this.getPropertySparql(propList);
                query += "FILTER(regex(str(?o), \""+literal+"\", \"m\"))\n";
                query += "}";
            }
            else{
                query = "select distinct ?s where {\n";
                query += this.getPropertySparql(propList);
                query += "FILTER(regex(str(?o), \""+literal+"\", \"m\"))\n";
                query += "}";
            }
        }
        else{
            // Full object match: the word as a plain, @en or @ja literal, as an IRI under each
            // configured namespace, and, if it starts with "http", as an IRI on its own. For word
            // "Tokyo" and one namespace ns the groups are "Tokyo", "Tokyo"@en, "Tokyo"@ja and
            // <ns/Tokyo>.
            if(type==FIND_TARGET_OBJECT){
                query = "select distinct ?s where \n{";
                query += "{?s ?p \""+literal+"\"} UNION \n";
                query += "{?s ?p \""+literal+"\"@en} UNION \n";
                query += "{?s ?p \""+literal+"\"@ja} ";
                String[] namespaces = this.setting.getNamespaceList();
                if(namespaces!=null && namespaces.length>0)
                    query += "UNION \n";
                // UNION is written only between groups, never after the last namespace, so the
                // following "http" group adds its own leading UNION.
                for(int i=0;i<namespaces.length;i++){
                    String ns = namespaces[i];
                    query += "{?s ?p <"+ns+"/"+iri+">} ";
                    if(i!=namespaces.length-1)
                        query += "UNION \n";
                    else
                        query += "\n";
                }
                if(word.startsWith("http")){
                    query += "UNION \n";
                    query += "{?s ?p <"+iri+">} ";
                }
                query += "}";
            }
            else if(type==FIND_TARGET_SPECIFIC_OBJECT){
                // Exact literal match in the three language forms, limited to the predicates in
                // propList.
                query = "select distinct ?s where \n{";
                query += this.getPropertySparql(propList,word);
                query += "}";
            }
            else{
                // Full subject match runs one probe query per namespace instead of a single
                // search: the IRI ns/word counts as found if it has at least one triple.
                if(type==FIND_TARGET_SUBJECT){
                    String[] namespaces = this.setting.getNamespaceList();
                    List<Map<String,RDFNode>> ret = new ArrayList<Map<String,RDFNode>>();
                    for(int i=0;i<namespaces.length;i++){
                        String ns = namespaces[i];
                        query = "select ?o where {\n";
                        query += "<"+ns+"/"+iri+"> ?p ?o \n";
                        query += "}";
                        List<Map<String,RDFNode>> temp = executeQuery(query);
                        if(temp!=null && temp.size()>0){
                            HashMap<String,RDFNode> node = new HashMap<String,RDFNode>();
                            // Stored under "s" so these rows have the same shape as the ?s column
                            // the other branches return.
                            node.put("s",new ResourceImpl(ns+"/"+iri));
                            ret.add(node);
                        }
                    }
                    // This path returns before LIMIT and OFFSET are appended, so limit and offset
                    // have no effect on it.
                    return new SparqlResultSet(ret,false);
                }
                // Reached only for types other than subject here, since the subject case has
                // already returned; it builds the same exact-literal match as
                // FIND_TARGET_SPECIFIC_OBJECT.
                query = "select distinct ?s where {\n" + getPropertySparql(propList, word) + "}";
            }
        }
        // One extra row is requested to detect more results: with limit 20 the query says LIMIT
        // 21, and if 21 rows come back the first 20 are kept and hasNext is set.
        if(limit!=null && limit>0)
            query += "\n LIMIT "+(limit+1);
        if(offset!=null && offset>0)
            query += "\n OFFSET "+offset;
        List<Map<String,RDFNode>> result = executeQuery(query);
        SparqlResultSet ret = new SparqlResultSet(result);
        // subList is a view over the full result list; setDefaultResult swaps it in as the visible
        // rows of ret.
        if(limit!=null && limit>0 && result!=null && result.size()>limit){
            result = result.subList(0, limit);
            ret.setDefaultResult(result);
            ret.setHasNext(true);
        }
        return ret;
    }
    
    /**
     * Turns the conditions into where-clause text first, then wraps it with prefixes, projections,
     * optional predicates and paging.
     */
    public String getQuery(List<FindCondition> conditions,List<TargetPredicate> predicates,String head, Integer limit,Integer offset){
        return this.getQuery(this.getFindQuery(conditions), predicates, head, limit, offset);
    }
    
    /**
     * Assembles a SELECT of ?s plus one variable per TargetPredicate; head goes in verbatim before
     * the conditions. Each predicate is pasted unescaped, so it must already be valid SPARQL, e.g.
     * ("name","foaf:name") gives "?name" in the projection and "OPTIONAL {?s foaf:name ?name. }".
     */
    private String getQuery(String conditions, List<TargetPredicate> predicates, String head, Integer limit,Integer offset){
        String query = "prefix solr:<http://franz.com/ns/allegrograph/4.5/solr/>\n";
        query += "prefix dbp:<http://ja.dbpedia.org/property/>\n";
        query += "prefix rdfs:<http://www.w3.org/2000/01/rdf-schema#>\n";
        query += "prefix foaf: <http://xmlns.com/foaf/0.1/>\n";
        query += "\n";
        query += "select distinct ?s ";
        for(TargetPredicate preds : predicates){
            query += "?"+preds.valiable+" ";
        }
        query += "{\n";

        if(head!=null)
            query += head;
        query += conditions;
        
        for(TargetPredicate preds : predicates){
            // OPTIONAL keeps subjects that lack the predicate; their variable is left unbound and
            // maps to null in the row map.
            query += "OPTIONAL {?s "+preds.predicate+" ?"+preds.valiable+". }\n";
        }
        query += "}\n";

        // Same limit+1 request as findSubject; find must be given the same limit so the surplus
        // row is detected and trimmed.
        if(limit!=null && limit>0)
            query += "\n LIMIT "+(limit+1);
        if(offset!=null && offset>0)
            query += "\n OFFSET "+offset;
        
        return query;
    }
    
    /**
     * Runs a prepared query and trims it to limit, setting hasNext when a surplus row came back;
     * with a null or non-positive limit all rows are returned.
     */
    public SparqlResultSet find(String query,Integer limit) throws Exception{
    	List<Map<String,RDFNode>> result = executeQuery(query);
        SparqlResultSet ret = new SparqlResultSet(result);
        if(limit!=null && limit>0 && result!=null && result.size()>limit){
            result = result.subList(0, limit);
            ret.setDefaultResult(result);
            ret.setHasNext(true);
        }
        return ret;
    }
    
    public SparqlResultSet find(List<FindCondition> conditions,List<TargetPredicate> predicates,String head, Integer limit,Integer offset) throws Exception{
        return this.find(this.getQuery(conditions,predicates,head,limit,offset),limit);
    }
    
    /**
     * Numbers object variables ?o0, ?o1 and so on by condition position, so separate conditions
     * never share one object variable.
     */
    private String getFindQuery(List<FindCondition> conditions){
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for(FindCondition condition : conditions){
            int findType = condition.matchType;
            // A null andOr writes nothing, so the group joins the previous one; any value other
            // than exactly "and" puts "union " between the groups.
            if(condition.andOr!=null)
                sb.append(this.getPartQuery(condition.andOr.equals("and")));
            sb.append(this.getPartQuery(condition.word,condition.predicate,index++,findType));
        }
        return sb.toString();
    }
    
    /**
     * type is either "subject" or a predicate written in SPARQL syntax, inserted as is; every
     * branch wraps its pattern in one outer group closed at the end.
     */
    private String getPartQuery(String word,String type,int count,int findType){
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        if(type.equals("subject")){
            // Partial subject match: regex over the string of any subject in the store.
            if(findType==FindCondition.FIND_TYPE_PART){
                sb.append("{\n");
                sb.append("  ?s ?p ?o.\n");
                sb.append("FILTER regex (str(?s), \""+escapeLiteral(word)+"\")\n");
                sb.append("}\n");
            }
            else{
                // A bare word is treated as a local name under each namespace; each alternative
                // binds ?s to ns/word, and the groups are unioned.
                if(!word.startsWith("<")){
                    String[] namespaces = this.setting.getNamespaceList();
                    for(int i=0;i<namespaces.length;i++){
                        String ns = namespaces[i];
                        String subject = ns+"/"+word;
                        sb.append("{\n");
                        sb.append("  <"+escapeIri(subject)+"> ?p ?o.\n");
                        sb.append("  ?s ?p ?o.\n");
                        // The string comparison must equal the IRI written in the pattern, so the
                        // IRI-escaped form is used and then escaped again as a literal.
                        sb.append("FILTER (str(?s) = \""+escapeLiteral(escapeIri(subject))+"\")\n");
                        if(i==namespaces.length-1)
                            sb.append("}\n");
                        else
                            sb.append("} union\n");
                    }
                }
                else{
                    // A word given as <...> is used as one full IRI once its angle brackets are
                    // removed.
                    String subject = word.replace("<", "").replace(">", "");
                    sb.append("{\n");
                    sb.append("  <"+escapeIri(subject)+"> ?p ?o.\n");
                    sb.append("  ?s ?p ?o.\n");
                    sb.append("FILTER (str(?s) = \""+escapeLiteral(escapeIri(subject))+"\")\n");
                    sb.append("}\n");
                }
            }
        }
        else{
            if(findType==FindCondition.FIND_TYPE_PART){
                // An object given as <...> is matched as that exact IRI even under partial
                // matching.
                if(word.startsWith("<")){
                    sb.append("{  ?s "+type+" <"+escapeIri(word.replace("<", "").replace(">", ""))+">}\n");
                }
                else{
                    sb.append("{\n");
                    // Any object of the predicate whose string form matches the regex; the
                    // numbered variable keeps separate conditions apart.
                    sb.append("    {?s "+type+" ?o"+count+".}\n");
                    sb.append("}\n");
                    sb.append("  FILTER regex(str(?o"+count+"), \""+escapeLiteral(word)+"\")\n");
                }
            }
            else{
                if(word.startsWith("<")){
                    sb.append("{  ?s "+type+" <"+escapeIri(word.replace("<", "").replace(">", ""))+">}\n");
                }
                else{
                    // An empty word only requires that the subject has some value for the
                    // predicate.
                    if(word.isEmpty()){
                        sb.append("{  ?s "+type+" ?o"+count+"}\n");
                    }
                    else{
                        String literal = escapeLiteral(word);
                        sb.append("{  ?s "+type+" \""+literal+"\"} union\n");
                        sb.append("{  ?s "+type+" \""+literal+"\"@en} union\n");
                        sb.append("{  ?s "+type+" \""+literal+"\"@ja}\n");
                        try{
                            // numeric words additionally match typed literals
                            Double.parseDouble(word);
                            // Double.parseDouble also accepts forms such as "NaN" and " 42 ", so
                            // those words take this branch too.
                            sb.append("union {\n");
                            sb.append("{  ?s "+type+" ?o"+count+"}\n");
                            // The word goes in as an xsd:double so the comparison is by numeric
                            // value rather than by string.
                            sb.append("FILTER (?o"+count+" = \""+literal+"\"^^<http://www.w3.org/2001/XMLSchema#double>)\n");
                            sb.append("}\n");
                        } catch(NumberFormatException e){}
                    }
                }
            }
        }
        // Closes the outer group opened at the top of this method.
        sb.append("}\n");
        return sb.toString();
    }
    
    /**
     * Joining groups side by side gives AND; "union " gives OR.
     */
    private String getPartQuery(boolean isAnd){
        if(isAnd)
            return "";
        return "union ";
    }

    /**
     * Backslash-escapes the quote marks, backslash and the newline, return and tab characters, so
     * the word can sit inside a double-quoted SPARQL literal; for example He said "hi" becomes He
     * said \"hi\". Every other character passes through unchanged.
     */
    private static String escapeLiteral(String s){
        StringBuilder sb = new StringBuilder();
        for(char c : s.toCharArray()){
            switch(c){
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
     * Percent-encodes space, control characters and the characters <>"{}|^`\ that may not appear
     * inside <...>; for example a space becomes %20 and "<" becomes %3C. Non-ASCII characters and
     * an existing % pass through, so text already encoded is not encoded twice.
     */
    private static String escapeIri(String s){
        StringBuilder sb = new StringBuilder();
        for(char c : s.toCharArray()){
            if(c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
                sb.append('%').append(String.format("%02X", (int)c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * A null list means rdfs:label only. A single predicate gives a plain triple pattern; any
     * other length gives a union of patterns in one group, all binding the object to ?o for the
     * caller's FILTER. Predicates go between < > without escaping.
     */
    private String getPropertySparql(String[] propList){
        StringBuilder sb = new StringBuilder();
        if(propList==null){
            propList = new String[]{"http://www.w3.org/2000/01/rdf-schema#label"};
        }
        if(propList.length!=1){
            sb.append("{\n");
            for(int i=0;i<propList.length;i++){
                sb.append("{?s <");
                sb.append(propList[i]);
                sb.append("> ?o ");
                if(i==propList.length-1)
                    sb.append("}\n");
                else
                    sb.append("} UNION \n");
            }
            sb.append("}");
        }
        else{
            sb.append("?s <");
            sb.append(propList[0]);
            sb.append("> ?o \n");

        }
        return sb.toString();
    }

    private String getPropertySparql(String[] propList,String word){
        word = escapeLiteral(word);
        StringBuilder sb = new StringBuilder();
        if(propList==null){
            propList = new String[]{"http://www.w3.org/2000/01/rdf-schema#label"};
        }
        sb.append("{\n");
        for(int i=0;i<propList.length;i++){
            sb.append("{?s <");
            sb.append(propList[i]);
            sb.append("> \""+word+"\"} UNION \n");
            sb.append("{?s <");
            sb.append(propList[i]);
            sb.append("> \""+word+"\"@en} UNION \n");
            sb.append("{?s <");
            sb.append(propList[i]);
            sb.append("> \""+word+"\"@ja");
            if(i==propList.length-1)
                sb.append("}\n");
            else
                sb.append("} UNION \n");
        }
        sb.append("}");
        return sb.toString();
    }

    public boolean findSubject(String word, boolean fullMatch, Integer limit, Integer offset, int type, String[] propList,SparqlResultListener resultListener){
        // The options travel as one Object[] in a fixed order that run() unpacks by index, so both
        // sides must keep the same order.
        Thread thread = new QueryThread(word,new Object[]{fullMatch,limit,offset,type,propList},resultListener){
            public void run(){
                try {
                    Boolean fullMatch = (Boolean)((Object[])getOption())[0];
                    Integer limit = (Integer)((Object[])getOption())[1];
                    Integer offset = (Integer)((Object[])getOption())[2];
                    Integer type = (Integer)((Object[])getOption())[3];
                    String[] propList = (String[])((Object[])getOption())[4];
                    this.getSparqlResultListener().resultReceived(findSubject(this.getQueryString(),fullMatch,limit,offset,type,propList));
                }
                catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
        };
        thread.setUncaughtExceptionHandler(resultListener);
        thread.start();
        return true;
    }
    

    public List<Map<String,RDFNode>> findTripleFromSubject(String subject) throws Exception{
        // Spaces become %20 before escapeIri so they stay as %20 rather than being encoded again.
        subject = subject.replace(" ","%20");
        String query = "select ?p ?o where {\n";
        query += "<"+escapeIri(subject)+"> ?p ?o\n";
        query += "}";
        return executeQuery(query);
    }

    /**
     * Starts a worker that runs the lookup and passes its ?p/?o rows to the listener; failures
     * reach the listener as the uncaught-exception handler.
     */
    public boolean findTripleFromSubject(String subject,SparqlResultListener listener){
        Thread thread = new QueryThread(subject,listener){
            public void run(){
                try {
                    getSparqlResultListener().resultReceived(new SparqlResultSet(findTripleFromSubject(getQueryString())));
                }
                catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
        };
        thread.setUncaughtExceptionHandler(listener);
        thread.start();
        return true;
    }

    /**
     * Samples predicates from at most 10 IRI subjects and merges them into one map keyed by predicate
     * string, so repeats collapse. Returns a one-element list holding that map.
     */
    public List<Map<String,RDFNode>> findPropertyList() throws Exception{
        List<Map<String,RDFNode>> ret = new ArrayList<Map<String,RDFNode>>();
        Map<String,RDFNode> result = new HashMap<String,RDFNode>();
        ret.add(result);
        // The subject sample is not distinct, so a subject with several triples can take several
        // of the 10 rows.
        String query = "select ?s {\n";
        query += "?s ?p ?o FILTER(isIRI(?s))\n";
        query += "} LIMIT 10";
        List<Map<String,RDFNode>> subjects = executeQuery(query);
        for(Map<String,RDFNode> subjectMap : subjects){
            RDFNode subject = subjectMap.get("s");
            query = "select distinct ?p where {\n";
            // The subject is an IRI because of the isIRI filter, so its string form can be written
            // back between < >.
            query += "<"+escapeIri(subject.toString())+"> ?p ?o\n";
            query += "}";
            List<Map<String,RDFNode>> properties = executeQuery(query);
            for(Map<String,RDFNode> propertyMap : properties){
                RDFNode property = propertyMap.get("p");
                // A predicate seen on several subjects overwrites the same key, leaving one entry
                // per predicate string.
                result.put(property.toString(), property);
                System.out.println("p["+property.toString()+"]");
            }
        }
        return ret;
    }
    
    public boolean findPropertyList(SparqlResultListener listener){
        // There is no query text to carry, so the thread is given null.
        Thread thread = new QueryThread(null,listener){
            public void run(){
                try {
                    getSparqlResultListener().resultReceived(new SparqlResultSet(findPropertyList()));
                }
                catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
        };
        thread.setUncaughtExceptionHandler(listener);
        thread.start();
        return true;
    }
    
    
    
    
    /**
     * Standalone check that sends a fixed SELECT by HTTP GET to a hard-coded endpoint and prints
     * the raw response line by line; it does not use this class.
     */
    public static void main(String[] args){
        try {
            URL url = new URL("http://www.wikipediaontology.org/query/?q=" + URLEncoder.encode("select * {?s ?p ?o}", "UTF-8") + "&type=xml&LIMIT=100");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("User-Agent", "test");
            conn.setRequestProperty("Accept-Language","ja");
            conn.setRequestProperty("Referer","http://www.wikipediaontology.org/query/");
            InputStreamReader isr = new InputStreamReader(conn.getInputStream(),"UTF-8");
            BufferedReader br = new BufferedReader(isr);
            
            String line = null;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
            br.close();
            conn.disconnect();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
