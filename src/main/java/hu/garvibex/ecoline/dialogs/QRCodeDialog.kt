/*
 * Builds a cancelable dialog that shows a QR bitmap with a caption and a share button. Sharing
 * compresses the bitmap to JPEG and writes it as one temporary file in the app's external pictures
 * directory. It then sends the file through a FileProvider content URI in a system chooser.
 * Dismissing the dialog deletes that file, so it exists only between a share and the dismissal;
 * getTmpFile is the lookup both paths use.
 */
package hu.garvibex.ecoline.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import hu.garvibex.ecoline.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class QRCodeDialog {

    companion object {

        val root: String = Environment.getExternalStorageDirectory().absolutePath

        /**
         * The caller must show the returned dialog. Views are looked up as nullable, so a layout
         * missing one of them just skips that part.
         */
        fun showQRCodeDialog(context: Context, text: String, image: Bitmap): Dialog {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.qrcode_dialog)

            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)

            dialog.findViewById<ImageView?>(R.id.qrCodeDialogImage)
                    ?.setImageBitmap(image)

            val shareButton = dialog.findViewById<FloatingActionButton?>(R.id.fabqrCodeDialogShareButton)
            shareButton?.setOnClickListener { shareImage(context, image) }

            dialog.findViewById<TextView?>(R.id.qrCodeDialogTitle)?.text = text

            // Runs on every dismissal, whether or not anything was shared; when no temporary file
            // is present, getTmpFile returns null and nothing is deleted.
            dialog.setOnDismissListener {
                val file = getTmpFile(context)
                if (file != null && file.exists()) {
                    file.delete()
                }
            }

            return dialog
        }


        // Writes the image to the temporary file and shares it.
        private fun shareImage(context: Context, image: Bitmap) {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "image/jpeg"

            val bytes = ByteArrayOutputStream()
            // Quality 100 is the highest JPEG setting, and the whole encoded image is held in
            // memory before it is written.
            image.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

            // Must run before getTmpFile, which finds the file only once it exists on disk.
            writeFile(context, bytes.toByteArray())
            val file = getTmpFile(context)
            if ( file != null) {
                send(context, file)
            }
        }

        // Gets the temporary file, inside the image directory.
        internal fun getTmpFile(context: Context): File? {
            val directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // The !! throws if the directory is null, for example when external storage is
            // unavailable. Matching is by substring, so the first listed file whose name contains
            // the marker is returned.
            directory!!.listFiles()?.forEach {
                if (it.name.contains("temporary_file")) {
                    return it
                }
            }

            return null
        }

        // Writing the data as the temporary file in the pictures directory.
        private fun writeFile(context: Context?, data: ByteArray) {
            if (context == null) {
                return
            }

            val directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

            val file = File(directory?.path + File.separator + "temporary_file.jpg")

            // Any earlier image is removed, so only one temporary file remains.
            if (file.exists()) {
                file.delete()
            }

            file.createNewFile()
            val fout = FileOutputStream(file)
            fout.write(data)
            fout.close()
        }

        // Converting the bitmap to byte array.
        private fun getByteArrayFromBitmap(bitmap: Bitmap): ByteArray {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            return stream.toByteArray()
        }

        // Share the file via the system chooser.
        private fun send(context: Context, file: File) {
            try {
                // The text after the last dot picks the type: for temporary_file.jpg it is jpg,
                // which maps to image/jpeg.
                val mimeType = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(file.name.substring(file.name.lastIndexOf(".") + 1))
                val share = Intent(Intent.ACTION_SEND)
                share.type = mimeType
                // Other apps get a content URI with a read grant, not the file's path.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file))
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(share, "Share using"))
            } catch (ex: Exception) {
                Toast
                        .makeText(context, ex.message, Toast.LENGTH_SHORT)
                        .show()
            }
        }

    }

}
