package jp.ac.calneria.sanken.sparql;

/**
 * Asynchronous forms: each returns true once its worker thread starts, and results or failures
 * reach the listener.
 */
public interface ThreadedSparqlAccessor extends SparqlAccessor{
    boolean executeQuery(String queryString,SparqlResultListener listener);
    boolean findSubject(String word, boolean fullMatch, Integer limit, Integer offset, int type, String[] propList, SparqlResultListener listener);
    boolean findTripleFromSubject(String subject,SparqlResultListener listener);
    boolean findPropertyList(SparqlResultListener listener);
}
