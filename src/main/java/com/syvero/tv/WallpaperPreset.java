/*
 * Holds a fixed table of five built-in wallpapers, each with an id, a display name, a description,
 * an optional drawable and five colours. find looks up a preset by id, scanning the table in order
 * so the first matching entry wins. Any other id falls back to entry zero.
 */
package com.syvero.tv;

/**
 * A built-in wallpaper: the gradient and glow colours AtmosphereDrawable paints, and optional
 * artwork shown above them. The first preset is the default.
 */
final class WallpaperPreset {
    static final WallpaperPreset[] ALL = {
            new WallpaperPreset("dusk", "Dusk", "Deep teal gradient with soft glows", 0,
                    0xff0f2a2c, 0xff143734, 0xff0a1716, 0xff4fd1b0, 0xff3a6fd8),
            new WallpaperPreset("forest", "Forest", "Green woodland", R.drawable.wallpaper_forest,
                    0xff17331f, 0xff1f4a2a, 0xff0c1a10, 0xff8fdc7a, 0xff2f7d4f),
            new WallpaperPreset("ocean", "Ocean", "Open blue water", R.drawable.wallpaper_ocean,
                    0xff0d2a4a, 0xff12406b, 0xff08182b, 0xff59b7e8, 0xff2456a6),
            new WallpaperPreset("sky", "Sky", "Clear daylight sky", R.drawable.wallpaper_sky,
                    0xff2f5f8f, 0xff4f86bd, 0xff1d3b5a, 0xffbfe3ff, 0xff7fb0e0),
            new WallpaperPreset("snow_mountain", "Snow mountain", "White peak on a cold morning",
                    R.drawable.wallpaper_snow_mountain,
                    0xff3a4652, 0xff5a6a7a, 0xff1e252c, 0xffe8f0f8, 0xff9fb4c8),
    };

    final String id;
    final String name;
    final String description;
    /**
     * 0 marks a preset without artwork, as in the first entry; the other entries use drawable
     * resource ids.
     */
    final int imageResource;
    final int topColor;
    final int middleColor;
    final int bottomColor;
    final int firstGlow;
    final int secondGlow;

    /**
     * The constructor is private, so the entries of ALL are the only instances that exist.
     */
    private WallpaperPreset(String id, String name, String description, int imageResource,
            int topColor, int middleColor, int bottomColor, int firstGlow, int secondGlow) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageResource = imageResource;
        this.topColor = topColor;
        this.middleColor = middleColor;
        this.bottomColor = bottomColor;
        this.firstGlow = firstGlow;
        this.secondGlow = secondGlow;
    }

    /** An unknown or missing id gives the first preset. */
    static WallpaperPreset find(String id) {
        for (WallpaperPreset preset : ALL) {
            // preset.id is never null, so a null argument makes equals return false and leads to
            // the default instead of an exception.
            if (preset.id.equals(id)) {
                return preset;
            }
        }
        return ALL[0];
    }
}
