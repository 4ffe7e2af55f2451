/*
 * Pins down how Ops merges repeated calls on one attribute into a single Op, and how OpTransform
 * turns the Ops into JNDI changes. The first four tests inspect the resulting Op directly: names
 * match ignoring case, a delete of all values absorbs value deletes, and a replace reacts
 * differently to a pending delete and to a pending add. The last two check the ModificationItem
 * order and that names differing only in case share one Attributes entry.
 */
package edu.stanford.xdirectory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.Test;

/**
 * The rules of Ops, Op and OpTransform that build a change set.
 */
public class OpsTest {
	/**
	 * Fails unless the calls so far merged into exactly one Op.
	 */
	private static Op onlyOp(Ops ops) {
		List list = (List) ops.getCollection();
		assertEquals(1, list.size());
		return (Op) list.get(0);
	}

	private static HashSet values(Op op) {
		return new HashSet(Arrays.asList(op.getAttrValues()));
	}

	@Test
	public void addOntoAddMergesValuesIgnoringNameCase() {
		Ops ops = Ops.createOps();
		ops.addAttr("mail", "a@example.com");
		ops.addAttr("MAIL", "b@example.com");
		assertEquals(new HashSet(Arrays.asList(new String[] { "a@example.com", "b@example.com" })),
				values(onlyOp(ops)));
	}

	@Test
	public void deleteOfEverythingWins() {
		Ops ops = Ops.createOps();
		ops.deleteAttr("cn", "a");
		ops.deleteAttr("cn");
		// A null value array stands for deleting the whole attribute, and a later value delete
		// does not narrow it.
		assertNull(onlyOp(ops).getAttrValues());
		ops.deleteAttr("cn", "b");
		assertNull(onlyOp(ops).getAttrValues());
	}

	@Test
	public void replaceDropsPendingDeleteOrTurnsAddIntoMergedAdd() {
		Ops ops = Ops.createOps();
		ops.deleteAttr("sn");
		ops.addAttr("sn", "a");
		ops.replaceAttr("sn", "b");
		Op op = onlyOp(ops);
		// The replace wipes out the earlier delete and add, leaving just its own value.
		assertEquals(Op.REPLACE, op.getCode());
		assertArrayEquals(new String[] { "b" }, op.getAttrValues());

		ops = Ops.createOps();
		ops.addAttr("cn", "a");
		ops.replaceAttr("cn", "b");
		op = onlyOp(ops);
		// After a pending add, the replace stays an ADD holding both the old and the new value.
		assertEquals(Op.ADD, op.getCode());
		assertEquals(new HashSet(Arrays.asList(new String[] { "a", "b" })), values(op));
	}

	@Test
	public void valuesDifferingInCaseKeepOne() {
		// Of values differing only in case, one is kept: "Smith" from the three, "smith" from the
		// pair.
		assertArrayEquals(new String[] { "Smith" },
				new Op(Op.ADD, "sn", new String[] { "smith", "Smith", "SMITH" }).getAttrValues());
		assertArrayEquals(new String[] { "smith" },
				new Op(Op.ADD, "sn", new String[] { "SMITH", "smith" }).getAttrValues());
	}

	@Test
	public void transformOrdersDeletesAddsReplaces() {
		Ops ops = Ops.createOps();
		ops.replaceAttr("cn", "c");
		ops.addAttr("mail", "m");
		ops.deleteAttr("sn");
		ModificationItem[] mods = OpTransform.getModificationItem(ops);
		assertEquals(3, mods.length);
		// Whatever the call order, deletes come first, then adds, then replaces.
		assertEquals(DirContext.REMOVE_ATTRIBUTE, mods[0].getModificationOp());
		assertEquals("sn", mods[0].getAttribute().getID());
		assertEquals(DirContext.ADD_ATTRIBUTE, mods[1].getModificationOp());
		assertEquals(DirContext.REPLACE_ATTRIBUTE, mods[2].getModificationOp());
	}

	@Test
	public void transformKeepsOneAttributePerName() {
		Ops ops = Ops.createOps();
		ops.addAttr("cn", "a");
		ops.deleteAttr("CN", "b");
		// cn and CN end up under a single attribute.
		assertEquals(1, OpTransform.getAttributes(ops).size());
	}
}
