/*
 * Reports device and runtime facts. Locale and Build values come straight from the platform, and
 * heap figures come from Runtime in whole megabytes. CPU data comes from running cat on a system
 * file and parsing its output.
 */
package tw.com.renritia.sdk.algo.utils

import android.os.Build
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.Scanner
import java.util.regex.MatchResult

object SystemUtil {
    fun getSystemLanguage(): String = Locale.getDefault().language

    fun getSystemLanguageList(): Array<Locale> = Locale.getAvailableLocales()

    //获取当前系统的版本
    @JvmStatic
    val systemVersion: String
        get() = Build.VERSION.RELEASE

    //获取手机型号
    @JvmStatic
    val systemModel: String
        get() = Build.MODEL

    //获取手机厂商
    @JvmStatic
    val deviceBrand: String
        get() = Build.BRAND

    /**
     * Each pattern captures the number in group 1 and needs the trailing newline, so "MemTotal:
     * 3906000 kB\n" gives "3906000".
     */
    private const val MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n"
    private const val MEMFREE_PATTERN = "MemFree[\\s]*:[\\s]*(\\d+)[\\s]*kB\n"
    private const val BOGOMIPS_PATTERN = "BogoMIPS[\\s]*:[\\s]*(\\d+\\.\\d+)[\\s]*\n"

    /**
     * Returns true when the heap already allocated exceeds the given fraction of the heap limit.
     * For example, total 200 MB, max 256 MB and scale 0.75 compare 200 with 192.0 and return true.
     */
    fun largeMemory(scale: Float): Boolean {
        val _1M = 1024 * 1024
        val rt = Runtime.getRuntime()
        val total = rt.totalMemory()
        val max = rt.maxMemory()
        val vmTotal = total / _1M
        val vmMax = max / _1M
        Log.i(
            "Algo",
            "JVM总内存total空间为：$vmTotal MB"
        )
        Log.i("Algo", "JVM总内存空间为：$vmMax MB")
        return vmTotal > vmMax * scale
    }

    @JvmStatic
    val maxMemory: Long
        get() {
            val rt = Runtime.getRuntime()
            val _1M = 1024 * 1024
            return rt.maxMemory() / _1M
        }

    /**
     * Reports totalMemory, which counts free space inside the allocated heap, in megabytes rounded
     * down.
     */
    fun getUsedMemory(): Long {
        val rt = Runtime.getRuntime()
        val _1M = 1024 * 1024
        return rt.totalMemory() / _1M
    }

    @Throws(Exception::class)
    fun getCPUFrequencyMax(): Int =
        readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")

    @Throws(Exception::class)
    private fun readSystemFileAsInt(pSystemFile: String): Int {
        try {
            val process = ProcessBuilder("/system/bin/cat", pSystemFile)
                .start()
            val `in` = process.inputStream
            // Any failure, including output that is not a plain integer, is rethrown wrapped in a
            // new Exception.
            return readFully(`in`).toInt()
        } catch (e: Exception) {
            throw Exception(e)
        }
    }

    @Throws(IOException::class)
    fun readFully(pInputStream: InputStream?): String {
        val sb = StringBuilder()
        val sc = Scanner(pInputStream)
        // Lines are joined without separators, so "1800000\n" becomes "1800000".
        while (sc.hasNextLine()) sb.append(sc.nextLine())
        return sb.toString()
    }

    @Throws(Exception::class)
    private fun matchSystemFile(pSystemFile: String, pPattern: String, pHorizon: Int): MatchResult {
        try {
            val process = ProcessBuilder("/system/bin/cat", pSystemFile)
                .start()
            val `in` = process.inputStream
            val scanner = Scanner(`in`)
            // A horizon of 0 lets the scanner search the whole stream. On a hit, the MatchResult
            // is returned so callers can read group 1.
            val result = scanner.findWithinHorizon(pPattern, pHorizon)
            if (result == null) {
                // This plain Exception is not an IOException, so it leaves the function unwrapped.
                throw Exception()
            } else {
                return scanner.match()
            }
        } catch (e: IOException) {
            throw Exception(e)
        }
    }
}
