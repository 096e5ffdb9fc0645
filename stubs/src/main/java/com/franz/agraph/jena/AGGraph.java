/*
 * Jena graph whose add, delete and find calls become Sesame statement calls on one repository
 * connection, converting nodes both ways. A find copies every matching statement into a list and
 * closes the result before returning, so the iterator holds no connection resources.
 */
package com.franz.agraph.jena;

import java.util.ArrayList;
import java.util.List;

import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.impl.GraphBase;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.WrappedIterator;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;

/**
 * Stand-in for the AllegroGraph Java client's graph: a Jena graph whose triples are read and
 * written through a Sesame repository connection.
 */
public class AGGraph extends GraphBase {

	private final RepositoryConnection conn;

	AGGraph(RepositoryConnection conn) {
		this.conn = conn;
	}

	@Override
	public void performAdd(Triple t) {
		try {
			conn.add((Resource) toValue(t.getSubject()), (URI) toValue(t.getPredicate()), toValue(t.getObject()));
		} catch (RepositoryException e) {
			throw new JenaException(e);
		}
	}

	@Override
	public void performDelete(Triple t) {
		try {
			conn.remove((Resource) toValue(t.getSubject()), (URI) toValue(t.getPredicate()), toValue(t.getObject()));
		} catch (RepositoryException e) {
			throw new JenaException(e);
		}
	}

	@Override
	protected ExtendedIterator<Triple> graphBaseFind(Triple m) {
		List<Triple> found = new ArrayList<Triple>();
		try {
			RepositoryResult<Statement> result = conn.getStatements((Resource) toValue(m.getMatchSubject()),
					(URI) toValue(m.getMatchPredicate()), toValue(m.getMatchObject()), false);
			try {
				while (result.hasNext()) {
					Statement st = result.next();
					found.add(Triple.create(toNode(st.getSubject()), toNode(st.getPredicate()), toNode(st.getObject())));
				}
			} finally {
				result.close();
			}
		} catch (RepositoryException e) {
			throw new JenaException(e);
		}
		return WrappedIterator.create(found.iterator());
	}

	private Value toValue(Node node) {
		ValueFactory vf = conn.getValueFactory();
		if (node == null) {
			return null;
		}
		if (node.isURI()) {
			return vf.createURI(node.getURI());
		}
		if (node.isBlank()) {
			return vf.createBNode(node.getBlankNodeLabel());
		}
		String lang = node.getLiteralLanguage();
		if (lang != null && !lang.isEmpty()) {
			return vf.createLiteral(node.getLiteralLexicalForm(), lang);
		}
		if (node.getLiteralDatatypeURI() != null) {
			return vf.createLiteral(node.getLiteralLexicalForm(), vf.createURI(node.getLiteralDatatypeURI()));
		}
		return vf.createLiteral(node.getLiteralLexicalForm());
	}

	private static Node toNode(Value value) {
		if (value instanceof URI) {
			return NodeFactory.createURI(value.stringValue());
		}
		if (value instanceof BNode) {
			return NodeFactory.createAnon(new AnonId(value.stringValue()));
		}
		Literal literal = (Literal) value;
		if (literal.getLanguage() != null) {
			return NodeFactory.createLiteral(literal.getLabel(), literal.getLanguage(), false);
		}
		URI datatype = literal.getDatatype();
		if (datatype == null || datatype.equals(XMLSchema.STRING)) {
			return NodeFactory.createLiteral(literal.getLabel());
		}
		return NodeFactory.createLiteral(literal.getLabel(), TypeMapper.getInstance().getSafeTypeByName(datatype.stringValue()));
	}
}
