/*
 * Sends the query to the endpoint as a form-encoded POST body with output=JSON, and parses the
 * JSON reply into a ResultSet. It always reads JSON and does not use the settings' query key,
 * option or result type.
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
 * @description   EPCUでのみ必要なクライアント
 *
 */
public class EpcuAccessor extends CustomSparqlAccessor {
	public EpcuAccessor(EndpointSettings endpoint) {
		super(endpoint);
	}
	public EpcuAccessor(EndpointSettings endpoint,SparqlQueryListener queryListener) {
		super(endpoint, queryListener);
	}
		
	@Override
	protected ResultSet customQuery(String query)throws Exception {
		URL url = new URL(setting.getEndpoint());
		// Only the query is URL-encoded. The output format is fixed in the body regardless of the
		// settings.
		String param = "query="+URLEncoder.encode(query,setting.getEncoding())+"&output=JSON";
		
		// Prints the whole encoded body to standard output on every query.
		System.out.println("param:"+param);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestProperty("Accept-Language","ja");
		conn.setRequestProperty("Referer",setting.getEndpoint());
		// Enables the request body. The body must be fully written and its stream closed before
		// the response is read.
		conn.setDoOutput(true);
		OutputStream os = conn.getOutputStream();
		PrintStream ps = new PrintStream(os);
		ps.print(param);
		ps.close();

		ResultSet ret = null;
		try {
			ret = ResultSetFactory.fromJSON(conn.getInputStream());
		} finally {
			// エラーの場合も切断する
			conn.disconnect();
		}
		return ret;
	}
}
