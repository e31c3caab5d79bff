package org.obtarix.flickrj.fascade;

import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.people.User;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.obtarix.flickrj.security.FlickrApiCredentials;

/**
 * This is a "fascade" interface for a workflow, calling flickrJ with the credentials.
 *
 */
public class FlickrJFascade {
    private Logger log = Logger.getLogger(getClass());

    private FlickrJHelper helper;

    /**
     * Each URL is built at most once per facade. Both are built from the helper's single cached
     * frob, so the read and write URLs carry the same frob.
     */
    private URL writePermissionAuthenticationUrl;
    private URL readPermissionAuthenticationUrl;

    private FlickrJHelper getHelper() {
        return this.helper;
    }

    /**
     * Constructor
     */
    public FlickrJFascade(FlickrApiCredentials credentials) {
        log.info("CONSTRUCTOR: FlickrJFascade(" + credentials + ")");
        this.helper = new FlickrJHelper(credentials);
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
                writePermissionAuthenticationUrl = getHelper().getAuthInterface()
                    .buildAuthenticationUrl(Permission.WRITE, getHelper().getFrob());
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
                readPermissionAuthenticationUrl = getHelper().getAuthInterface()
                    .buildAuthenticationUrl(Permission.READ, getHelper().getFrob());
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
        // The helper keeps the Auth from the first successful call. When no token is stored, the
        // user must approve an authentication URL before this is first called. A failed attempt
        // throws and keeps nothing, so it can be retried.
        return getHelper().getAuth().getToken();
    }

    public User getUser() {
        // Uses the same cached Auth as getAuthenticationToken, so the same ordering applies here.
        return getHelper().getAuth().getUser();
    }
}
