/*
 * A Thread that carries a query string, an optional untyped option and a result listener for
 * anonymous subclasses; their run methods read these through the protected getters.
 */
package jp.ac.calneria.sanken.sparql;

class QueryThread extends Thread {

    private String queryString;

    private Object option;

    private SparqlResultListener listener;

    public QueryThread(String queryString, Object option, SparqlResultListener listener) {
        this.queryString = queryString;
        this.option = option;
        this.listener = listener;
    }

    public QueryThread(String queryString, SparqlResultListener listener) {
        this(queryString, null, listener);
    }

    protected String getQueryString() {
        return this.queryString;
    }

    protected Object getOption() {
        return this.option;
    }

    protected SparqlResultListener getSparqlResultListener() {
        return this.listener;
    }

}
