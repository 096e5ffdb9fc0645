package jp.ac.calneria.sanken.sparql.edit;

import com.franz.agraph.jena.AGGraph;
import com.franz.agraph.jena.AGGraphMaker;
import com.franz.agraph.jena.AGModel;
import com.franz.agraph.repository.AGCatalog;
import com.franz.agraph.repository.AGRepository;
import com.franz.agraph.repository.AGRepositoryConnection;
import com.franz.agraph.repository.AGServer;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;

import java.util.ArrayList;
import java.util.List;

import jp.ac.calneria.sanken.sparql.JenaSparqlAccessor;

import org.openrdf.repository.RepositoryConnection;

/**
 * AllegroGraphの編集用
 */
public class AllegroEditor {

	private JenaSparqlAccessor accessor;
	private String user;
	private String pass;
	private String url;
	private String repository;
	private AGServer server;
	private AGModel model;

	/**
	 * コンストラクタ
	 * @param sa Allegroaccessor
	 * @param user ユーザ名
	 * @param pass パスワード
	 * @throws Exception
	 */
	public AllegroEditor(JenaSparqlAccessor sa , String user
			,String pass) throws Exception
	{
		this.accessor=sa;
		this.user=user;
		this.pass=pass;

		// Throws when the endpoint has no "/endpoint/" part.
		init();
	}
	/**
	 * コンストラクタ
	 * @param sa Allegroaccessor
	 * @param url AllegroGraphのサーバーurl
	 * @param repo 使用するリポジトリ名
	 * @param user ユーザ名
	 * @param pass パスワード
	 * @throws Exception
	 */
	public AllegroEditor(JenaSparqlAccessor sa,String url, String repo
			,String user,String pass) throws Exception
	{
		this.accessor=sa;
		this.url=url;
		this.repository=repo;
		this.user=user;
		this.pass=pass;

		try{
			// Opening a model checks that url and repository work; that model is kept until
			// close().
			getModel();
		}catch(Exception e){
			throw new Exception("AllegroGraphのrepository設定が不正です",e);
		}

	}

	/**
	 * 初期化
	 * @throws Exception
	 */
	private void init() throws Exception
	{
		//AllegroAccessorのエンドポイントからURLとRepositoryを取り出す
        String endpoint=accessor.getSetting().getEndpoint();
        int index=endpoint.indexOf("/endpoint/");

        if(index>=0){
            url=endpoint.substring(0,index);
            repository=endpoint.substring(index+"/endpoint/".length());
            System.out.println("url:"+url);
            System.out.println("repo:"+repository);
        }else{
        	throw new Exception("AllegroGraphサーバではありません");
        }

	}

	/**
	 * AllegroAccessorを取得
	 * @return
	 */
	public JenaSparqlAccessor getAccessor(){
		return this.accessor;
	}

	/**
	 * 終了処理
	 */
	public void close(){
		closeAll();
	}

	/**
	 * トリプルが存在しているかを取得
	 * @param s subject
	 * @param p predicate
	 * @param o object
	 * @return バリデーションR
	 * @throws Exception
	 */
	public boolean contains(RDFNode s,RDFNode p,RDFNode o) throws Exception{
		Model model=getModel();
		return contains(s,p,o,model);
	}

	/**
	 * トリプルの中身チェック
	 * @param s subject
	 * @param p predicate
	 * @param o object
	 * @return バリデーションR
	 */
	@SuppressWarnings("unused")
	private boolean isTriple(RDFNode s,RDFNode p,RDFNode o){
		// Only the subject and predicate must be resources, so the object may be a literal.
		if(!s.isResource()){ return false ; }
		if(!p.isResource()){ return false ; }
		return true;
	}


	/**
	 * トリプルが存在しているかを取得
	 * @param s subject
	 * @param p predicate
	 * @param o object
	 * @param model グラフモデル
	 * @return バリデーションR
	 */
	private boolean contains(RDFNode s,RDFNode p,RDFNode o,Model model){

		//トリプルとして正常かを確認。(subject,predicateがResourceか)
		if(!isTriple(s,p,o)){ return false; }

		Resource ss=s.asResource();
		Property pp=new PropertyImpl( p.asResource().getURI() );

		return model.contains(ss, pp, o);
	}


	/**
	 * インタラクション
	 * addを行う
	 * @param s subject
	 * @param p predicate
	 * @param o object
	 * @return バリデーションR
	 * @throws Exception
	 */
	public boolean add(RDFNode s,RDFNode p,String o) throws Exception{
		Model model =getModel();
		// A string object is always stored as a plain literal.
		RDFNode oo  =model.createLiteral(o);
		return add(s,p,oo,model);
	}
	public boolean add(RDFNode s,RDFNode p,RDFNode o) throws Exception{
		Model model =getModel();
		return add(s,p,o,model);
	}

	/**
	 * 単語の追加・新規作成
	 * @param s subject
	 * @param p predicate
	 * @param o object
	 * @return 追加したか
	 */
	private boolean add(RDFNode s,RDFNode p,RDFNode o , Model model){
		//追加
		if(!isTriple(s, p, o)){ return false; }
		Resource ss=s.asResource();
		Property pp = new PropertyImpl( p.asResource().getURI() );

		// Returns false when the triple is already present, so true means the store changed.
		if ( !model.contains(ss,pp,o)) {
			model.add(ss,pp,o);
			return true;
		}

		return false;
	}

	/**
	 * 単語の削除
	 */
	public boolean delete(RDFNode s,RDFNode p,RDFNode o) throws Exception{
		Model model =getModel();
		return delete(s,p,o,model);
	}

	private boolean delete(RDFNode s,RDFNode p,RDFNode o,Model model){
		//消去
		if(!isTriple(s, p, o)){ return false; }
		Resource ss=s.asResource();
		Property pp = new PropertyImpl( p.asResource().getURI() );

		if ( model.contains(ss,pp,o)) {
			model.remove(ss,pp,o);
			return true;
		}

		return false;
	}

	/**
	 * 編集
	 * 旧データを消去し、新データを追加する
	 * @param s
	 * @param p
	 * @param o
	 * @param s2
	 * @param p2
	 * @param o2
	 * @return -
	 * @throws Exception
	 */
	public boolean edit(RDFNode s,RDFNode p,RDFNode o,RDFNode s2,RDFNode p2,RDFNode o2) throws Exception{

		Model model =getModel();
		return edit(s,p,o,s2,p2,o2,model);
	}

	/**
	 *  編集
	 *  旧データを消去し、新データを追加する
	 */
	private boolean edit(RDFNode s,RDFNode p,RDFNode o
						,RDFNode s2,RDFNode p2,RDFNode o2
						,Model model){
		//変更
		if(!isTriple(s, p, o)){ return false; }
		if(!isTriple(s2, p2, o2)){ return false; }

		Resource ss=s.asResource();
		Property pp = new PropertyImpl( p.asResource().getURI() );
		Resource ss2=s2.asResource();
		Property pp2 = new PropertyImpl( p2.asResource().getURI() );

		// The new triple is added only if the old one exists. Removal comes first, so when old and
		// new are equal the triple stays and true is returned.
		if ( model.contains(ss,pp,o) )
		{
			model.remove(ss,pp,o);

			model.add(ss2,pp2,o2);

		}else{
			return false;
		}
		return true;
	}

	/**
	 * モデルを取得。close()で閉じられる
	 * @return 取得したモデル
	 * @throws Exception
	 */
	public Model getModel() throws Exception {

        // The first call opens the server connection, repository and model and registers them;
        // later add, delete, edit or contains calls reuse that model until close().
        if (model != null) {
            return model;
        }
        server  = new AGServer(url ,user, pass);
        AGCatalog           catalog = server.getCatalog("/");
        AGRepository        rep     = catalog.openRepository(repository);
        AGRepositoryConnection    conn    = rep.getConnection();

        // The connection is registered before the graph is built, so closeAll still closes it if
        // graph creation throws.
        closeBeforeExit(conn);

        AGGraphMaker        gmk     = new AGGraphMaker(conn);
        AGGraph             graph   = gmk.getGraph();
        model   = new AGModel(graph);

        closeBeforeExit(rep, model);


        return model;
    }

    private void closeBeforeExit(AGRepository rep, AGModel model) {
        toCloseRep.add(rep);
        toCloseModel.add(model);
    }

    protected void closeAll() {

        while (!toCloseRep.isEmpty()) {
            AGRepository rep=toCloseRep.get(0);
            close(rep);
            // Removal repeats until every occurrence is gone, so an object registered twice is
            // closed only once.
            while (toCloseRep.remove(rep)) { }
        }
        while (!toCloseModel.isEmpty()) {
            AGModel agModel=toCloseModel.get(0);
            close(agModel);
            while (toCloseModel.remove(agModel)) { }
        }

        while (!toClose.isEmpty()) {
            RepositoryConnection conn=toClose.get(0);
            close(conn);
            while (toClose.remove(conn)) { }
        }
        if (server != null) {
            server.close();
            server = null;
        }
        model = null;
    }

	/**
	 * The close helpers log and swallow exceptions so that closeAll goes on through the remaining
	 * objects.
	 */
	static void close(RepositoryConnection conn) {
        try {
            conn.close();
        }catch(Exception e) {
            System.err.println("Error closing repository connection: " +  e);
            e.printStackTrace();
        }
    }

    void close(AGRepository rep) {
        try {
            rep.shutDown();
        }catch(Exception e) {
            System.err.println("Error closing repository repository: " +  e);
            e.printStackTrace();
        }
    }
    void close(AGModel agModel) {
        try {
            agModel.close();
        }catch(Exception e) {
            System.err.println("Error closing repository model: " +  e);
            e.printStackTrace();
        }
    }

    /**
     * Each editor has its own lists, so closeAll closes only what this editor has opened.
     */
    private List<RepositoryConnection> toClose = new ArrayList<RepositoryConnection>();
    private List<AGRepository> toCloseRep = new ArrayList<AGRepository>();
    private List<AGModel> toCloseModel = new ArrayList<AGModel>();

    private void closeBeforeExit(RepositoryConnection conn) {
        toClose.add(conn);
    }

}
