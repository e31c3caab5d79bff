/*
 * Ordered list of FlickrSet objects that adds no behaviour to LinkedList.
 */
package org.obtarix.flickrj.model;

import java.util.LinkedList;

public class FlickrSets extends LinkedList<FlickrSet> {

	private static final long	serialVersionUID	= -7709940263611630902L;

}
