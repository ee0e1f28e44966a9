/*
 * Collects a one-time snapshot of device and emulator indicators when constructed: VirtualBox DMI
 * strings, MEmu files and build.prop entries, core count, the ELF machine field of the system
 * libc, os.arch, total memory and the CPU vendor line. The constructor runs each probe once, in a
 * fixed order, and stores the results in final public fields; durationMillis holds how long all
 * probes took together. Every probe catches its own failures and falls back to a default (false,
 * 0, 1 or an empty string), so a missing or unreadable file leaves that default rather than
 * aborting construction.
 */
package com.brirodex.mobile.sdk.utils;

import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public class Detection {

    public final long durationMillis;
    public final boolean isVirtualBox;
    public final int ElfMachine;
    public final long memu;
    public final String jreBitness;
    public final String totalMemory;
    public final String CPUVendor;
    public final int numCores;

    public Detection() {
        // uptimeMillis is monotonic, so the measured duration is unaffected by wall-clock changes
        // during the probes.
        long start = SystemClock.uptimeMillis();

        isVirtualBox = isVirtualBox();
        // Packs the two MEmu checks into bits, with file presence as the high bit and build.prop
        // as the low bit; the value is 0 to 3, e.g. only a file found gives 2.
        memu = getFlags(containsMemuFile(), containsMemuBuildProp());
        numCores = getNumberOfCores();
        ElfMachine = readElfMachine();
        jreBitness = getJreBitness();
        totalMemory = getTotalMemory();
        CPUVendor = getCPUVendor();
        durationMillis = SystemClock.uptimeMillis() - start;
    }

    boolean isVirtualBox() {
        return isNameExists("/sys/devices/virtual/dmi/id/","product_name", "VirtualBox") ||
                isNameExists("/sys/devices/virtual/dmi/id/","sys_vendor",     "innotek");
    }

    /**
     * Returns true at the first line of path + nameFile that contains str, case-sensitively. The
     * two parts are joined with no separator, so path must end with a slash. A missing or
     * unreadable file yields false.
     */
    boolean isNameExists(final String path, final String nameFile, final String str) {
        boolean result = false;
        BufferedReader reader= null;
        try {
            reader = new BufferedReader(new FileReader(path + nameFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if(line.contains(str)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * On API 17 and later the runtime's processor count is used. Earlier versions count the
     * entries under /sys/devices/system/cpu named "cpu" followed only by digits, so cpu0 to cpu7
     * give 8 while cpufreq and cpuidle are excluded.
     */
    int getNumberOfCores() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Runtime.getRuntime().availableProcessors();
            } else {
                class CpuFilter implements FileFilter {
                    @Override
                    public boolean accept(File pathname) {
                        //Check if filename is "cpu", followed by one or more digits
                        return Pattern.matches("cpu[0-9]+", pathname.getName());
                    }
                }
                //Get directory containing CPU info
                File dir = new File("/sys/devices/system/cpu/");
                //Filter to only list the devices we care about
                File[] files = dir.listFiles(new CpuFilter());
                // listFiles returns null when the directory cannot be listed; the resulting
                // NullPointerException falls to the catch, which yields 1.
                return files.length;
            }
        } catch(Exception e) {
            //Default to return 1 core
            return 1;
        }
    }

    String getJreBitness() {
        try {
            return System.getProperty("os.arch");
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns true as soon as any one of the four paths exists, and false if none does or the
     * check throws.
     */
    boolean containsMemuFile() {
        try {
            final String[] paths = {
                    "/system/bin/microvirtd",
                    "/system/etc/init.microvirt.sh",
                    "/system/bin/memud",
                    "/system/lib/memuguest.ko"
                    };

            for(String path: paths) {
                if(new File(path).exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Uses the same first-match scan as isNameExists, fixed to build.prop and the case-sensitive
     * substring "microvirt".
     */
    boolean containsMemuBuildProp() {
        boolean result = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/system/build.prop"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("microvirt")) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    String getTotalMemory() {
        String res = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                String lowerCase = line.toLowerCase();
                // Lower-casing makes the match case-insensitive. The value keeps its unit, e.g.
                // "MemTotal:  2048000 kB" yields "2048000 kB".
                if (lowerCase.contains("memtotal")) {
                    res = extractInfoValue(line);
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }

        return res;
    }

    String getCPUVendor() {
        String res = "";
        BufferedReader reader = null;
        Process process = null;
        try {
            // Runs cat as a child process and reads its stdout. Only the first line mentioning
            // vendor or hardware, in any case, is used, and reading stops there.
            process = Runtime.getRuntime().exec("/system/bin/cat /proc/cpuinfo");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                String lowerCase = line.toLowerCase();
                if(lowerCase.contains("vendor") || lowerCase.contains("hardware")) {
                    res = extractInfoValue(line);
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            // Ends the child and closes its streams, which the reader alone leaves open.
            if (process != null) {
                process.destroy();
            }
        }

        return res;
    }

    /**
     * Reads the two-byte e_machine field at offset 18 of the ELF header in the system libc.so. Any
     * failure leaves 0, including a file shorter than 20 bytes, where readFully throws
     * EOFException; the catch takes any Throwable.
     */
    int readElfMachine() {
        int elfMachine = 0x0;
        RandomAccessFile libcFile = null;
        try {
            File libc = new File(Environment.getRootDirectory(), "lib/libc.so");
            final int ELF_HEADER_MACHINE_OFFSET = 18;
            libcFile = new RandomAccessFile(libc, "r");
            libcFile.seek(ELF_HEADER_MACHINE_OFFSET);
            byte[] machine = new byte[2];
            libcFile.readFully(machine);
            // The bytes are assembled little-endian, and 0xff & stops sign extension, so bytes
            // 0xB7, 0x00 give 183 rather than a negative value.
            elfMachine = (0xff & machine[0]) | (0xff & (machine[1])) << 8;
        } catch (Throwable e) {
        } finally {
            if(libcFile != null) {
                try {
                    libcFile.close();
                } catch (Exception e) {
                }
            }
        }

        return elfMachine;
    }

    /**
     * indexOf returns -1 when there is no colon, so +1 becomes 0 and the whole trimmed line is
     * returned. Otherwise the result is everything after the first colon.
     */
    String extractInfoValue(String line) throws StringIndexOutOfBoundsException {
        return line.substring(line.indexOf(":") + 1).trim();
    }

    long getFlags(boolean... flags) {
        int flagValue = 0x0;
        int size = 1;
        for (boolean value : flags) {
            int iValue = value ? 1 : 0;
            // Each step shifts the accumulated bits left by one and adds the next flag, so the
            // first argument ends in the highest bit: (true, false) gives 1 then 2, and (false,
            // true) gives 0 then 1.
            flagValue = iValue + (flagValue << size);
        }

        return flagValue;
    }
}
