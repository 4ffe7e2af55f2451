/*
 * Runs Directory, obtained from DirectoryFactory, against an in-memory LDAP server that is started
 * once on a free loopback port and loaded from example/example.ldif, with connection settings
 * taken from example/example.properties. The server and the Directory are static and shared by
 * every test, so an entry a test creates stays for the rest of the run. Each test that creates an
 * entry uses its own uid, so the tests need no fixed order. A search interceptor records each
 * request's control and can start a second read in the middle of a search. Two tests stop the
 * server and both leave it listening again.
 */
package edu.stanford.xdirectory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.naming.CommunicationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

/**
 * The jobs of Directory, through DirectoryFactory, against an in-memory directory server on
 * loopback loaded with example/example.ldif. The factory and connection are static, so every
 * test that connects is in this class and shares one server.
 */
public class DirectoryTest {
	private static final String BASE = "ou=people,dc=example,dc=com";
	private static InMemoryDirectoryServer server;
	private static Directory directory;
	/** The valsort control of the last search request that reached the server. */
	private static volatile com.unboundid.ldap.sdk.Control valsort;
	/** A read started while the server holds the next search for uid=ajones. */
	private static volatile Thread concurrentRead;

	@BeforeClass
	public static void startServer() throws Exception {
		InetAddress localhost = InetAddress.getByName("localhost");
		// Port 0 lets the OS pick a free port on loopback, and the socket is closed at once so
		// that the listener below can bind that same port.
		ServerSocket socket = new ServerSocket(0, 1, localhost);
		int port = socket.getLocalPort();
		socket.close();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", localhost, port, null));
		// The interceptor runs on the server for each search request, before the server answers
		// it.
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
				// getControl yields null when the request carries no control with this OID, so a
				// search sent without it clears the field.
				valsort = request.getRequest().getControl("1.3.6.1.4.1.4203.666.5.14");
				// Reading the field once and clearing it before the start means the armed thread
				// is started only once, and only for the uid=ajones search.
				Thread other = concurrentRead;
				if (other != null && "(uid=ajones)".equals(request.getRequest().getFilter().toString())) {
					concurrentRead = null;
					other.start();
					// Answer only once the other read waits for its own reply.
					while (other.getState() == Thread.State.RUNNABLE) {
						// The loop ends once the other thread leaves RUNNABLE, for example by
						// waiting for its reply or by terminating.
						Thread.yield();
					}
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		// The true argument clears any existing entries before the LDIF is imported.
		server.importFromLDIF(true, "example/example.ldif");
		server.startListening();

		Properties props = new Properties();
		FileInputStream in = new FileInputStream("example/example.properties");
		props.load(in);
		in.close();
		// The URL is replaced so that the client reaches the port picked above.
		props.setProperty("Context.PROVIDER_URL", "ldap://localhost:" + port);
		// The two optional settings are left out.
		props.remove("Context.SECURITY_AUTHENTICATION");
		props.remove("javax.security.sasl.qop");
		directory = DirectoryFactory.getInstance(props).getDirectory();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		directory.closeContext();
		server.shutDown(true);
	}

	/**
	 * Builds the add set for a minimal inetOrgPerson; cn starts as "Old Name" so that the update
	 * test can see it replaced.
	 */
	private static Ops person(String uid) {
		Ops ops = Ops.createOps();
		ops.addAttr("objectClass", Arrays.asList(new String[] { "top", "person", "inetOrgPerson" }));
		ops.addAttr("uid", uid);
		ops.addAttr("cn", "Old Name");
		ops.addAttr("sn", "Name");
		return ops;
	}

	private static Set values(String[] values) {
		return new HashSet(Arrays.asList(values));
	}

	/**
	 * Only NotFoundException counts as absent; any other exception from read propagates and fails
	 * the test.
	 */
	private static void assertMissing(String id) throws Exception {
		try {
			directory.read(id);
			fail(id + " was found");
		} catch (NotFoundException expected) {
		}
	}

	@Test
	public void createsEntryFromOps() throws Exception {
		Ops ops = person("create1");
		ops.addAttr("mail", Arrays.asList(new String[] { "c1@example.com", "c2@example.com" }));
		directory.create("uid=create1," + BASE, ops);
		Entry entry = directory.read("uid=create1");
		assertEquals(values(new String[] { "c1@example.com", "c2@example.com" }),
				entry.getDataAttributes().get("mail"));
		assertTrue(((Set) entry.getSchemaAttributes().get("objectClass")).contains("inetOrgPerson"));
	}

	@Test
	public void readsEntryUnderBaseDN() throws Exception {
		// The ou=elsewhere part is not where the entry lives, yet the read is expected to return
		// the entry under BASE.
		Entry entry = directory.read("uid=ajones,ou=elsewhere");
		assertEquals("uid=ajones," + BASE, entry.getDN());
		assertEquals(values(new String[] { "Alice Jones" }), entry.getDataAttributes().get("cn"));
		assertTrue(((Set) entry.getSchemaAttributes().get("objectClass")).contains("person"));
		// objectClass is reported among the schema attributes, not the data attributes.
		assertFalse(entry.getDataAttributes().containsKey("objectClass"));
		assertMissing("uid=nobody");
	}

	@Test
	public void readsConcurrentlyEachWithItsOwnDN() throws Exception {
		// A one-slot array lets the anonymous thread hand its result back to the test.
		final Entry[] other = new Entry[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					other[0] = directory.read("uid=bsmith");
				} catch (Exception e) {
				}
			}
		};
		// Arms the interceptor, so the bsmith read is sent while the server is still holding the
		// ajones search, and each read must still return its own DN.
		concurrentRead = thread;
		assertEquals("uid=ajones," + BASE, directory.read("uid=ajones").getDN());
		// If the thread's read threw, other[0] stays null and the next line fails with a
		// NullPointerException.
		thread.join();
		assertEquals("uid=bsmith," + BASE, other[0].getDN());
	}

	@Test
	public void searchesByFilter() throws Exception {
		Set found = directory.search("(|(uid=ajones)(uid=bsmith))");
		Set uids = new HashSet();
		Iterator i = found.iterator();
		while (i.hasNext()) {
			uids.addAll((Set) ((Entry) i.next()).getDataAttributes().get("uid"));
		}
		assertEquals(values(new String[] { "ajones", "bsmith" }), uids);
		// A filter that matches nothing gives an empty set rather than an exception.
		assertTrue(directory.search("(uid=nobody)").isEmpty());
	}

	@Test
	public void updatesWithReplaceDeleteAndAdd() throws Exception {
		Ops ops = person("update1");
		ops.addAttr("mail", new String[] { "u1@example.com", "u2@example.com" });
		directory.create("uid=update1," + BASE, ops);
		Ops changes = Ops.createOps();
		changes.replaceAttr("cn", "New Name");
		changes.deleteAttr("mail", "u1@example.com");
		changes.addAttr("description", "updated");
		// A single update carries a replace, a value delete and an add, each on a different
		// attribute.
		directory.update("uid=update1," + BASE, changes);
		Entry entry = directory.read("uid=update1");
		assertEquals(values(new String[] { "New Name" }), entry.getDataAttributes().get("cn"));
		// Deleting one value of mail keeps the other value.
		assertEquals(values(new String[] { "u2@example.com" }), entry.getDataAttributes().get("mail"));
		assertEquals(values(new String[] { "updated" }), entry.getDataAttributes().get("description"));
	}

	@Test
	public void deletesEntry() throws Exception {
		directory.create("uid=delete1," + BASE, person("delete1"));
		directory.delete("uid=delete1," + BASE);
		assertMissing("uid=delete1");
	}

	@Test
	public void readsSchemaOfObjectClasses() throws Exception {
		Set names = directory.readSchema(new String[] { "person", "inetOrgPerson" });
		// The names are expected in lower case: userpassword is present, while the mixed-case
		// userPassword is not.
		assertTrue(names.containsAll(values(new String[] { "sn", "cn", "userpassword", "mail" })));
		assertFalse(names.contains("userPassword"));
	}

	@Test
	public void sendsValsortControl() throws Exception {
		// The field holds the control of whichever search came last, so it is reset first.
		valsort = null;
		directory.search("(uid=ajones)");
		assertNotNull(valsort);
		assertFalse(valsort.isCritical());
		assertArrayEquals(new byte[] { 0x30, 0x03, 0x01, 0x01, (byte) 0xff },
				valsort.getValue().getValue());
	}

	@Test
	public void reconnectsAfterServerDropsConnection() throws Exception {
		// The first search opens the connection; shutDown(true) then drops it, and startListening
		// listens on the configured port again.
		directory.search("(uid=ajones)");
		server.shutDown(true);
		server.startListening();
		assertEquals(1, directory.search("(uid=ajones)").size());
	}

	@Test
	public void reopensClosedConnectionOnlyWhenServerIsThere() throws Exception {
		directory.search("(uid=ajones)");
		// With the context closed and no server, the next search must fail instead of returning a
		// result.
		directory.closeContext();
		server.shutDown(true);
		try {
			directory.search("(uid=ajones)");
			fail("searched without a server");
		} catch (PrivilegedActionException expected) {
			// The failure arrives as a PrivilegedActionException wrapping a
			// CommunicationException.
			assertTrue(expected.getException() instanceof CommunicationException);
		} finally {
			// The server is restarted in finally so that later tests find it listening even if
			// this test fails.
			server.startListening();
		}
		assertEquals(1, directory.search("(uid=ajones)").size());
	}
}
