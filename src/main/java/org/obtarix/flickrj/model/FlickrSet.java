/*
 * Models one photoset with its id, title and description, filled in through its Builder. It adds
 * photos to that set through the facade it was built with. An upload goes through the facade
 * first, and the returned photo id is then added to this set.
 */
package org.obtarix.flickrj.model;

import java.io.File;

import org.obtarix.flickrj.fascade.FlickrJFascade;

public class FlickrSet {
	private FlickrJFascade	fascade;
	private String		id;
	private String		description;
	private String		title;

	/**
	 * Each Builder wraps one FlickrSet, and build returns that same instance, so later setter
	 * calls on the builder still change it.
	 */
	public static class Builder {
		private FlickrSet	set;

		public Builder(FlickrJFascade fascade) {
			set = new FlickrSet(fascade);
		}

		public Builder setId(String id) {
			set.setId(id);
			return this;
		}

		public Builder setDescription(String description) {
			set.setDescription(description);
			return this;
		}

		public Builder setTitle(String title) {
			set.setTitle(title);
			return this;
		}

		public FlickrSet build() {
			return set;
		}
	}

	/**
	 * @return Returns the fascade.
	 */
	private FlickrJFascade getFascade() {
		return fascade;
	}

	private FlickrSet(FlickrJFascade fascade) {
		this.fascade = fascade;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	private void setId(String id) {
		this.id = id;
	}

	private void setDescription(String description) {
		this.description = description;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	/**
	 * If adding the photo to the set fails after the upload, the photo stays uploaded, but the
	 * exception still reaches the caller.
	 */
	public String uploadPhoto(File file, String title, String description, boolean isPublicFlag, boolean isFamilyFlag,
							boolean isFriendFlag, License license) {
		String photoId = getFascade().uploadPhoto(file, title, description, isPublicFlag, isFamilyFlag, isFriendFlag, license);
		addPhoto(photoId);
		return photoId;
	}

	public void addPhoto(final String photoId) {
		try {
			getFascade().getPhotosetsInterface().addPhoto(getId(), photoId);
		}
		catch (Throwable t) {
			throw new RuntimeException(t.getMessage(), t);
		}
	}

}
