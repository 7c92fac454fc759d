package kd.fi.ict.enums;

/**
 * 凭证操作类型
 */
public enum GLOperatorType {
    // 凭证修改
    Modify,
    // 指定现金流量
    PreCf
}
