// Stand-in for the host platform: only what the module calls.
package kd.bos.lang;

/** The current language is the setting ict.lang (default zh_CN). */
public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return valueOf(System.getProperty("ict.lang", "zh_CN"));
    }
}
