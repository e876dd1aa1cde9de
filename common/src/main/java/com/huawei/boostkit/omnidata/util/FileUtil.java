/*
 * Checks path strings and files on disk before use. isValidateFile builds on isExistingFile, which
 * needs a non-empty path that passes isSafePath, with a last name that passes isSafeFileName,
 * before it asks the filesystem. Both string checks apply NFKC normalization first, so
 * compatibility forms of characters are folded before matching.
 */
package com.huawei.boostkit.omnidata.util;

import java.io.File;
import java.text.Normalizer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileUtil
 */
public class FileUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);

    /**
     * A name is unsafe if it contains any backslash, slash, colon, asterisk, question mark, quote,
     * angle bracket or pipe.
     */
    private static final Pattern UNSAFE_FILE_NAME_PATTERN = Pattern.compile("[\\\\/:*?\"<>|]");

    /**
     * matches() needs the whole string to fit, and the leading and trailing wildcards let ".."
     * appear anywhere, so "a..b" is rejected too.
     */
    private static final Pattern UNSAFE_PATH_PATTERN = Pattern.compile(".*\\.\\..*");

    public static boolean isSafePath(String path) {
        if (StringUtil.isNotEmpty(path)) {
            String str = Normalizer.normalize(path, Normalizer.Form.NFKC);
            boolean isMatch = UNSAFE_PATH_PATTERN.matcher(str).matches();

            if (isMatch) {
                LOGGER.error("the is unsafe path");
            }

            return !isMatch;
        }
        // A null or empty path counts as unsafe.
        return false;
    }

    public static boolean isSafeFileName(String fileName) {
        if (StringUtil.isNotEmpty(fileName)) {
            String str = Normalizer.normalize(fileName, Normalizer.Form.NFKC);
            // find() rejects on a single occurrence, so "a/b" fails.
            boolean isMatch = UNSAFE_FILE_NAME_PATTERN.matcher(str).find();
            if (isMatch) {
                LOGGER.error("Unsafe fileName");
            }
            return !isMatch;
        }
        return false;
    }

    public static boolean isValidateFile(String filePath, long fileMaxSize) {
        if (!isExistingFile(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // Integer division truncates to whole megabytes: with fileMaxSize 1, 2,097,151 bytes gives
        // 1 and passes, while 2,097,152 bytes gives 2 and fails.
        if (file.length() / 1024 / 1024 > fileMaxSize) {
            LOGGER.info("File size greater than {} MB.", fileMaxSize);
            return false;
        }
        return true;
    }

    public static boolean isExistingFile(String filePath) {
        // The full path goes through the path rule, and its last name through the file-name rule.
        if (!StringUtil.isNotEmpty(filePath) || !isSafePath(filePath) || !isSafeFileName(new File(filePath).getName())) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            return true;
        } else {
            LOGGER.info("File specified not existed");
            return false;
        }
    }
}
