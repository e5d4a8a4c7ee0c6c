/*
 * Holds the virtual-team page settings: base, link, history and non-history entities, the
 * structure, cooperation relation and change entities, the role entities, and the source app. Each
 * field has a default, a getter that returns it as stored, and a setter that replaces it without
 * checks, so any string, null included, is accepted.
 */
package kd.hrmp.hbos.common.model.virtteam;

/**
 * 虚拟团队页面配置模型
 */
public class VirtTeamInfoModel {

    /** 虚拟团队实体 */
    private String virtTeamBasePage = "haos_virtteambase";

    /** 虚拟团队关联实体（按 virtteam 删除） */
    private String virtualTeamPage = "haos_virtualteam";

    /** 虚拟团队历史实体 */
    private String virtTeamHisPage = "haos_virtteamhis";

    /** 不回写 virtteam 的历史实体 */
    private String virtTeamNonHisPage = "haos_virtteamnonhis";

    /** 虚拟团队结构实体 */
    private String virtTeamStructPage = "haos_virtteamstruct";

    /** 团队协作关系实体 */
    private String virtTeamCooprelPage = "hbos_teamcooprel";

    /** 团队协作关系历史实体 */
    private String virtTeamCooprelHisPage = "hbos_teamcooprelhis";

    /** 虚拟团队变更单实体 */
    private String virtTeamCHGPage = "haos_virtteamchg";

    /** 虚拟团队变更事件实体 */
    private String virtTeamCHGEventPage = "haos_virtteamchgevent";

    /** 虚拟团队角色实体 */
    private String virtTeamRolesPage = "haos_virtteamroles";

    /** 虚拟团队角色历史实体 */
    private String virtTeamRolesHisPage = "haos_virtteamroleshis";

    /** 虚拟团队角色事件实体 */
    private String virtRolesEventPage = "haos_virtrolesevent";

    /** 来源应用 */
    private String appId = "hbos";

    public String getVirtTeamBasePage() {
        return virtTeamBasePage;
    }

    /**
     * No check ties the base entity to the history, structure or role entities; changing one
     * leaves the others at their values.
     */
    public void setVirtTeamBasePage(String value) { this.virtTeamBasePage = value; }

    public String getVirtualTeamPage() {
        return virtualTeamPage;
    }

    public void setVirtualTeamPage(String value) { this.virtualTeamPage = value; }

    public String getVirtTeamHisPage() {
        return virtTeamHisPage;
    }

    public void setVirtTeamHisPage(String value) { this.virtTeamHisPage = value; }

    public String getVirtTeamNonHisPage() {
        return virtTeamNonHisPage;
    }

    public void setVirtTeamNonHisPage(String value) { this.virtTeamNonHisPage = value; }

    public String getVirtTeamStructPage() {
        return virtTeamStructPage;
    }

    public void setVirtTeamStructPage(String value) { this.virtTeamStructPage = value; }

    public String getVirtTeamCooprelPage() {
        return virtTeamCooprelPage;
    }

    public void setVirtTeamCooprelPage(String value) { this.virtTeamCooprelPage = value; }

    public String getVirtTeamCooprelHisPage() {
        return virtTeamCooprelHisPage;
    }

    public void setVirtTeamCooprelHisPage(String value) { this.virtTeamCooprelHisPage = value; }

    public String getVirtTeamCHGPage() {
        return virtTeamCHGPage;
    }

    public void setVirtTeamCHGPage(String value) { this.virtTeamCHGPage = value; }

    public String getVirtTeamCHGEventPage() {
        return virtTeamCHGEventPage;
    }

    public void setVirtTeamCHGEventPage(String value) { this.virtTeamCHGEventPage = value; }

    public String getVirtTeamRolesPage() {
        return virtTeamRolesPage;
    }

    public void setVirtTeamRolesPage(String value) { this.virtTeamRolesPage = value; }

    public String getVirtTeamRolesHisPage() {
        return virtTeamRolesHisPage;
    }

    public void setVirtTeamRolesHisPage(String value) { this.virtTeamRolesHisPage = value; }

    public String getVirtRolesEventPage() {
        return virtRolesEventPage;
    }

    public void setVirtRolesEventPage(String value) { this.virtRolesEventPage = value; }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String value) { this.appId = value; }
}
