/*
 * Paints a background from a WallpaperPreset: a diagonal three-color linear gradient with two
 * translucent radial glows drawn over it, one near the upper right and one near the lower left.
 * The shaders depend on the bounds, so they are rebuilt when the bounds or the preset change.
 * While the bounds are empty the shaders are null and draw does nothing. A single Paint, carrying
 * the drawable's alpha, draws all three layers.
 */
package com.syvero.tv;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class AtmosphereDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WallpaperPreset preset;
    private int drawableAlpha = 255;
    private Shader baseShader;
    private Shader upperGlow;
    private Shader lowerGlow;

    AtmosphereDrawable(WallpaperPreset preset) {
        this.preset = preset;
        rebuildShaders();
    }

    void setPreset(WallpaperPreset newPreset) {
        // A preset with the same id causes no rebuild; a null preset is ignored.
        if (newPreset == null || preset.id.equals(newPreset.id)) {
            return;
        }
        preset = newPreset;
        rebuildShaders();
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rebuildShaders();
    }

    /**
     * Positions scale with the bounds. At 1920x1080 the upper glow is centered at (1497.6, 302.4)
     * with radius 1190.4, and the lower glow at (115.2, 993.6) with radius 1075.2. Null positions
     * spread the color stops evenly, so the middle stop lies at half the radius.
     */
    private void rebuildShaders() {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        // The constructor runs before any bounds are set, so at first this branch leaves the
        // shaders null until onBoundsChange.
        if (width <= 0 || height <= 0) {
            baseShader = null;
            upperGlow = null;
            lowerGlow = null;
            return;
        }

        baseShader = new LinearGradient(
                0, 0, width, height,
                new int[] {preset.topColor, preset.middleColor, preset.bottomColor},
                null,
                Shader.TileMode.CLAMP);
        upperGlow = new RadialGradient(
                width * 0.78f, height * 0.28f, width * 0.62f,
                new int[] {
                        colorWithAlpha(preset.firstGlow, 70),
                        colorWithAlpha(preset.firstGlow, 26),
                        Color.TRANSPARENT
                },
                null,
                Shader.TileMode.CLAMP);
        lowerGlow = new RadialGradient(
                width * 0.06f, height * 0.92f, width * 0.56f,
                new int[] {
                        colorWithAlpha(preset.secondGlow, 50),
                        colorWithAlpha(preset.secondGlow, 20),
                        Color.TRANSPARENT
                },
                null,
                Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty() || baseShader == null) {
            return;
        }

        // The paint alpha scales every layer, the glows included, so fading the drawable fades the
        // whole image together.
        paint.setAlpha(drawableAlpha);
        paint.setShader(baseShader);
        canvas.drawRect(bounds, paint);
        paint.setShader(upperGlow);
        canvas.drawRect(bounds, paint);
        paint.setShader(lowerGlow);
        canvas.drawRect(bounds, paint);
        // Clearing the shader leaves the Paint holding no shader between draws.
        paint.setShader(null);
    }

    private static int colorWithAlpha(int color, int alpha) {
        // Keeps the RGB bits and replaces the alpha byte: 0xFF336699 with alpha 70 becomes
        // 0x46336699.
        return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
    }

    @Override
    public void setAlpha(int alpha) {
        // Values are clamped to 0..255, so 300 is stored as 255 and -5 as 0.
        drawableAlpha = Math.max(0, Math.min(255, alpha));
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return drawableAlpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

}
