package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeList;

/**
 * Abstraction of the container of an edge bundle.
 */
interface EdgeSource {
	/**
	 * Initializes the edge source for the given environment.
	 * @param graph the environment to use
	 */
	void init(LabelEnvironment graph);

	/**
	 * Returns the edge bundle for this invocation.
	 * @return the edge bundle
	 */
	EdgeList getBundle();
}
