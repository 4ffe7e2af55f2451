package edu.stanford.xdirectory;

import java.net.InetAddress;
import java.net.URI;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of the Directory interface.
 */
public class DirectoryImpl implements Directory {
	/**
	 * Connection, environment and base DN are static, so all instances share them and env keeps
	 * keys from every constructor call.
	 */
	private static InitialLdapContext ctx = null;
	private SearchControls ctls = new SearchControls();
	private static String dn;
	private static Hashtable env = new Hashtable(11);
	private static Logger log = Logger.getLogger(DirectoryImpl.class.getName());
	private String[] sortKeys = null;

	public DirectoryImpl(Properties props) throws NamingException {
		Set sortSet = new HashSet();
		Iterator i = props.keySet().iterator();
		while (i.hasNext()) {
			String pName = (String) i.next();
			// The key is the literal text "Context.PROVIDER_URL"; setInitialContext reads env back
			// with the same literal names.
			if (pName.equals("Context.PROVIDER_URL")) {
				String ldapUrl = props.getProperty(pName);
				log.info("LDAP URL: " + ldapUrl);

				// Attempt to find canonical host name
				try {
					// The host is swapped for its lowercase canonical name, first occurrence only;
					// any failure keeps the URL as given.
					String hostname = URI.create(ldapUrl).getHost();
					InetAddress address = InetAddress.getByName(hostname);
					String canonicalHostName = address.getCanonicalHostName().toLowerCase();
					if (!StringUtils.equalsIgnoreCase(hostname, canonicalHostName)) {
						ldapUrl = StringUtils.replaceOnce(ldapUrl, hostname, canonicalHostName);
						log.info("Converted LDAP URL to use canonical hostname: " + ldapUrl);
					}
				} catch (Exception e) {
					log.warn("Exception occurred while trying to get canonical LDAP hostname", e);
				}

				env.put(pName, ldapUrl);
				// Skips the generic prefix check below, which would otherwise overwrite the
				// canonical URL with the raw property.
				continue;
			}
			// get all the jndi context values
			if (pName.startsWith("Context")
					|| pName.startsWith("com.sun.jndi.ldap.connect")
					|| pName.startsWith("javax.security.sasl.qop")) {
				env.put(pName, props.getProperty(pName));
				log.debug("context:" + pName + ":" + props.getProperty(pName));
			}
			
			// Every value.sort* property is a comma list; all names are merged into one set, so
			// duplicates across properties drop out.
			if (pName.startsWith("value.sort")) {
				String value = props.getProperty(pName);
				addSortNames(value, sortSet);	
			}
		}
		// Base DN for every search and read, and the entry read to probe an existing connection.
		dn = props.getProperty(Config.PKGNAME + ".DNString");
		
	   // sortKeys stays null when no sort names were given, so no ValsortControl is attached.
	   if (sortSet.size() > 0) {
			sortKeys = (String[]) sortSet.toArray(new String[sortSet.size()]);		    		
	    }
	}

	private void addSortNames(String value, Set sortSet){
        if (value == null || value.trim().length() == 0)  {
        	return;
        }
		// Tokens are not trimmed: "a, b" yields "a" and " b".
		StringTokenizer tokens = new StringTokenizer(value, ",");
		while (tokens.hasMoreTokens()) {
             sortSet.add(tokens.nextToken());
		}
	}
	
	/**
    * Search for entries matching a filter.
    * @param filter LDAP search filter.
    * @return Set of Entry objects that match the filter.
    * @throws NotFoundException if entry(s) could not be found.
    * @throws Exception problem performing directory operation
    */
	public Set search(String filter) throws NamingException, NotFoundException, PrivilegedActionException {
		// Requires DirectoryFactory to have logged in; checked exceptions from the action arrive
		// wrapped in PrivilegedActionException.
		NamingEnumeration answer = (NamingEnumeration)Subject.doAs(DirectoryFactory.lc.getSubject(),
        		new JndiSearchAction(filter));
               // Only a null enumeration throws; a search with no matches returns an empty set.
               if (answer == null) throw new NotFoundException();
		Set set = new HashSet();
		Hashtable entryH = null;
		String name = null;
		HashSet val = null;
		while ( answer!= null && answer.hasMore()) {
			entryH = new Hashtable();
			SearchResult sr = (SearchResult)answer.next();
			Attributes attrs = sr.getAttributes();
			NamingEnumeration ae = attrs.getAll();
			while (ae.hasMore()) {
				Attribute attr = (Attribute)ae.next();
				name = attr.getID();
				// Values go into a HashSet, so duplicates collapse and server order is lost.
				val = new HashSet();
				NamingEnumeration e = attr.getAll();
				while (e.hasMore())
					val.add(e.next());
				entryH.put(name, val);
			}
			// Search results are built with a null DN.
			set.add(new GenericEntry(null, entryH));
		}
		return set;
	}
	
	/**
	 * Create an entry.
	 * @param name DN of entry.
	 * @param operSet Operations describing the entry.  The ops that generate ADD operations will become the entry's attributes and values.
	 * @throws Exception problem performing directory operation
	 * @see Ops
	 */

	public void create(String name, Ops operSet) throws Exception {
		Attributes attrs = OpTransform.getAttributes(operSet);
		Subject.doAs(DirectoryFactory.lc.getSubject(),
		    		new JndiAddAction(name, attrs)); 
           }
	
	/**
	 * Delete an entry.
	 * @param name Identifier, usually the DN of the entry.
	 * @throws Exception problem performing directory operation
	 */
	public void delete(String name) throws PrivilegedActionException {
		Subject.doAs(DirectoryFactory.lc.getSubject(),
		    		new JndiDeleteAction(name));
   }
	/**
	 * Read an entry's attributes by identifier.
	 * @param filter Identifier whose first comma-separated component is used as the search filter.
	 * @return Desired entry
	 * @throws Exception problem performing directory operation
	 */
	public Entry read(String filter) throws NamingException, NotFoundException, PrivilegedActionException{
		// The action keeps the argument's first comma component, which is used below to build the
		// entry's DN.
		JndiReadAction action = new JndiReadAction(filter);
		Attributes attrs = (Attributes)Subject.doAs(DirectoryFactory.lc.getSubject(),
    		action);
               // No matching entry gives null attributes and so NotFoundException.
               if (attrs == null) throw new NotFoundException();
		Hashtable entryH = new Hashtable();
		String name = null;
		HashSet val = null;
		NamingEnumeration ae = attrs.getAll();
		while (ae.hasMore()) {
			Attribute attr = (Attribute)ae.next();
			name = attr.getID();
			val = new HashSet();
			NamingEnumeration e = attr.getAll();
			while (e.hasMore())
				val.add(e.next());
			entryH.put(name, val);
		}
			// DN is the argument's first comma component plus the base DN, e.g. "uid=a,ou=b" with
			// base "o=c" gives "uid=a,o=c".
			return new GenericEntry(action.filter + "," + dn, entryH);
	}
	
	public void update(String name,
            Ops operSet) throws Exception {
		ModificationItem[] mods = OpTransform.getModificationItem(operSet);
		Subject.doAs(DirectoryFactory.lc.getSubject(), 
				new JndiModifyAction(name, mods));
	}
	
	public synchronized void closeContext() throws NamingException {
		if (ctx != null) ctx.close();
		// The next operation opens a new connection.
		ctx = null;
	}
	
	/**
	 * First use opens the shared connection; later uses probe it by reading the base DN. A
	 * NamingException whose message looks like a dropped connection clears ctx and reconnects.
	 * @throws NamingException if no connection could be opened
	 */
	private synchronized void setInitialContext() throws NamingException {
		try {
			if (ctx == null) {
				Hashtable local = new Hashtable();
				// Only these four env values are passed to the connection; the last two are optional.
				local.put(Context.INITIAL_CONTEXT_FACTORY, env.get("Context.INITIAL_CONTEXT_FACTORY"));
				local.put(Context.PROVIDER_URL, env.get("Context.PROVIDER_URL"));
				if (env.get("Context.SECURITY_AUTHENTICATION") != null)
					local.put(Context.SECURITY_AUTHENTICATION, env.get("Context.SECURITY_AUTHENTICATION"));
				if (env.get("javax.security.sasl.qop") != null)
					local.put("javax.security.sasl.qop", env.get("javax.security.sasl.qop"));  
				ctx = new InitialLdapContext(local,null);
				if (sortKeys != null && sortKeys.length > 0) {
					// The sort control is set only when the connection is created.
					ctx.setRequestControls(new Control[] { new ValsortControl() });
				} else log.info("No weighted attributes defined.");
				log.debug("After InitialDirContext.");
			} else {
				// probe the existing connection
				ctx.getAttributes(dn);
			}
		} catch (NamingException e) {
			log.info(e);
			// Matched by message text; any other NamingException is thrown when no connection is
			// open, else logged and swallowed, leaving ctx unchanged.
			String cause = e.getMessage();
			// see if we have a connection problem.
			if (cause.indexOf("connection closed") != -1
					|| cause.indexOf("cancelled") != -1
					|| cause.indexOf("Connection reset") != -1
					|| cause.indexOf("socket closed") != -1) {
				ctx = null;
				log.debug("The connection has been closed by the server, reset connection");
				// ctx is now null, so this call opens a fresh connection.
				setInitialContext();				
			} else if (ctx == null) {
				throw e;
			}
		} catch (Exception e) {
			log.fatal("Can not connect to the directory." + e);
			// Any failure other than a NamingException stops the JVM.
			System.exit(1);			
		}
	}
	
	/**
	 * Each action first connects or probes, then performs one operation on the shared ctx;
	 * synchronized locks the action object, not the connection.
	 */
	class JndiSearchAction implements PrivilegedExceptionAction {
        private String filter;
        public JndiSearchAction(String filter) {
            this.filter = filter;
        }
        public Object run() throws Exception {
            return performJndiOperation();
        }
        private synchronized NamingEnumeration performJndiOperation() throws Exception {
            NamingEnumeration answer = null;
            try {
				setInitialContext();
				// Default SearchControls: one-level scope under the base DN, all attributes.
				answer = ctx.search(dn, filter, ctls);
				return answer;
            } catch (NamingException nex) {
            	log.error(nex.toString());
            	nex.printStackTrace();
                throw nex;
            }
        }
    }
	class JndiAddAction implements PrivilegedExceptionAction {
		private String name;
		private Attributes attrs;
		public JndiAddAction(String name, Attributes attrs) {
			this.name = name;
			this.attrs = attrs;
		}
		public Object run() throws Exception {
			performJndiOperation();
			return null;
		}
		private synchronized void performJndiOperation() throws Exception {
			try {
			setInitialContext();
			// Binding a null object creates the entry from attrs alone.
			ctx.bind(name, null, attrs);
			} catch (NamingException nex) {
            	log.error(nex.toString());
            	nex.printStackTrace();
                throw nex;
            }
	    }
	}
	class JndiDeleteAction implements PrivilegedExceptionAction {
		private String name;
		public JndiDeleteAction(String name) {
			this.name = name;
		}
		public Object run() throws Exception {
			performJndiOperation();
			return null;
		}
		private synchronized void performJndiOperation() throws Exception {
			try {
				setInitialContext();
				ctx.unbind(name);
			} catch (NamingException nex) {
            	log.error(nex.toString());
            	nex.printStackTrace();
                throw nex;
			}
		}
	}
	
	class JndiReadAction implements PrivilegedExceptionAction {
		private String filter;
		public JndiReadAction(String filter) {
			// Only the text before the first comma becomes the filter.
			StringTokenizer st = new StringTokenizer(filter, ",");
			if (st.hasMoreTokens()) {
			   this.filter = st.nextToken();
			}
		}
		public Object run() throws Exception {
			return performJndiOperation();
		}
		private synchronized Attributes performJndiOperation() throws Exception {
			NamingEnumeration answer = null;
			Attributes attrs = null;
			try{
				setInitialContext();
				log.debug(dn + ":" + filter + ":" + ctls);
				answer = ctx.search(dn, filter, ctls);
				// Only the first match is used; any others are ignored.
				if (answer != null && answer.hasMore()) {
					SearchResult sr = (SearchResult)answer.next();
					attrs = sr.getAttributes();
				} 
				if (answer != null) answer.close();
				return attrs;
			} catch (NamingException nex) {
            	log.error(nex.toString());
            	nex.printStackTrace();
                throw nex;
			}
		}
	}
	class JndiModifyAction implements PrivilegedExceptionAction {
		private String name;
		private ModificationItem[] mods;
		public JndiModifyAction(String name, ModificationItem[] mods) {
			this.name = name;
			this.mods = mods;
		}
		public Object run() throws Exception {
			performJndiOperation();
			return null;
		}
		private synchronized void performJndiOperation() throws Exception {
			try {
				setInitialContext();
				ctx.modifyAttributes(name, mods);
			} catch (NamingException nex) {
            	log.error(nex.toString());
            	nex.printStackTrace();
                throw nex;
			}
		}
	}
	/**
	 * This method reads schema from LDAP server and fetches certain attributes and puts them in a set.
	 * @param objectClass String[]. Object classes to be read.
	 * @return Set of attributes.  
	 * @throws Exception if an error occurs.
	 */
	public Set readSchema(String[] objectClass) throws Exception {
		return (Set)Subject.doAs(DirectoryFactory.lc.getSubject(),
	    		new JndiReadSchemaAction(objectClass));
	}
	class JndiReadSchemaAction implements PrivilegedExceptionAction {
		private String[] objectClasses;
		/**
		 * A new set for each call, filled across all requested object classes.
		 */
		Set attrSet =  new HashSet();
		public JndiReadSchemaAction(String[] objectClasses) {
			this.objectClasses = objectClasses;
		}
		public Object run() throws Exception {
			return performJndiOperation();
		}
		private synchronized Set performJndiOperation() throws Exception {
			try{
				setInitialContext();
				DirContext schema = ctx.getSchema("");
				for (int i = 0; i < objectClasses.length; i++) {
					String objectClass = objectClasses[i];
					// Each class definition is read from the server schema under
					// ClassDefinition/<name>; an unknown class throws NamingException.
					DirContext classDefinition = (DirContext) schema.lookup("ClassDefinition/" + objectClass);
					Attributes attrs = classDefinition.getAttributes("");
					NamingEnumeration ae = attrs.getAll();
					while (ae.hasMore()) {
						Attribute attr = (Attribute)ae.next();
						String attrName = attr.getID();
						NamingEnumeration ve = attr.getAll();
						while (ve.hasMore()) {
							String value = (String)ve.next();
							if ("MUST".equalsIgnoreCase(attrName)
									|| "MAY".equalsIgnoreCase(attrName)) {
								// Lowercased so that differently cased names from different
								// classes collapse into one.
								attrSet.add(value.toLowerCase());
							}
						}
					}
				}
			} catch (NamingException nex) {
            	log.error(nex.toString());
            	nex.printStackTrace();
                throw nex;
			}
			return attrSet;
		}
	}
}
