/*
 * Counts the subjects that match a list of search conditions sent by the client, and returns that
 * count as JSON. A request needs an existing session. The "param" parameter holds a JSON array of
 * condition maps. Each entry's predicate is URL-decoded and checked, then the entry becomes a
 * FindCondition. The conditions are turned into a SPARQL count query, which is run against the
 * request's endpoint settings. The reply holds the count and a label string that embeds the
 * conditions.
 */
package jp.ac.calneria.sparql;

import com.hp.hpl.jena.rdf.model.RDFNode;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.calneria.sanken.sparql.EndpointSettings;
import jp.ac.calneria.sanken.sparql.FindCondition;
import jp.ac.calneria.sanken.sparql.SparqlAccessor;
import jp.ac.calneria.sanken.sparql.SparqlAccessorFactory;

import net.arnx.jsonic.JSON;

public class GetMenuCondition extends SparqlServletBase {

	private static final long serialVersionUID = 1L;

	// SPARQL IRIREF ("<...>") or prefixed name ("prefix:local").
	private static final Pattern PREDICATE_PATTERN = Pattern.compile(
			"<[^<>\"{}|^`\\\\\\x00-\\x20]*>"
			+ "|(?:\\p{L}(?:[\\p{L}\\p{N}_.\\-]*[\\p{L}\\p{N}_\\-])?)?:(?:[\\p{L}\\p{N}_:%\\-](?:[\\p{L}\\p{N}_:%.\\-]*[\\p{L}\\p{N}_:%\\-])?)?");

	@Override
	protected void process(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Passing false means no session is created here; without one the client has not been set
		// up, so the request is rejected.
		HttpSession session = request.getSession(false);
		if(session == null){
			error(request,response, "init error");
			return;
		}
		getMenuCondition(request, response, session);
	}

	private void getMenuCondition(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws ServletException, IOException{
		String param = request.getParameter("param");
		List<FindCondition> conds = new ArrayList<FindCondition>();
		List<Map<String,String>> paramList = null;
		if(param != null){
			paramList = JSON.decode(param);
		}
		if(paramList!=null){
			for(Map<String,String>p:paramList){
				// The predicate is checked because it is spliced into the query text as-is, while
				// the word goes through escapeLiteral.
				String predicate = URLDecoder.decode(p.get("predicate"),"UTF-8");
				// A single bad entry rejects the whole request, so no partial count is ever run.
				if(!isPredicate(predicate)){
					error(request,response, "invalid predicate");
					return;
				}
				conds.add(new FindCondition(predicate
							,URLDecoder.decode(p.get("word"),"UTF-8")
							,p.get("type")
							,p.get("and_or")) );
			}
		}
		count(conds, request, response);
	}

	private void count(List<FindCondition> conditions, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		Map<String,String> ret = new HashMap<String, String>();
		EndpointSettings es = getEndpointSettings(request);
		if(es == null){
			error(request,response, "endpoint hasn't set");
			return;
		}
		int count = count(conditions, es);
		JSON enc = new JSON();
		enc.setSuppressNull(true);
		// The conditions are JSON-encoded, null fields are dropped, and inner double quotes are
		// backslash-escaped so the text can sit inside a quoted string; a count of 12 gives the
		// label "label(12)".
		ret.put("query", "{\"label\": \"label("+count+")\", \"query\":\"" + enc.format(conditions).replaceAll("\"", "\\\\\"") +"\"}," );
		ret.put("count", String.valueOf(count));
		String json = enc.format(ret);
		response(request, response, json);
	}


	// Returns -1 when no literal "count" is found or the query fails.
	private int count(String query, EndpointSettings es){
		SparqlAccessor sa = SparqlAccessorFactory.createSparqlAccessor(es);
		try {
			List<Map<String,RDFNode>> results = sa.executeQuery(query);
	        if (results != null) {
	            // Only the first row whose "count" binding is a literal is used.
	            for (Map<String,RDFNode> result : results) {
	                RDFNode node = result.get("count");
	                if (node.isLiteral()) {
	                    return node.asLiteral().getInt();
	                }
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}


	private String getFindQuery(List<FindCondition> conditions){
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for(FindCondition condition:conditions){
			int findType = condition.matchType;
			// A null andOr places the group directly after the previous one with no operator;
			// "and" does the same, and any other value inserts "union".
			if(condition.andOr != null){
				sb.append(getPartQuery(condition.andOr.equals("and")));
			}
			// The index rises for each condition, so every partial-match variable is distinct:
			// ?o0, ?o1, and so on.
			sb.append(getPartQuery(condition.word,condition.predicate,index++,findType));
		}
		return sb.toString();
	}

	private String getPartQuery(String word, String type, int count, int findType){
		word = escapeLiteral(word);
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		// With a partial match, the escaped word is still read as a regex over the object's string
		// form; for example "Tok" with rdfs:label at index 0 adds FILTER regex(str(?o0), "Tok").
		if(findType == FindCondition.FIND_TYPE_PART){
			sb.append("{\n");
			sb.append("    {?s "+type+" ?o"+count+".}\n");
			sb.append("}\n");
			sb.append("  FILTER regex(str(?o"+count+"), \""+word+"\")\n");
		}else{
			// Otherwise an exact match accepts the plain literal or the same text tagged @en or
			// @ja.
			sb.append("{  ?s "+type+" \""+word+"\"} union\n");
			sb.append("{  ?s "+type+" \""+word+"\"@en} union\n");
			sb.append("{  ?s "+type+" \""+word+"\"@ja}\n");
		}
		sb.append("}\n");
		return sb.toString();
	}

	// Escapes a value for use inside a double-quoted SPARQL string literal.
	private String escapeLiteral(String s){
		if(s == null){
			return s;
		}
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	private boolean isPredicate(String s){
		if(s == null){
			return false;
		}
		// "a" is SPARQL shorthand for rdf:type and does not match the pattern, so it is allowed
		// separately.
		return s.equals("a") || PREDICATE_PATTERN.matcher(s).matches();
	}

	private String getPartQuery(boolean isAnd){
		if(isAnd){
			return "";
		}
		return "union ";
	}

	private int count(List<FindCondition> conditions, EndpointSettings es){
		// These prefixes let prefixed-name predicates such as rdfs:label or dbp:x resolve; an
		// empty condition list leaves an empty group pattern.
		String query = "prefix solr:<http://franz.com/ns/allegrograph/4.5/solr/>\nprefix dbp:<http://ja.dbpedia.org/property/>\nprefix rdfs:<http://www.w3.org/2000/01/rdf-schema#>\nprefix foaf: <http://xmlns.com/foaf/0.1/>\n\nselect (count(?s) as ?count) ";
		query += "{\n";
		query += getFindQuery(conditions);
		query += "}\n";
		return count(query, es);
	}

}
