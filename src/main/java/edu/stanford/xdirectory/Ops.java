package edu.stanford.xdirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Collects pending add, delete and replace ops, keeping at most one op per lower-cased attribute
 * name within each code.
 */
public class Ops {

    /**
     * Map of Maps (attribute name to Op) indexed by operation code ( add, delete, replace)
     */

    private Map _opMap = new HashMap();

    private static Logger log = Logger.getLogger(Ops.class.getName());

    /**
     * All three code maps exist from the start, so _opMap.get never returns null for these codes;
     * any other code has no map and addOp would throw NullPointerException.
     */
    Ops() {
        _opMap.put(Op.ADD, new HashMap());
        _opMap.put(Op.DELETE, new HashMap());
        _opMap.put(Op.REPLACE, new HashMap());
    }

    public static Ops createOps() {
        return new Ops();
    }

    public Collection getCollection() {
        // This order fixes the order of modifications built by OpTransform: deletes first, then
        // adds, then replaces.
        String[] opTypes = { Op.DELETE, Op.ADD, Op.REPLACE };
        List tmpList = new ArrayList();
        for (int i = 0; i < opTypes.length; i++) {
            log.debug("have these " + opTypes[i] + " ops -- " + _opMap.get(opTypes[i]));
            Iterator ops = ((Map)_opMap.get(opTypes[i])).values().iterator();
            while (ops.hasNext())
                tmpList.add(ops.next());
        }
        log.debug("returned these ops -- " + tmpList);
        return tmpList;
    }

    public ArrayList getAttributes() {
        ArrayList attrs = new ArrayList();
        // The cast holds because getCollection always returns a new ArrayList.
        ArrayList ops = (ArrayList) getCollection();
        if (ops == null)
            return null;
        int size = ops.size();
        Op op = null;
        String attr = null;
        for (int i = 0; i < size; i++) {
            op = (Op) ops.get(i);
            attr = op.getAttrName();
            // Names are compared as each op holds them, not lower-cased, so "cn" and "CN" from
            // different codes both appear.
            if (!attrs.contains(attr))
                attrs.add(attr);
        }
        return attrs;
    }

    public void addAttr(String attrName, Object attrValue) {
        log.debug("add " + attrName + " " + attrValue);
        addOp(new Op(Op.ADD, attrName, attrValue));
    }

    public void deleteAttr(String attrName, Object attrValue) {
        log.debug("delete " + attrName + " " + attrValue);
        addOp(new Op(Op.DELETE, attrName, attrValue));
    }

    public void deleteAttr(String attrName) {
        log.debug("delete " + attrName);
        addOp(new Op(Op.DELETE, attrName, null));
    }

    public void replaceAttr(String attrName, Object attrValue) {
        log.debug("replace " + attrName + " " + attrValue);
        addOp(new Op(Op.REPLACE, attrName, attrValue));
    }

    /**
     * @param moreOps
     *            new operations to be added to existing ops.
     */

    public void addOps(Ops moreOps) {
        Iterator iterator = moreOps.getCollection().iterator();
        while (iterator.hasNext())
            addOp((Op)iterator.next());
    }

    /**
     *
     * Cases & their outcome:
     *
     *  ADD / REPLACE:
     *   - if the attr is already a candidate for the same op, merge the new value
     *
     *  DELETE:
     *   - if the existing delete has no values (deletes everything), ignore the new one
     *   - if the new delete has no values, it supersedes the existing one
     *   - if both have values, merge the delete values
     *
     *  REPLACE (not yet a replace candidate):
     *   - if the attr is a candidate for delete, drop the delete (and any add)
     *   - else if it is a candidate for add, drop the add; when both have
     *     values, merge the add values in and turn the candidate into an add
     *
     */
    private void addOp(Op aCandidateOp) {
        String opCode = aCandidateOp.getCode();
        // attr names are case-insensitive -- so normalize to lower-case
        String opAttrName = aCandidateOp.getAttrName().toLowerCase();
        String[] opAttrValue = aCandidateOp.getAttrValues();
        // Keys are the lower-cased names, so "CN" and "cn" share one entry.
        Map ops = ((Map)_opMap.get(opCode));
        if (ops.containsKey(opAttrName)) {
            Op existingOp = ((Op) ops.get(opAttrName));
            log.debug("comparing this op -- " + aCandidateOp + " to this op -- " + existingOp);
            // Add or replace onto an existing entry only merges values; the candidate itself is
            // discarded.
            if (!(opCode.equals(Op.DELETE))) {
                existingOp.addValues(opAttrValue);
                return;
            }
            else {
                // existing delete has no values -- it deletes everything already - bail
                if ((opAttrValue != null) && (existingOp.getAttrValues() == null))
                    return;
                // new delete has no values -- it supersedes the existing one
                if ((opAttrValue == null) && (existingOp.getAttrValues() != null))
                    ops.remove(opAttrName);
                // have existing value and new value
                if ((opAttrValue != null) && (existingOp.getAttrValues() != null)) {
                    existingOp.addValues(opAttrValue);
                    return;
                }
            }
        }
        else {
            if (opCode.equals(Op.REPLACE)) {
                // A replace with no entry of its own clears a pending delete, and the add with it,
                // because the replace sets the final values.
                boolean deleted = ((Map) _opMap.get(Op.DELETE)).containsKey(opAttrName);
                boolean added = ((Map) _opMap.get(Op.ADD)).containsKey(opAttrName);

                if (deleted) {
                    log.debug("removing previous DELETE for " + opAttrName);
                    ((Map) _opMap.get(Op.DELETE)).remove(opAttrName);
                    if (added) {
                        log.debug("removing previous ADD for " + opAttrName);
                        ((Map) _opMap.get(Op.ADD)).remove(opAttrName);
                    }
                    }
                else if (added) {
                    Op existingOp= ((Op) ((Map) _opMap.get(Op.ADD)).get(opAttrName));
                    if ((opAttrValue != null) && (existingOp.getAttrValues() != null)) {
                        log.debug("adding values from previous ADD for " + opAttrName);
                        aCandidateOp.addValues(existingOp.getAttrValues());
                        // The candidate is still stored under the replace key below, but its code
                        // is now add, so OpTransform emits ADD_ATTRIBUTE.
                        aCandidateOp.setCode(Op.ADD);
                    }
                    // drop the previous ADD
                    ((Map) _opMap.get(Op.ADD)).remove(opAttrName);
                    }
                }
            }
        // Also reached by a delete that supersedes the existing one, or when both deletes have no
        // values; either way the new op takes the slot.
        ops.put(opAttrName, aCandidateOp);
        return;
    }
}
