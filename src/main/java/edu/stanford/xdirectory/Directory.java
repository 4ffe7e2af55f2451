package edu.stanford.xdirectory;

import java.util.Set;

import javax.naming.NamingException;

/**
 * Interface for directory operations.
 */
public interface Directory {
   /**
    * Search for entries matching a filter.
    * @param aText LDAP search filter.
    * @return Set of Entry objects that match the filter.
    * @throws NotFoundException if entry(s) could not be found.
    * @throws Exception problem performing directory operation
    */
   public Set search(String aText) throws Exception;

   /**
    * Read an entry's attributes by identifier.
    * @param aID Identifier, usually the DN of the entry.
    * @return Desired entry
    * @throws NotFoundException if entry(s) could not be found.
    * @throws Exception problem performing directory operation
    */
   public Entry read(String aID) throws Exception ;
   
   /**
    * Create an entry.
    * @param aDN DN of entry.
    * @param someOps Operations describing the entry.  The ops that generate ADD operations will become the entry's attributes and values.
    * @throws Exception problem performing directory operation
    */
   public void create(String aDN,
                      Ops someOps) throws Exception ;

   /**
    * Update an entry.
    * @param aDN Identifier, usually the DN of the entry.
    * @param someOps Operations to perform on the entry.
    * @throws Exception problem performing directory operation
    */
   public void update(String aDN,
                      Ops someOps) throws Exception ;

   /**
    * Delete an entry.
    * @param aDN Identifier, usually the DN of the entry.
    * @throws Exception problem performing directory operation
    */
   public void delete(String aDN) throws Exception ;
   
	/**
	 * Closes the single connection shared by every instance of the implementation.
	 */
	public void closeContext() throws NamingException;
	/**
	 * In DirectoryImpl, returns the lowercased attribute names listed as MUST or MAY for the given
	 * object classes, merged into one set so names shared across classes appear once.
	 */
	public Set readSchema(String[] objectClass) throws Exception;
}
