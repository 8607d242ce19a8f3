// Stand-in names ActionContinuation uses for pngj's reader, writer and image info, handed on to ar.com.hjg.pngj.
package unnamed

import ar.com.hjg.pngj.IImageLine
import ar.com.hjg.pngj.ImageInfo
import java.io.File
import java.io.OutputStream
import ar.com.hjg.pngj.PngReader as PngjReader
import ar.com.hjg.pngj.PngWriter as PngjWriter

/** pngj's ImageInfo with the field names the file reads. */
class PngInfo(width: Int, height: Int, bitDepth: Int, hasAlpha: Boolean, isGray: Boolean, isIndexed: Boolean) :
    ImageInfo(width, height, bitDepth, hasAlpha, isGray, isIndexed) {
    @JvmField val width = cols
    @JvmField val height = rows
    @JvmField val hasAlpha = alpha
    @JvmField val isGray = greyscale
    @JvmField val isIndexed = indexed
}

open class PngReader(file: File) : PngjReader(file) {
    @JvmField val info = PngInfo(imgInfo.cols, imgInfo.rows, imgInfo.bitDepth, imgInfo.alpha, imgInfo.greyscale, imgInfo.indexed)
}

class PngFileReader(file: File) : PngReader(file)

/** The deflate level a writer uses (pngj's default is 6). */
class CompressionSettings {
    @JvmField var level = 6
}

/** pngj's writer: [settings] apply when the first row is written; [finish] ends the file and closes the stream. */
class PngWriter(stream: OutputStream, info: ImageInfo) : PngjWriter(stream, info) {
    @JvmField val settings = CompressionSettings()

    override fun writeRow(imgline: IImageLine, rownumber: Int) {
        if (rowNum < 0) setCompLevel(settings.level)
        super.writeRow(imgline, rownumber)
    }

    fun finish() = end()
}
