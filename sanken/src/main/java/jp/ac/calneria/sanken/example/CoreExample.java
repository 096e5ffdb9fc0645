/*
 * Runs a short command-line walk through the core accessor. It builds settings for one endpoint,
 * lets the factory choose an accessor, searches subjects by a keyword, prints each found subject's
 * predicate and object pairs, and then prints the property names the endpoint reports. All steps
 * reuse the one accessor, and the subject URIs used in the second step come from the rows of the
 * first.
 */
package jp.ac.calneria.sanken.example;

import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.Map;

import jp.ac.calneria.sanken.sparql.EndpointSettings;
import jp.ac.calneria.sanken.sparql.SparqlAccessor;
import jp.ac.calneria.sanken.sparql.SparqlAccessorFactory;
import jp.ac.calneria.sanken.sparql.SparqlResultSet;

/**
 * コアライブラリの例: キーワードでsubjectを検索し、そのトリプルとプロパティ一覧を表示します。
 * <p/>
 * 引数: [エンドポイント [ネームスペース [キーワード]]]、既定値はスタンドインのエンドポイントとそのデータです。
 */
public class CoreExample {

    public static void main(String[] args) throws Exception {
        // Arguments are positional and optional, so a later one can be given only with all earlier
        // ones; with none, the run targets a local endpoint on port 3030.
        String endpoint = args.length > 0 ? args[0] : "http://localhost:3030/sparql";
        String namespaces = args.length > 1 ? args[1] : "http://sanken.example/resource";
        String word = args.length > 2 ? args[2] : "yo";

        EndpointSettings settings = new EndpointSettings(endpoint);
        settings.setNamespaces(namespaces);
        SparqlAccessor accessor = SparqlAccessorFactory.createSparqlAccessor(settings);

        // Partial match (false), at most 10 rows from offset 0, FIND_TARGET_ALL as the target, and
        // no predicate list.
        SparqlResultSet found = accessor.findSubject(word, false, 10, 0, SparqlAccessor.FIND_TARGET_ALL, null);
        System.out.println("== findSubject(\"" + word + "\"): " + found.getDefaultResult().size() + " subjects");
        for (Map<String, RDFNode> row : found.getDefaultResult()) {
            // Each search row binds the subject under the key s, and asResource expects a resource
            // there rather than a literal.
            String subject = row.get("s").asResource().getURI();
            System.out.println("== findTripleFromSubject(" + subject + ")");
            for (Map<String, RDFNode> triple : accessor.findTripleFromSubject(subject)) {
                System.out.println("   " + triple.get("p") + "  " + triple.get("o"));
            }
        }
        System.out.println("== findPropertyList()");
        // The property list comes back as one row whose keys are the property IRIs, so only row 0
        // is read.
        for (String property : accessor.findPropertyList().get(0).keySet()) {
            System.out.println("   " + property);
        }
    }
}
