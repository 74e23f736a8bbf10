/*
 * Converts a size string into a byte count as a float, in units of 1024.
 */
package fr.quavedor.zabbixagent;

/**
 * File system and memory size helpers.
 */
public class Vfs {
    /**
     * Turns a size as top prints it into bytes: "1234K", "12M", "1G" or a bare number of bytes.
     */
    public static float parseSizeValue(String value) {
        float multiplier = 1;

        // Only an uppercase K, M or G is stripped. Example: "12M" gives 12 × 1048576 = 12582912. A
        // bare "1234" keeps a multiplier of 1 and stays 1234.
        switch (value.charAt(value.length() - 1)) {
            case 'K':
                multiplier = 1024f;
                break;
            case 'M':
                multiplier = 1024f * 1024;
                break;
            case 'G':
                multiplier = 1024f * 1024 * 1024;
                break;
        }

        if (multiplier > 1) {
            value = value.substring(0, value.length() - 1);
        }

        return Float.parseFloat(value) * multiplier;
    }
}
