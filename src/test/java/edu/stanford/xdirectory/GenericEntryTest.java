/*
 * Checks that GenericEntry moves lower-cased schema and operational attribute names into their own
 * maps, under their camel-cased names.
 */
package edu.stanford.xdirectory;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * How GenericEntry splits an entry's attributes.
 */
public class GenericEntryTest {
	@Test
	public void movesLowerCasedSchemaAndOperationalNamesOutOfData() {
		Map attrs = new HashMap();
		attrs.put("objectclass", "person");
		attrs.put("createtimestamp", "20260101000000Z");
		attrs.put("cn", "A");
		Entry entry = new GenericEntry("uid=a", attrs);
		assertEquals("person", entry.getSchemaAttributes().get("objectClass"));
		assertEquals("20260101000000Z", entry.getOperationalAttributes().get("createTimestamp"));
		// Only cn is left as a data attribute name.
		assertEquals(Arrays.asList(new String[] { "cn" }), entry.getDataAttributeNames());
	}
}
