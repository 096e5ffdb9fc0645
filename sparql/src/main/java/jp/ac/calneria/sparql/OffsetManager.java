/*
 * Groups a head string, search conditions, target predicates, limit and offset into one
 * serializable value. The constructor stores the given references directly in public fields, so
 * later changes to the passed lists show through.
 */
package jp.ac.calneria.sparql;

import java.io.Serializable;
import java.util.List;

import jp.ac.calneria.sanken.sparql.FindCondition;
import jp.ac.calneria.sanken.sparql.TargetPredicate;

public class OffsetManager implements Serializable{

	private static final long serialVersionUID = 6510852137694590921L;
	public List<FindCondition> conditions;
	public String head;
	public List<TargetPredicate> targetList;
	public Integer limit;
	public Integer offset;

	public OffsetManager(String head, List<FindCondition> conditions, List<TargetPredicate> targetList, Integer limit, Integer offset){
		this.head = head;
		this.conditions = conditions;
		this.targetList = targetList;
		this.limit = limit;
		this.offset = offset;
	}
}
