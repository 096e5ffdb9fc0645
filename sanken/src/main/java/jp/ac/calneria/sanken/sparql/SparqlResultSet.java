/*
 * Carries rows of variable bindings, each a map from variable name to RDF node, plus a flag saying
 * whether more rows lie beyond the requested page. addResult keeps rows grouped per endpoint in
 * first-seen order while also appending them to the combined list, so the combined list passed to
 * the constructor must be mutable before the first addResult call.
 */
package jp.ac.calneria.sanken.sparql;

import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SPARQLの実行結果を保持します。<br />
 * 全エンドポイントの結果をまとめたものをdefaultResultとして、エンドポイント毎の結果をaddResultで保持します。
 *
 */
public class SparqlResultSet {

    /**
     * Combined rows, held by reference: the constructor and setter store the caller's list, and
     * addResult appends to that same list.
     */
    private List<Map<String, RDFNode>> defaultResult;

    /**
     * LinkedHashMap keeps endpoints in the order they first reported rows.
     */
    private Map<String, List<Map<String, RDFNode>>> results = new LinkedHashMap<String, List<Map<String, RDFNode>>>();

    private boolean hasNext;

    public SparqlResultSet(List<Map<String, RDFNode>> defaultResult, boolean hasNext) {
        this.defaultResult = defaultResult;
        this.hasNext = hasNext;
    }

    public SparqlResultSet(List<Map<String, RDFNode>> defaultResult) {
        this(defaultResult, false);
    }

    public List<Map<String, RDFNode>> getDefaultResult() {
        return this.defaultResult;
    }

    public void setDefaultResult(List<Map<String, RDFNode>> defaultResult) {
        this.defaultResult = defaultResult;
    }

    public boolean isHasNext() {
        return this.hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    /**
     * エンドポイント毎の結果を保持し、defaultResultの末尾にも追加します。
     *
     * @param endpoint エンドポイント
     * @param result そのエンドポイントの結果
     */
    public void addResult(String endpoint, List<Map<String, RDFNode>> result) {
        List<Map<String, RDFNode>> list = this.results.get(endpoint);
        if (list == null) {
            list = new ArrayList<Map<String, RDFNode>>();
            this.results.put(endpoint, list);
        }
        list.addAll(result);
        // Rows added twice for one endpoint appear twice in both lists; nothing removes
        // duplicates.
        this.defaultResult.addAll(result);
    }
}
