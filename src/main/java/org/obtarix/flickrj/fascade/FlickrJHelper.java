/*
 * Builds and caches the Flickr client objects for one set of API credentials. Each getter creates
 * its value on first call and returns the cached one afterwards. getAuth pulls in getAuthInterface
 * and getFlickr, and uses getFrob when no token is held, so callers need no set order. Checked
 * library exceptions are rethrown wrapped in RuntimeException. After such a failure the field
 * stays null, so the next call tries again.
 */
package org.obtarix.flickrj.fascade;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.obtarix.flickrj.security.FlickrApiCredentials;
import org.xml.sax.SAXException;

class FlickrJHelper {
    private Logger log = Logger.getLogger(getClass());

    private FlickrApiCredentials credentials;

    private Flickr flickr;
    private RequestContext requestContext;
    private AuthInterface authInterface;
    private String frob;
    private Auth auth;

    public FlickrApiCredentials getFlickrApiCredentials() {
        return credentials;
    }

    /**
     * Constructor
     */
    FlickrJHelper(FlickrApiCredentials credentials) {
        log.info("CONSTRUCTOR: FlickrJHelper(" + credentials+ ")");
        this.credentials = credentials;
    }

    Flickr getFlickr() {
        if(this.flickr == null) {
            try {
                // The key and secret are read from the credentials only here, so later changes to
                // them do not reach an already built client.
                flickr = new Flickr(getFlickrApiCredentials().getApiKey(),
                    getFlickrApiCredentials().getSecret(),
                    new REST());
                // debugStream is static, so this setting applies to every Flickr instance in the
                // process, not only this one.
                Flickr.debugStream = false;
            } catch (ParserConfigurationException e) {
                throw new RuntimeException(e);
            }
        }
        return this.flickr;
    }

    RequestContext getRequestContext() {
        if(this.requestContext == null) {
            // Unlike the other getters, this one depends on neither the credentials nor the Flickr
            // client.
            requestContext = RequestContext.getRequestContext();
        }
        return this.requestContext;
    }

    AuthInterface getAuthInterface() {
        if(this.authInterface == null) {
            authInterface = getFlickr().getAuthInterface();
        }
        return this.authInterface;
    }

    String getFrob() {
        if(this.frob == null) {
            try {
                // The frob is fetched once and kept, so getAuth exchanges this same frob for a
                // token.
                frob = getAuthInterface().getFrob();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (SAXException e) {
                throw new RuntimeException(e);
            } catch (FlickrException e) {
                throw new RuntimeException(e);
            }
            System.out.println("frob = " + frob);
        }
        return this.frob;
    }

    Auth getAuth() {
        // Once an Auth is cached, it is returned as is and the token is not checked again.
        if(this.auth == null) {
            try {
                // An existing token is verified; otherwise one is requested with the frob
                if(getFlickrApiCredentials().getAuthenticationToken() != null) {
                    auth = getAuthInterface().checkToken(getFlickrApiCredentials().getAuthenticationToken());
                } else {
                    auth = getAuthInterface().getToken(getFrob());
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (SAXException e) {
                throw new RuntimeException(e);
            } catch (FlickrException e) {
                throw new RuntimeException(e);
            }
        }
        return this.auth;
    }
}
