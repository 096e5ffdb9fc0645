/*
 * Runs a SPARQL query taken from the request parameter "query" against the endpoint settings tied
 * to the caller's session, and writes the rows back as JSON. process only checks that a session
 * already exists. The outer find then resolves the endpoint and builds an accessor. It hands off
 * to the inner find, which turns each result row into a string map and packs the rows with paging
 * flags. A missing session, missing endpoint settings or a failed query each end in an error
 * response.
 */
package jp.ac.calneria.sparql;

import com.hp.hpl.jena.rdf.model.RDFNode;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.calneria.sanken.sparql.EndpointSettings;
import jp.ac.calneria.sanken.sparql.SparqlAccessor;
import jp.ac.calneria.sanken.sparql.SparqlAccessorFactory;
import jp.ac.calneria.sanken.sparql.SparqlResultSet;

import net.arnx.jsonic.JSON;

/**
 * クエリ実行
 * <p/>
 * ・パラメータ：クエリ
 * ・返値：json
 */
public class FindByQuery extends SparqlServletBase {

    private static final long serialVersionUID = 1L;


    /**
     * 処理本体
     */
    @Override
    protected void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // セッション判定
        HttpSession session = request.getSession(false);
        // getSession(false) never creates a session, so the caller must already hold one, such as
        // the one Initialize creates; otherwise the reply is "init error".
        if (session == null) {
            error(request, response, "init error");
            return;
        }

        // クエリ実行
        find(request, response, session);
    }

    /**
     * セッションが存在する場合のクエリ実行
     */
    private void find(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws ServletException,
            IOException {

        String query = request.getParameter("query");
        query = URLDecoder.decode(query, "UTF-8");
        // エンドポイント設定取得
        EndpointSettings es = getEndpointSettings(request);
        // Null settings stop the request with "endpoint hasn't set" before any accessor is built.
        if (es == null) {
            error(request, response, "endpoint hasn't set");
            return;
        }
        System.out.println("ep:" + es.getEndpoint());
        // SPARQLアクセサ取得
        SparqlAccessor sa = SparqlAccessorFactory.createSparqlAccessor(es);
        // クエリ実行
        String json = find(sa, query);
        // The inner find returns null only after catching an exception, and that case becomes
        // "json error".
        if (json != null) {
            response(request, response, json);
        } else {
            error(request, response, "json error");
        }
    }

    /**
     * SPARQLクエリ実行
     */
    private String find(SparqlAccessor sa, String query) throws ServletException, IOException {
        // When the result set has no default result, this list stays empty and the JSON still
        // carries an empty results list.
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();

        try {
            // クエリ的に実行
            SparqlResultSet rs = sa.find(query, null);
            List<Map<String, RDFNode>> results = rs.getDefaultResult();
            List<String> targetList = null;
            // 変数毎に結果セット作成
            if (results != null) {
                for (Map<String, RDFNode> result : results) {
                    // The column order is fixed from the first row's keys. If that row has s then
                    // p, every later map holds s then p in that order, because LinkedHashMap keeps
                    // insertion order. Keys that appear only in later rows are dropped.
                    if (targetList == null) {
                        targetList = new ArrayList<String>();
                        for (String key : result.keySet()) {
                            targetList.add(key);
                        }
                    }
                    Map<String, String> map = new LinkedHashMap<String, String>();
                    for (String variable : targetList) {
                        // A variable absent from this row gives a null node, which is passed to
                        // getString as is.
                        RDFNode node = result.get(variable);
                        map.put(variable, getString(node));
                    }
                    ret.add(map);
                }
            }
            // jsonの作成
            ResultPack rp = new ResultPack();
            rp.setResults(ret);
            rp.setHasNext(rs.isHasNext());
            // hasNext comes from the result set, while hasPrev is always false here.
            rp.setHasPrev(false);
            return JSON.encode(rp);
        } catch (Exception e) {
            // 例外発生時は処理中断
            e.printStackTrace();
            return null;
        }
    }
}
