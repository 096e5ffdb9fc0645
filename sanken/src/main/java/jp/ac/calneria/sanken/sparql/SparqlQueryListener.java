package jp.ac.calneria.sanken.sparql;

/**
 * SPARQLの送信時の動作を指定します。
 *
 */
public interface SparqlQueryListener {

    /**
     *　SPARQLが送信された際に実行される動作を記載するメソッドです。
     *
     * @param sparql 送信されたSPARQL
     */
    public void sparqlExecuted(String sparql);

}
