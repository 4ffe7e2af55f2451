/*
 * Signals that a directory search or read found no entry.
 */
package edu.stanford.xdirectory;

public class NotFoundException extends Exception
{
   public NotFoundException()
   {
      super();
   }
   
   public NotFoundException( String aMsg )
   {
      super( aMsg );
   }
}
