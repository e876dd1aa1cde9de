/*
 * Groups the alarm enums: status and level print in lower case, and each type offers a copy of its
 * constants and a lookup by exact constant name.
 */
package com.huawei.boostkit.omnidata.server.alarm;

import java.util.Locale;

/**
 * Alarm enums
 */
public class AlarmEnums {
    public enum AlarmStatus {
        /**
         * Alarm generated.
         */
        FIRING,
        /**
         * Alarm recovered
         */
        RESOLVED;

        public static AlarmStatus[] allValues() {
            return values().clone();
        }

        public static AlarmStatus fromName(String name) {
            // Case-sensitive: "FIRING" is found, but "firing", the text that toString returns,
            // throws IllegalArgumentException.
            return Enum.valueOf(AlarmStatus.class, name);
        }

        @Override
        public String toString() {
            // Locale.ROOT keeps the lower-casing independent of the JVM's default locale.
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Unlike the other two enums, keeps the default upper-case toString.
     */
    public enum AlarmCategory {
        ADAC,
        ADMC;

        public static AlarmCategory[] allValues() {
            return values().clone();
        }

        public static AlarmCategory fromName(String name) {
            return Enum.valueOf(AlarmCategory.class, name);
        }
    }

    public enum AlarmLevel {
        CRITICAL,
        MAJOR,
        MINOR,
        NOTICE;

        public static AlarmLevel[] allValues() {
            return values().clone();
        }

        public static AlarmLevel fromName(String name) {
            return Enum.valueOf(AlarmLevel.class, name);
        }

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }
}
