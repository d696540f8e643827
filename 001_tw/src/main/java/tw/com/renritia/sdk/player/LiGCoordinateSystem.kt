/*
 * Resolves a light tag's pose by fetching a stored 4x4 transform for the light id over HTTP and
 * combining it with a transform the caller supplies. The request is enqueued, so result is called
 * later on OkHttp's callback thread and never before this method returns. On network failure, an
 * error status or a body without a matrix, the caller's transform is decomposed unchanged. On
 * success the fetched matrix is reordered, inverted and premultiplied by the caller's transform.
 */
package tw.com.renritia.sdk.player

import com.google.ar.sceneform.math.Matrix
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import tw.com.renritia.sdk.player.model.LightPosition
import java.io.IOException

object LiGCoordinateSystem {
    fun getLightTagTransform(lightId: Long, lightIdTransform: Matrix, result: (position: Vector3, rotation: Quaternion) -> Unit) {
        val reqCloud = Request.Builder().url("https://api.coordinates.example/api/v1/light_position/$lightId")
                .header("Accept", "application/json")
                .header("Content-type", "application/json")
                .build()
        // A new OkHttpClient is built on every call, so no connection pool or cache is shared
        // between requests.
        OkHttpClient().newCall(reqCloud).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                print("Cloud Dead: $e")
                // The fallback reads translation and rotation straight from lightIdTransform, and
                // unlike the success path it does not divide the position by 1000.
                val position = Vector3.one()
                lightIdTransform.decomposeTranslation(position)
                val rotation = Quaternion.identity()
                lightIdTransform.decomposeRotation(Vector3.one(), rotation)

                result(position, rotation)
            }

            override fun onResponse(call: Call, response: Response) {
                // An error status falls back to the caller's transform, as a network failure does.
                if (!response.isSuccessful) {
                    response.close()
                    return onFailure(call, IOException("Request failed with code ${response.code}"))
                }
                // If the body is null, the result callback is never invoked.
                response.body?.string()?.let {
                    val lightPosition = Gson().fromJson(it, LightPosition::class.java)

                    // The matrix must hold at least 16 non-null entries: a missing entry throws
                    // from the index, and a null one throws when it is unboxed. A body without a
                    // matrix falls back to the caller's transform, as a network failure does.
                    lightPosition?.matrix?.let { matrix ->
                        // The cloud sends the matrix row-major; Sceneform expects column-major.
                        val cloudTransformMatrix = Matrix(floatArrayOf(
                                matrix[0], matrix[4], matrix[8], matrix[12],
                                matrix[1], matrix[5], matrix[9], matrix[13],
                                matrix[2], matrix[6], matrix[10], matrix[14],
                                matrix[3], matrix[7], matrix[11], matrix[15]))
                        val transformInv = Matrix()
                        Matrix.invert(cloudTransformMatrix, transformInv)

                        val modelOutTransform = Matrix()
                        // Computes lightIdTransform × inverse(cloud), which expresses the caller's
                        // transform relative to the fetched pose.
                        Matrix.multiply(lightIdTransform, transformInv, modelOutTransform)
                        val position = Vector3.one()
                        modelOutTransform.decomposeTranslation(position)

                        val rotation = Quaternion.identity()
                        // Passing a scale of one means no scale is divided out before the rotation
                        // is read.
                        modelOutTransform.decomposeRotation(Vector3.one(), rotation)
                        result(Vector3(position.x / 1000f, position.y / 1000f, position.z / 1000f), rotation)
                    } ?: onFailure(call, IOException("No matrix"))
                }
            }
        })
    }
}
