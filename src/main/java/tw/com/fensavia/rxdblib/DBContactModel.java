/*
 * Holds one contact row: RXID and name are fixed at construction, and the push setting can be
 * changed and then written back with DBHelper.update, which matches the row by RXID.
 */
package tw.com.fensavia.rxdblib;

/**
 * A camera receiver in the local contact database.
 */
public class DBContactModel {
    private final String rxid;
    private final String name;
    private int pushSetting;

    public DBContactModel(String rxid, String name, int pushSetting) {
        this.rxid = rxid;
        this.name = name;
        this.pushSetting = pushSetting;
    }

    public String getRxid() {
        return rxid;
    }

    public String getName() {
        return name;
    }

    public int getPushSetting() {
        return pushSetting;
    }

    public void setPushSetting(int pushSetting) {
        this.pushSetting = pushSetting;
    }
}
