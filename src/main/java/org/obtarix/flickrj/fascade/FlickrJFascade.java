package org.obtarix.flickrj.fascade;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.people.User;
import com.aetrion.flickr.photosets.Photosets;
import com.aetrion.flickr.photosets.PhotosetsInterface;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.aetrion.flickr.uploader.Uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.obtarix.flickrj.model.License;
import org.obtarix.flickrj.security.FlickrApiCredentials;
import org.xml.sax.SAXException;

/**
 * Wraps one Flickr client per credentials object; the client, frob and auth are each created on
 * first use and then reused for the life of this instance.
 */
public class FlickrJFascade {
	private Logger			log	= Logger.getLogger(getClass());
	private FlickrApiCredentials	credentials;
	private Flickr			flickr;
	private String			frob;
	private Auth			auth;

	/**
	 * Each URL is built at most once per facade. Both are built from the facade's single cached
	 * frob, so the read and write URLs carry the same frob.
	 */
	private URL			writePermissionAuthenticationUrl;
	private URL			readPermissionAuthenticationUrl;

	public FlickrApiCredentials getFlickrApiCredentials() {
		return credentials;
	}

	public FlickrJFascade(FlickrApiCredentials credentials) {
		log.info("CONSTRUCTOR: FlickrJFascade(" + credentials + ")");
		// Fails fast so every later lazy getter can assume credentials are present.
		if (credentials == null) { throw new RuntimeException("Parameter credentials is null"); }
		this.credentials = credentials;
	}

	/**
	 * Builds the client lazily; a parser configuration failure surfaces as an unchecked exception.
	 */
	Flickr getFlickr() {
		if (flickr == null) {
			try {
				flickr = new Flickr(getFlickrApiCredentials().getApiKey(), getFlickrApiCredentials().getSecret(),
										new REST());

				Flickr.debugStream = false;
			}
			catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
		return flickr;
	}

	RequestContext getRequestContext() {
		return RequestContext.getRequestContext();
	}

	public AuthInterface getAuthInterface() {
		return getFlickr().getAuthInterface();
	}

	/**
	 * The frob is fetched once and cached, so both authentication URLs and the token exchange use
	 * the same one.
	 */
	public String getFrob() {
		if (frob == null) {
			try {
				frob = getAuthInterface().getFrob();
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
			catch (SAXException e) {
				throw new RuntimeException(e);
			}
			catch (FlickrException e) {
				throw new RuntimeException(e);
			}
			System.out.println("frob = " + frob);
		}
		return frob;
	}

	/**
	 * With a stored token the token is checked and kept; otherwise the cached frob is exchanged,
	 * which only works after the user has approved one of the authentication URLs.
	 */
	public Auth getAuth() {
		if (auth == null) {
			try {
				if (getFlickrApiCredentials().getAuthenticationToken() != null) {
					auth = getAuthInterface().checkToken(getFlickrApiCredentials().getAuthenticationToken());
					// The token is set on the result again after the check, so getToken returns
					// the stored value.
					auth.setToken(getFlickrApiCredentials().getAuthenticationToken());
				}
				else {
					auth = getAuthInterface().getToken(getFrob());

					getFlickr().setAuth(auth);
				}
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
			catch (SAXException e) {
				throw new RuntimeException(e);
			}
			catch (FlickrException e) {
				throw new RuntimeException(e);
			}
			// flickrj signs a call with the token only when the Auth is in the request context.
			getRequestContext().setAuth(auth);
		}

		return auth;
	}

	/**
	 * Every failure, checked or not, is rethrown unchecked with its message kept.
	 */
	public Photosets getPhotosets() {
		try {
			return getPhotosetsInterface().getList(getAuth().getUser().getId());
		}
		catch (Throwable t) {
			throw new RuntimeException(t.getMessage(), t);
		}
	}

	public PhotosetsInterface getPhotosetsInterface() {
		return getFlickr().getPhotosetsInterface();
	}

	public String uploadPhoto(File file, String title, String description, boolean isPublicFlag, boolean isFamilyFlag,
								boolean isFriendFlag, License license) {
		log.info("Get Auth");
		Auth auth = getAuth();
		// The permission is raised to write only on the local Auth object before uploading.
		if (auth.getPermission() != Permission.WRITE) {
			log.info("Set permissions write");
			auth.setPermission(Permission.WRITE);
		}
		else {
			log.info("Permission already write.");
		}
		log.info("Set auth in RequestContext");
		// Auth goes into both the request context and the client, so calls made through either one
		// carry it.
		getRequestContext().setAuth(auth);
		log.info("Set auth in Flickr");
		getFlickr().setAuth(auth);

		UploadMetaData uploadMetaData = new UploadMetaData();
		uploadMetaData.setAsync(false);
		// The metadata is fixed to a synchronous upload of a photo at the safe level.
		uploadMetaData.setContentType(Flickr.CONTENTTYPE_PHOTO);
		uploadMetaData.setSafetyLevel(Flickr.SAFETYLEVEL_SAFE);
		uploadMetaData.setTitle(title);
		uploadMetaData.setDescription(description);
		uploadMetaData.setPublicFlag(isPublicFlag);
		uploadMetaData.setFamilyFlag(isFamilyFlag);
		uploadMetaData.setFriendFlag(isFriendFlag);

		log.info("Upload File: " + file);
		FileInputStream fileInputStream = null;
		String photoId = null;
		try {

			fileInputStream = new FileInputStream(file);

			Uploader uploader = new Uploader(getFlickrApiCredentials().getApiKey(), getFlickrApiCredentials().getSecret());

			// A null id is turned into an error, so the license step below always receives an id.
			photoId = uploader.upload(fileInputStream, uploadMetaData);
			if (photoId == null) { throw new Exception("The uploader returned NULL for the photoId."); }
			// The stream is nulled after closing so the finally block does not close it twice.
			fileInputStream.close();
			fileInputStream = null;
		}
		catch (Throwable t) {
			throw new RuntimeException(t.getMessage(), t);
		}
		finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
					fileInputStream = null;
				}
				catch (Throwable ignore) {

				}
			}
		}
		// The license is applied in a second call after upload; if it fails the photo stays
		// uploaded but the caller gets an exception and no id.
		try {
			getFlickr().getLicensesInterface().setLicense(photoId, license.getId());
			return photoId;
		}
		catch (Throwable t) {
			throw new RuntimeException(t.getMessage(), t);
		}
	}

	/**
	 * Once you have the write permission auth url, you simply log into flickr
	 * and accept the parameters of this request.
	 * This has a bit of 'state'.  A frob is requested from flickr first
	 * (feeding API key), then the URL is built from it.  The URL is created
	 * once and reused afterwards.
	 */
	public URL getWritePermissionAuthenticationUrl() {
		log.info("ENTER: getWritePermissionAuthenticationUrl()");
		if(this.writePermissionAuthenticationUrl == null) {
			log.info("Create writePermissionAuthenticationUrl for the first time.");

			try {
				// If building fails, the field stays null and the next call tries again.
				// MalformedURLException is rethrown unchecked so callers need not declare it.
				writePermissionAuthenticationUrl = getAuthInterface()
					.buildAuthenticationUrl(Permission.WRITE, getFrob());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
			log.info("writePermissionAuthenticationUrl = " + writePermissionAuthenticationUrl);
		}
		return writePermissionAuthenticationUrl;
	}

	/**
	 * Once you have the read permission auth url, you simply log into flickr
	 * and accept the parameters of this request.
	 * This has a bit of 'state'.  A frob is requested from flickr first
	 * (feeding API key), then the URL is built from it.  The URL is created
	 * once and reused afterwards.
	 */
	public URL getReadPermissionAuthenticationUrl() {
		log.info("ENTER: getReadPermissionAuthenticationUrl()");
		if(this.readPermissionAuthenticationUrl == null) {
			log.info("Create readPermissionAuthenticationUrl for the first time.");

			try {
				readPermissionAuthenticationUrl = getAuthInterface()
					.buildAuthenticationUrl(Permission.READ, getFrob());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
			log.info("readPermissionAuthenticationUrl = " + readPermissionAuthenticationUrl);
		}
		return readPermissionAuthenticationUrl;
	}

	/**
	 * A token is obtained after the user allows the authentication URL.
	 * If the credentials already hold a token it is checked against flickr,
	 * otherwise a new one is fetched with the frob.
	 */
	public String getAuthenticationToken() {
		// The facade keeps the Auth from the first successful call. When no token is stored, the
		// user must approve an authentication URL before this is first called. A failed attempt
		// throws and keeps nothing, so it can be retried.
		return getAuth().getToken();
	}

	public User getUser() {
		// Uses the same cached Auth as getAuthenticationToken, so the same ordering applies here.
		return getAuth().getUser();
	}
}
