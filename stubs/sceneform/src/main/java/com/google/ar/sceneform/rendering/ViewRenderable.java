// Stands in for Sceneform's ViewRenderable (not served): an Android view in a window of its own, shown as a flat panel, sized by its sizer, with a collision box of that size.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.math.Vector3;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {
    public enum HorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum VerticalAlignment { BOTTOM, CENTER, TOP }

    private final View view;

    private ViewRenderable(View view, CollisionShape collisionShape) {
        // The panel gets a blank Material here, while Sceneform's ViewRenderable loads its own
        // view material and draws the view through a texture.
        super(Collections.singletonList(new Material()), collisionShape);
        this.view = view;
    }

    private ViewRenderable(ViewRenderable other) {
        super(other);
        view = other.view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    @Override
    public ViewRenderable makeCopy() {
        return new ViewRenderable(this);
    }

    public static final class Builder {
        /** Without a sizer a view is shown at 250 dp per metre. */
        private static final float DP_PER_METER = 250f;

        private Context context;
        private View view;
        private int layoutResourceId;
        private ViewSizer sizer;
        private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;
        private VerticalAlignment verticalAlignment = VerticalAlignment.BOTTOM;

        Builder() {
        }

        public Builder setView(Context context, View view) {
            this.context = context;
            this.view = view;
            return this;
        }

        /** A layout resource, inflated by build. */
        public Builder setView(Context context, int layoutResourceId) {
            this.context = context;
            this.view = null;
            this.layoutResourceId = layoutResourceId;
            return this;
        }

        public Builder setSizer(ViewSizer sizer) {
            this.sizer = sizer;
            return this;
        }

        public Builder setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
            this.horizontalAlignment = horizontalAlignment;
            return this;
        }

        public Builder setVerticalAlignment(VerticalAlignment verticalAlignment) {
            this.verticalAlignment = verticalAlignment;
            return this;
        }

        /**
         * Measures the view (exactly at its layout size where it has one), puts it in a layout of its own window, where
         * what is inside lays out and loads, and completes at once; exceptionally when the layout cannot be inflated.
         */
        public CompletableFuture<ViewRenderable> build() {
            try {
                View v = view != null ? view : LayoutInflater.from(context).inflate(layoutResourceId, null);
                ViewGroup.LayoutParams params = v.getLayoutParams();
                v.measure(measureSpec(params == null ? -1 : params.width), measureSpec(params == null ? -1 : params.height));
                LinearLayout window = new LinearLayout(context);
                window.addView(v);
                context.getSystemService(WindowManager.class).addView(window, new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT));
                Vector3 size;
                if (sizer != null) {
                    size = sizer.getSize(v);
                } else {
                    float density = context.getResources().getDisplayMetrics().density;
                    size = new Vector3(v.getMeasuredWidth() / density / DP_PER_METER, v.getMeasuredHeight() / density / DP_PER_METER, 0f);
                }
                float x = horizontalAlignment == HorizontalAlignment.LEFT ? size.x / 2f
                        : horizontalAlignment == HorizontalAlignment.RIGHT ? -size.x / 2f : 0f;
                float y = verticalAlignment == VerticalAlignment.BOTTOM ? size.y / 2f
                        : verticalAlignment == VerticalAlignment.TOP ? -size.y / 2f : 0f;
                // The collision box is fixed at the size taken at build. Sceneform's
                // ViewRenderable recomputes its size and collision shape when the view's size
                // changes, but this stub does not.
                return CompletableFuture.completedFuture(new ViewRenderable(v, new Box(size, new Vector3(x, y, 0f))));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        private static int measureSpec(int layoutSize) {
            return layoutSize >= 0
                    ? View.MeasureSpec.makeMeasureSpec(layoutSize, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
    }
}
