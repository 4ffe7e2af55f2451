package edu.stanford.xdirectory;

import java.util.List;
import java.util.Map;

/**
 * Interface for an entry from a generic schema-generic directory.
 */
public interface Entry {
   /**
    * Get the DN of the entry.
    * @return DN value.
    */
   public String getDN();

   /**
    * Get the RDN of the entry.
    * @return RDN value.
    */
   public String getRDN();

   /**
    * Get a list of the attribute names for the data attributes (non-operational).
    * @return a list of the attribute names.
    */
   public List getDataAttributeNames();

   /**
    * Get the data attributes.
    * @return Map of attribute name-value pairs.
    */
   public Map getDataAttributes();

   /**
    * Get the operational attributes.
    * @return Map of attribute name-value pairs.
    */
   public Map getOperationalAttributes();

   /**
    * Get the schema information attributes.
    * @return Map of attribute name-value pairs.
    */
   public Map getSchemaAttributes();

   /**
    * Get the complete set of attributes.
    * @return Map of attribute name-value pairs.
    */
   public Map getAttributes();
}
