/*
 * Maps a partition value, given as text, to the Java value that a block of the column's type
 * stores. Integer types, date and real give longs; double gives a double; boolean gives a boolean;
 * text gives a slice. Decimals give a long or an encoded slice, depending on the decimal's width.
 * The Hive null-partition marker gives empty for every type. Parse failures and unsupported types
 * raise OmniDataException, naming the column.
 */
package com.huawei.boostkit.omnidata.server.pagesource.common;

import com.huawei.boostkit.omnidata.exception.OmniDataException;

import io.airlift.slice.Slices;
import io.prestosql.spi.type.CharType;
import io.prestosql.spi.type.Chars;
import io.prestosql.spi.type.DecimalType;
import io.prestosql.spi.type.Decimals;
import io.prestosql.spi.type.Type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Optional;

/**
 * Turns a partition value, written as text, into the value a block of its type holds.
 */
public final class ValueConverter {
    /**
     * The value Hive writes for a partition whose key is null.
     */
    private static final String HIVE_DEFAULT_PARTITION = "__HIVE_DEFAULT_PARTITION__";

    private ValueConverter() {
    }

    public static Optional<Object> convert(String value, Type type, String column) {
        // Checked before any trimming or parsing, so the marker means null whatever the column
        // type.
        if (HIVE_DEFAULT_PARTITION.equals(value)) {
            return Optional.empty();
        }
        try {
            switch (type.getTypeSignature().getBase()) {
                case "bigint":
                case "integer":
                case "smallint":
                case "tinyint":
                    // All four integer widths are held as long, and the text is trimmed first, so
                    // " 12 " gives 12.
                    return Optional.of(Long.parseLong(value.trim()));
                case "double":
                    return Optional.of(Double.parseDouble(value));
                case "real":
                    // A real is stored as its raw float bits widened to long; for example, "1.0"
                    // gives 1065353216.
                    return Optional.of((long) Float.floatToRawIntBits(Float.parseFloat(value)));
                case "boolean":
                    // parseBoolean gives true only for "true", ignoring case. Any other text gives
                    // false rather than an error.
                    return Optional.of(Boolean.parseBoolean(value.trim()));
                case "varchar":
                    // varchar keeps the text exactly as given, including surrounding spaces.
                    return Optional.of(Slices.utf8Slice(value));
                case "char":
                    // char is cut to its declared length and has its trailing spaces removed.
                    return Optional.of(Chars.truncateToLengthAndTrimSpaces(Slices.utf8Slice(value), (CharType) type));
                case "date":
                    // Expects an ISO date and stores it as an epoch day; for example, "1970-01-02"
                    // gives 1.
                    return Optional.of(LocalDate.parse(value.trim()).toEpochDay());
                case "decimal":
                    DecimalType decimalType = (DecimalType) type;
                    // setScale has no rounding mode, so a value with more fraction digits than the
                    // scale throws ArithmeticException. For decimal(5,2), "1.5" becomes 1.50 with
                    // unscaled value 150.
                    BigInteger unscaled = new BigDecimal(value.trim()).setScale(decimalType.getScale()).unscaledValue();
                    // Short decimals are stored as a long, and longValueExact throws if the value
                    // does not fit. Long decimals are encoded into a slice.
                    return Optional.of(decimalType.isShort() ? (Object) unscaled.longValueExact()
                            : Decimals.encodeUnscaledValue(unscaled));
                default:
                    throw new OmniDataException("Unsupported partition key type " + type + " of column " + column);
            }
        } catch (NumberFormatException | ArithmeticException | DateTimeParseException e) {
            // Every parse or range failure caught above becomes one exception that keeps the
            // value, the column and the cause.
            throw new OmniDataException("Invalid partition value " + value + " for column " + column, e);
        }
    }
}
