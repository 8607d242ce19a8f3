// Stand-in for Compose UI graphics' colour spaces: white points, RGB spaces, chromatic adaptations and connectors.
package unnamed

/** A CIE xy white point. */
class WhitePointRef(val x: Float, val y: Float) {
    /** The white point as XYZ with Y = 1. */
    fun toXyz(): FloatArray = floatArrayOf(x / y, 1f, (1f - x - y) / y)
}

/** A colour space; [model] packs the component count in the high half and the model id in the low one. */
abstract class ColorSpaceRef(val name: String, val model: Long, val id: Int) {
    /** Converts [v] to XYZ in place and returns it. */
    abstract fun toXyz(v: FloatArray): FloatArray

    /** Converts XYZ [v] to this space in place and returns it. */
    abstract fun fromXyz(v: FloatArray): FloatArray
}

/** An RGB space: [transform] is its column-major RGB to XYZ matrix, [eotf] linearises, [oetf] encodes. */
class RgbSpace(
    name: String,
    val primaries: FloatArray,
    val whitePoint: WhitePointRef,
    val transform: FloatArray,
    val oetf: (Double) -> Double,
    val eotf: (Double) -> Double,
    val minValue: Float,
    val maxValue: Float,
    val transferParams: Any?,
    id: Int,
) : ColorSpaceRef(name, 3L shl 32, id) {
    private val inverse = ComposeHelpers.invertMatrix3x3(transform)

    override fun toXyz(v: FloatArray): FloatArray {
        // Components are not clamped to minValue..maxValue before the eotf here, unlike Compose's
        // Rgb, whose toXyz clamps each one first.
        for (i in 0..2) v[i] = eotf(v[i].toDouble()).toFloat()
        return ComposeHelpers.transformVector3(transform, v)
    }

    override fun fromXyz(v: FloatArray): FloatArray {
        ComposeHelpers.transformVector3(inverse, v)
        for (i in 0..2) v[i] = oetf(v[i].toDouble()).coerceIn(minValue.toDouble(), maxValue.toDouble()).toFloat()
        return v
    }
}

/** A chromatic adaptation by its column-major XYZ to cone-response (LMS) [matrix]. */
class Adaptation(val matrix: FloatArray)

object Adaptations {
    /** The Bradford cone-response matrix. */
    @JvmField
    val BRADFORD = Adaptation(floatArrayOf(0.8951f, -0.7502f, 0.0389f, 0.2664f, 1.7135f, -0.0685f, -0.1614f, 0.0367f, 1.0296f))
}

object PlatformValues {
    /** The profile connection space's white point, D50. */
    @JvmField
    val REFERENCE_WHITE = WhitePointRef(0.34567f, 0.35850f)
}

/** Whether two packed colour models are the same. */

/**
 * Converts colours from [source] to [destination] through XYZ, each RGB end adapted to the reference white;
 * [renderIntent] is kept as given.
 */
open class ColorConnector(val source: ColorSpaceRef, val destination: ColorSpaceRef, val renderIntent: Int) {
    /**
     * renderIntent never changes the result here, unlike Compose's Connector, where one intent
     * adds a white-point scaling step between the two ends.
     */
    private val from = ComposeHelpers.adaptColorSpace(source)
    private val to = ComposeHelpers.adaptColorSpace(destination)

    /** Converts [v] in place and returns it. */
    open fun transform(v: FloatArray): FloatArray = to.fromXyz(from.toXyz(v))
}

/** Connects a space to itself: colours pass unchanged. */
class IdentityConnector(source: ColorSpaceRef, destination: ColorSpaceRef, renderIntent: Int) :
    ColorConnector(source, destination, renderIntent) {
    override fun transform(v: FloatArray): FloatArray = v
}

/** Connects two RGB spaces. */
class RgbConnector(source: RgbSpace, destination: RgbSpace) : ColorConnector(source, destination, 0)
