/*
 * Holds one page of query results for JSON encoding: each row maps a variable name to its value
 * string, and two flags tell whether a following or a preceding page exists. WebAppTest reads
 * these as the keys results, hasNext and hasPrev.
 */
package jp.ac.calneria.sparql;

import java.util.List;
import java.util.Map;

/**
 * クエリ結果(json)
 * <p/>
 * ・results：変数毎の値の一覧
 * ・hasNext、hasPrev：前後のページの有無
 */
public class ResultPack implements ResultData {

    private List<Map<String, String>> results;

    private boolean hasNext;

    private boolean hasPrev;

    public List<Map<String, String>> getResults() {
        return results;
    }

    public void setResults(List<Map<String, String>> results) {
        this.results = results;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean isHasPrev() {
        return hasPrev;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }
}
