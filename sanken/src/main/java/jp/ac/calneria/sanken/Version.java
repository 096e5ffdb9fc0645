/*
 * Subclasses supply a version string and a yyyyMMdd date string; getDate parses that string into a
 * Date on each call and returns null if parsing fails.
 */
package jp.ac.calneria.sanken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @description   バージョン情報
 *
 */
public abstract class Version {
	public abstract String getVersion();
	public final Date getDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date date = null;
		try{
			date = sdf.parse(getDateString());
		} catch(ParseException ex){
			ex.printStackTrace();
		}
		return date;
	}
	protected abstract String getDateString();
}
