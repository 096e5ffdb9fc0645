/*
 * Sends queries to the configured endpoint as a form-encoded POST that asks for SPARQL JSON
 * results, then parses them with Jena's JSON result reader. The whole response is first read into
 * memory and rewritten line by line, so the parser accepts the endpoint's typed-literal entries.
 */
package jp.ac.calneria.sanken.sparql;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class VirtuosoAccessor extends CustomSparqlAccessor{

    public VirtuosoAccessor(EndpointSettings endpoint){
    	super(endpoint);
    }

    public VirtuosoAccessor(EndpointSettings endpoint, SparqlQueryListener queryListener){
    	super(endpoint, queryListener);
    }
    
	protected ResultSet customQuery(String query)throws Exception{
		URL url = new URL(this.setting.getEndpoint());
		// The query is URL-encoded with the endpoint's configured encoding; the format parameter
		// asks for the same JSON result type as the Accept header.
		String param = "query=" + URLEncoder.encode(query, setting.getEncoding()) + "&format=application%2fsparql%2dresults%2bjson";
		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();		
		conn.setRequestProperty("Accept-Language","ja");
		conn.setRequestProperty("Referer",setting.getEndpoint());
		conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded'");
		conn.setRequestProperty("Accept","application/sparql-results+json");
		// Enabling output makes the request a POST whose body is the form parameters.
		conn.setDoOutput(true);		

		OutputStream os = conn.getOutputStream();
		PrintStream ps = new PrintStream(os);
		ps.print(param);
		// Closing the stream ends the request body, which must be complete before the response is
		// read.
		ps.close();
		
		InputStream is = this.getStream(conn.getInputStream());
		ResultSet ret = ResultSetFactory.fromJSON(is);
		is.close();
		conn.disconnect();
		return ret;
    }
	
	/**
	 * Decodes the response as UTF-8 line by line, so every line ends in "\n" whatever the server
	 * sent, and holds the whole response in memory before parsing.
	 */
	private InputStream getStream(InputStream is) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"));
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line = br.readLine();
		while(line != null){
			line = this.escape(line);
			bw.write(line + "\n");
			line = br.readLine();
		}
		br.close();
		bw.close();
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	// maps Virtuoso's "literal-typed" result type to "literal" for the JSON parser
	private String escape(String line){
		return line.replaceAll("\"literal-typed\"", "\"literal\"");
	}
}
