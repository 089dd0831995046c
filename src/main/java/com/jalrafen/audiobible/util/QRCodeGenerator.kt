package com.jalrafen.audiobible.util

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.createBitmap
import androidx.core.graphics.set
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

class QRCodeGenerator {
    companion object {
        /**
         * Generate a QR code bitmap using ZXing library.
         *
         * @param url Content to encode
         * @param size Size of the bitmap (square)
         * @return Bitmap containing the QR code
         */
        fun generate(url: String, size: Int): Bitmap {
            return generate(url, size, true)
        }


        fun generate(url: String, size: Int, transparentBackground: Boolean): Bitmap {
            val hints: MutableMap<EncodeHintType, Any> = HashMap()
            hints[EncodeHintType.MARGIN] = 1 // Minimal margin for good scan ability
            val writer = QRCodeWriter()
            val bitMatrix: BitMatrix = writer.encode(
                url, BarcodeFormat.QR_CODE, size, size, hints
            )
            val bitmap = createBitmap(size, size, Bitmap.Config.ARGB_8888)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bitmap[x, y] = if (bitMatrix[x, y]) Color.BLACK else if (transparentBackground) Color.TRANSPARENT else Color.WHITE
                }
            }

            return bitmap
        }
    }

}
