/*
 * Adds two helpers for SPARQL servlets: one finds the endpoint settings that the session keeps
 * under the request's seed parameter, and one turns a result node into the string put into result
 * rows.
 */
package jp.ac.calneria.sparql;

import com.hp.hpl.jena.rdf.model.RDFNode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.ac.calneria.sanken.sparql.EndpointSettings;

/**
 * SPARQLを扱うサーブレットの基底クラス
 */
public abstract class SparqlServletBase extends ServletBase {

    private static final long serialVersionUID = 1L;

    /**
     * Initializeがセッションにシード(パラメータseed)で保存したエンドポイント設定を取得する
     *
     * @return セッション、シード、設定のいずれかが無い場合はnull
     */
    protected EndpointSettings getEndpointSettings(HttpServletRequest request) {
        // false keeps a request without a session from creating an empty one.
        HttpSession session = request.getSession(false);
        String seed = request.getParameter("seed");
        if (session == null || seed == null) {
            return null;
        }
        return (EndpointSettings) session.getAttribute(seed);
    }

    /**
     * リテラルは字句形式、リソースはURI、未束縛(null)はnullを返す
     */
    protected String getString(RDFNode node) {
        if (node == null) {
            return null;
        }
        if (node.isLiteral()) {
            // Only the lexical form is kept, so language and datatype are dropped; an integer rank
            // 1 becomes "1", as WebAppTest expects.
            return node.asLiteral().getLexicalForm();
        }
        return node.asResource().getURI();
    }
}
