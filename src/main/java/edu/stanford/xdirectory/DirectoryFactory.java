/*
 * Builds one shared factory on the first getInstance call, configuring log4j from the properties
 * and logging in through a JAAS LoginContext up to ten times, and exits the process if every
 * attempt fails. The static lc keeps the logged-in subject that DirectoryImpl operations run under
 * via Subject.doAs, so getInstance must succeed before any directory call. Each getDirectory call
 * then builds a new DirectoryImpl from the stored properties.
 */
package edu.stanford.xdirectory;

import java.util.Properties;

import javax.naming.NamingException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DirectoryFactory {
	static LoginContext lc = null;
	private Directory directory = null;
	private static DirectoryFactory self = null;
	private static Logger log = Logger.getLogger(DirectoryFactory.class.getName());
	private Properties props;

	/**
	 * Protected constructor.
	 */
	protected DirectoryFactory(Properties props) {
		this.props = props;
		String log4jProp = props.getProperty(Config.PKGNAME + ".log4jProp");
		if (log4jProp != null && !"".equals(log4jProp)) {
			PropertyConfigurator.configure(log4jProp);
		}
	}
		
	/**
	 * Gets an instance of the <code>DirectoryFactory</code>  class.
	 * 
	 * @return An instance of the DirectoryFactory class
	 */
	public static synchronized DirectoryFactory getInstance(Properties props) {
		if (self == null) {
			// Later calls ignore their props argument and return this first instance.
			self = new DirectoryFactory(props);
			boolean loggedIn = false;
			for (int i = 1; i <=10; i++) {
				loggedIn = auth();
				log.debug("tried " + i + ": auth=" + loggedIn);
				if (loggedIn) {
					break;
				}
			}
			if (! loggedIn) {
				log.error("Authentication attempt failed 10 times. Quit the aplication.");
				System.exit(1);
			}
		}
		return self;
	}
	
	public static boolean auth() {
		try {
			log.debug("trying to login kerberos.");
			// The login configuration entry is looked up by this class's full name.
			lc = new LoginContext(DirectoryFactory.class.getName());
			lc.login();
			log.debug("After login kerberos.");
			return true;

		} catch (LoginException le) {
			log.info("Authentication attempt failed: " + le);
		} catch (Exception e) {
			log.info("Exception=" + e);
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Get a Directory instance.
	 * @return Directory object for directory operations.
	 */
	public Directory getDirectory() throws NamingException {
		directory = new DirectoryImpl(props);
		return directory;
	}
}
