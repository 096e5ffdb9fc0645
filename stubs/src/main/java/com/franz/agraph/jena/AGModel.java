package com.franz.agraph.jena;

import com.hp.hpl.jena.rdf.model.impl.ModelCom;

/**
 * Stand-in for the AllegroGraph Java client's model: a Jena model over an {@link AGGraph}.
 */
public class AGModel extends ModelCom {

	public AGModel(AGGraph graph) {
		super(graph);
	}
}
