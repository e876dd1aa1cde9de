package com.huawei.boostkit.omnidata.transfer;

/**
 * config constant key
 */
public class OmniDataConfigKeys {
    /**
     * target list of transport properties
     */
    public static final String TARGET_LIST = "omnidata.client.target.list";

    /**
     * target list separator
     */
    public static final String LIST_SEPARATOR = ",";

    /**
     * ReaderDriver reads this key as the fallback when TARGET_LIST is absent or empty.
     */
    public static final String TARGET = "omnidata.client.target";

    /**
     * The value must be an Integer object, because ReaderDriver casts it directly.
     */
    public static final String TASK_TIMEOUT = "omnidata.client.task.timeout";

    private OmniDataConfigKeys() {
    }
}
