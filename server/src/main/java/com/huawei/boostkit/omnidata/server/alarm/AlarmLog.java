/*
 * Alarm record serialized by Jackson, with snake_case JSON keys from @JsonProperty and key order
 * fixed by @JsonPropertyOrder; AlarmLogWriter fills the generated fields and writes the record as
 * a JSON string.
 */
package com.huawei.boostkit.omnidata.server.alarm;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Alarm log format
 */
@JsonPropertyOrder({
        "id",
        "name",
        "level",
        "scope",
        "source_tag",
        "op_type",
        "details",
        "clear_type",
        "start_timestamp",
        "end_timestamp",
        "receive"
})
public class AlarmLog {
    // Set by AlarmLogWriter.createFiringLog to the first 16 hex digits of a random UUID with its
    // hyphens removed.
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("level")
    private String level;

    // Serialized as a JSON array of strings.
    @JsonProperty("scope")
    private List<String> scope;

    // Set to the local host name when the firing log is created.
    @JsonProperty("source_tag")
    private String sourceTag;

    // Holds the lower-case AlarmStatus text, "firing" or "resolved", in logs from AlarmLogWriter.
    @JsonProperty("op_type")
    private String opType;

    @JsonProperty("details")
    private String details;

    @JsonProperty("clear_type")
    private String clearType;

    // Milliseconds since the epoch, set when firing; because it is a primitive, it serializes as 0
    // when never set.
    @JsonProperty("start_timestamp")
    private long startTimestamp;

    // Written as 0 in a firing log and as the current time in milliseconds in a resolved log.
    @JsonProperty("end_timestamp")
    private long endTimestamp;

    @JsonProperty("receive")
    private String receive;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public List<String> getScope() {
        return scope;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getClearType() {
        return clearType;
    }

    public void setClearType(String clearType) {
        this.clearType = clearType;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getReceive() {
        return receive;
    }

    public void setReceive(String receive) {
        this.receive = receive;
    }
}
