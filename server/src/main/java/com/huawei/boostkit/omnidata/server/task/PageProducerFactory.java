/*
 * Builds the page producer for a task by wrapping its source in a holder and choosing the producer
 * class from the driver type.
 */
package com.huawei.boostkit.omnidata.server.task;

import com.huawei.boostkit.omnidata.exception.OmniDataUnsupportedException;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.server.OmniDataType;

public class PageProducerFactory {
    private PageProducerFactory() {
    }

    public static PageProducer create(OmniDataType type, TaskSource source) {
        SourceHolder sourceHolder = new SourceHolder(source);
        switch (type) {
            case READ:
                return new PipelinePageProducer(sourceHolder);
            default:
                // Every type except READ fails at once with an unsupported-type exception, so
                // callers never receive null.
                throw new OmniDataUnsupportedException("Do not support this driver type: " + type);
        }
    }
}
