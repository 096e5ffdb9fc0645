/*
 * Sends a SPARQL query to the configured endpoint as a form-encoded HTTP request body and parses
 * the JSON reply into a Jena ResultSet. The constructors pass the settings and optional listener
 * to the parent class, and customQuery reads the endpoint URL and encoding from those settings.
 */
package jp.ac.calneria.sanken.sparql;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 
 * Wikipediaontology用Accessor
 *
 */
public class WikipediaontologyAccessor extends CustomSparqlAccessor {
    /**
     * コンストラクタ
     * @param setting 設定
     */
    public WikipediaontologyAccessor(EndpointSettings setting) {
        super(setting);
    }

    /**
     * コンストラクタ
     * @param setting 設定
     * @param listener リスナ
     */
    public WikipediaontologyAccessor(
            EndpointSettings setting,
            SparqlQueryListener listener) {
        super(setting, listener);
    }

    @Override
    protected ResultSet customQuery(String query) throws Exception {
        // POST形式で直接問い合わせる
        URL url = new URL(setting.getEndpoint());
        // The query is percent-encoded with the configured encoding, and the fixed suffix asks for
        // JSON and 100 rows, giving for example "q=SELECT+..." followed by "&type=json&LIMIT=100".
        String param = "q="
                        + URLEncoder.encode(query, setting.getEncoding())
                        + "&type=json&LIMIT=100"
                        ;
        System.out.println("param:" + param);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Accept-Language", "ja");
        conn.setRequestProperty("Referer", setting.getEndpoint());
        // This must be set before getOutputStream, and writing a body makes the request a POST.
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        PrintStream ps = new PrintStream(os);
        ps.print(param);
        // Closing the stream completes the request body before the response is read.
        ps.close();

        // 問い合わせ
        // getInputStream throws for an HTTP error status, so no ResultSet is returned then.
        ResultSet ret = ResultSetFactory.fromJSON(conn.getInputStream());
        conn.disconnect();

        return ret;
    }

}
