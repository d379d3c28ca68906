/*
 * Checks FontJob and FontCache under Robolectric. Tests build jobs for short strings, read the
 * float array from getGlyphMetrics by slot, and check how alignment, max bounds, outline, shadow,
 * distance field and packing change it. Render tests compare the int pixels from render(0, 0) with
 * the texture size and look for exact opaque colours. Font tests register a TTF that is copied
 * from the test resources to a temp file.
 */
package com.tordavan.epsfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;

import com.tordavan.nativeplugin.NativePlugin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontJobTest {
    // getGlyphMetrics() slots
    private static final int WIDTH = 0, HEIGHT = 1, BEARING_Y = 3, TEXTURE_WIDTH = 4, TEXTURE_HEIGHT = 5,
            ADVANCE = 6, ASCENDER = 7, DESCENDER = 8;
    private static final int OPAQUE_WHITE = 0xFFFFFFFF, OPAQUE_BLACK = 0xFF000000, OPAQUE_GREY = 0xFF7F7F7F;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Constructing a NativePlugin makes NativePlugin.getActivity() return this activity, as
        // NativePluginTest checks. The object itself is not kept.
        new NativePlugin(activity);
    }

    /**
     * Fixes every FontJob argument except the ones named here, with the font name left empty, so
     * jobs differ only in what a test varies.
     */
    private static FontJob job(String text, boolean blackOnWhite, boolean packed, float outline, float shadow,
            int signedDistanceField, int maxWidth, int maxHeight, int textureAlign) {
        return new FontJob(text.getBytes(StandardCharsets.UTF_8), "", 32, false, blackOnWhite, packed, outline,
                shadow, 1f, 1, signedDistanceField, 0, maxWidth, maxHeight, textureAlign, 1);
    }

    /**
     * Returns a copy, so the caller holds its own array whatever getGlyphMetrics hands back.
     */
    private static float[] metrics(String text, boolean packed, float outline, float shadow, int signedDistanceField,
            int maxWidth, int maxHeight, int textureAlign) {
        return job(text, false, packed, outline, shadow, signedDistanceField, maxWidth, maxHeight, textureAlign)
                .getGlyphMetrics().clone();
    }

    /**
     * Reads the advance of a fixed string in the named font, with a 4096 bound so that clamping
     * cannot shorten it.
     */
    private static float textWidth(String font) {
        FontJob job = new FontJob("Hello iii".getBytes(StandardCharsets.UTF_8), font, 32, false, false, false,
                0f, 0f, 1f, 1, 0, 0, 4096, 4096, 1, 1);
        return job.getGlyphMetrics()[ADVANCE];
    }

    @Test
    public void addedFontIsUsedByJobsInThatFont() throws Exception {
        float defaultWidth = textWidth("TestMono");
        File font = File.createTempFile("TestMono", ".ttf");
        font.deleteOnExit();
        try (InputStream in = FontJobTest.class.getResourceAsStream("/fonts/CutiveMono.ttf")) {
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The key holds a directory with both kinds of separator and an extension, yet the job
        // asks for plain TestMono. Registration must therefore reduce the key to the bare name for
        // the width to change.
        FontJob.addFontCache("some/dir\\TestMono.ttf", font.getPath());
        // The width read before registration must differ from this one by more than half a unit.
        assertNotEquals(defaultWidth, textWidth("TestMono"), 0.5f);
    }

    @Test
    public void fontCacheGivesNullForAMissingFontAndTheDefaultForNoName() {
        assertNull(FontCache.get("Missing.ttf", "/no/such/dir/Missing.ttf", activity));
        Typeface fallback = FontCache.get(null, null, activity);
        // A null or empty name yields one shared default NORMAL typeface.
        assertSame(Typeface.defaultFromStyle(Typeface.NORMAL), fallback);
        assertSame(fallback, FontCache.get("", null, activity));
    }

    @Test
    public void measuresGlyphAndTexture() {
        float[] m = metrics("Hello", false, 0f, 0f, 0, 1024, 1024, 4);
        assertEquals(Math.ceil(m[ADVANCE]), m[WIDTH], 1f);
        assertTrue(m[ASCENDER] > 0 && m[DESCENDER] > 0);
        // Height is exactly ascender plus descender, so the descender is stored as a positive
        // depth.
        assertEquals(m[ASCENDER] + m[DESCENDER], m[HEIGHT], 0f);
        assertEquals(0f, m[BEARING_Y], 0f);
        assertTrue(m[TEXTURE_WIDTH] >= m[WIDTH] && m[TEXTURE_HEIGHT] >= m[HEIGHT]);
    }

    @Test
    public void textureSizeRoundsUpToAlignmentOrPowerOfTwo() {
        float[] multiple = metrics("Hello", false, 0f, 0f, 0, 1024, 1024, 16);
        for (int i : new int[] {WIDTH, HEIGHT}) {
            // TEXTURE_WIDTH and TEXTURE_HEIGHT sit four slots after WIDTH and HEIGHT, so i +
            // TEXTURE_WIDTH picks each axis's texture size. With alignment 16, a width of 75 must
            // become 80.
            int texture = (int) multiple[i + TEXTURE_WIDTH];
            assertEquals(0, texture % 16);
            assertTrue(texture >= multiple[i] && texture - multiple[i] < 16);
        }
        // A negative alignment asks for the next power of two instead, so a width of 75 must
        // become 128.
        float[] power = metrics("Hello", false, 0f, 0f, 0, 1024, 1024, -1);
        for (int i : new int[] {WIDTH, HEIGHT}) {
            int texture = (int) power[i + TEXTURE_WIDTH];
            assertEquals(Integer.highestOneBit(texture), texture);
            assertTrue(texture >= power[i] && texture < 2 * power[i]);
        }
    }

    @Test
    public void glyphIsClampedToTheMaxSize() {
        float[] m = metrics("Hello wide world", false, 0f, 0f, 0, 40, 10, 1);
        assertEquals(40f, m[WIDTH], 0f);
        assertEquals(10f, m[HEIGHT], 0f);
    }

    @Test
    public void outlineAndShadowGrowTheGlyphUnlessADistanceFieldIsSet() {
        float[] plain = metrics("Hello", false, 0f, 0f, 0, 1024, 1024, 1);
        float[] outlined = metrics("Hello", false, 3f, 0f, 0, 1024, 1024, 1);
        // An outline of 3 adds 3 on each side of both axes and sets the bearing to 3.
        assertEquals(plain[WIDTH] + 6, outlined[WIDTH], 0f);
        assertEquals(plain[HEIGHT] + 6, outlined[HEIGHT], 0f);
        assertEquals(3f, outlined[BEARING_Y], 0f);
        float[] shadowed = metrics("Hello", false, 0f, 5f, 0, 1024, 1024, 1);
        assertEquals(plain[WIDTH], shadowed[WIDTH], 0f);
        // A shadow of 5 adds to the height only.
        assertEquals(plain[HEIGHT] + 5, shadowed[HEIGHT], 0f);

        float[] field = metrics("Hello", false, 3f, 5f, 8, 1024, 1024, 1);
        // With a distance field of 8, outline and shadow no longer count: each axis grows by the
        // field alone, and the bearing is half of it, 4.
        assertEquals(plain[WIDTH] + 8, field[WIDTH], 0f);
        assertEquals(plain[HEIGHT] + 8, field[HEIGHT], 0f);
        assertEquals(4f, field[BEARING_Y], 0f);
    }

    @Test
    public void packedAtlasTakesTheTightTextBounds() {
        float[] layout = metrics("H", false, 0f, 0f, 0, 1024, 1024, 1);
        float[] packed = metrics("H", true, 0f, 0f, 0, 1024, 1024, 4);
        // Packing measures the ink of H itself, so its bearing is the cap height, its height
        // matches that within one, and both axes come out below the full layout.
        assertEquals(FontJob.getCapHeight("", 32), packed[BEARING_Y], 0f);
        assertEquals(packed[BEARING_Y], packed[HEIGHT], 1f);
        assertTrue(packed[WIDTH] < layout[WIDTH] && packed[HEIGHT] < layout[HEIGHT]);
        // The packed texture is expected to be one pixel wider than the glyph and exactly as tall,
        // even with alignment 4.
        assertEquals(packed[WIDTH] + 1, packed[TEXTURE_WIDTH], 0f);
        assertEquals(packed[HEIGHT], packed[TEXTURE_HEIGHT], 0f);
    }

    private static boolean has(int[] pixels, int colour) {
        return Arrays.stream(pixels).anyMatch(p -> p == colour);
    }

    @Test
    public void rendersWhiteTextTextureSized() {
        FontJob white = job("Hello", false, false, 0f, 0f, 0, 1024, 1024, 4);
        float[] m = white.getGlyphMetrics();
        int[] pixels = white.render(0, 0);
        assertEquals((int) m[TEXTURE_WIDTH] * (int) m[TEXTURE_HEIGHT], pixels.length);
        assertTrue(has(pixels, OPAQUE_WHITE));
        assertFalse(has(pixels, OPAQUE_BLACK));
    }

    @Test
    public void rendersBlackOnWhiteOutlinedAndWithoutDistanceFieldPadding() {
        int[] black = job("Hello", true, false, 0f, 0f, 0, 1024, 1024, 4).render(0, 0);
        assertTrue(has(black, OPAQUE_BLACK) && !has(black, OPAQUE_WHITE));

        int[] outlined = job("Hello", false, false, 2f, 0f, 0, 1024, 1024, 4).render(0, 0);
        // An outline of 2 adds opaque grey pixels beside the white ink.
        assertTrue(has(outlined, OPAQUE_GREY) && has(outlined, OPAQUE_WHITE));

        FontJob field = job("Hello", false, false, 0f, 0f, 8, 1024, 1024, 4);
        float[] m = field.getGlyphMetrics();
        // With a distance field of 8, the rendered array leaves out 8 pixels of each texture axis.
        assertEquals(((int) m[TEXTURE_WIDTH] - 8) * ((int) m[TEXTURE_HEIGHT] - 8), field.render(0, 0).length);
    }

    @Test
    public void capHeightGrowsWithTheSize() {
        int small = FontJob.getCapHeight("", 20);
        assertTrue(small > 0);
        // Doubling the size from 20 to 40 must give a larger cap height for the default font.
        assertTrue(FontJob.getCapHeight("", 40) > small);
    }
}
