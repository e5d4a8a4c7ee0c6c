/*
 * Checks the validator rules chained over an admin-org change bill, one rule or a few at a time,
 * against orgs with history seeded before each test. The validate helper hands rules to an
 * AdminOrgValidatorChain, runs it once on the bill and returns the error messages the rules left
 * in the shared context. Most tests put the primary-module rule in front; as the first test shows,
 * it fills the context with the org's effective history for the changed block. The last test runs
 * all six rules together to show that the chain keeps going after a rule fails.
 */
package kd.hrmp.hbos.business.service.his.impl;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.OrgChangeFixture.COMPANY2;
import static kd.hrmp.hbos.business.OrgChangeFixture.START;
import static kd.hrmp.hbos.business.OrgChangeFixture.bill;
import static kd.hrmp.hbos.business.OrgChangeFixture.context;
import static kd.hrmp.hbos.business.OrgChangeFixture.day;
import static kd.hrmp.hbos.business.OrgChangeFixture.org;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.OrgChangeFixture;
import kd.hrmp.hbos.business.service.AdminOrgChangeServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

/** OC5-OC10: the rules a host plug-in chains to check an admin-org change bill. */
class AdminOrgValidatorChainTest {

    @BeforeEach
    void setUp() {
        OrgChangeFixture.orgsWithHistory();
        // D3 (1005) sits below D1, giving D1 a subtree for the parent-rule tests.
        OrgChangeFixture.dept(1005L, "D3", DEPT1, "G!C1!D1!D3");
    }

    /** The errors of the rules run as a chain; none gives an empty list. */
    @SafeVarargs
    private static List<String> validate(DynamicObject bill, AdminOrgValidContext context, ValidatorRule<DynamicObject, AdminOrgValidContext>... rules) {
        // Each rule is handed to buildChain in argument order; failures are collected in the
        // context's error list, which is null when nothing failed.
        AdminOrgValidatorChain chain = new AdminOrgValidatorChain();
        Arrays.stream(rules).forEach(chain::buildChain);
        chain.doValidate(bill, context);
        return context.getErrorList() == null ? Collections.emptyList() : context.getErrorList();
    }

    private static List<String> validate(DynamicObject bill, ValidatorRule<DynamicObject, AdminOrgValidContext> rule) {
        // Puts the primary-module rule ahead of the rule under test and uses a fresh context.
        return validate(bill, context(), new AdminOrgPrimaryModuleValidatorRule(), rule);
    }

    /**
     * Effective yesterday and renamed, so the bill carries a change that the primary-module rule
     * attributes to the hbos_adminorghis block, as the first test shows.
     */
    private static DynamicObject renamed(long billId, long orgId, String name) {
        DynamicObject bill = bill(billId, orgId, day(-1));
        bill.set("name", new OrmLocaleValue(name));
        return bill;
    }

    @Test
    void primaryModuleKeepsTheChangedBlockWithItsEffectiveVersion() {
        AdminOrgValidContext context = context();
        assertEquals(Collections.emptyList(), validate(renamed(1L, DEPT1, "Sales"), context, new AdminOrgPrimaryModuleValidatorRule()));
        // The context keeps the effective hbos_adminorghis version, still holding the old name,
        // for the changed block; the unchanged structure block gets no entry.
        assertEquals("D1 name", context.getDynamicObjectByOrgIdAndHisEntityNumber(DEPT1, "hbos_adminorghis").getString("name"));
        assertNull(context.getDynamicObjectByOrgIdAndHisEntityNumber(DEPT1, "hbos_adminstructhis"));
    }

    @Test
    void primaryModuleRejectsNoChangeUnknownOrgsAndPendingChanges() {
        // A bill that changes nothing, one naming org 4444 that is not stored, and one for an org
        // with a pending version each yield exactly one error.
        assertEquals(Collections.singletonList("您没有变更任何信息，请确认后再试！"),
            validate(bill(1L, DEPT1, day(-1)), context(), new AdminOrgPrimaryModuleValidatorRule()));
        DynamicObject unknown = bill(2L, DEPT1, day(-1));
        unknown.set("adminorg", ref("hbos_adminorg", 4444L));
        assertEquals(Collections.singletonList("组织不存在"), validate(unknown, context(), new AdminOrgPrimaryModuleValidatorRule()));
        // A non-current history row of DEPT2 with datastatus 0 stands for a change waiting to take
        // effect.
        row("hbos_adminorghis", "bo", DEPT2, "adminorg", ref("hbos_adminorg", DEPT2), "name", new OrmLocaleValue("Later"),
            "datastatus", "0", "iscurrentversion", Boolean.FALSE);
        assertEquals(Collections.singletonList("行政组织信息：存在待生效变更"),
            validate(renamed(3L, DEPT2, "Sales"), context(), new AdminOrgPrimaryModuleValidatorRule()));

        // on import an unchanged bill only flags the context, and submit-and-effect then does nothing
        AdminOrgValidContext imported = context();
        // With the import option set, the unchanged bill raises no error; the rule instead writes
        // 0 into bill_nothing_change, and submitAndEffectBillDyList then saves no bill 4.
        imported.putOperateOption("import", "1");
        DynamicObject unchanged = bill(4L, DEPT1, day(-1));
        assertEquals(Collections.emptyList(), validate(unchanged, imported, new AdminOrgPrimaryModuleValidatorRule()));
        assertEquals("0", imported.getOperateOptionMapValue("bill_nothing_change"));
        AdminOrgChangeServiceHelper helper = new AdminOrgChangeServiceHelper(imported.getOpInvocationParams());
        helper.setContext(imported);
        helper.submitAndEffectBillDyList(imported.getAdminOrgPageInfoModel(), unchanged);
        assertNull(new HRBaseServiceHelper("hbos_orgchangebill").queryOne(4L));
    }

    @Test
    void effectDateMustFallBetweenEstablishmentAndNow() {
        AdminOrgEffectDateValidatorRule rule = new AdminOrgEffectDateValidatorRule();
        // START passes, a date 401 days back lies before establishment, and tomorrow lies in the
        // future.
        assertEquals(Collections.emptyList(), validate(bill(1L, DEPT1, START), context(), rule));
        assertEquals(Collections.singletonList("变更生效日期必须晚于成立日期"), validate(bill(2L, DEPT1, day(-401)), context(), rule));
        assertEquals(Collections.singletonList("变更生效日期不能选择未来的日期"), validate(bill(3L, DEPT1, day(1)), context(), rule));
    }

    @Test
    void nameMustBeFreeUnderTheParent() {
        AdminOrgNameValidatorRule rule = new AdminOrgNameValidatorRule();
        assertEquals(Collections.emptyList(), validate(renamed(1L, DEPT1, "Sales"), rule));
        // DEPT2, under the same parent C1, already uses D2 name, so the clash message names that
        // parent.
        assertEquals(Collections.singletonList("行政组织C1 name下已经存在重名的行政组织，请重新输入！"), validate(renamed(2L, DEPT1, "D2 name"), rule));
        // under another parent the name is free
        DynamicObject moved = renamed(3L, DEPT1, "D2 name");
        // Parent COMPANY2 makes the same name free, so the check is scoped to the bill's parent.
        moved.set("parent", org(COMPANY2));
        assertEquals(Collections.emptyList(), validate(moved, rule));
    }

    @Test
    void numberMustBeFree() {
        AdminOrgNumberValidatorRule rule = new AdminOrgNumberValidatorRule();
        DynamicObject fresh = bill(1L, DEPT1, day(-1));
        fresh.set("number", "D9");
        assertEquals(Collections.emptyList(), validate(fresh, rule));
        DynamicObject taken = bill(2L, DEPT1, day(-1));
        // D2 is already used by a stored org, while D9 is not.
        taken.set("number", "D2");
        assertEquals(Collections.singletonList("编码已存在，请修改！"), validate(taken, rule));
    }

    /**
     * Builds a bill effective yesterday that moves the org under parentId.
     */
    private static DynamicObject moved(long billId, long orgId, long parentId) {
        DynamicObject bill = bill(billId, orgId, day(-1));
        bill.set("parent", org(parentId));
        return bill;
    }

    @Test
    void parentMustBeAnotherOrgOutsideTheSubtree() {
        AdminOrgParentValidatorRule rule = new AdminOrgParentValidatorRule();
        // COMPANY2 is accepted; D3 below D1 is refused as a descendant, D1 as its own parent, and
        // a company under a department.
        assertEquals(Collections.emptyList(), validate(moved(1L, DEPT1, COMPANY2), rule));
        assertEquals(Collections.singletonList("D3 name是D1 name的下级组织"), validate(moved(2L, DEPT1, 1005L), rule));
        assertEquals(Collections.singletonList("组织上级不能为自身！"), validate(moved(3L, DEPT1, DEPT1), rule));
        assertEquals(Collections.singletonList("公司上级组织不能部门！"), validate(moved(4L, COMPANY2, DEPT2), rule));
    }

    @Test
    void parentChangeMayNotPredateTheStructureHistory() {
        AdminOrgParentByEstablishmentdateValidatorRule rule = new AdminOrgParentByEstablishmentdateValidatorRule();
        // Moving the parent with an effect date 401 days back would precede the structure history
        // that starts at START, so it is refused; the same date without a parent change passes, so
        // the rule only checks bills that change the parent.
        DynamicObject early = moved(1L, DEPT1, COMPANY2);
        early.set("effectdate", day(-401));
        assertEquals(Collections.singletonList("上级行政组织变更，生效日期不能在" + HRDateTimeUtils.formatDate(START) + "之前。"),
            validate(early, context(), rule));
        assertEquals(Collections.emptyList(), validate(moved(2L, DEPT1, COMPANY2), context(), rule));
        DynamicObject sameParent = bill(3L, DEPT1, day(-401));
        assertEquals(Collections.emptyList(), validate(sameParent, context(), rule));
    }

    @Test
    void chainRunsEveryRuleByOrderAfterAFailure() {
        // The bill breaks three rules: D3 is a descendant of D1, number D2 is taken and the effect
        // date is tomorrow.
        DynamicObject bill = moved(1L, DEPT1, 1005L);
        bill.set("number", "D2");
        bill.set("effectdate", day(1));
        List<String> errors = validate(bill, context(), new AdminOrgParentByEstablishmentdateValidatorRule(), new AdminOrgParentValidatorRule(),
            new AdminOrgNumberValidatorRule(), new AdminOrgNameValidatorRule(), new AdminOrgEffectDateValidatorRule(),
            new AdminOrgPrimaryModuleValidatorRule());
        // The errors come back as number, effect date, parent, not in the order the rules were
        // passed, so the chain orders its rules itself; every failing rule still reports after an
        // earlier one fails.
        assertEquals(Arrays.asList("编码已存在，请修改！", "变更生效日期不能选择未来的日期", "D3 name是D1 name的下级组织"), errors);
    }
}
