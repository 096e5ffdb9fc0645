package jp.ac.calneria.sanken.sparql;

import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.List;
import java.util.Map;

/**
 * Synchronous SPARQL access. Each result row is a map from result variable name to node.
 */
public interface SparqlAccessor {

    /**
     * Values for findSubject's type argument. JenaSparqlAccessor treats any value other than 1, 2
     * or 3 like FIND_TARGET_ALL.
     */
    public static final int FIND_TARGET_ALL = 0;

    public static final int FIND_TARGET_SUBJECT = 1;

    public static final int FIND_TARGET_OBJECT = 2;

    /**
     * Uses the properties in propList, with rdfs:label when propList is null.
     */
    public static final int FIND_TARGET_SPECIFIC_OBJECT = 3;

    /**
     * 指定したEndpointに対してqueryを発行し結果を返します。
     *
     * @param queryString queryの文字列
     * @return List of {key, value}
     *
     * @throws Exception 例外が発生した場合のエラー
     */
    public abstract List<Map<String, RDFNode>> executeQuery(String queryString)
            throws Exception;

    /**
     * subjectの検索を行います。
     *
     * @param word 検索文字列
     * @param fullMatch true:完全一致, false:曖昧検索
     * @param limit 最大数
     * @param offset 開始位置
     * @param type 条件指定。指定可能な値は以下になります。
     * 1:subject検索, 2:object検索, 3:指定したproperty語彙での検索, others(0):property語彙での検索
     * @param propList 検索対象とするproperty語彙を指定します。type が 1, 2 以外の場合に有効です。
     * @return 検索結果
     *
     * @throws Exception SPARQL実行時の例外
     */
    public abstract SparqlResultSet findSubject(String word, boolean fullMatch, Integer limit, Integer offset,
            int type, String[] propList)
            throws Exception;

    /**
     * 指定されたクエリを実行するSPARQLを構築します。
     *
     * @param conditions 検索条件
     * @param predicates 取得するpredicate
     * @param head クエリ（SELECT文）の先頭に追加する条件、例えば検索対象のsubjectを表す?subject rdf:type xxx hoge etc.<br>
     * クエリ内のsubjectを?s、targetPredicateでpredicateをvariableにuniqueな値(unknown, predicate01, predicate02, etc]で指定。
     * @param limit 最大返却数
     * @param offset 取得順の開始位置(0から)
     * @return 検索を行う文字列を返します。
     */
    public abstract String getQuery(List<FindCondition> conditions, List<TargetPredicate> predicates, String head,
            Integer limit, Integer offset);

    /**
     * 指定されたクエリを実行します。
     *
     * @param conditions　検索条件
     * @param predicates 取得するpredicate
     * @param head クエリ（SELECT文）の先頭に追加する条件、例えば検索対象のsubjectを表す?subject rdf:type xxx hoge etc.<br>
     * クエリ内のsubjectを?s、targetPredicateでpredicateをvariableにuniqueな値(unknown, predicate01, predicate02, etc]で指定。
     * @param limit 最大返却数
     * @param offset 取得順の開始位置(0から)
     * @return 検索結果
     * @throws Exception　SPARQL実行時の例外
     */
    public abstract SparqlResultSet find(List<FindCondition> conditions, List<TargetPredicate> predicates,
            String head, Integer limit, Integer offset)
            throws Exception;

    /**
     * 指定されたクエリを実行します。
     *
     * @param query　実行するSPARQL
     * @param limit　最大返却数
     * @return　検索結果
     * @throws Exception　SPARQL実行時の例外
     */
    public abstract SparqlResultSet find(String query, Integer limit)
            throws Exception;

    /**
     * 指定されたsubject用のトリプルをすべて取得します(最大値なし)。
     *
     * @param subject 取得したいトリプルのsubject値
     * @return 同じsubjectの属性(ノード)のリスト
     * @throws Exception 例外が発生した場合
     */
    public abstract List<Map<String, RDFNode>> findTripleFromSubject(String subject)
            throws Exception;

    /**
     * 利用可能な属性値のリストを取得します。
     *
     * @return 属性値のリスト
     * @throws Exception 例外が発生した場合
     */
    public abstract List<Map<String, RDFNode>> findPropertyList()
            throws Exception;

}
