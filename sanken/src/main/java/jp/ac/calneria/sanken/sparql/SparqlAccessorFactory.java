/*
 * Chooses an accessor class from endpoint settings, checking them in a fixed order: the editable
 * flag, then the custom-parameter flag, then two substrings of the endpoint URL, and otherwise
 * VirtuosoAccessor. Each single-endpoint method has a twin that also takes a query listener and
 * returns the threaded type; both apply the same order. A list of settings always yields a
 * CrossSparqlAccessor, whatever the settings hold.
 */
package jp.ac.calneria.sanken.sparql;

import java.util.List;

/**
 * SPARQLクエリを送信するsparqlAccessorを生成します。<br />
 * endPointの種類により返すべきインスタンスは変化します。<br />
 *
 */
public class SparqlAccessorFactory {

    /**
     *
     * @param setting endPointの情報を持ちます。
     * @return　SPARQLを実行可能なクラス。
     */
    public static SparqlAccessor createSparqlAccessor(EndpointSettings setting) {
        // Checked first, so an editable setting gets VirtuosoAccessor even when its URL matches a
        // later substring.
        if (setting.isEditable()) {
            return new VirtuosoAccessor(setting);
        }

        if (setting.isUseCustomParam()) {
            return new CustomSparqlAccessor(setting);
        }

        // A case-sensitive substring test anywhere in the endpoint URL.
        if (setting.getEndpoint().contains("SparqlEPCU")) {
            return new EpcuAccessor(setting);
        }

        if (setting.getEndpoint().contains("wikipediaontology")) {
            return new WikipediaontologyAccessor(setting);
        }

        // Any endpoint that no earlier check matches falls back to this class.
        return new VirtuosoAccessor(setting);
    }

    /**
     * settingsに指定された複数のendpoint情報を指定して、SparqlAccessorを生成します。
     *
     * @param settings endPointの情報のリスト
     * @return SparqlAccessor
     */
    public static SparqlAccessor createSparqlAccessor(List<EndpointSettings> settings) {
        // A one-element list also goes to CrossSparqlAccessor; no per-endpoint selection is made
        // here.
        return new CrossSparqlAccessor(settings);
    }

    /**
     *
     * @param setting endPointの情報を持ちます。
     * @param sparqlQueryListener SPARQL送信時の動作
     * @return　SPARQLを実行可能なクラス。
     */
    public static ThreadedSparqlAccessor createSparqlAccessor(EndpointSettings setting, SparqlQueryListener sparqlQueryListener) {
        if (setting.isEditable()) {
            return new VirtuosoAccessor(setting, sparqlQueryListener);
        }

        if (setting.isUseCustomParam()) {
            return new CustomSparqlAccessor(setting, sparqlQueryListener);
        }

        if (setting.getEndpoint().contains("SparqlEPCU")) {
            return new EpcuAccessor(setting, sparqlQueryListener);
        }

        if (setting.getEndpoint().contains("wikipediaontology")) {
            return new WikipediaontologyAccessor(setting, sparqlQueryListener);
        }

        return new VirtuosoAccessor(setting, sparqlQueryListener);
    }

    /**
     * settingsに指定された複数のendpoint情報を指定して、ThreadedSparqlAccessorを生成します。
     *
     * @param settings endPointの情報のリスト
     * @param queryListener SPARQL送信時の動作
     * @return ThreadedSparqlAccessor
     */
    public static ThreadedSparqlAccessor createSparqlAccessor(List<EndpointSettings> settings,
            SparqlQueryListener queryListener) {
        return new CrossSparqlAccessor(settings, queryListener);
    }
}
