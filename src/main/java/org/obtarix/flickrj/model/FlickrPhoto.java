/*
 * Empty model type for a photo, with no fields or methods.
 */
package org.obtarix.flickrj.model;

public class FlickrPhoto {

}
