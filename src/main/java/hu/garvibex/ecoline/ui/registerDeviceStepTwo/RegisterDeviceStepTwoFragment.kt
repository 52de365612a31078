/*
 * Second step of registering a device: the fragment loads a device by the "hwId" argument through
 * its view model, then lets the user rename it, pick or photograph an image, rotate that image in
 * 90-degree steps and remove it. The image path runs from the edit icon through the permission
 * checks to a chooser, and back through onActivityResult, which keeps the image as PNG bytes in
 * selectedImageByteArray. Save writes those bytes to the app's external Pictures folder under the
 * hardware id, passes the changed model to updateDevice, and navigates on with the id. Rotation
 * and name live on currentDevice until Save, but removing the image deletes the file at once.
 */
package hu.garvibex.ecoline.ui.registerDeviceStepTwo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.textfield.TextInputEditText

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.helpers.BitmapResizeHelper
import hu.garvibex.ecoline.helpers.KeyboardHelper
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.views.ImageRotation

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterDeviceStepTwoFragment : Fragment() {

    private var selectImageIV: ImageView? = null
    private var imageChooserIV: ImageView? = null
    private var deviceName: TextInputEditText? = null
    private var shouldDeleteWallpaper = false
    private var deleteImage:ImageView ?= null
    private var buttonSave: Button? = null
    private var rotateImage :ImageView?= null
    /**
     * PNG bytes of the latest picked or captured image. It is null until a pick and is reset by
     * removal. Save writes a file only when it is non-null.
     */
    private var selectedImageByteArray: ByteArray? = null
    /**
     * Set in onCreateView only when arguments exist. Save dereferences it with !!, so the fragment
     * has to be opened with an "hwId" that the view model resolves.
     */
    private var currentDevice: DeviceModel? = null
    /**
     * Running angle in degrees, kept at 0, 90, 180 or 270 by the click handler.
     */
    private var rotate : Int =0

    private lateinit var viewModel: RegisterDeviceStepTwoViewModel
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_register_device_step_two, container, false)
        // ViewModelProvider(this) scopes the view model to this fragment, not to the activity.
        viewModel = ViewModelProvider(this).get(RegisterDeviceStepTwoViewModel::class.java)
        this.initViews(root)
        activity?.let { KeyboardHelper.hideKeyboard(requireActivity(), root) }
        MainActivity.currentFragment(this)

        if (arguments != null) {
            // An arguments bundle without "hwId" throws here because of the !!.
            this.currentDevice = viewModel.getDeviceByHwId(arguments?.getString("hwId")!!)
            Log.e("hwid", arguments?.getString("hwId")?:"")
            Log.e("device", this.currentDevice.toString())
        }
        return root
    }

    private fun initViews(view: View) {
        imageChooserIV = view.findViewById(R.id.imageBig)
        selectImageIV = view.findViewById(R.id.imageSmallEdit);
        selectImageIV?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {

                getImageFRomGalleryOrCamera()
            }
        })
        buttonSave = view.findViewById(R.id.saveDeviceButton)
        deleteImage = view.findViewById(R.id.deleteDeviceImage)
        // Hidden even when the device already has a stored image. It becomes visible only after a
        // new pick in onActivityResult.
        deleteImage?.visibility = View.GONE
        deleteImage?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                deleteCurrentWallpaperToDefault()
            }
        })
        deviceName = view.findViewById(R.id.deviceName)
        deviceName?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
            // Runs on every change to the text, so both typed and pasted input are checked here.
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val stringToCheck = s?.toString()
                if(stringToCheck != null){
                    // Caps the name at 45 characters, whether a keystroke or a pasted text makes
                    // it longer. The setText call fires this listener again with 45 characters,
                    // which does not match, so it does not loop. 45 puts the cursor at the end of
                    // the shortened text.
                    if(stringToCheck.length > 45){
                        Toast.makeText(requireContext(), getString(R.string.input_too_long, 45), Toast.LENGTH_SHORT).show()
                        deviceName?.setText(
                            stringToCheck
                                .take(45)
                                .toString(),
                            TextView.BufferType.EDITABLE
                        )
                        deviceName?.setSelection(45)
                    }
                }

            }

        })

        rotateImage = view.findViewById(R.id.imageSmallRotate)
        // The counter starts at 0 each time the view is built, whatever angle the device already
        // has stored; removing the image starts it again.
        rotate = 0
        rotateImage?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Worked example: clicks give 90, 180, 270, then 360. The fourth click hands 360
                // to ImageRotation and then stores 0, so the model never holds 360.
                rotate += rotateValue()
             ImageRotation.rotateImage(imageChooserIV, rotate, 200)
                if(rotate == 360){
                    rotate = 0
                }
                // The angle is only set on the model here and reaches storage only when Save calls
                // updateDevice.
                currentDevice?.deviceImageRotationAngel = rotate
            }
        })
        buttonSave?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // A name made only of spaces is rejected. The stored name, read again below, is
                // the untrimmed text.
                val name :String = deviceName?.text.toString()
                if(name.trim().isNotEmpty()){
                    GlobalScope.launch {
                        // Everything in the block runs on Dispatchers.Main, in this order: file
                        // write, updateDevice, then navigate.
                        withContext(Dispatchers.Main){
                            currentDevice?.deviceName = deviceName?.text.toString()
                            if(selectedImageByteArray!=null){
                                 // The file is named after the hardware id, so it replaces an
                                 // earlier image. Without a new pick, any existing file is left as
                                 // it is.
                                 writeFile(currentDevice?.hardwareId!!, selectedImageByteArray!!)
                            }

                            viewModel.updateDevice(currentDevice!!)
                            val args = Bundle()
                            // The destination gets the device's hardware id under "latestAdded".
                            args.putString("latestAdded", currentDevice?.hardwareId)
                            findNavController().navigate(R.id.nav_device_container, args)
                        }
                    }


                }else{
                    Toast.makeText(context, getString(R.string.warning_empty_device_name), Toast.LENGTH_SHORT).show()
                }

            }

        })

    }

    /**
     * A fixed step: four clicks make a full turn.
     */
    private fun rotateValue():Int {
        return 90
    }
    /**
     * Does nothing when there is no device or its id is empty. Otherwise the file is removed from
     * disk at once, and the zero angle is saved only if Save is pressed later.
     */
    private fun deleteCurrentWallpaperToDefault() {
        val name = this.currentDevice?.hardwareId ?: ""
        if(name != ""){
            deleteBackgroundFile(name)
            setWallpaperToDefault()
            deleteImage?.visibility =View.GONE
            selectedImageByteArray = null
            rotate = 0
            this.currentDevice?.deviceImageRotationAngel = 0
        }

    }

    private fun setWallpaperToDefault() {
        // Shows the bundled def_image and animates the view back to 0 degrees.
        imageChooserIV?.setImageDrawable(context?.getDrawable(R.drawable.def_image))
        ImageRotation.rotateImage(imageChooserIV, 0, 200)
    }

    /**
     * Matches by substring: id "A1" deletes "A1.jpg" and also "A12.jpg", and every other file
     * whose name contains it.
     */
    private fun deleteBackgroundFile(name: String) {
        if (context == null) {
            return
        }
        val dir :File = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        dir.listFiles()?.forEach {
            if (it.name.contains(name)) {
                it.delete()
            }
        }
    }

    /**
     * Offers the gallery pick and, through EXTRA_INITIAL_INTENTS, the camera in one chooser. Both
     * results come back under REQUEST_SELECT_IMAGE_IN_ALBUM. If no app handles ACTION_PICK for
     * images, nothing opens.
     */
    private fun selectImageInAlbum() {
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            val chooserIntent = Intent.createChooser(intent, getString(R.string.selecet_image_title))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePhoto()))
            startActivityForResult(chooserIntent, REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    private fun checkPermissionForImage() {
        if (Build.VERSION.SDK_INT >= 23) {

            // The picker opens unless both read and write are denied.
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_DENIED
            ) {
                // Read and write are asked for in two separate requests (123 and 124). Each result
                // comes back on its own to onRequestPermissionsResult.
                val permission = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                val permissionWrite = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                requestPermissions(permission, PERMISSION_CODE_READ)
                requestPermissions(permissionWrite, PERMISSION_CODE_WRITE)
            } else {
                selectImageInAlbum()
            }
        }
    }

    private fun takePhoto(): Intent {
        // Without EXTRA_OUTPUT, the camera returns only a small Bitmap in the "data" extra, which
        // is what onActivityResult reads.
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Requires non-null data. The camera result carries a Bitmap under "data", and a gallery
        // pick carries a content URI in data.data.
        if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM && data != null) {
            Log.e("data:", data?.extras?.get("data").toString())
            // A picked image can be removed again.
            deleteImage?.visibility = View.VISIBLE
            // Three cases: extras holding "data" use the bitmap directly, while extras without it
            // or no extras at all decode data.data. Either way the result is stored as PNG bytes.
            selectedImageByteArray = if (data.extras != null) {
                if (data.extras?.containsKey("data") == true) {
                        val image: Bitmap  = data.extras?.get("data") as Bitmap
                    imageChooserIV?.setImageBitmap(image)
                    getByteArrayFromBitmap(image)
                }else{
                    val imageUri: Uri? = data.data
                    val image: Bitmap? = BitmapResizeHelper.uriToBitmap(requireContext(), imageUri!!)
                    Log.e("image size->", image?.allocationByteCount.toString())
                    // Threshold in allocated bytes. For example, an 8000x6000 ARGB_8888 bitmap
                    // needs 192,000,000 bytes, so it goes to resize with 4. Smaller images are
                    // decoded from the URI a second time, not reused.
                    val resized: Bitmap? = if(image != null && image.allocationByteCount >100000000){
                        BitmapResizeHelper.resize(image,4)
                    }else{
                        BitmapResizeHelper.uriToBitmap(requireContext(), imageUri)
                    }
                    imageChooserIV?.setImageBitmap(resized)
                    // A URI that fails to decode gives null here and throws on the !!.
                    getByteArrayFromBitmap(resized!!)
                }
            } else {
                val imageUri: Uri? = data.data
                val image: Bitmap? = BitmapResizeHelper.uriToBitmap(requireContext(), imageUri!!)
                Log.e("image size->", image?.allocationByteCount.toString())
                val resized: Bitmap? = if(image != null && image.allocationByteCount >100000000){
                    BitmapResizeHelper.resize(image,4)
                }else{
                    BitmapResizeHelper.uriToBitmap(requireContext(), imageUri)
                }
                imageChooserIV?.setImageBitmap(resized)
                getByteArrayFromBitmap(resized!!)
            }
        }

    }
    private fun rotateImage(angle: Float, view: ImageView) {
        val m = Matrix()
        view.scaleType = ImageView.ScaleType.MATRIX
        // Pivots on the drawable's centre. For a 200x100 drawable and 90 degrees, the rotation
        // turns about (100, 50).
        m.postRotate(
            angle,
            view.drawable.bounds.width() / 2f,
            view.drawable.bounds.height() / 2f
        )
        view.imageMatrix = m
        view.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    private fun getImageFRomGalleryOrCamera() {
        // With all three permissions granted, the picker opens at once. Otherwise the call goes
        // through requestCameraPermission.
        if (!hasPermissions(requireContext(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestCameraPermission()
        } else {
            selectImageInAlbum()
        }
    }
    /**
     * Uses all, so it is true only when every listed permission is granted. With an empty list it
     * is true. The context must be non-null.
     */
    private fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        return permissions.all {
            ActivityCompat.checkSelfPermission(context!!, it) == PackageManager.PERMISSION_GRANTED
        }
    }
    private fun requestCameraPermission() {
        if (!hasPermissions(requireContext(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Both branches send the same request with code 1. No rationale is shown to the user.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.CAMERA)) {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    1
                )
            } else {
                // Denied once before: asked again, so the button keeps working.
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    1
                )
            }
        } else {
            selectImageInAlbum()
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // Only the first result, CAMERA, is checked. On a grant the storage check runs
                // next and may raise requests 123 and 124.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    checkPermissionForImage()
                } else {
                    Toast.makeText(context, "disable button", Toast.LENGTH_SHORT).show()
                }
                return
            }
            // Results for PERMISSION_CODE_READ and PERMISSION_CODE_WRITE: a grant runs the storage
            // check again, which then opens the picker.
            PERMISSION_CODE_READ, PERMISSION_CODE_WRITE -> {
                // Only the first result is checked, and a denial does nothing further.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionForImage()
                }
                return
            }
            else -> {
                return
            }
        }
    }

    @Throws(IOException::class)
    private fun getByteArrayFromUri(data: Uri): ByteArray {
        val inputStream = requireContext().contentResolver.openInputStream(data)
        return getBytes(inputStream!!)
    }
    /**
     * Encodes as lossless PNG. Android ignores the quality argument of 100 for this format.
     */
    private fun getByteArrayFromBitmap(data: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        data.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }
    @Throws(IOException::class)
    private fun getBytes(inputStream: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = 0
        while (inputStream.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }

    /**
     * Writes to <Pictures dir>/<name>.jpg. createNewFile does nothing if the file exists,
     * FileOutputStream truncates it, and use closes the stream even when write throws.
     */
    fun writeFile(name: String, data: ByteArray){
        if (context == null) {
            return
        }
        val dir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File("${dir?.path}${File.separator}${name}.jpg")
        file.createNewFile()
        FileOutputStream(file).use {
            it.write(data)
        }
    }
    /**
     * Returns the first file whose name contains the given text, in listFiles order. Returns null
     * when nothing matches or the fragment has no context.
     */
    fun getBackground(name:String):File?{
        if (context == null) {
            return null
        }
        val dir : File = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        dir.listFiles()?.forEach {
            if (it.name.contains(name)) {
                return it
            }
        }
        return null
    }

    companion object {
        private const val PERMISSION_CODE_READ = 123
        private const val PERMISSION_CODE_WRITE = 124
        /**
         * Request code 1 is used both for the image result here and for the permission request.
         * The two codes arrive through separate callbacks.
         */
        private const val REQUEST_TAKE_PHOTO = 0
        private const val REQUEST_SELECT_IMAGE_IN_ALBUM = 1
    }
}
