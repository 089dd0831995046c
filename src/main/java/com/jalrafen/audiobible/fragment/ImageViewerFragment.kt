/*
 * Shows one image file in a zoomable view with a caption, both read from the fragment's arguments
 * under IMAGE_FILE and IMAGE_DESCRIPTION. The layout is inflated in onCreateView and filled in
 * onViewCreated. When no path is given or the file doesn't exist, neither the image nor the
 * caption is set.
 */
package com.jalrafen.audiobible.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.widget.ZoomableImageView

class ImageViewerFragment : Fragment() {
    companion object {
        /**
         * Argument keys: IMAGE_FILE holds a file path and IMAGE_DESCRIPTION the caption text.
         */
        const val IMAGE_FILE = "imageFile"
        const val IMAGE_DESCRIPTION = "imageDescription"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val f = arguments?.getString(IMAGE_FILE)
        val d = arguments?.getString(IMAGE_DESCRIPTION)
        if (f != null && FileUtils.exists(f)) {
            val iv = view.findViewById<ZoomableImageView>(R.id.image_viewer_image_view)
            // BitmapFactory.decodeFile returns null when the file can't be decoded.
            val image = BitmapFactory.decodeFile(f)
            iv.setImageBitmap(image)
            val tv = view.findViewById<TextView>(R.id.image_viewer_description_text_view)
            tv.text = d
        }
    }
}
