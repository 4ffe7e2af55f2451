package edu.stanford.xdirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Class representing a directory entry.
 */

public final class GenericEntry
   implements Entry
{
   // LDAP attribute names that are kept apart from the data attributes.
   protected static List _schemaAttrNames =  new ArrayList();
   /**
    * Schema and operational names are looked up exactly first, then in lowercase; see moveAttrs.
    */
   protected static List _operAttrNames =  new ArrayList();

   static
   {
   	
      _schemaAttrNames.add("objectClass");

      _operAttrNames.add("creatorsName");
      _operAttrNames.add("createTimestamp");
      _operAttrNames.add("modifiersName");
      _operAttrNames.add("modifyTimestamp");
      _operAttrNames.add("suEntryStatus");
      _operAttrNames.add("suCreateAgent");
      _operAttrNames.add("suCreateAPI");
   }

   protected String _dn;
   protected String _rdn;
   protected List _dataAttrNames;
   protected Map _schemaAttrs = new HashMap();
   protected Map _operAttrs = new HashMap();
   protected Map _dataAttrs;

   /**
    * Usual constructor.
    * @param aDN Entry's DN.
    * @param someAttrs Map of its attribute name-value pairs.
    */
   public GenericEntry( String aDN,
                        Map someAttrs )
   {
      this( aDN, someAttrs, null );
   }

   /**
    * Alternate constructor where the RDN is set directly.
    * @param aDN Entry's DN.
    * @param someAttrs Map of its attribute name-value pairs.
    * @param aRDN Entry's RDN.
    */
   public GenericEntry( String aDN,
                        Map someAttrs,
                        String aRDN )
   {
      _dn = aDN;

      _rdn = aRDN;

      // Schema, then operational attributes are removed from the caller's map itself; whatever
      // remains becomes the data attributes.
      this.moveAttrs( someAttrs, _schemaAttrs, _schemaAttrNames );

      this.moveAttrs( someAttrs, _operAttrs, _operAttrNames );

      // Copied after removal, so data attributes never include the moved names.
      _dataAttrs = new HashMap( someAttrs );

      _dataAttrNames = new ArrayList( _dataAttrs.keySet() );
   }

   private void moveAttrs( Map from,
                           Map to,
                           List attrNames )
   {
      for ( int i = 0; i < attrNames.size(); i++ )
      {
         String key = (String)attrNames.get( i );

         // Normalize the case, for LDAP.
         if ( ! from.containsKey( key ) &&
              from.containsKey( key.toLowerCase() ) )
         {
              key = key.toLowerCase();
         }

         // Move the attribute.
         if ( from.containsKey( key ) )
         {
              // Stored under the name from the list, whatever case the source map used.
              to.put( attrNames.get( i ),
                            from.get( key ) );

              from.remove( key );
         }
      }
   }

   /**
    * Get the DN of the entry.
    * @return DN value.
    */
   public String getDN()
   {
      return _dn;
   }

   /**
    * Get the RDN of the entry.
    * @return RDN value.
    */
   public String getRDN()
   {
      return _rdn;
   }

   /**
    * Get a list of the attribute names for the data attributes (non-operational).
    * @return a list of the attribute names.
    */
   public List getDataAttributeNames()
   {
      // Returns the internal list itself, not a copy; the getters below likewise return internal
      // maps.
      return _dataAttrNames;
   }

   /**
    * Get the data attributes.
    * @return Map of attribute name-value pairs.
    */
   public Map getDataAttributes()
   {
      return _dataAttrs;
   }

   /**
    * Get the operational attributes.
    * @return Map of attribute name-value pairs.
    */
   public Map getOperationalAttributes()
   {
      return _operAttrs;
   }

   /**
    * Get the schema information attributes.
    * @return Map of attribute name-value pairs.
    */
   public Map getSchemaAttributes()
   {
      return _schemaAttrs;
   }

   /**
    * Get the complete set of attributes.
    * @return Map of attribute name-value pairs.
    */
   public Map getAttributes()
   {
      // A new map each call; the three parts share no keys after construction.
      Map attrs = new HashMap();

      attrs.putAll( this.getSchemaAttributes() );
      attrs.putAll( this.getOperationalAttributes() );
      attrs.putAll( this.getDataAttributes() );

      return attrs;
   }

   /**
    * Get string representation of entry.
    * @return Entry's string representation.
    */
   public String toString()
   {
      // DN is null for search results and is printed as "null".
      StringBuffer buf = new StringBuffer( this.getDN() + "\n" );
      SortedMap attrs = null;
      Iterator i = null;
      Map.Entry e = null;

      // Show the schema attrs.
      attrs = new TreeMap( this.getSchemaAttributes() );
      i = attrs.entrySet().iterator();
      while ( i.hasNext() )
      {
         e = (Map.Entry)i.next();
         buf.append( e.getKey() + "=" + e.getValue() + "\n" );
      }

      // Show the oper attrs.
      attrs = new TreeMap( this.getOperationalAttributes() );
      i = attrs.entrySet().iterator();
      while ( i.hasNext() )
      {
         e = (Map.Entry)i.next();
         buf.append( e.getKey() + "=" + e.getValue() + "\n" );
      }

      // Show the data attrs.
      attrs = new TreeMap( this.getDataAttributes() );
      i = attrs.entrySet().iterator();
      while ( i.hasNext() )
      {
         e = (Map.Entry)i.next();
         buf.append( e.getKey() + "=" + e.getValue() + "\n" );
      }

      return buf.toString();
   }

}
