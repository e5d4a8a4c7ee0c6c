/*
 * Stand-in for the host platform class kd.hr.hbp.common.enums.HRSyncBOSStatus: a plain replacement
 * with only the members that this project calls. The status of a record of syncing an admin org to
 * the BOS org, with the code that is stored in the record.
 */
package kd.hr.hbp.common.enums;

public enum HRSyncBOSStatus {
    READY("0"),
    SUCCESS("1"),
    BOS_COMPLETE("2"),
    DISCARD("3");

    private final String syncStatus;

    HRSyncBOSStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    /** The stored code. */
    public String getSyncStatus() {
        return syncStatus;
    }
}
