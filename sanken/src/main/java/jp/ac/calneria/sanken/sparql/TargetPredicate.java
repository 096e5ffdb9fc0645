/*
 * Serializable pair naming a SPARQL result variable and the predicate that fills it in an OPTIONAL
 * pattern.
 */
package jp.ac.calneria.sanken.sparql;

import java.io.Serializable;

public class TargetPredicate implements Serializable{
	private static final long serialVersionUID = -6174077702655667387L;
	public String valiable;
    public String predicate;
    public TargetPredicate(String valiable,String predicate){
        this.valiable = valiable;
        this.predicate = predicate;
    }
}
