package jp.ac.calneria.sanken.sparql;

/**
 * {@link ThreadedSparqlAccessor}でSPARQLを実行した場合の結果を受け取るリスナです。
 *　主に非同期処理を行う場合に利用します。
 *
 */
public interface SparqlResultListener
    extends Thread.UncaughtExceptionHandler {

    /**
     * SPARQL実行結果を受け取ります。
     *
     * @param result　実行結果
     */
    public void resultReceived(SparqlResultSet result);
}
