/*
 * Checks the colour-space maths in ComposeHelpers against Android's own ColorSpace results under
 * Robolectric. It covers column-major 3x3 inversion, products and vector transforms, Bradford
 * chromatic adaptation, adapting an RGB space to PlatformValues.REFERENCE_WHITE, white-point
 * comparison and the choice of connector. The local product helper recomputes matrix products
 * straight from the definition, so the helpers are measured against independent arithmetic. rgbOf
 * copies a platform RGB space into an RgbSpace, so both sides start from the same primaries,
 * transform and transfer functions.
 */
package unnamed

import android.graphics.ColorSpace
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeHelpersColourTest {
    private val d65 = WhitePointRef(0.31271f, 0.32902f)

    /** The platform's RGB space [named] as the stand-in. */
    private fun rgbOf(named: ColorSpace.Named): RgbSpace {
        // The cast holds for every named space used here, since all are RGB. whitePoint is read as
        // an x, y pair, and the transfer functions are wrapped as lambdas so the copy calls the
        // platform's own curves.
        val cs = ColorSpace.get(named) as ColorSpace.Rgb
        val wp = cs.whitePoint
        return RgbSpace(
            cs.name, cs.primaries, WhitePointRef(wp[0], wp[1]), cs.transform,
            { cs.oetf.applyAsDouble(it) }, { cs.eotf.applyAsDouble(it) }, 0f, 1f, null, cs.id,
        )
    }

    /** A D50 XYZ space, a model other than RGB. */
    private val xyz = object : ColorSpaceRef("XYZ", (3L shl 32) or 1L, -1) {
        // The values are already XYZ, so both directions return the same array. The connector test
        // relies on this to feed reference-white XYZ straight in.
        override fun toXyz(v: FloatArray) = v
        override fun fromXyz(v: FloatArray) = v
    }

    /** The column-major product of [a] and [b] by its definition. */
    private fun product(a: FloatArray, b: FloatArray) =
        FloatArray(9) { i -> (0..2).sumOf { k -> (a[i % 3 + 3 * k] * b[k + 3 * (i / 3)]).toDouble() }.toFloat() }

    private val identity = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    /**
     * Column-major, so the columns are (2, 1, 0), (-1, 3, 2) and (4, 0, 1). Its determinant is 2·3
     * − (−1)·1 + 4·2 = 15, so it is invertible and its inverse has non-trivial entries.
     */
    private val general = floatArrayOf(2f, 1f, 0f, -1f, 3f, 2f, 4f, 0f, 1f)

    @Test
    fun invertMatrix3x3InvertsADiagonalAndAGeneralMatrix() {
        val diagonal = floatArrayOf(2f, 0f, 0f, 0f, 4f, 0f, 0f, 0f, 8f)
        // The reciprocals of 2, 4 and 8 are exact binary fractions, so even a tolerance of 0
        // passes.
        assertArrayEquals(floatArrayOf(.5f, 0f, 0f, 0f, .25f, 0f, 0f, 0f, .125f), ComposeHelpers.invertMatrix3x3(diagonal), 0f)
        assertArrayEquals(identity, product(general, ComposeHelpers.invertMatrix3x3(general)), 1e-6f)
        // The second column is twice the first, so the determinant is 0. Only the presence of some
        // non-finite entry is asserted.
        val singular = floatArrayOf(1f, 2f, 3f, 2f, 4f, 6f, 0f, 1f, 1f)
        assertFalse(ComposeHelpers.invertMatrix3x3(singular).all { it.isFinite() })
    }

    @Test
    fun multiplyMatrix3x3IsTheColumnMajorProductOrZerosForShortArrays() {
        val other = floatArrayOf(1f, 0f, 2f, 3f, -1f, 0f, 0f, 5f, 1f)
        // In product, element i is row i % 3, column i / 3, so element 0 is a[0]·b[0] + a[3]·b[1]
        // + a[6]·b[2] = 2·1 + (−1)·0 + 4·2 = 10. All entries are small integers, so a tolerance of
        // 0 holds whatever the summation order.
        assertArrayEquals(product(general, other), ComposeHelpers.multiplyMatrix3x3(general, other), 0f)
        assertArrayEquals(identity, ComposeHelpers.multiplyMatrix3x3(ComposeHelpers.invertMatrix3x3(general), general), 1e-6f)
        // An argument shorter than nine entries, on either side, yields nine zeros rather than an
        // exception.
        assertArrayEquals(FloatArray(9), ComposeHelpers.multiplyMatrix3x3(general, FloatArray(8) { 1f }), 0f)
        assertArrayEquals(FloatArray(9), ComposeHelpers.multiplyMatrix3x3(FloatArray(8) { 1f }, other), 0f)
    }

    @Test
    fun transformVector3MultipliesInPlaceAndLeavesShortArraysAlone() {
        val v = floatArrayOf(1f, 2f, 3f)
        assertSame(v, ComposeHelpers.transformVector3(general, v))
        // The result is the input array itself, overwritten. The rows of general times (1, 2, 3)
        // are 2·1 − 1·2 + 4·3 = 12, 1·1 + 3·2 = 7 and 2·2 + 1·3 = 7.
        assertArrayEquals(floatArrayOf(2f - 2f + 12f, 1f + 6f, 4f + 3f), v, 0f)
        val short = floatArrayOf(1f, 2f)
        // A vector shorter than three, or a matrix shorter than nine, leaves the vector unchanged.
        assertArrayEquals(floatArrayOf(1f, 2f), ComposeHelpers.transformVector3(general, short), 0f)
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), ComposeHelpers.transformVector3(FloatArray(8), floatArrayOf(1f, 2f, 3f)), 0f)
    }

    @Test
    fun chromaticAdaptationIsThePlatformBradfordAndLeavesLmsInItsArguments() {
        val bradford = Adaptations.BRADFORD.matrix
        val src = d65.toXyz()
        val dst = PlatformValues.REFERENCE_WHITE.toXyz()
        // The next two assertions show that the helper overwrites both white arrays with their
        // Bradford-transformed values. Callers must therefore not reuse them as XYZ afterwards.
        val adapted = ComposeHelpers.chromaticAdaptation(bradford, src, dst)
        val platform = ColorSpace.chromaticAdaptation(ColorSpace.Adaptation.BRADFORD, ColorSpace.ILLUMINANT_D65, ColorSpace.ILLUMINANT_D50)
        assertArrayEquals(platform, adapted, 1e-4f)
        assertArrayEquals(ComposeHelpers.transformVector3(bradford, d65.toXyz()), src, 0f)
        assertArrayEquals(ComposeHelpers.transformVector3(bradford, PlatformValues.REFERENCE_WHITE.toXyz()), dst, 0f)
        val white = ComposeHelpers.transformVector3(adapted, d65.toXyz())
        assertArrayEquals(PlatformValues.REFERENCE_WHITE.toXyz(), white, 1e-4f)
    }

    @Test
    fun adaptColorSpaceMovesAnRgbSpaceToTheReferenceWhite() {
        val srgb = rgbOf(ColorSpace.Named.SRGB)
        // The result is a fresh RgbSpace whose transform is re-derived for the reference white and
        // matches the platform's D50 adaptation. Name, primaries and oetf are carried over by
        // reference, and the id becomes -1.
        val adapted = ComposeHelpers.adaptColorSpace(srgb) as RgbSpace
        assertNotSame(srgb, adapted)
        assertSame(PlatformValues.REFERENCE_WHITE, adapted.whitePoint)
        val platform = ColorSpace.adapt(ColorSpace.get(ColorSpace.Named.SRGB), ColorSpace.ILLUMINANT_D50) as ColorSpace.Rgb
        assertArrayEquals(platform.transform, adapted.transform, 1e-4f)
        assertEquals(srgb.name, adapted.name)
        assertSame(srgb.primaries, adapted.primaries)
        assertSame(srgb.oetf, adapted.oetf)
        assertEquals(-1, adapted.id)
    }

    @Test
    fun adaptColorSpaceLeavesReferenceWhiteAndOtherModelsAlone() {
        val proPhoto = rgbOf(ColorSpace.Named.PRO_PHOTO_RGB)
        // Pro Photo already sits at the reference white, and the XYZ object is not RGB, so both
        // come back as the same instance.
        assertSame(proPhoto, ComposeHelpers.adaptColorSpace(proPhoto))
        assertSame(xyz, ComposeHelpers.adaptColorSpace(xyz))
    }

    @Test
    fun areColorSpacesEqualComparesWhitePointsWithin1e3() {
        assertTrue(ComposeHelpers.areColorSpacesEqual(d65, d65))
        // Here x differs by 0.00089 and y by 0.00092, both under 1e-3, so they count as equal. The
        // next two differ by about 0.002 in one coordinate and do not.
        assertTrue(ComposeHelpers.areColorSpacesEqual(d65, WhitePointRef(0.3127f + 0.0009f, 0.3290f - 0.0009f)))
        assertFalse(ComposeHelpers.areColorSpacesEqual(d65, WhitePointRef(0.3147f, 0.32902f)))
        assertFalse(ComposeHelpers.areColorSpacesEqual(d65, WhitePointRef(0.31271f, 0.3310f)))
    }

    @Test
    fun createConnectorPicksIdentityRgbOrGeneral() {
        val srgb = rgbOf(ColorSpace.Named.SRGB)
        // The same space on both ends gives an IdentityConnector with render intent 1 that returns
        // its input values.
        val identity = ComposeHelpers.createConnector(srgb, srgb)
        assertTrue(identity is IdentityConnector)
        assertSame(srgb, identity.destination)
        assertEquals(1, identity.renderIntent)
        assertArrayEquals(floatArrayOf(.2f, .4f, .6f), identity.transform(floatArrayOf(.2f, .4f, .6f)), 0f)

        for (named in listOf(ColorSpace.Named.DISPLAY_P3, ColorSpace.Named.PRO_PHOTO_RGB)) {
            val rgb = ComposeHelpers.createConnector(srgb, rgbOf(named))
            assertTrue(rgb is RgbConnector)
            // Two different RGB spaces give an RgbConnector whose output tracks the platform's
            // connector within 1e-3.
            val platform = ColorSpace.connect(ColorSpace.get(ColorSpace.Named.SRGB), ColorSpace.get(named)).transform(.2f, .4f, .6f)
            assertArrayEquals(platform, rgb.transform(floatArrayOf(.2f, .4f, .6f)), 1e-3f)
        }

        val other = ComposeHelpers.createConnector(xyz, srgb)
        // A non-RGB source gets the plain ColorConnector class, not a subclass, with render intent
        // 0. Reference-white XYZ lands on sRGB white (1, 1, 1).
        assertEquals(ColorConnector::class.java, other.javaClass)
        assertEquals(0, other.renderIntent)
        assertArrayEquals(floatArrayOf(1f, 1f, 1f), other.transform(PlatformValues.REFERENCE_WHITE.toXyz()), 1e-3f)
    }
}
