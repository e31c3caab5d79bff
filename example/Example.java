/*
 * The library's one short example: signs in (or keeps a stored token), prints the token, the user
 * and their photo sets, and uploads a photo with a licence into the first set.
 * Arguments: API_KEY SECRET PHOTO_FILE [TOKEN]
 */
import java.io.File;

import org.obtarix.flickrj.model.FlickrPhotostream;
import org.obtarix.flickrj.model.FlickrSet;
import org.obtarix.flickrj.model.FlickrSets;
import org.obtarix.flickrj.model.FlickrUser;
import org.obtarix.flickrj.model.License;
import org.obtarix.flickrj.security.FlickrApiCredentials;

public class Example {
	public static void main(String[] args) throws Exception {
		// A fourth argument is a token kept from an earlier run; without one the user signs in
		// below.
		String token = args.length > 3 ? args[3] : null;
		FlickrPhotostream photostream = new FlickrPhotostream(new FlickrApiCredentials(args[0], args[1], token));
		if (token == null) {
			System.out.println("Open this URL and approve it, then press Enter:");
			System.out.println(photostream.getWritePermissionAuthenticationUrl());
			// Waits for Enter because the token exchange on the next line fails until the user has
			// approved the URL.
			System.in.read();
		}
		System.out.println("token: " + photostream.getAuthenticationToken());
		FlickrUser user = photostream.getUser();
		System.out.println("user: " + user.getId() + " " + user.getUserName() + " (" + user.getRealName() + ")");
		FlickrSets sets = photostream.getSets();
		for (FlickrSet set : sets) {
			System.out.println("set: " + set.getId() + " " + set.getTitle());
		}
		File photo = new File(args[2]);
		// Uploads the photo, sets the licence, then adds it to the first set listed; a failure
		// after the upload leaves the photo on Flickr outside the set.
		String photoId = sets.getFirst().uploadPhoto(photo, photo.getName(), "Uploaded by the example", false, false, false,
														License.Attribution_License);
		System.out.println("uploaded photo " + photoId + " into set " + sets.getFirst().getTitle());
	}
}
