/*
 * Presents one account's photostream through a facade made from the given credentials. It hands
 * out the read and write authentication URLs, then the token and the user, and lists the account's
 * photosets as FlickrSet objects that share that facade. Both URLs use the frob cached in the
 * facade. When the credentials hold no token, the user must approve a URL before the token or the
 * user is first asked for.
 */
package org.obtarix.flickrj.model;

import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.people.User;
import com.aetrion.flickr.photosets.Photoset;
import com.aetrion.flickr.photosets.Photosets;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.obtarix.flickrj.fascade.FlickrJFascade;
import org.obtarix.flickrj.security.FlickrApiCredentials;

public class FlickrPhotostream {
	private Logger		log	= Logger.getLogger(getClass());
	private FlickrJFascade	fascade;
	private FlickrUser		flickrUser;
	/**
	 * These are cached apart from the facade's own URL fields. Each one is built once here from
	 * the facade's frob.
	 */
	private URL			writePermissionAuthenticationUrl;
	private URL			readPermissionAuthenticationUrl;

	private FlickrJFascade getFascade() {
		return fascade;
	}

	private FlickrPhotostream setFascade(FlickrJFascade fascade) {
		this.fascade = fascade;
		return this;
	}

	public FlickrPhotostream(FlickrApiCredentials credentials) {

		setFascade(new FlickrJFascade(credentials));
	}

	public URL getWritePermissionAuthenticationUrl() {
		log.info("ENTER: getWritePermissionAuthenticationUrl()");
		if (writePermissionAuthenticationUrl == null) {
			log.info("Create writePermissionAuthenticationUrl for the first time.");
			try {
				writePermissionAuthenticationUrl = getFascade().getAuthInterface().buildAuthenticationUrl(Permission.WRITE,
																											getFascade().getFrob());
			}
			catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
			log.info("writePermissionAuthenticationUrl = " + writePermissionAuthenticationUrl);
		}
		return writePermissionAuthenticationUrl;
	}

	public URL getReadPermissionAuthenticationUrl() {
		log.info("ENTER: getReadPermissionAuthenticationUrl()");
		if (readPermissionAuthenticationUrl == null) {
			log.info("Create readPermissionAuthenticationUrl for the first time.");
			try {
				readPermissionAuthenticationUrl = getFascade().getAuthInterface().buildAuthenticationUrl(Permission.READ,
																											getFascade().getFrob());
			}
			catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
			log.info("readPermissionAuthenticationUrl = " + readPermissionAuthenticationUrl);
		}
		return readPermissionAuthenticationUrl;
	}

	public String getAuthenticationToken() {
		return getFascade().getAuth().getToken();
	}

	/**
	 * Copies the id, real name and user name from the authenticated User on the first call, then
	 * returns that same FlickrUser afterwards.
	 */
	public FlickrUser getUser() {
		if (flickrUser == null) {
			User u = getFascade().getAuth().getUser();
			flickrUser = new FlickrUser.Builder().setId(u.getId()).setRealName(u.getRealName()).setUserName(u.getUsername())
							.build();
		}
		return flickrUser;
	}

	/**
	 * Builds a new list on every call, with one FlickrSet per photoset in the order the library
	 * returns them. A null photoset collection gives an empty list. Each set shares this facade,
	 * so its uploads use the same Auth.
	 */
	public FlickrSets getSets() {
		FlickrSets sets = new FlickrSets();
		Photosets ps = getFascade().getPhotosets();

		if (ps.getPhotosets() != null) {
			Iterator itr = ps.getPhotosets().iterator();

			while (itr.hasNext()) {
				Photoset p = (Photoset) itr.next();

				sets.add(new FlickrSet.Builder(getFascade()).setDescription(p.getDescription()).setTitle(p.getTitle())
							.setId(p.getId()).build());
			}
		}
		return sets;
	}
}
