/*
 * Turns an Ops batch into JNDI form for a directory write. getModificationItem yields one
 * ModificationItem per Op, in the order Ops.getCollection gives them (deletes, then adds, then
 * replaces), while getAttributes gathers every Op into one attribute set. Both build each
 * attribute with createAttribute. A null Ops gives null.
 */
package edu.stanford.xdirectory;

import java.util.Iterator;
import java.util.Map;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class OpTransform {

    /**
     * Transform Ops into ModificationItem[];
     *
     */
    public static ModificationItem[] getModificationItem(Ops operSet) {
        if (operSet == null)
            return null;
        int size = operSet.getCollection().size();
        int item = 0;
        // The array is sized from one getCollection call and filled from a second, which builds a
        // fresh list from the same maps.
        ModificationItem[] mods = new ModificationItem[size];
        String opCode = null;
        Attribute attr = null;
        Op op = null;

        Iterator iterator = operSet.getCollection().iterator();
        while (iterator.hasNext()) {
            op = (Op)iterator.next();
            opCode = op.getCode();
            attr = createAttribute(op);
            if (Op.ADD.equals(opCode)) {
                mods[item] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
                        attr);
            } else if (Op.REPLACE.equals(opCode)) {
                mods[item] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                        attr);
            } else if (Op.DELETE.equals(opCode)) {
                mods[item] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                        attr);
            }
            // The index advances even for an unrecognised code, so that slot stays null and later
            // items keep their positions.
            item++;
        }

        return mods;
    }

    public static Attributes getAttributes(Ops operSet) {
        if (operSet == null)
            return null;
        // true makes names case-insensitive, and put replaces an attribute of the same name, so
        // among Ops on one name the last in collection order wins.
        Attributes attrs = new BasicAttributes(true);
        Attribute attr = null;
        Op op = null;
        Iterator iterator = operSet.getCollection().iterator();
        while (iterator.hasNext()) {
            op = (Op)iterator.next();
            attr = createAttribute(op);
            attrs.put(attr);
        }
        return attrs;
    }

    /**
     * Create Attribute from an op.
     */
    private static Attribute createAttribute(Op op) {
        String opAttrName = op.getAttrName();
        Map opAttrValueMap = op.getAttrValueMap();
        Attribute attr = new BasicAttribute(opAttrName);

        Iterator valueIterator = opAttrValueMap.values().iterator();
        while (valueIterator.hasNext()) {
            // Each value of the Op's value map is cast to String and added in the map's own
            // iteration order.
            attr.add((String)valueIterator.next());
        }

        return attr;
    }
}
