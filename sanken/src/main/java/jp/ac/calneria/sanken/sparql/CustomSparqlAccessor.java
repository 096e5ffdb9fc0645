/*
 * Queries an endpoint that needs non-standard request parameters by sending an HTTP GET and
 * parsing the response in the format chosen by the settings' result type. The response is copied
 * into memory before the connection is closed, so the returned ResultSet does not depend on the
 * connection.
 */
package jp.ac.calneria.sanken.sparql;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.sparql.sse.SSE;
import com.hp.hpl.jena.sparql.sse.builders.BuilderTable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * カスタムパラメータが必要なエンドポイントにクエリを実施するためのクラスです。
 *
 */
public class CustomSparqlAccessor extends SparqlWebAccessorBase{
	////////////////////////////////////////////////////////////////////////////
	// 		コンストラクタ関連
	///////////////////////////////////////////////////////////////////////////

	public CustomSparqlAccessor(EndpointSettings endpoint,SparqlQueryListener queryListener) {
		super(endpoint,queryListener);
	}
	public CustomSparqlAccessor(EndpointSettings endpoint) {
		super(endpoint);
	}
	@Override
	protected ResultSet customQuery(String query)throws Exception {
		// The query is URL-encoded with the configured encoding, but the option string is appended
		// as it is. With the default settings the URL becomes <endpoint>?q=<encoded
		// query>&type=json&LIMIT=100.
		URL url = new URL(setting.getEndpoint()+"?"+setting.getQueryKey()+"="+URLEncoder.encode(query,setting.getEncoding())+"&"+setting.getOption());
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestProperty("Accept-Language","ja");
		conn.setRequestProperty("Referer",setting.getEndpoint());
		ResultSet ret = null;
		// 		カスタムパラメータが必要なAPIでデータタイプが指定されている場合には
		//		ここでデータタイプに合うファイルを取得する
		int resultType =  setting.getResultType();
		// Calling getInputStream sends the request. Only the four RESULT_TYPE constants select a
		// parser.
		try {
			if(resultType == EndpointSettings.RESULT_TYPE_JSON){
				ret = ResultSetFactory.fromJSON(conn.getInputStream());
			} else if(resultType == EndpointSettings.RESULT_TYPE_XML){
				ret = ResultSetFactory.fromXML(conn.getInputStream());
			} else if(resultType == EndpointSettings.RESULT_TYPE_SSE){
				// このJenaのResultSetFactory.fromSSEは常にnullを返すため、SSEの表から結果を作る
				ret = BuilderTable.build(SSE.parse(conn.getInputStream())).toResultSet();
			} else if(resultType == EndpointSettings.RESULT_TYPE_TSV){
				ret = ResultSetFactory.fromTSV(conn.getInputStream());
			}
			// XMLとTSVは逐次読み込みのため、切断する前に結果を読み切る
			ret = ResultSetFactory.copyResults(ret);
		} finally {
			// エラーの場合も切断する
			conn.disconnect();
		}
		return ret;
	}

}
