// SKELETON
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

interface BarcodeScanner : AutoCloseable {
    fun process(image: InputImage): Task<List<Barcode>>
    override fun close()
}

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0
        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = more.fold(format) { a, b -> a or b } }
        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        override fun process(image: InputImage): Task<List<Barcode>> = error("skeleton")
        override fun close() {}
    }
}
