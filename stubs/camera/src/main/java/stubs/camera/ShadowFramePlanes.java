// Stand-in for the native planes of a camera image under Robolectric: an ImageReader image gets YUV_420_888
// planes over an NV21 frame read from the raw file named by the system property stubs.camera.frame
// (width * height * 3 / 2 bytes; a grey frame when none is named). Listed in robolectric.properties.
package stubs.camera;

import android.media.Image;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowFramePlanes extends ShadowImageReader.ShadowSurfaceImage {
    public static final String FRAME_PROPERTY = "stubs.camera.frame";

    @RealObject private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws ReflectiveOperationException, IOException {
        int width = image.getWidth(), height = image.getHeight(), ySize = width * height;
        byte[] nv21 = new byte[ySize * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        String file = System.getProperty(FRAME_PROPERTY);
        if (file != null) {
            byte[] data = Files.readAllBytes(Paths.get(file));
            System.arraycopy(data, 0, nv21, 0, Math.min(data.length, nv21.length));
        }
        ByteBuffer frame = ByteBuffer.allocateDirect(nv21.length).put(nv21);
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        plane.setAccessible(true);
        Object planes = Array.newInstance(planeClass, 3);
        // Y, then U and V interleaved as NV21 keeps them (V first), each read with a pixel stride of 2.
        Array.set(planes, 0, plane.newInstance(image, width, 1, slice(frame, 0, ySize)));
        Array.set(planes, 1, plane.newInstance(image, width, 2, slice(frame, ySize + 1, ySize / 2 - 1)));
        Array.set(planes, 2, plane.newInstance(image, width, 2, slice(frame, ySize, ySize / 2 - 1)));
        return planes;
    }

    private static ByteBuffer slice(ByteBuffer frame, int offset, int length) {
        ByteBuffer copy = frame.duplicate();
        copy.position(offset).limit(offset + length);
        return copy.slice();
    }
}
