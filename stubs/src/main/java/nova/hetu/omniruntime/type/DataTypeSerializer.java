/*
 * Stand-in for the native vector engine's type serializer, which cannot be had.
 */
package nova.hetu.omniruntime.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Writes types as a JSON array of {"id", "width", "scale", "fields"} objects.
 */
public final class DataTypeSerializer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DataTypeSerializer() {
    }

    public static String serialize(DataType[] types) {
        return toJson(types).toString();
    }

    private static ArrayNode toJson(DataType[] types) {
        ArrayNode array = MAPPER.createArrayNode();
        for (DataType type : types) {
            ObjectNode node = array.addObject();
            node.put("id", type.getId().name());
            node.put("width", type.getWidth());
            node.put("scale", type.getScale());
            node.set("fields", toJson(type.getFieldTypes()));
        }
        return array;
    }
}
