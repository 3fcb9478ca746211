package cn.fenririx.medu.android.data

import java.io.File

/**
 * Orders backup files with the most recently modified first.
 */
class LocalBackupNewestFirst : Comparator<File> {
    /**
     * Arguments are swapped for descending order; missing files report 0 and sort last.
     */
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
