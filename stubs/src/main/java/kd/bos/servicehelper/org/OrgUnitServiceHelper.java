/*
 * Stand-in for the host platform class kd.bos.servicehelper.org.OrgUnitServiceHelper: the BOS org
 * service. It keeps the BOS org rows in the in-memory store: a "bos_org" row (name, number, parent,
 * duty, orgpattern, enable) and its "bos_adminorg_structure" row in view "01" (org, parent,
 * longnumber, fullname, startdate, isfreeze), which BaseOrgServiceHelper reads. add creates them
 * (the id is the custom org id that the caller passes, or a new one) and writes the id back into the
 * param; update changes them; freeze and unFreeze set enable "0" / "1" and isfreeze; delete removes
 * them. A param that names a row that does not exist fails (setSuccess(false), setMsg).
 */
package kd.bos.servicehelper.org;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgParam;

public class OrgUnitServiceHelper {

    private static final String ORG = "bos_org";

    private static final String STRUCTURE = "bos_adminorg_structure";

    private static final String PATTERN = "bos_org_pattern";

    private static final String VIEW = "01";

    public static void add(List<OrgParam> params) {
        for (OrgParam param : params) {
            long id = param.getCustomOrgId() == null ? 0L : param.getCustomOrgId();
            if (id != 0L && MemoryStore.find(ORG, id) != null) {
                fail(param, "BOS org " + id + " already exists");
                continue;
            }
            DynamicObject org = new DynamicObject(MemoryStore.type(ORG));
            org.set("id", id);
            org.set("customorgid", param.getCustomOrgId());
            org.set("enable", "1");
            org.set("createtime", new Date());
            fillOrg(org, param);
            MemoryStore.put(ORG, org);
            param.setId(org.getLong("id"));

            DynamicObject structure = new DynamicObject(MemoryStore.type(STRUCTURE));
            structure.set("org", reference(ORG, org.getLong("id")));
            structure.set("view", VIEW);
            structure.set("isfreeze", Boolean.FALSE);
            structure.set("startdate", new Date());
            fillStructure(structure, param);
            MemoryStore.put(STRUCTURE, structure);
        }
    }

    public static void update(List<OrgParam> params) {
        for (OrgParam param : params) {
            DynamicObject org = findOrg(param);
            if (org == null) {
                continue;
            }
            fillOrg(org, param);
            MemoryStore.put(ORG, org);
            DynamicObject structure = findStructure(org.getLong("id"));
            if (structure != null) {
                fillStructure(structure, param);
                MemoryStore.put(STRUCTURE, structure);
            }
        }
    }

    public static void delete(List<OrgParam> params) {
        for (OrgParam param : params) {
            DynamicObject org = findOrg(param);
            if (org == null) {
                continue;
            }
            DynamicObject structure = findStructure(org.getLong("id"));
            if (structure != null) {
                MemoryStore.remove(STRUCTURE, structure.getPkValue());
            }
            MemoryStore.remove(ORG, org.getPkValue());
        }
    }

    public static void freeze(List<OrgParam> params) {
        setEnable(params, "0");
    }

    public static void unFreeze(List<OrgParam> params) {
        setEnable(params, "1");
    }

    private static void setEnable(List<OrgParam> params, String enable) {
        for (OrgParam param : params) {
            DynamicObject org = findOrg(param);
            if (org == null) {
                continue;
            }
            org.set("enable", enable);
            MemoryStore.put(ORG, org);
            DynamicObject structure = findStructure(org.getLong("id"));
            if (structure != null) {
                structure.set("isfreeze", "0".equals(enable));
                MemoryStore.put(STRUCTURE, structure);
            }
        }
    }

    /** The stored org that the param names, or null after failing the param. */
    private static DynamicObject findOrg(OrgParam param) {
        DynamicObject org = param.getId() == null ? null : MemoryStore.find(ORG, param.getId());
        if (org == null) {
            fail(param, "BOS org " + param.getId() + " does not exist");
        }
        return org;
    }

    private static DynamicObject findStructure(long orgId) {
        QFilter[] filters = {new QFilter("org.id", "=", orgId), new QFilter("view", "=", VIEW)};
        List<DynamicObject> rows = MemoryStore.query(STRUCTURE, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Sets the fields that the param carries (a null name, number... leaves the field as it is). */
    private static void fillOrg(DynamicObject org, OrgParam param) {
        if (param.getName() != null) {
            org.set("name", param.getName());
        }
        if (param.getNumber() != null) {
            org.set("number", param.getNumber());
        }
        if (param.getParentId() != null) {
            org.set("parent", reference(ORG, param.getParentId()));
        }
        if (param.getDuty() != null) {
            org.set("duty", param.getDuty());
        }
        if (param.getOrgPatternId() != null) {
            org.set("orgpattern", reference(PATTERN, param.getOrgPatternId()));
        }
        org.set("modifytime", new Date());
    }

    /** The structure row follows the org: parent, long number (the parent's, "!", the number) and full name. */
    private static void fillStructure(DynamicObject structure, OrgParam param) {
        if (param.getParentId() != null) {
            structure.set("parent", reference(ORG, param.getParentId()));
        }
        DynamicObject org = MemoryStore.find(ORG, structure.getLong("org.id"));
        DynamicObject parent = findStructure(org.getLong("parent.id"));
        String number = org.getString("number");
        String name = org.getString("name");
        if (parent == null) {
            structure.set("longnumber", number);
            structure.set("fullname", name);
        } else {
            structure.set("longnumber", parent.getString("longnumber") + "!" + number);
            structure.set("fullname", parent.getString("fullname") + "_" + name);
        }
    }

    /** A reference holding only the id; an id of 0 is no reference. */
    private static DynamicObject reference(String entity, long id) {
        if (id == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject(MemoryStore.type(entity));
        ref.set("id", id);
        return ref;
    }

    private static void fail(OrgParam param, String msg) {
        param.setSuccess(false);
        param.setMsg(msg);
    }
}
