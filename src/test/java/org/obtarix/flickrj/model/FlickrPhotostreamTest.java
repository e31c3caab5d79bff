/*
 * Exercises FlickrPhotostream, FlickrSet and FlickrJFascade end to end over HTTP against an
 * in-memory FlickrStub server, which the JVM reaches because the proxy system properties point at
 * its port. Class setup starts one shared server with two sets, writes a small photo file and gets
 * a write token by approving a frob, and later tests reuse that token. Each test first points the
 * proxy back at the shared server and clears the thread's Auth, so a test that switches servers or
 * signs in leaves nothing behind. Assertions read the server's public photos and sets maps to see
 * what each call changed.
 */
package org.obtarix.flickrj.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.people.User;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obtarix.flickrj.fascade.FlickrJFascade;
import org.obtarix.flickrj.security.FlickrApiCredentials;

import stubs.FlickrStub;

/**
 * The library's jobs, as a user joins them, against the Flickr stand-in reached through the proxy
 * settings; then the error paths they rest on.
 */
public class FlickrPhotostreamTest {
	private static final String	API_KEY	= "test-key";
	private static final String	SECRET	= "test-secret";
	private static FlickrStub	flickr;
	private static File		photo;
	/**
	 * Write-permission token, obtained once in class setup and shared by the tests that need write
	 * access.
	 */
	private static String		writeToken;

	@BeforeClass
	public static void startFlickr() throws IOException {
		// Port 0 takes a free port, and the two titles become sets in insertion order, so Holidays
		// is listed first and Family second.
		flickr = FlickrStub.start(0, API_KEY, SECRET, "Holidays", "Family");
		useFlickr(flickr);
		photo = File.createTempFile("photo", ".jpg");
		photo.deleteOnExit();
		// Three bytes are enough because the server keeps only an upload's title and size and
		// never reads the image.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		FlickrPhotostream photostream = new FlickrPhotostream(credentials(null));
		// The frob must be approved before the token is asked for, or getToken fails with code
		// 108.
		approve(photostream.getWritePermissionAuthenticationUrl());
		writeToken = photostream.getAuthenticationToken();
	}

	/** flickrj keeps the Auth per thread; each test starts without one. */
	@Before
	public void startClean() {
		// userWithoutSetsGetsAnEmptyList points the proxy at a second server, so the shared one is
		// restored here whatever order the tests run in.
		useFlickr(flickr);
		RequestContext.getRequestContext().setAuth(null);
	}

	private static void useFlickr(FlickrStub stub) {
		// Plain-HTTP requests the library makes go to the server on this port, which answers by
		// path alone.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
	}

	private static FlickrApiCredentials credentials(String token) {
		return new FlickrApiCredentials(API_KEY, SECRET, token);
	}

	/** What the user does in a browser: opening the URL approves its frob. */
	private static void approve(URL url) throws IOException {
		url.openStream().readAllBytes();
	}

	private static String frob(URL url) {
		// Keeps what follows frob= up to the next ampersand, so perms=write&frob=abc&api_sig=x
		// gives abc; a query without frob comes back whole.
		return url.getQuery().replaceAll(".*frob=([^&]*).*", "$1");
	}

	@Test
	public void authenticationUrlsCarryTheOneCachedFrob() {
		FlickrJFascade fascade = new FlickrJFascade(credentials(null));
		assertTrue(fascade.getWritePermissionAuthenticationUrl().getQuery().contains("perms=write"));
		assertTrue(fascade.getReadPermissionAuthenticationUrl().getQuery().contains("perms=read"));
		// The facade keeps one frob, so getFrob and both URLs agree; for the photostream only the
		// two URLs are compared.
		assertEquals(fascade.getFrob(), frob(fascade.getWritePermissionAuthenticationUrl()));
		assertEquals(fascade.getFrob(), frob(fascade.getReadPermissionAuthenticationUrl()));

		FlickrPhotostream photostream = new FlickrPhotostream(credentials(null));
		assertTrue(photostream.getWritePermissionAuthenticationUrl().getQuery().contains("perms=write"));
		assertTrue(photostream.getReadPermissionAuthenticationUrl().getQuery().contains("perms=read"));
		assertEquals(frob(photostream.getWritePermissionAuthenticationUrl()),
						frob(photostream.getReadPermissionAuthenticationUrl()));
	}

	@Test
	public void tokenIsExchangedForTheApprovedFrobAndAStoredTokenIsKept() throws IOException {
		FlickrJFascade fascade = new FlickrJFascade(credentials(null));
		approve(fascade.getReadPermissionAuthenticationUrl());
		String token = fascade.getAuthenticationToken();
		assertNotNull(token);
		assertEquals(token, new FlickrPhotostream(credentials(token)).getAuthenticationToken());
	}

	@Test
	public void userIsTheSignedInAccount() {
		FlickrUser user = new FlickrPhotostream(credentials(writeToken)).getUser();
		assertEquals(FlickrStub.NSID, user.getId());
		assertEquals(FlickrStub.USER_NAME, user.getUserName());
		assertEquals(FlickrStub.REAL_NAME, user.getRealName());
		User flickrjUser = new FlickrJFascade(credentials(writeToken)).getUser();
		assertEquals(FlickrStub.NSID, flickrjUser.getId());
	}

	@Test
	public void setsAreTheUsersPhotosets() {
		FlickrSets sets = new FlickrPhotostream(credentials(writeToken)).getSets();
		assertEquals(2, sets.size());
		assertEquals("Holidays", sets.get(0).getTitle());
		assertEquals("Family", sets.get(1).getTitle());
		// The ids come from the server's getList answer, so each one is a key of its sets map.
		assertTrue(flickr.sets.containsKey(sets.get(1).getId()));
		assertEquals(2, new FlickrJFascade(credentials(writeToken)).getPhotosets().getPhotosets().size());
	}

	@Test
	public void uploadSendsTheLicenceId() {
		String photoId = new FlickrJFascade(credentials(writeToken)).uploadPhoto(photo, "Beach", "At the sea", true, false,
																					false,
																					License.Attribution_ShareAlike_License);
		assertEquals("Beach", flickr.photos.get(photoId).title);
		// Attribution-ShareAlike reaches the server as licence id 5 through setLicense after the
		// upload.
		assertEquals(Integer.valueOf(5), flickr.photos.get(photoId).license);
	}

	@Test
	public void uploadIntoASetAddsThePhotoToIt() {
		FlickrSet family = new FlickrPhotostream(credentials(writeToken)).getSets().get(1);
		String photoId = family.uploadPhoto(photo, "Dinner", "", false, true, false, License.Attribution_License);
		assertEquals(Integer.valueOf(4), flickr.photos.get(photoId).license);
		// Uploading through a FlickrSet licenses the photo (Attribution is id 4) and also adds it
		// to that set.
		assertTrue(flickr.sets.get(family.getId()).photoIds.contains(photoId));
	}

	@Test
	public void photoAlreadyUploadedIsAddedToASet() throws Exception {
		String photoId = new FlickrJFascade(credentials(writeToken)).uploadPhoto(photo, "Loose", "", false, false, false,
																					License.All_Rights_Reserved);
		// A fresh thread, whose request context holds no Auth from the upload.
		FutureTask<String> adding = new FutureTask<>(() -> {
			FlickrSet holidays = new FlickrPhotostream(credentials(writeToken)).getSets().get(0);
			holidays.addPhoto(photoId);
			return holidays.getId();
		});
		// get waits for the thread and rethrows anything it threw, wrapped in an
		// ExecutionException, so a failed addPhoto fails the test.
		new Thread(adding).start();
		assertTrue(flickr.sets.get(adding.get()).photoIds.contains(photoId));
	}

	// Error paths

	@Test
	public void nullCredentialsAreRefused() {
		assertThrows(RuntimeException.class, () -> new FlickrPhotostream(null));
	}

	@Test
	public void tokenFailsBeforeApprovalAndWorksOnceApproved() throws IOException {
		FlickrPhotostream photostream = new FlickrPhotostream(credentials(null));
		URL url = photostream.getWritePermissionAuthenticationUrl();
		// The unapproved frob gives error 108, yet the same photostream succeeds once the URL is
		// opened, so its frob survives the failure.
		assertTrue(assertThrows(RuntimeException.class, photostream::getAuthenticationToken).getMessage().contains("108"));
		approve(url);
		assertNotNull(photostream.getAuthenticationToken());
	}

	@Test
	public void storedTokenFlickrDoesNotKnowFails() {
		FlickrPhotostream photostream = new FlickrPhotostream(credentials("unknown-token"));
		assertTrue(assertThrows(RuntimeException.class, photostream::getUser).getMessage().contains("98"));
	}

	@Test
	public void uploadWithReadPermissionIsRefused() throws IOException {
		FlickrJFascade fascade = new FlickrJFascade(credentials(null));
		approve(fascade.getReadPermissionAuthenticationUrl());
		RuntimeException refused = assertThrows(RuntimeException.class,
												() -> fascade.uploadPhoto(photo, "Read only", "", false, false, false,
																			License.All_Rights_Reserved));
		// A read token passes the server's token check, but its write check refuses the upload
		// with 99, which begins the message.
		assertTrue(refused.getMessage().startsWith("99:"));
	}

	@Test
	public void userWithoutSetsGetsAnEmptyList() throws IOException {
		// A second server with no sets serves this test only.
		useFlickr(FlickrStub.start(0, API_KEY, SECRET));
		FlickrPhotostream photostream = new FlickrPhotostream(credentials(null));
		approve(photostream.getReadPermissionAuthenticationUrl());
		assertTrue(photostream.getSets().isEmpty());
	}
}
