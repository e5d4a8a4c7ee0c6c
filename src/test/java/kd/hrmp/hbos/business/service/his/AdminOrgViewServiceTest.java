/*
 * Effects org change bills through the change service helper, then checks the before/after
 * comparison view assembled from each bill. Each test starts from orgs seeded with history. It
 * alters a bill, effects it, builds a CompareViewModel and reads a field's shown value by pairing
 * caption panels with value panels on the left or right side. One test covers a rename of DEPT1
 * and the other a move of DEPT1 under COMPANY2.
 */
package kd.hrmp.hbos.business.service.his;

import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.OrgChangeFixture.bill;
import static kd.hrmp.hbos.business.OrgChangeFixture.context;
import static kd.hrmp.hbos.business.OrgChangeFixture.day;
import static kd.hrmp.hbos.business.OrgChangeFixture.org;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.HostFixture;
import kd.hrmp.hbos.business.OrgChangeFixture;
import kd.hrmp.hbos.business.service.AdminOrgChangeServiceHelper;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.utils.ViewPosition;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/** OC12: the before/after view of an effected change bill, as a form lays it out. */
class AdminOrgViewServiceTest {

    /**
     * Reseeds the orgs and their history before each test, so each bill is effected against the
     * same starting data.
     */
    @BeforeEach
    void setUp() {
        OrgChangeFixture.orgsWithHistory();
    }

    /**
     * The helper gets the fixture's context twice: its invocation params at construction and the
     * context itself through setContext, before submit and effect run.
     */
    private static void effect(DynamicObject bill) {
        AdminOrgValidContext context = context();
        AdminOrgChangeServiceHelper helper = new AdminOrgChangeServiceHelper(context.getOpInvocationParams());
        helper.setContext(context);
        helper.submitAndEffectBillDyList(context.getAdminOrgPageInfoModel(), bill);
    }

    /**
     * Reads the locale text of each control's name in panel order; captions and values are later
     * matched by this position alone.
     */
    private static List<String> texts(FlexPanelAp panel) {
        return panel.getItems().stream().map(ControlAp::getName).map(name -> name.getLocaleValue()).collect(Collectors.toList());
    }

    /** The value a form shows on the side next to the caption of the field. */
    private static String shown(CompareViewModel view, ViewPosition side, String field) {
        // The left side reads from the left-hand caption and value panels and the right side from
        // the right-hand ones; both builders receive the side as well.
        boolean left = side == ViewPosition.LEFT;
        List<String> names = texts(left ? view.createNameLeftAp(side) : view.createNameRightAp(side));
        List<String> values = texts(left ? view.createValueLeftAp(side) : view.createValueRightAp(side));
        // Captions and values must line up one to one for the index pairing below to hold.
        assertEquals(names.size(), values.size());
        // Captions end with a full-width colon, so field "name" is looked up as "name："; a missing
        // caption gives index -1, and get then throws.
        return values.get(names.indexOf(field + "："));
    }

    @Test
    void showsTheFieldsTheBillChangedByItsEvent() {
        DynamicObject bill = bill(9101L, DEPT1, day(-1));
        bill.set("name", new OrmLocaleValue("Sales"));
        effect(bill);

        // Built after the effect, so the left side holds the version before the bill and the right
        // side the effected one.
        CompareViewModel view = new AdminOrgViewService(new AdminOrgPageInfoModel()).assembleViewModel(bill);
        assertEquals("D1 name", shown(view, ViewPosition.LEFT, "name"));
        assertEquals("Sales", shown(view, ViewPosition.RIGHT, "name"));
    }

    @Test
    void showsTheNewOrgAgainstTheOldOneAfterACrossCompanyMove() {
        // Seeds a main-person-in-charge work role on DEPT1 before the cross-company move.
        HostFixture.row("hbos_workroles", "id", 3001L, "number", "R1", "name", "Head D1", "adminorg", HostFixture.ref("hbos_adminorg", DEPT1),
            "enable", "1", "mainpeoincharge", Boolean.TRUE);
        DynamicObject bill = bill(9102L, DEPT1, day(-1));
        bill.set("parent", org(OrgChangeFixture.COMPANY2));
        effect(bill);

        CompareViewModel view = new AdminOrgViewService(new AdminOrgPageInfoModel()).assembleViewModel(bill);
        assertEquals("D1", shown(view, ViewPosition.LEFT, "number"));
        // After the move the right side shows the old number D1 with the bill's effective date
        // appended in yyyy-MM-dd form, against plain D1 on the left.
        assertEquals("D1" + HRDateTimeUtils.format(day(-1), "yyyy-MM-dd"), shown(view, ViewPosition.RIGHT, "number"));
        // The parent caption shows the old company's name on the left and the new company's name
        // on the right.
        assertEquals("C1 name", shown(view, ViewPosition.LEFT, "parent"));
        assertEquals("C2 name", shown(view, ViewPosition.RIGHT, "parent"));
    }
}
