/*
 * Starts a client session for an endpoint. It creates the session if needed and stores the
 * endpoint and namespace settings in it under a fresh random UUID key. It then probes the endpoint
 * with a one-row query. The reply carries that key as "seed" plus the probe outcome as "result".
 */
package jp.ac.calneria.sparql;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.calneria.sanken.sparql.EndpointSettings;
import jp.ac.calneria.sanken.sparql.SparqlAccessor;
import jp.ac.calneria.sanken.sparql.SparqlAccessorFactory;
import jp.ac.calneria.sanken.sparql.SparqlResultSet;

/**
 * SPARQLサーバ設定
 * <p/>
 * ・パラメータ：エンドポイント(endpoint)・ネームスペース群(namespaces)
 * ・返値：実行結果(json)
 */
public class Initialize extends ServletBase {

    private static final long serialVersionUID = 1L;


    /**
     * 処理本体
     */
    @Override
    protected void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // セッションの取得
        HttpSession session = request.getSession(true);

        // セッションの初期化
        init(request, response, session);
    }

    /**
     * セッション初期化
     */
    private void init(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws ServletException,
            IOException {

        // エンドポイント設定
        EndpointSettings es = new EndpointSettings();
        // Both parameters are stored as given, so a missing one is passed on as null.
        es.setEndpoint(request.getParameter("endpoint"));
        // ネームスペース群設定
        es.setNamespaces(request.getParameter("namespaces"));
        // シード作成
        String seed = UUID.randomUUID().toString();
        // エンドポイント設定を保存
        session.setAttribute(seed, es);
        // エンドポイント生存確認
        boolean isOk = checkEndpoint(es);

        System.out.println("session:[" + session.getId() + "] ep:[" + es.getEndpoint() + "]");
        // The JSON is built by concatenation; the seed is a UUID string and isOk a boolean, so
        // neither needs escaping.
        response(request, response, "{\"seed\":\"" + seed + "\", \"result\":" + isOk + "}");
    }

    /**
     * エンドポイント生存確認用
     */
    private boolean checkEndpoint(EndpointSettings es) {
        // SPARQLアクセサ取得
        SparqlAccessor sa = SparqlAccessorFactory.createSparqlAccessor(es);
        try {
            // とりあえずクエリを実行してみる
            SparqlResultSet result = sa.find("select * {?s ?p ?o} LIMIT 1", 1);
            // An endpoint that answers with no rows, such as an empty store, counts as
            // unavailable, just as any exception thrown by the accessor does.
            if (result.getDefaultResult() == null || result.getDefaultResult().size() == 0) {
                // 接続できなているようなので駄目
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
