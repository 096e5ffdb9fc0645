/*
 * Supplies the library's version number and the date string that Version.getDate parses as
 * yyyyMMdd.
 */
package jp.ac.calneria.sanken.sparql;

import jp.ac.calneria.sanken.Version;

/**
 * SparqlForce Core ライブラリーのバージョン情報
 * @description
 *
 */
public class CoreVersion extends Version {
	@Override
	public String getVersion() {
		return "1.1.0";
	}
	@Override
	protected String getDateString(){
		return "20131010";
	}
}
