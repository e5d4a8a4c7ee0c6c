/*
 * One flow covers person-role relations end to end: two people are attached to roles, queried
 * several ways, synced to history, then ended and deleted. Role 12 reports to role 11 through an
 * enabled reporting relation, and the superior lookups follow that relation. Each relation row has
 * a history row with the same primary key, which the assertions read to check the sync and the end
 * date.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** PR10: person-role relations and their history. */
class PersonRoleRelServiceHelperTest {

    /**
     * Builds one person entry, with depemp id equal to person id plus 100 (Bob is 2, so his is
     * 102) and source "1".
     */
    private static Map<String, Object> person(long id) {
        Map<String, Object> person = new HashMap<>();
        person.put("person", ref("hrpi_person", id));
        person.put("depemp", ref("hrpi_depemp", id + 100));
        person.put("source", "1");
        return person;
    }

    @Test
    void relationsAreAddedEndedAndFollowedToSuperiors() {
        MemoryStore.clear();
        row("hrpi_person", "id", 1L, "name", "Ann", "number", "P1");
        row("hrpi_person", "id", 2L, "name", "Bob", "number", "P2");
        // Both roles belong to org 1002, but only role 11 is a main role.
        row("hbos_workroles", "id", 11L, "mainpeoincharge", true, "adminorg", ref("hbos_adminorg", 1002L));
        row("hbos_workroles", "id", 12L, "mainpeoincharge", false, "adminorg", ref("hbos_adminorg", 1002L));
        row("hbos_reportingrelation", "role", ref("hbos_workroles", 12L), "parent", ref("hbos_workroles", 11L), "enable", "1",
            "reportingtype", "1010");
        Date start = new Date();
        // Ann is attached to role 11 through the single-role overload, and Bob to both roles
        // through the list overload, which makes three rows.
        PersonRoleRelServiceHelper.addNewRelations(11L, Collections.singletonList(person(1L)), start);
        PersonRoleRelServiceHelper.addNewRelations(Arrays.asList(11L, 12L), person(2L), start);
        DynamicObject[] relations = new HRBaseServiceHelper("hbos_personrolerel").query("", new kd.bos.orm.query.QFilter[0], "id");
        assertEquals(3, relations.length);
        // A relation added without an index gets 999.
        assertEquals(999, relations[0].getInt("index"));
        // The history row shares the relation row's primary key and copies its role.
        assertEquals(relations[2].getString("role"), new HRBaseServiceHelper("hbos_personrolerelhis").queryOne(relations[2].getPkValue()).getString("role"));
        assertEquals(Arrays.asList(1L, 2L), PersonRoleRelServiceHelper.getPersonIdsByRoleId(11L));
        assertEquals(Collections.singletonList(102L), PersonRoleRelServiceHelper.getDepEmpIdsByRoleId(12L));
        assertEquals(2, PersonRoleRelServiceHelper.getPersonIdsByRoleId(Arrays.asList(11L, 12L)).get(11L).size());
        // The superiors of role 12 are the holders of role 11, found through the reporting
        // relation: Ann and Bob.
        assertEquals(Arrays.asList(1L, 2L), PersonRoleRelServiceHelper.getParentPersonIdsByRoleIds(Collections.singletonList(12L)).get(12L));
        // Role 11 is the main role of org 1002 and has two holders.
        assertEquals(2, PersonRoleRelServiceHelper.getMainChargePeoByOrgId(Collections.singletonList(1002L)).length);
        // Depemp 101 is Ann's, and she has one relation.
        assertEquals(1, PersonRoleRelServiceHelper.getPersonRoleRelByDepEmpIds(Collections.singletonList(101L)).length);

        // Pushes index 5 for Ann's row to its history row.
        PersonRoleRelServiceHelper.syncUpdateRelationsToHisByRowId((Long) relations[0].getPkValue(), 5);
        assertEquals(5, new HRBaseServiceHelper("hbos_personrolerelhis").queryOne(relations[0].getPkValue()).getInt("index"));

        Date end = new Date();
        // Ending Bob on role 11 marks his history row as not effective and stamps the given end
        // date.
        PersonRoleRelServiceHelper.deleteRelation(11L, 2L, "person", end);
        assertEquals(Collections.singletonList(1L), PersonRoleRelServiceHelper.getPersonIdsByRoleId(11L));
        DynamicObject ended = new HRBaseServiceHelper("hbos_personrolerelhis").queryOne(relations[1].getPkValue());
        assertFalse(ended.getBoolean("iseffective"));
        assertEquals(end, ended.getDate("enddate"));
        // no role: every relation of the person ends
        PersonRoleRelServiceHelper.deleteRelations((List<Long>) null, 2L, "person", end);
        // Ann's last row is removed by row id, which leaves the relation table empty.
        PersonRoleRelServiceHelper.deleteRelationsByRowIds(new Long[] {(Long) relations[0].getPkValue()});
        assertTrue(PersonRoleRelServiceHelper.getPersonIdsByRoleId(Arrays.asList(11L, 12L)).isEmpty());
        assertEquals(0, MemoryStore.list("hbos_personrolerel").size());
    }
}
