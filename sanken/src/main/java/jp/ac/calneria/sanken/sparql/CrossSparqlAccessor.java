/*
 * Sends each search to one SparqlAccessor per EndpointSettings, visiting the endpoints in list
 * order and merging their rows into one SparqlResultSet grouped by endpoint. Paged searches
 * (findSubject, find) treat all endpoints as one long sequence. When a page fills up, the endpoint
 * index and the inner offset where it stopped are cached under the next page's global offset, so a
 * later call with that offset resumes at that point. The listener variants run the matching
 * synchronous method on a QueryThread and report the result, or the failure, to the listener. Raw
 * query execution is not supported.
 */
package jp.ac.calneria.sanken.sparql;

import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * クロスドメイン用SPARQLアクセサクラスです。本クラスは、ThreadedSparqlAccessorを実装しています。
 * コンストラクタでEndpointSettingsリストを引数に取り、SparqlQueryListenerを引数に取る場合には、
 * クエリに成功した場合の結果配信を制御するSparqlQueryListenerを登録します。
 * インスタンスを生成したら、executeQuery、findSubject、findTripleFromSubject、findPropertyList
 * のいずれかのメソッドを呼び出すことができます。
 *
 */
public class CrossSparqlAccessor implements ThreadedSparqlAccessor {
	/**
	 * Accessors keyed by the EndpointSettings instances from the settings list. EndpointSettings
	 * does not override equals, so lookups only work with those same instances.
	 */
	private Map<EndpointSettings,SparqlAccessor> accessorHash = new LinkedHashMap<EndpointSettings,SparqlAccessor>();
	private List<EndpointSettings> settings;
	/**
	 * Resume points keyed by the global offset at which the next page starts. Entries are added
	 * but never removed.
	 */
	private Map<Integer,CrossOffset> crossOffsetMap; 
	
	public CrossSparqlAccessor(List<EndpointSettings> settings,SparqlQueryListener listener){
		// 指定列のSparqlAccessorを生成してリストに格納
		for(EndpointSettings setting:settings){
			accessorHash.put(setting,SparqlAccessorFactory.createSparqlAccessor(setting,listener));
		}
		this.settings = settings;
		init();
	}
	public CrossSparqlAccessor(List<EndpointSettings> settings){
		// 指定列のSparqlAccessorを生成してリストに格納
		for(EndpointSettings setting:settings){
			accessorHash.put(setting,SparqlAccessorFactory.createSparqlAccessor(setting));
		}
		this.settings = settings;
		init();
	}
	private void init(){
		// 非同期検索が同時に使うため同期化する
		crossOffsetMap = Collections.synchronizedMap(new LinkedHashMap<Integer, CrossOffset>());
	}
	/**
	 * Only when offset is non-null does the search page across endpoints. With a null offset, each
	 * endpoint gets the original limit and a null offset, and hasNext is not set here.
	 */
	@Override
	public SparqlResultSet findSubject(String word,boolean fullMatch,Integer limit,Integer offset,int type,String[] propList) throws Exception{
		SparqlResultSet ret = new SparqlResultSet(new ArrayList<Map<String,RDFNode>>());
		// LIMIT OFFSET初期化
		Integer remainingLimit = limit;
		Integer remainingOffset = offset;
		CrossOffset cOffset = null;
		if(offset != null){
			// 前のページが終わった位置から始める
			cOffset = crossOffsetMap.get(offset);
			// With no cached resume point, the global offset is used as an offset into the first
			// endpoint. For example, offset 20 starts at endpoint 0, skipping its first 20 rows.
			if(cOffset == null){
				cOffset = new CrossOffset(0,offset);
			}
			remainingOffset = cOffset.offset;
		}
		// 各エンドポイントにquery実施
		for(int i=(cOffset == null)?0:cOffset.endpointIndex;i<settings.size();i++){
			EndpointSettings setting = settings.get(i);
			SparqlAccessor sa = accessorHash.get(setting);
			SparqlResultSet set = sa.findSubject(word,fullMatch,remainingLimit,(cOffset == null)?null:remainingOffset,type,propList);
			ret.addResult(setting.getEndpoint(),set.getDefaultResult());
			// 引き続き検索が必要なら、LIMIT+OFFSET更新・キャッシュ、LIMITを更新して次の検索へ引き継ぐ
			if(cOffset != null){
				// Worked example with limit 10 and offset 0. Endpoint 0 returns 4 rows, so the
				// next endpoint is asked for 6. Endpoint 1 then returns 6 rows, bringing the total
				// to 10. CrossOffset(1, 6) is cached under key 10, so a call with offset 10
				// resumes at endpoint 1, skipping its first 6 rows.
				if((limit != null) && (ret.getDefaultResult().size() >= limit)){
					// 検索終了
					cOffset = new CrossOffset(i,remainingOffset+set.getDefaultResult().size());
					crossOffsetMap.put(limit+offset,cOffset);
					// More data may exist if the endpoint that filled the page reports more, or if
					// later endpoints remain unvisited.
					ret.setHasNext(set.isHasNext() || (i < (settings.size()-1)));
					return ret;
				}
				// The next endpoint is asked only for the rows still missing, starting from its
				// own first row.
				remainingLimit = (limit == null)?null:limit - ret.getDefaultResult().size(); 
				remainingOffset = 0;
				// hasNext is set only after the last endpoint, and only if that endpoint reports
				// more rows.
				if((i == (settings.size()-1))&&(set.isHasNext())){
					// 最後のエンドポイントに来た場合には、追加データがあるかどうかを格納
					ret.setHasNext(true);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Uses the same cross-endpoint paging and offset cache as findSubject, but passes the
	 * condition search to each endpoint.
	 */
	@Override
	public SparqlResultSet find(List<FindCondition> conditions, List<TargetPredicate> predicates, String head, Integer limit, Integer offset) throws Exception{
		SparqlResultSet ret = new SparqlResultSet(new ArrayList<Map<String,RDFNode>>());
		// LIMIT OFFSET初期化
		Integer remainingLimit = limit;
		Integer remainingOffset = offset;
		CrossOffset cOffset = null;
		if(offset != null){
			// 前のページが終わった位置から始める
			cOffset = crossOffsetMap.get(offset);
			if(cOffset == null){
				cOffset = new CrossOffset(0,offset);
			}
			remainingOffset = cOffset.offset;
		}
		// 各エンドポイントにquery実施
		for(int i=(cOffset == null)?0:cOffset.endpointIndex;i<settings.size();i++){
			EndpointSettings setting = settings.get(i);
			SparqlAccessor sa = accessorHash.get(setting);
			SparqlResultSet set = sa.find(conditions,predicates,head,remainingLimit,(cOffset == null)?null:remainingOffset);
			ret.addResult(setting.getEndpoint(),set.getDefaultResult());
			// 引き続き検索が必要なら、LIMIT+OFFSET更新・キャッシュ、LIMITを更新して次の検索へ引き継ぐ
			if(cOffset != null){
				if((limit != null) && (ret.getDefaultResult().size() >= limit)){
					// 検索終了
					cOffset = new CrossOffset(i,remainingOffset+set.getDefaultResult().size());
					crossOffsetMap.put(limit+offset,cOffset);
					ret.setHasNext(set.isHasNext() || (i < (settings.size()-1)));
					return ret;
				}
				remainingLimit = (limit == null)?null:limit - ret.getDefaultResult().size(); 
				remainingOffset = 0;
				if((i == (settings.size()-1))&&(set.isHasNext())){
					// 最後のエンドポイントに来た場合には、追加データがあるかどうかを格納
					ret.setHasNext(true);
				}
			}
		}
		return ret;
	}

	@Override
	public List<Map<String,RDFNode>> executeQuery(String queryString) throws Exception{
		throw new UnsupportedOperationException("Can't Execute Query");
	}
	@Override
	public boolean executeQuery(String queryString,SparqlResultListener resultListener) {
		throw new UnsupportedOperationException("Can't Execute Query");
	}
	/**
	 * Queries only endpoints that have a namespace the subject starts with, and appends their rows
	 * in endpoint order. When no endpoint matches, it returns null rather than an empty list.
	 */
	@Override
	public List<Map<String,RDFNode>> findTripleFromSubject(String subject)throws Exception{
		if(!isThereTargetEndpoint(subject)){
			// 対象エンドポイントが無い場合、ここで終了
			return null;
		}
		List<Map<String,RDFNode>> ret = new ArrayList<Map<String,RDFNode>>();
		for(EndpointSettings setting:settings){
			boolean hit = false;
			for(String ns : setting.getNamespaceList()){
				if(subject.startsWith(ns)){
					hit = true;
				}
			}
			// namespaceが対象となっている場合のみ検索する
			if(hit){
				SparqlAccessor sa = accessorHash.get(setting);
				List<Map<String,RDFNode>> set = sa.findTripleFromSubject(subject);
				ret.addAll(set);
			}
		}
		return ret;
	}
	/**
	 * Returns true as soon as any endpoint has a namespace prefix of the subject. Both
	 * findTripleFromSubject variants use it to return early.
	 */
	private boolean isThereTargetEndpoint(String subject){
		for(EndpointSettings setting:settings){
			boolean hit = false;
			for(String ns : setting.getNamespaceList()){
				if(subject.startsWith(ns)){
					hit = true;
					break;
				}
			}
			if(hit){
				return true;
			}
		}
		return false;
	}
	//　スレッドで別行動する場合。以降は保存するSparqlResultListenerが違うだけ
	@Override
	public boolean findSubject(final String word,final boolean fullMatch,final Integer limit,final Integer offset,final int type,final String[] propList,final SparqlResultListener resultListener){
		// The options are packed into an Object[] in the order fullMatch, limit, offset, type,
		// propList and unpacked by index in run, so both sides must keep that order.
		Thread thread = new QueryThread(word,new Object[]{fullMatch,limit,offset,type,propList},resultListener){
			@Override
			public void run(){
				try{
					Boolean fullMatch = (Boolean)((Object[])getOption())[0];
					Integer limit = (Integer)((Object[])getOption())[1];
					Integer offset = (Integer)((Object[])getOption())[2];
					Integer type = (Integer)((Object[])getOption())[3];
					String[] propList = (String[])((Object[])getOption())[4];
					// Runs the synchronous paged search on this thread, so it shares
					// crossOffsetMap with any other running searches.
					getSparqlResultListener().resultReceived(findSubject(getQueryString(),fullMatch,limit,offset,type,propList));							
				} catch(Exception ex){
					// Checked exceptions are wrapped so they can leave run and reach the
					// uncaught-exception handler.
					throw new RuntimeException(ex);
				}
			}
		};
		// The listener is installed as the uncaught-exception handler, so failures reach it
		// through that path. The method returns true as soon as the thread starts, before any
		// result exists.
		thread.setUncaughtExceptionHandler(resultListener);
		thread.start();
		return true;
	}
	@Override
	public boolean findTripleFromSubject(String subject,SparqlResultListener listener){
		// When no endpoint matches, no thread is started, the listener is never called, and false
		// is returned.
		if(!isThereTargetEndpoint(subject)){
			// 対象エンドポイントが無い場合、ここで終了
			return false;
		}
		Thread thread = new QueryThread(subject,listener){
			@Override
			public void run(){
				try{
					getSparqlResultListener().resultReceived(new SparqlResultSet(findTripleFromSubject(getQueryString())));
				} catch(Exception ex){
					throw new RuntimeException(ex);
				}
			}
		};
		thread.setUncaughtExceptionHandler(listener);
		thread.start();
		return true;
	}
	@Override
	public  List<Map<String,RDFNode>> findPropertyList() throws Exception{
		List<Map<String,RDFNode>> ret = new ArrayList<Map<String,RDFNode>>();
		// 戻り値用プロパティ型と値を設定する
		Map<String,RDFNode> result = new LinkedHashMap<String,RDFNode>();
		ret.add(result);
		for(EndpointSettings setting:settings){
			SparqlAccessor sa = accessorHash.get(setting);
			List<Map<String,RDFNode>> set = sa.findPropertyList();
			Iterator<Map<String,RDFNode>> i =set.iterator();
			while(i.hasNext()){
				Map<String,RDFNode> r = i.next();
				for(String key : r.keySet()){
					result.put(key,r.get(key));
				}
			}
		}
		return ret;
	}
	@Override
	public boolean findPropertyList(SparqlResultListener listener){
		// A null query string is passed because the property list takes no input.
		Thread thread = new QueryThread(null,listener){
			@Override
			public void run(){
				try{
					getSparqlResultListener().resultReceived(new SparqlResultSet(findPropertyList()));
				} catch(Exception ex){
					throw new RuntimeException(ex);
				}
			}
		};
		thread.setUncaughtExceptionHandler(listener);
		thread.start();
		return true;
	}
	/**
	 * Resume point for a paged cross search: the index in settings of the endpoint to continue
	 * with, and the number of that endpoint's rows to skip.
	 */
	private class CrossOffset {
		public int endpointIndex;
		public int offset;
		
		public CrossOffset(int endpointIndex,int offset){
			this.endpointIndex = endpointIndex;
			this.offset = offset;
		}
	}
	@Override
	public String getQuery(List<FindCondition> conditions,
			List<TargetPredicate> predicates, String head, Integer limit,
			Integer offset) {
		// Only the first endpoint's accessor builds the query text. An empty settings list makes
		// get(0) throw IndexOutOfBoundsException.
		return accessorHash.get(settings.get(0)).getQuery(conditions,predicates,head,limit,offset);
	}
	@Override
	public SparqlResultSet find(String query, Integer limit) throws Exception {
		SparqlResultSet ret = new SparqlResultSet(new ArrayList<Map<String,RDFNode>>());
		for(EndpointSettings setting:settings){
			SparqlResultSet set = accessorHash.get(setting).find(query,limit);
			ret.addResult(setting.getEndpoint(),set.getDefaultResult());
			if(set.isHasNext()){
				ret.setHasNext(true);
			}
		}
		return ret;
	}
}
