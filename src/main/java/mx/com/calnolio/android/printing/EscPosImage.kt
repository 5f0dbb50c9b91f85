/*
 * Turns base64-encoded images into ESC/POS raster print data. Each build call decodes the text to
 * a Bitmap, draws it on a white strip as wide as the paper in dots, and passes that strip to
 * rasterImage, which packs it into one GS v 0 command. Plain images are only scaled down to a
 * width cap. QR images are cropped to their dark content, given a white margin and scaled to a
 * fixed square. Any failure makes a build call return null instead of throwing.
 */
package mx.com.calnolio.android.printing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object EscPosImage {
    /**
     * Returns null if the text is not valid base64, is not a decodable image, or any later step
     * throws. A maxWidth of zero or less keeps the original width.
     */
    fun buildImageFromBase64(
        base64Input: String,
        maxWidth: Int,
        paperWidthDots: Int,
        center: Boolean
    ): ByteArray? {
        return try {
            val imageBytes = extractBase64Bytes(base64Input)
            val original = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
            val prepared = prepareBitmap(original, maxWidth, paperWidthDots, center)
            val raster = rasterImage(prepared)
            original.recycle()
            prepared.recycle()
            raster
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Same pipeline, but the image is squared to targetSize dots, so a QR code prints at a set
     * size whatever its source resolution.
     */
    fun buildQrImageFromBase64(
        base64Input: String,
        targetSize: Int,
        paperWidthDots: Int,
        center: Boolean
    ): ByteArray? {
        return try {
            val imageBytes = extractBase64Bytes(base64Input)
            val original = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
            val prepared = prepareQrBitmapFixedSize(original, targetSize, paperWidthDots, center)
            val raster = rasterImage(prepared)
            original.recycle()
            prepared.recycle()
            raster
        } catch (_: Exception) {
            null
        }
    }

    fun getPaperWidthDots(paperSize: Int): Int {
        // Paper size 58 gives 384 dots per line, and any other value gives 576.
        return if (paperSize == 58) 384 else 576
    }

    fun getDefaultLogoMaxWidth(paperSize: Int): Int {
        return if (paperSize == 58) 256 else 384
    }

    private fun extractBase64Bytes(input: String): ByteArray {
        var clean = input.trim()
        // Strips a data URI header such as data:image/png;base64, by dropping everything up to the
        // first comma. Text without the data: prefix is decoded as is.
        val commaIndex = clean.indexOf(",")
        if (clean.startsWith("data:", ignoreCase = true) && commaIndex >= 0) {
            clean = clean.substring(commaIndex + 1)
        }
        return Base64.decode(clean, Base64.DEFAULT)
    }

    private fun prepareBitmap(
        original: Bitmap,
        maxWidth: Int,
        paperWidthDots: Int,
        center: Boolean
    ): Bitmap {
        // A 600x300 image with maxWidth 384 gives a ratio of 0.64 and is scaled to 384x192. An
        // image already narrower than maxWidth keeps its size.
        var targetWidth = original.width
        var targetHeight = original.height

        if (maxWidth > 0 && targetWidth > maxWidth) {
            val ratio = maxWidth.toDouble() / targetWidth.toDouble()
            targetWidth = maxWidth
            targetHeight = (original.height * ratio).roundToInt().coerceAtLeast(1)
        }

        val resized = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true)
        val canvasBitmap = Bitmap.createBitmap(paperWidthDots, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)

        // The fill is needed because rasterImage ignores alpha, so a transparent pixel could
        // otherwise be read as black.
        canvas.drawColor(Color.WHITE)

        val x = if (center) {
            (paperWidthDots - targetWidth) / 2f
        } else {
            0f
        }

        canvas.drawBitmap(resized, x, 0f, null)

        // createScaledBitmap can return the source itself when no resize is needed, and the
        // original is left for the caller to recycle.
        if (resized != original) {
            resized.recycle()
        }

        return canvasBitmap
    }

    private fun prepareQrBitmapFixedSize(
        original: Bitmap,
        targetSize: Int,
        paperWidthDots: Int,
        center: Boolean
    ): Bitmap {
        // Sizes under 64 fall back to 220, and the square is capped at the paper width.
        var safeTargetSize = targetSize
        if (safeTargetSize < 64) {
            safeTargetSize = 220
        }
        if (safeTargetSize > paperWidthDots) {
            safeTargetSize = paperWidthDots
        }

        // The crop drops any white border in the source, so the quiet zone added below is the only
        // margin.
        val contentBounds = getDarkContentBounds(original)
        val cropped = Bitmap.createBitmap(
            original,
            contentBounds.left,
            contentBounds.top,
            contentBounds.width(),
            contentBounds.height()
        )

        // The quiet zone is 5% of the square, but at least 8 dots: a 300 dot square gets 15 dots
        // per side and 270 dots of code.
        var quietZone = maxOf(8, (safeTargetSize * 0.05).roundToInt())
        var innerSize = safeTargetSize - quietZone * 2

        // Too small for a quiet zone: use the whole square for the code
        if (innerSize < 32) {
            quietZone = 0
            innerSize = safeTargetSize
        }

        // Filtering is off, so the modules keep hard edges instead of blurring to gray.
        val resizedContent = Bitmap.createScaledBitmap(cropped, innerSize, innerSize, false)
        val qrSquare = Bitmap.createBitmap(safeTargetSize, safeTargetSize, Bitmap.Config.ARGB_8888)
        val qrCanvas = Canvas(qrSquare)

        qrCanvas.drawColor(Color.WHITE)
        qrCanvas.drawBitmap(
            resizedContent,
            quietZone.toFloat(),
            quietZone.toFloat(),
            null
        )

        val canvasBitmap = Bitmap.createBitmap(paperWidthDots, safeTargetSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        canvas.drawColor(Color.WHITE)

        val x = if (center) {
            (paperWidthDots - safeTargetSize) / 2f
        } else {
            0f
        }

        canvas.drawBitmap(qrSquare, x, 0f, null)

        if (resizedContent != cropped) {
            resizedContent.recycle()
        }

        cropped.recycle()
        qrSquare.recycle()

        return canvasBitmap
    }

    private fun getDarkContentBounds(bitmap: Bitmap): Rect {
        var minX = bitmap.width
        var minY = bitmap.height
        var maxX = -1
        var maxY = -1

        // Tracks the extremes of the dark pixels. Adding one to them makes right and bottom
        // exclusive.
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(x, y)

                if (isDarkPixel(pixel)) {
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }

        // If no dark pixel was found, max stays below min, and the whole bitmap is used.
        if (maxX < minX || maxY < minY) {
            return Rect(0, 0, bitmap.width, bitmap.height)
        }

        return Rect(minX, minY, maxX + 1, maxY + 1)
    }

    private fun isDarkPixel(pixel: Int): Boolean {
        val alpha = Color.alpha(pixel)

        if (alpha < 10) return false

        val red = Color.red(pixel)
        val green = Color.green(pixel)
        val blue = Color.blue(pixel)

        // The plain RGB average must fall below 245, so near-white pixels do not widen the crop.
        val gray = (red + green + blue) / 3

        return gray < 245
    }

    private fun rasterImage(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        val width = bitmap.width
        val height = bitmap.height
        // Rows are padded to whole bytes: a 100 dot width needs 13 bytes, and the last 4 bits stay
        // white.
        val bytesPerRow = (width + 7) / 8

        // GS v 0: print raster bit image
        output.write(0x1D)
        output.write(0x76)
        output.write(0x30)
        output.write(0x00)
        output.write(bytesPerRow and 0xFF)
        output.write((bytesPerRow shr 8) and 0xFF)
        output.write(height and 0xFF)
        output.write((height shr 8) and 0xFF)

        for (y in 0 until height) {
            for (xByte in 0 until bytesPerRow) {
                var slice = 0

                // Bits are packed most significant first, so the leftmost dot sets 0x80. The
                // cutoff of 180 is stricter than the 245 used for cropping.
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit

                    if (x < width) {
                        val pixel = bitmap.getPixel(x, y)
                        val red = Color.red(pixel)
                        val green = Color.green(pixel)
                        val blue = Color.blue(pixel)
                        val gray = (red + green + blue) / 3
                        val isBlack = gray < 180

                        if (isBlack) {
                            slice = slice or (0x80 shr bit)
                        }
                    }
                }

                output.write(slice)
            }
        }

        output.write(EscPosCommands.lf(1))

        return output.toByteArray()
    }
}
