/*
 * Holds a user's id, real name and user name. Only its Builder can create and fill one, since the
 * constructor and setters are private.
 */
package org.obtarix.flickrj.model;

public class FlickrUser {
	private String	id;
	private String	realName;
	private String	userName;

	/**
	 * build returns the builder's single instance, so calling a setter after build still changes
	 * the returned user.
	 */
	public static class Builder {
		private FlickrUser	user	= new FlickrUser();

		public Builder setId(String id) {
			user.setId(id);
			return this;
		}

		public Builder setRealName(String realName) {
			user.setRealName(realName);
			return this;
		}

		public Builder setUserName(String userName) {
			user.setUserName(userName);
			return this;
		}

		public FlickrUser build() {
			return user;
		}
	}

	private FlickrUser() {

	}

	public String getRealName() {
		return realName;
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	private void setId(String id) {
		this.id = id;
	}

	private void setRealName(String realName) {
		this.realName = realName;
	}

	private void setUserName(String userName) {
		this.userName = userName;
	}
}
