/*
 * Keeps a linear back/forward history of condition lists with a cursor. An index of -1 means
 * empty. Adding an entry while the cursor is behind the end drops every later entry first, then
 * appends and moves the cursor onto the new entry.
 */
package jp.ac.calneria.sparql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.calneria.sanken.sparql.FindCondition;

public class History implements Serializable{

	private static final long serialVersionUID = -3553651124296192740L;
	private int historyIndex = -1;
	private List<List<FindCondition>> history = new ArrayList<List<FindCondition>>();

	public void initHistory(){
		history = new ArrayList<List<FindCondition>>();
		historyIndex = -1;
	}

	public void addHistory(List<FindCondition> conditions){
		// For example, with size 4 and index 1, entries 3 and 2 are removed from the end down, so
		// indices do not shift. Adding then gives size 3 and index 2.
		if(historyIndex >= 0){
			// 履歴の途中に記録する場合
			if(historyIndex < history.size() - 1){
				for(int i = history.size() - 1; i > historyIndex ; i--){
					history.remove(i);
				}
			}
		}
		history.add(conditions);
		historyIndex++;
	}

	public List<FindCondition> getPrev(){
		if(hasPrev()){
			historyIndex--;
			return history.get(historyIndex);
		}else{
			return null;
		}
	}

	public List<FindCondition> getNext(){
		if(hasNext()){
			historyIndex++;
			return history.get(historyIndex);
		}else{
			return null;
		}
	}

	public boolean hasPrev(){
		// Going back needs index 1 or more, because the previous entry sits below the current one.
		if(history.size() == 0 || historyIndex <= 0){
			return false;
		}else{
			return true;
		}
	}

	public boolean hasNext(){
		if(historyIndex + 1 < history.size()){
			return true;
		}else{
			return false;
		}
	}

	public int getHistoryIndex() {
		return historyIndex;
	}

	/**
	 * There is no bounds check; callers must keep the value between -1 and size-1, or getPrev and
	 * getNext may read out of range.
	 */
	public void setHistoryIndex(int historyIndex) {
		this.historyIndex = historyIndex;
	}
}
