// Stands in for Sceneform's Texture (not served): plain data, the source bitmap with its usage and sampler.
package com.google.ar.sceneform.rendering;

import android.graphics.Bitmap;

import java.util.concurrent.CompletableFuture;

public class Texture {
    /**
     * Sceneform's Usage also has NORMAL, but this stub offers only COLOR and DATA.
     */
    public enum Usage { COLOR, DATA }

    private final Bitmap source;
    private final Usage usage;
    private final Sampler sampler;

    private Texture(Bitmap source, Usage usage, Sampler sampler) {
        this.source = source;
        this.usage = usage;
        this.sampler = sampler;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Bitmap source;
        private Usage usage = Usage.COLOR;
        private Sampler sampler = Sampler.builder().build();

        Builder() {
        }

        public Builder setSource(Bitmap bitmap) {
            this.source = bitmap;
            return this;
        }

        public Builder setUsage(Usage usage) {
            this.usage = usage;
            return this;
        }

        public Builder setSampler(Sampler sampler) {
            this.sampler = sampler;
            return this;
        }

        /** Completes at once. */
        public CompletableFuture<Texture> build() {
            return CompletableFuture.completedFuture(new Texture(source, usage, sampler));
        }
    }

    public static class Sampler {
        /**
         * Sceneform's filters also include NEAREST and other mipmap modes, but here MagFilter has
         * only LINEAR and MinFilter has only LINEAR_MIPMAP_LINEAR, so the defaults are the only
         * choices.
         */
        public enum MagFilter { LINEAR }

        public enum MinFilter { LINEAR_MIPMAP_LINEAR }

        private final MagFilter magFilter;
        private final MinFilter minFilter;

        private Sampler(MagFilter magFilter, MinFilter minFilter) {
            this.magFilter = magFilter;
            this.minFilter = minFilter;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private MagFilter magFilter = MagFilter.LINEAR;
            private MinFilter minFilter = MinFilter.LINEAR_MIPMAP_LINEAR;

            Builder() {
            }

            public Builder setMagFilter(MagFilter magFilter) {
                this.magFilter = magFilter;
                return this;
            }

            public Builder setMinFilter(MinFilter minFilter) {
                this.minFilter = minFilter;
                return this;
            }

            public Sampler build() {
                return new Sampler(magFilter, minFilter);
            }
        }
    }
}
