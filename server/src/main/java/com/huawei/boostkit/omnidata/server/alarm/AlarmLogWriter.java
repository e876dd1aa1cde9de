package com.huawei.boostkit.omnidata.server.alarm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create alarm log
 */
public class AlarmLogWriter {
    public static final String CONNECT_FAILURE_MESSAGE = "OmniData fails to connect ZooKeeper";

    private static final Logger LOG = LoggerFactory.getLogger(AlarmLogWriter.class);

    /**
     * Keeps the first 16 of the 32 hex digits of a random UUID with its dashes removed.
     */
    private static final int ID_LENGTH = 16;

    /**
     * Create alarm log when firing alarm.
     *
     * @param alarmLog alarmLog should be given [name, level, scope, details, clearType].
     * @return a json string of the AlarmLog.
     * @throws IOException if the host name cannot be resolved or the log cannot be serialized
     */
    public static String createFiringLog(AlarmLog alarmLog) throws IOException {
        // Fills in id, source_tag, op_type and both timestamps on the caller's object, overwriting
        // any values already set.
        try {
            // For example, "123e4567-e89b-12d3-a456-426614174000" gives "123e4567e89b12d3".
            alarmLog.setId(UUID.randomUUID().toString().replace("-", "").substring(0, ID_LENGTH));
            alarmLog.setSourceTag(InetAddress.getLocalHost().getHostName());
            alarmLog.setOpType(AlarmEnums.AlarmStatus.FIRING.toString());
            alarmLog.setStartTimestamp(System.currentTimeMillis());
            alarmLog.setEndTimestamp(0);
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(alarmLog);
        } catch (IOException e) {
            LOG.error("Fail to create alarm log");
            throw new IOException(e);
        }
    }

    /**
     * Create alarm log when recovering alarm.
     *
     * @param alarmLog alarmLog should be given [id, name, level, scope, source_tag, details, clearType].
     * @return a json string of the AlarmLog.
     * @throws IOException if the log cannot be serialized
     */
    public static String createResolvedLog(AlarmLog alarmLog) throws IOException {
        // Leaves id, source_tag and start_timestamp as given, so the caller must pass values from
        // the firing log to pair the two records.
        try {
            alarmLog.setOpType(AlarmEnums.AlarmStatus.RESOLVED.toString());
            alarmLog.setEndTimestamp(System.currentTimeMillis());
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(alarmLog);
        } catch (JsonProcessingException e) {
            LOG.error("Fail to create alarm log");
            throw new IOException(e);
        }
    }
}
