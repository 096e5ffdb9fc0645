/*
 * Holds one endpoint's connection and query parameters as a JavaBean, so arrays of them can be
 * written to and read back from XML with XMLEncoder and XMLDecoder. Each setter raises a volatile
 * changed flag when the new value differs, and the flag stays set until resetChanged, so callers
 * can poll isChanged to detect edits. The one-argument constructor derives default namespaces and
 * a repository location from the endpoint URL. Result formats are int constants, paired with
 * display strings through a static insertion-ordered map.
 */
package jp.ac.calneria.sanken.sparql;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 *         エンドポイント毎のパラメータを保持するクラスです。XMLとの相互変換もできます</br>
 * 
 */
public class EndpointSettings implements Serializable {
	private static final long serialVersionUID = -6928422841511501314L;
	
	public static final int RESULT_TYPE_XML= 0;
	public static final int RESULT_TYPE_JSON = 1;
	public static final int RESULT_TYPE_SSE = 2;
	public static final int RESULT_TYPE_TSV = 3;
	
	public static final String RESULT_TYPE_XML_STR = "XML/RDF";
	public static final String RESULT_TYPE_JSON_STR = "JSON";
	public static final String RESULT_TYPE_SSE_STR = "SPARQL Syntax Expressions";
	public static final String RESULT_TYPE_TSV_STR = "TSV";
	/**
	 * Insertion order keeps getResultDataTypeList in the order XML, JSON, SSE, TSV.
	 */
	private static HashMap<String, Integer> dataTypeMap = new LinkedHashMap<String, Integer>();
	static {
		dataTypeMap.put(RESULT_TYPE_XML_STR, RESULT_TYPE_XML);
		dataTypeMap.put(RESULT_TYPE_JSON_STR, RESULT_TYPE_JSON);
		dataTypeMap.put(RESULT_TYPE_SSE_STR, RESULT_TYPE_SSE);
		dataTypeMap.put(RESULT_TYPE_TSV_STR, RESULT_TYPE_TSV);
	}

	private String endpoint;
	private boolean useCustomParam = false;
	private String queryKey = "q";
	/**
	 * Default extra parameters that CustomSparqlAccessor appends to the request URL unchanged.
	 */
	private String option = "type=json&LIMIT=100";
	private String encoding = "UTF-8";
	private String namespaces = "";
	private int resultType = RESULT_TYPE_JSON;
	// 更新可能かどうかのフラグと、その際利用するレポジトリパラメータ
	private boolean editable = false;
	private String repositoryURL;
	private String repository;
	private String user;
	private String pass;
	// エンドポイントが検索対象に含まれるかどうか
	private boolean isTarget = true;

	/**
	 * Volatile so a change made on one thread is visible to another thread polling isChanged.
	 */
	private volatile boolean isChanged = false;

	public EndpointSettings() {
	}

	/**
	 * Defaults are derived here only. The no-argument constructor, used by XMLDecoder, leaves
	 * namespaces empty and the repository fields null.
	 */
	public EndpointSettings(String endpoint) {
		this.endpoint = endpoint;
		namespaces = makeDefaultNamespaces(endpoint);
		makeDefaultRepository(endpoint);
	}

	/**
	 * Drops one trailing slash, then the last path segment, and builds four comma-separated
	 * prefixes. For example, "<base>/sparql/" becomes
	 * "<base>,<base>/class,<base>/instance,<base>/resource". If the only slash is at position 0 or
	 * there is none, the whole string is kept as the base.
	 */
	private String makeDefaultNamespaces(String endpoint) {
		String ret = "";
		if (endpoint == null) {
			return ret;
		}
		if (endpoint.endsWith("/")) {
			endpoint = endpoint
					.substring(0, endpoint.length() - "/".length());
		}
		int index = endpoint.lastIndexOf("/");
		if (index > 0) {
			endpoint = endpoint.substring(0, index);
		}
		ret = endpoint + "," + endpoint + "/class," + endpoint + "/instance,"
				+ endpoint + "/resource";
		return ret;
	}

	/**
	 * Splits at the first "/endpoint/". For example, "<server>/endpoint/<repo>" gives
	 * repositoryURL "<server>" and repository "<repo>". If the marker is absent, both fields stay
	 * unchanged.
	 */
	private void makeDefaultRepository(String endpoint) {
		int index = endpoint.indexOf("/endpoint/");
		if (index >= 0) {
			repositoryURL = endpoint.substring(0, index);
			repository = endpoint.substring(index
					+ "/endpoint/".length());
		}
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		// String setters flag a change only when the old value is non-null and differs. Going from
		// null to a value does not set isChanged.
		if ((this.endpoint != null) && (!this.endpoint.equals(endpoint))) {
			isChanged = true;
		}
		this.endpoint = endpoint;
	}

	public boolean isUseCustomParam() {
		return useCustomParam;
	}

	/**
	 * Primitive setters flag any change, because there is no null case.
	 */
	public void setUseCustomParam(boolean useCustomParam) {
		if (this.useCustomParam != useCustomParam) {
			isChanged = true;
		}
		this.useCustomParam = useCustomParam;
	}

	public String getQueryKey() {
		return queryKey;
	}

	public void setQueryKey(String queryKey) {
		if ((this.queryKey != null) && (!this.queryKey.equals(queryKey))) {
			isChanged = true;
		}
		this.queryKey = queryKey;
	}

	public void setNamespaces(String namespaces) {
		if ((this.namespaces != null) && (!this.namespaces.equals(namespaces))) {
			isChanged = true;
		}
		this.namespaces = namespaces;
	}

	public String getNamespaces() {
		return namespaces;
	}

	/**
	 * Splits the comma-separated namespaces and trims each entry, so "a, b" gives ["a", "b"].
	 * CrossSparqlAccessor matches subjects against these entries as prefixes.
	 */
	public String[] getNamespaceList() {
		List<String> ret = new ArrayList<String>();
		for (String e : namespaces.split(",")) {
			ret.add(e.trim());
		}
		return ret.toArray(new String[0]);
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		if ((this.option != null) && (!this.option.equals(option))) {
			isChanged = true;
		}
		this.option = option;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		if ((this.encoding != null) && (!this.encoding.equals(encoding))) {
			isChanged = true;
		}
		this.encoding = encoding;
	}

	public void setResultType(int resultType) {
		if (this.resultType != resultType) {
			isChanged = true;
		}
		this.resultType = resultType;
	}

	public int getResultType() {
		return this.resultType;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		if (this.editable != editable) {
			isChanged = true;
		}
		this.editable = editable;
	}

	public String getRepositoryURL() {
		return repositoryURL;
	}

	public void setRepositoryURL(String repositoryURL) {
		if ((this.repositoryURL != null)
				&& (!this.repositoryURL.equals(repositoryURL))) {
			isChanged = true;
		}
		this.repositoryURL = repositoryURL;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		if ((this.repository != null) && (!this.repository.equals(repository))) {
			isChanged = true;
		}
		this.repository = repository;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		if ((this.user != null) && (!this.user.equals(user))) {
			isChanged = true;
		}
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		if ((this.pass != null) && (!this.pass.equals(pass))) {
			isChanged = true;
		}
		this.pass = pass;
	}

	public void setTarget(boolean isTarget) {
		if (this.isTarget != isTarget) {
			isChanged = true;
		}
		this.isTarget = isTarget;
	}

	public boolean isTarget() {
		return this.isTarget;
	}

	/**
	 * Clears the flag raised by any setter. Nothing else resets it.
	 */
	public void resetChanged() {
		this.isChanged = false;
	}

	public boolean isChanged() {
		return this.isChanged;
	}

	/**
	 * EndpointSettingsの定数に対応する文字列一覧を返します。
	 * 
	 * @return 文字列一覧
	 */
	public static String[] getResultDataTypeList() {
		return dataTypeMap.keySet().toArray(new String[0]);
	}

	/**
	 * 文字列に対応するEndpointSettings定数を返します。
	 * 
	 * @param str
	 *            EndpointSettings定数に対応している文字列
	 * @return 文字列が定数に対応していない場合はnull
	 */
	public static Integer getResultDataType(String str) {
		return dataTypeMap.get(str);
	}

	/**
	 * EndpointSettings定数に対応する文字列を返します。
	 * 
	 * @param type
	 *            文字列を取得したいEndpointSettings定数
	 * @return 定数に対応している文字列
	 */
	public static String getResultDataType(Integer type) {
		// Searches the map's values one by one. An unknown or null type returns null.
		for (String key : dataTypeMap.keySet()) {
			if (dataTypeMap.get(key).equals(type)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * EndpointSettingsの配列をXML化し、指定されたストリームに出力します。
	 * 
	 * @param os
	 *            XMLを出力するストリーム
	 * @param settings
	 *            XML化するEndpointSettingsの配列
	 */
	public static void outputXML(OutputStream os, EndpointSettings[] settings) {
		// Closing the encoder finishes the XML document and also closes the given stream.
		XMLEncoder enc = new XMLEncoder(os);
		enc.writeObject(settings);
		enc.close();
	}

	/**
	 * XML化されたEndpointSettingsの配列を指定されたストリームから取得します。
	 * 
	 * @param is
	 *            XMLが出力されるストリーム
	 * @return ストリームから生成された配列
	 */
	public static EndpointSettings[] inputXML(InputStream is) {
		// Expects the first object in the stream to be an EndpointSettings array as written by
		// outputXML. Any other object fails the cast with ClassCastException.
		XMLDecoder dec = new XMLDecoder(is);
		return (EndpointSettings[]) dec.readObject();
	}
}
