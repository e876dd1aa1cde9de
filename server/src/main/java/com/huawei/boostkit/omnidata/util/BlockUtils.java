/*
 * Frees a page by closing each of its blocks and, when the page is an OmniPage, also closing the
 * vector batch it carries.
 */
package com.huawei.boostkit.omnidata.util;

import io.prestosql.spi.Page;
import io.prestosql.spi.block.Block;

/**
 * BlockUtils
 */
public class BlockUtils
{
    private BlockUtils()
    {
    }

    /**
     * freePage
     *
     * @param page page
     */
    public static void freePage(Page page)
    {
        Block[] blocks = page.getBlocks();
        // A null block array skips straight to the OmniPage check.
        if (blocks != null) {
            for (Block block : blocks) {
                block.close();
            }
        }

        if (page instanceof OmniPage) {
            ((OmniPage) page).close();
        }
    }
}
