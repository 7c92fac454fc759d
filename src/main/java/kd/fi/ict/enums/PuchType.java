package kd.fi.ict.enums;

/**
 * 对账类型：PULL 为全部提取金额，CHECK 为已对账金额，NOCHECK 为未对账金额。
 */
public enum PuchType {
    PULL, CHECK, NOCHECK;

    /**
     * The prefix of the AcctFetchType keys for this type, its first letter and "_": "P_" + "LY"
     * gives "P_LY".
     */
    public static String getPrefix(PuchType puchType) {
        return puchType.name().charAt(0) + "_";
    }
}
