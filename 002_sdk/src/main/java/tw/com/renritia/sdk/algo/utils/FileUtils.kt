/*
 * Wraps file access for the algorithm code. initWithContext stores the app's asset manager and
 * files directory. The suspend read and write helpers resolve names against these on the IO
 * dispatcher, so initWithContext must run first or the readers return null. Deletion works
 * recursively over a path or a File, and encodeConfig writes an XOR-coded .enc copy of a local yml
 * file.
 */
package tw.com.renritia.sdk.algo.utils

import android.content.Context
import android.content.res.AssetManager
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// XOR key applied to every byte when encoding a config file
private const val encodeKey = 5889

object FileUtils {

    /**
     * Set by initWithContext and null until then, so readFileBytes gives up unless a folder is
     * passed.
     */
    var docDir: File? = null

    private var assetManager: AssetManager? = null

    fun initWithContext(context: Context) {
        assetManager = context.resources.assets
        docDir = context.filesDir
    }

    /**
     * A null path reports failure, and an empty path reports success without touching the file
     * system.
     */
    fun deleteFile(path: String?): Boolean {
        return if (path == null) {
            false
        } else {
            if (TextUtils.isEmpty(path)) {
                true
            } else {
                deleteFile(File(path))
            }
        }
    }

    /**
     * A missing file counts as deleted. Directories are emptied first, because File.delete removes
     * only empty ones. The result is that of deleting the directory itself, not of its children.
     */
    fun deleteFile(file: File?): Boolean {
        if (file == null) {
            Log.i("Algo", "file is null")
            return false
        }
        if (!file.exists()) {
            return true
        }
        return when {
            file.isFile -> {
                file.delete()
            }
            file.isDirectory -> {
                val childFiles = file.listFiles()
                if (childFiles == null) {
                    true
                } else {
                    for (childFile in childFiles) {
                        when {
                            childFile.isFile -> {
                                childFile.delete()
                            }
                            childFile.isDirectory -> {
                                deleteFile(childFile.absolutePath)
                            }
                        }
                    }
                    file.delete()
                }
            }
            else -> {
                false
            }
        }
    }

    suspend fun readFileBytes(
        fileName: String,
        folder: File? = null

    ): ByteArray? {
        // The folder argument wins over docDir. With both null, the function returns null before
        // switching threads.
        val file = File(folder ?: docDir ?: return null, fileName)
        return withContext(Dispatchers.IO) {
            if (file.exists()) {
                // Read errors are logged and give null, the same result as a missing file.
                try {
                    file.readBytes()
                } catch (e: Exception) {
                    Log.e("Algo", "readFileBytes error: $file ${e.message}")
                    null
                }
            } else return@withContext null
        }
    }

    suspend fun readAssetFileBytes(fileName: String): ByteArray? {
        return withContext(Dispatchers.IO) {
            try {
                // Yields null if initWithContext has not run. Open failures, such as a missing
                // asset, are logged and give null.
                assetManager?.open(fileName)?.use { it.readBytes() }
            } catch (e: Exception) {
                Log.e("Algo", "readAssetFileBytes error: $fileName ${e.message}")
                null
            }
        }
    }

    /**
     * Unlike the readers, this lets IO exceptions reach the caller, and writeBytes replaces any
     * existing content.
     */
    suspend fun writeFileBytes(fileName: String, bytes: ByteArray) {
        val file = File(docDir, fileName)
        Log.i("Algo", "write $docDir $file $fileName")
        withContext(Dispatchers.IO) {
            if (!file.exists()) {
                file.createNewFile()
            }
            file.writeBytes(bytes)
            Log.i("Algo", "write file success $fileName")
        }
    }

    /**
     * Works against the current working directory and prints progress to standard output, not the
     * Android log.
     */
    fun encodeConfig(config: String) {
        if (!config.contains("yml")) {
            System.out.print("Input args are wrong,please input original file name which end with yml" + "\n");
            return
        }

        val oriFile = File("./$config")
        if (!oriFile.exists()) {
            System.out.print("Original file is not exist,please check it." + "\n")
            return
        }

        try {
            System.out.print("Encrypt begin " + "\n")
            val fis = FileInputStream(oriFile)

            // Drops the character before "yml" and everything after it, so "app.yml" becomes
            // "./app.enc".
            val encodeFile =
                File(
                    "./${
                        config.substring(
                            0,
                            config.indexOf("yml") - 1
                        )
                    }.enc"
                )
            if (encodeFile.exists()) {
                encodeFile.delete()
            }

            val createResult = encodeFile.createNewFile()
            System.out.print("create output file ${if (createResult) "success" else "fail"}" + "\n")

            val fos = FileOutputStream(encodeFile)
            // Reads one byte at a time until read returns -1 at end of stream.
            // FileOutputStream.write keeps only the low eight bits of each XOR result.
            var dataOfFile = fis.read()
            while (dataOfFile > -1) {
                fos.write(dataOfFile xor encodeKey)
                dataOfFile = fis.read()
            }
            fis.close()
            fos.flush()
            fos.close()
            System.out.print("Encrypt success " + "\n")
        } catch (e: Exception) {
            e.printStackTrace(System.out);
        }
    }
}
