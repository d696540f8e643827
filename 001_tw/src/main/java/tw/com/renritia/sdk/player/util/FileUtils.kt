/*
 * Prepares scene assets on disk: it unpacks a zip archive into a folder, reads the scene's JSON
 * description, and rewrites texture entries in that JSON so they point at local files.
 * getMappedString parses the scene JSON once and hands its ar_objects array to fileRecursive,
 * which walks every file below the scene folder and edits the shared JSONObject in place before it
 * is serialized again. The texture mapping only finds files that already exist on disk, such as
 * those written by unzipAssets.
 */
package tw.com.renritia.sdk.player.util

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

internal object FileUtils {
    /**
     * Streams each entry to disk with an 8 KB buffer, creating parent folders as needed. An entry
     * name is cut after its last "./", so "./models/a.obj" is written as models/a.obj under
     * destinationFolder.
     */
    @Throws(IOException::class)
    fun unzipAssets(inputPath: String?, destinationFolder: String?) {
        val inputFile = File(inputPath!!)
        val inputStream = FileInputStream(inputFile)
        val zipInputStream = ZipInputStream(inputStream)
        var zipEntry = zipInputStream.nextEntry
        while (zipEntry != null) {
            val outputFile = File(destinationFolder, zipEntry.name.split("./").last())

            if (zipEntry.isDirectory) {
                if (!outputFile.exists()) {
                    outputFile.mkdirs()
                }
            } else {
                val parentDir = outputFile.parentFile
                if (!parentDir.exists()) {
                    parentDir.mkdirs()
                }
                if (!outputFile.isDirectory) {
                    FileOutputStream(outputFile)
                        .use { fileOutputStream ->
                            val buffer = ByteArray(8192)
                            var byteRead: Int
                            // read returns -1 at the end of the current entry, which ends the loop
                            // for that entry.
                            while (zipInputStream.read(buffer).also { byteRead = it } > 0) {
                                fileOutputStream.write(buffer, 0, byteRead)
                            }
                        }
                }
            }
            // Closing the entry before nextEntry moves the stream to the next file in the archive.
            zipInputStream.closeEntry()
            zipEntry = zipInputStream.nextEntry
        }
        zipInputStream.close()
    }

    /**
     * Returns the UTF-8 text of the first plain file in the folder itself, not its subfolders,
     * whose name contains ".json". listFiles gives no fixed order, so which of several JSON files
     * is read is not defined. Returns "" if the folder is missing, has no match, or reading fails.
     */
    fun readSceneJsonFile(sceneDirectory: String): String {
        try {
            val rootFile = File(sceneDirectory)
            if (rootFile.exists()) {
                rootFile.listFiles()?.forEach {
                    if (!it.isDirectory && it.name.contains(".json")) {
                        val bytes = it.readBytes()
                        return String(bytes, Charset.forName("UTF-8"))
                    }
                }
            }
            return ""
        } catch (e: Exception) {
            Log.e(FileUtils::class.simpleName, "readFile exception", e)

        }
        return ""
    }

    /**
     * Returns the scene JSON with matching texture url fields replaced by absolute local paths. If
     * the folder does not exist, the JSON is only parsed and serialized again.
     */
    fun getMappedString(sceneJson: String, sceneFilePath: String): String {
        val sceneRootFile = File(sceneFilePath)
        val sceneJSONObject = JSONObject(sceneJson)
        val arObjects = sceneJSONObject.optJSONArray("ar_objects")
        if (sceneRootFile.exists()) {
            fileRecursive(sceneRootFile, arObjects)
        }
        return sceneJSONObject.toString()
    }

    /**
     * For each regular file, checks every ar_object's texture. If the texture object's JSON text
     * contains the file name, its url is set to the file path, so wood.png found at
     * /scene/tex/wood.png gives "url":"/scene/tex/wood.png". The match is a substring test, so
     * a.png also matches a texture that mentions alpha.png, and a file visited later overwrites
     * the url set by an earlier one.
     */
    fun fileRecursive(sceneFile: File, arObjects: JSONArray?) {
        if (sceneFile.isDirectory) {
            sceneFile.listFiles()!!.forEach {
                fileRecursive(it, arObjects)
            }
        } else { // 第一次走進來的if else，其實就是:sceneJSONObject.optJSONArray("ar_objects")
            // With no ar_objects array, arObjects is null and the files are visited without
            // changing anything.
            arObjects?.apply {
                for (arObjectIndex in 0 until length()) {
                    optJSONObject(arObjectIndex).run {
                        val model = optJSONObject("model")
                        // "texture" takes precedence over "android_texture"
                        val texture = model?.optJSONObject("texture") ?: model?.optJSONObject("android_texture")
                        texture?.apply {
                            if(toString().contains(sceneFile.name)){
                                put("url", sceneFile.path)
                            }
                        }
                    }
                }
            }
        }
    }
}
