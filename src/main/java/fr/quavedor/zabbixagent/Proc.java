/*
 * Reports per-process CPU percentage and resident memory by running top once through su and
 * parsing its table. Both public methods rebuild the table on every call, look a process up by its
 * name column, and return any failure as the message string rather than throwing.
 */
package fr.quavedor.zabbixagent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Proc {
    private static final String TAG = "Proc";

    /**
     * Returns the CPU column as an integer string, or a fixed message when no row has that name.
     */
    public static String cpuUtil(String cmdname) {
        try {
            Map<String, ProcessData> topOutput = getTopOutput();

            if (topOutput.containsKey(cmdname)) {
                return "" + topOutput.get(cmdname).cpu;
            }

            return "No process by that name running";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * The RSS value from Vfs.parseSizeValue, cut to a whole number.
     */
    public static String mem(String cmdName) {
        try {
            Map<String, ProcessData> topOutput = getTopOutput();

            if (topOutput.containsKey(cmdName)) {
                return "" + (long) topOutput.get(cmdName).rss;
            }

            return "No process by that name running";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Skips output until a line whose second token is "PID", then parses each non-blank row. If
     * the stream ends without a header, as when su is refused, it throws. The top process is
     * destroyed in finally on both success and failure.
     */
    private static Map<String, ProcessData> getTopOutput() throws Exception {
        Map<String, ProcessData> topOutput = new HashMap<String, ProcessData>();

        // Performs top command
        Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "top -n 1", "root"});

        try {
            String s = null;
            BufferedReader stdInput = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            // Skip lines up to the header line containing "PID"
            while ((s = stdInput.readLine()) != null) {
                String [] tmpArray = s.split("\\s+");
                if (tmpArray.length > 1) {
                    if (tmpArray[1].equals("PID")) {
                        break;
                    }
                }
            }

            // s is null only when the stream ended before any header line.
            if (s == null) {
                throw new Exception("This item need root access (su command)");
            } else {
                while((s = stdInput.readLine()) != null) {
                    String [] tmpArray = s.split("\\s+");
                    if (s.trim().isEmpty()) {
                        continue;
                    }
                    // A row with leading spaces splits with an empty first token, so i shifts
                    // every index by one; e.g. "  123 root ..." gives ["", "123", ...] and pid
                    // comes from index 1.
                    int i = 0;
                    ProcessData pdata = new ProcessData();
                    if (tmpArray[0].equals("")) {
                        i++;
                    }

                    pdata.pid = Integer.parseInt(tmpArray[i]);
                    pdata.user = tmpArray[i+1];
                    pdata.pr = tmpArray[i+2];
                    pdata.ni = Integer.parseInt(tmpArray[i+3]);
                    // The trailing percent sign is cut off before parsing; "12%" becomes 12.
                    pdata.cpu = Integer.parseInt(tmpArray[i+4].substring(0, tmpArray[i+4].length() - 1));
                    pdata.state = tmpArray[i+5];
                    pdata.vss = Vfs.parseSizeValue(tmpArray[i+7]);
                    pdata.rss = Vfs.parseSizeValue(tmpArray[i+8]);

                    // Keyed by the name column, so when several processes share a name the last row
                    // read wins. A kernel thread's PCY column is empty, so its name comes one earlier.
                    topOutput.put(tmpArray[Math.min(i+10, tmpArray.length - 1)], pdata);
                }
            }

            return topOutput;
        } finally {
            process.destroy();
        }
    }

    /**
     * One parsed top row; the public methods read only cpu and rss.
     */
    private static class ProcessData {
        public int pid;
        public String user;
        public String pr;
        public int ni;
        public int cpu;
        public String state;
        public float vss;
        public float rss;
    }

}
