/*
 * Holds one search condition: a predicate, a search word, its match type and an optional and/or
 * connector. All fields are public and set by the constructor.
 */
package jp.ac.calneria.sanken.sparql;

import java.io.Serializable;

/**
 * @description オブジェクト名指定モードの検索条件を格納する検索条件クラスです
 *
 */
public class FindCondition implements Serializable {
	private static final long serialVersionUID = -7162400217759096046L;
	////////////////////POJO部分/////////////////////////
	public static final int FIND_TYPE_PART = 1;
	public static final int FIND_TYPE_FULL = 2;
	public static final String TYPE_SUBJECT = "subject";
	public String andOr;
	public String predicate;
	public String word;
	public String type;
	public int matchType;
	
	public FindCondition(String predicate, String word, String type) {
		// The three-argument form leaves andOr null.
		this(predicate,word,type,null);
	}
	public FindCondition(String predicate, String word, String type, String andOr) {
		this.andOr = andOr;
		this.predicate = predicate;
		this.word = word;
		this.type = type;
		// The type must be non-null. "part" in any letter case selects partial matching, and every
		// other string selects full matching.
		if (type.toLowerCase().equals("part")){
			this.matchType = FIND_TYPE_PART;
		}
		else{
			this.matchType = FIND_TYPE_FULL;
		}
	}
}
