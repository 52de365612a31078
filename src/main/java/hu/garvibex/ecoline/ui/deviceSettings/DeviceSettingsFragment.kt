/*
 * Lets the user edit one stored device: its name, a wallpaper image with a rotation angle, or the
 * device's removal, and links to its password and push settings screens. The device is looked up
 * from the "hwId" argument when the view is created, and every click handler then edits that one
 * shared DeviceModel and the fragment's pending-image fields. A new image comes from a chooser
 * offering gallery or camera, is turned into JPEG bytes in onActivityResult, and reaches the app's
 * external Pictures folder only when Save is pressed. Save either deletes the device when the
 * checkbox is ticked or stores the edits through the view model. Either way it hands a result
 * intent to DeviceSettingsActivity and finishes it.
 */
package hu.garvibex.ecoline.ui.deviceSettings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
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
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.textfield.TextInputEditText
import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.services.ELApiService

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.dialogs.QRCodeDialog
import hu.garvibex.ecoline.enums.AppInfoParams
import hu.garvibex.ecoline.helpers.BitmapResizeHelper
import hu.garvibex.ecoline.helpers.CreateQRCodeHelper
import hu.garvibex.ecoline.helpers.KeyboardHelper
import hu.garvibex.ecoline.helpers.PhoneInfo
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.ui.deviceContainer.DeviceContainer
import hu.garvibex.ecoline.ui.deviceSettingsActivity.DeviceSettingsActivity
import hu.garvibex.ecoline.views.ImageRotation

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceSettingsFragment : Fragment() {
    /**
     * Scoped to this fragment; it supplies the device lookup, saving, deleting and the
     * notification list used below.
     */
    private lateinit var viewModel:DeviceSettingsViewModel

    /**
     * The device being edited, filled from the "hwId" argument; the save, delete and QR paths
     * dereference it with !!, so they require it to be loaded.
     */
    private var currentDevice: DeviceModel? = null
    private var selectedImage: ImageView? = null
    private var editImage: ImageView? = null
    /**
     * Set when a picked image arrives and cleared by the delete-image icon; the caller receives it
     * as the "hasNewImage" extra on save.
     */
    private var hasNewImage = false
    /**
     * JPEG bytes of the newly picked image, held in memory until Save writes them; null means the
     * wallpaper file on disk is not rewritten.
     */
    private var selectedImageByteArray: ByteArray? = null


    private var pushSettingsText: TextView? = null
    private var pushSettingsArrow: ImageView? = null


    private var changePasswordDeviceText: TextView? = null
    private var changePasswordDeviceArrow: ImageView? = null

    private  var deviceName: TextInputEditText? = null

    private var deleteDeviceImage: ImageView? = null
    private var saveButton: Button? = null

    private var deleteCheckBox: AppCompatCheckBox? = null


    private var rotateImage:ImageView? = null



    private var devicePositionInAdapter = 0
    /**
     * Deferred deletion: the delete icon only resets the preview, and the files are removed when
     * Save is pressed, so leaving without saving keeps the old wallpaper.
     */
    private var shouldDeleteWallpaper = false
    /**
     * Rotation counter in degrees; each click adds 90 and 360 wraps back to 0, so between clicks
     * it holds 0, 90, 180 or 270.
     */
    private var rotate = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root =  inflater.inflate(R.layout.fragment_device_settings, container, false)

        viewModel = ViewModelProvider(this).get(DeviceSettingsViewModel::class.java)


        this.activity?.let { KeyboardHelper.hideKeyboard(it, root) }
        DeviceSettingsActivity.currentFragment(this)

        selectedImage = root.findViewById(R.id.imageBG)
        editImage = root.findViewById(R.id.imageEdit)

        //push settings
        pushSettingsText = root.findViewById(R.id.settingsNotificationTV)
        pushSettingsArrow = root.findViewById(R.id.settingsNotificationArrow)

        //change password area
        changePasswordDeviceText = root.findViewById(R.id.settingsChangePasswordTV)
        changePasswordDeviceArrow = root.findViewById(R.id.settingsChangePasswordArrow)


        deviceName = root.findViewById(R.id.deviceName)
        deviceName?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            // Replacing the text with its first 45 characters calls this listener again, but at
            // length 45 the check fails, so it stops there. Example: pasting 50 characters keeps
            // the first 45 and shows the toast once.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //MAX 45 CHAR!
                if(s != null && s.length > 45){
                    Toast.makeText(requireContext(),getString(R.string.input_too_long,45),Toast.LENGTH_SHORT).show()
                    this@DeviceSettingsFragment.deviceName?.setText(s.take(45).toString(),TextView.BufferType.EDITABLE)
                    // 45 is the length of the new text. This puts the cursor at the end.
                    this@DeviceSettingsFragment.deviceName?.setSelection(45) // keep the cursor at the end, so the user won't need to type again from the start
                }

            }

            override fun afterTextChanged(editable: Editable?) {



            }
        })
        deleteDeviceImage = root.findViewById(R.id.deleteDeviceImage)
        saveButton = root.findViewById(R.id.settingsSaveButton)
        deleteCheckBox = root.findViewById(R.id.deleteDeviceCB)
        rotateImage = root.findViewById(R.id.imageSmallRotate)
        // Without a "hwId" argument currentDevice stays null, and setUpView then fills the form
        // with defaults.
        arguments?.let { bundle ->
            bundle.getString("hwId")?.let {
                currentDevice = viewModel.getDeviceById(it)
            }
        }
        // The counter starts from the stored angle of the device; removing the image starts it at 0.
        rotate = currentDevice?.deviceImageRotationAngel ?: 0
        // Example: stored angle 270, one click makes rotate 360 and the image turns to 360, then
        // the counter and the model's angle both become 0, so the next click gives 90. The angle
        // lives only in the model until Save calls saveSettingsForDevice.
        rotateImage?.setOnClickListener {
            rotate += 90
            ImageRotation.rotateImage(selectedImage, rotate, 200)
            if(rotate == 360){
                rotate = 0
            }
            currentDevice?.deviceImageRotationAngel = rotate
        }
        //called for selecting image from camera or gallery
        editImage?.setOnClickListener {
            getImageFromGalleryOrCamera()
        }


        // Resets preview, pending bytes and angle at once but leaves files on disk for Save to
        // remove. Picking a new image afterwards sets the bytes again while the flag stays set;
        // Save deletes before writing, so the new image survives.
        deleteDeviceImage?.setOnClickListener {
            shouldDeleteWallpaper = true
            hasNewImage = false
            selectedImageByteArray = null
            rotate = 0
            currentDevice?.deviceImageRotationAngel = 0
            setWallpaperToDefault()
        }

        // Applies the stored angle to the first preview, passing the same 200 argument the rotate
        // handler uses.
        ImageRotation.rotateImage(selectedImage, currentDevice?.deviceImageRotationAngel ?: 0,200)

        // The Save button doubles as the delete button: ticking relabels it and tints it red,
        // unticking restores the save label and green, and the save click reads isChecked to
        // choose the path.
        deleteCheckBox?.setOnCheckedChangeListener{ button: CompoundButton?, isChecked: Boolean ->
            if(isChecked){
                saveButton?.setText(getString(R.string.delete))
                saveButton?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),R.color.onlyRed))
                button?.buttonTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),R.color.onlyRed))
            }else{
                saveButton?.setText(getString(R.string.save))
                saveButton?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),R.color.lightGreen))
                button?.buttonTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),R.color.lightGreen))

            }
        }

        // Both the text and its arrow open the change-password screen, passing the hardware id
        // under the same "hwId" key this fragment reads.
        for( view in arrayOf(changePasswordDeviceArrow, changePasswordDeviceText)){
            view?.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("hwId", currentDevice?.hardwareId)
                findNavController().navigate(R.id.nav_change_password, bundle)
            }
        }

        // Same pattern for push settings: either view navigates with the device's hardware id.
        for( view in arrayOf(pushSettingsArrow, pushSettingsText)){
            view?.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("hwId", currentDevice?.hardwareId)
                findNavController().navigate(R.id.nav_push_settings,bundle)
            }
        }



        // Order matters: the empty-name check runs before any file is touched, so a rejected save
        // deletes nothing; wallpaper deletion then runs before writeFile, so a freshly chosen
        // image is kept.
        saveButton?.setOnClickListener {
            if(deleteCheckBox!!.isChecked){
                deleteDevice()

            }else {

                val name = deviceName?.text.toString()


                // A name of only spaces counts as empty; an accepted name is stored untrimmed.
                if (name.trim().isEmpty()) {
                    Toast.makeText(context, getString(R.string.warning_empty_device_name), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                //user chose to delete the wallpaper
                if (shouldDeleteWallpaper) {

                    deleteCurrentWallpaperToDefault()


                }

                // Everything inside runs on the main dispatcher, so the view model save, the
                // database read and finishing the activity happen on the UI thread; requireContext
                // and the activity cast need the fragment still attached.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {


                        currentDevice?.deviceName = deviceName?.text.toString()


                        /**
                         * If user has not selected new image, then we dont have to save it
                         */
                        if (selectedImageByteArray != null) {

                            // The file is named "<hardwareId>.jpg", as step two names it, and
                            // replaces the device's older wallpaper files.
                            writeFile(currentDevice?.hardwareId!!, selectedImageByteArray!!)
                        }

                        Log.e("saved dev->", currentDevice.toString())
                        // The new name and any rotation angle set earlier on currentDevice are
                        // saved together in this one call.
                        viewModel.saveSettingsForDevice(currentDevice!!)


                        val result =
                            ELRoomDatabase.getDatabase(requireContext()).deviceDAO()!!.getAllDeviceSimple()

                        for (i in result) {
                            if(i.id == currentDevice!!.id ){

                                break
                            }
                        }


                        // The caller learns through "hasNewImage" whether a new wallpaper was
                        // picked; after the delete icon it stays false unless another image was
                        // chosen.
                        val data = Intent()
                        data.putExtra("hasNewImage", hasNewImage)

                        val activity = activity as DeviceSettingsActivity
                        activity.setResult(Activity.RESULT_OK, data)
                        activity.finish()
                    }
                }

            }
        }




        setActionBar()

        setUpView( currentDevice)
        return root

    }

    /**
     * Removes every wallpaper file matching the device's hardware id and resets the preview;
     * nothing happens when the id is null or empty.
     */
    fun deleteCurrentWallpaperToDefault(){
        val name = currentDevice?.hardwareId ?: ""
        if (name != "") {
            deleteBackgroundFile(name)

            setWallpaperToDefault()

        }
    }

    /**
     * Changes only the preview, showing the bundled default drawable turned back to 0 degrees;
     * files and the model are untouched.
     */
    private fun setWallpaperToDefault(){


        selectedImage?.setImageDrawable(context?.getDrawable(R.drawable.def_image))
        ImageRotation.rotateImage(selectedImage, 0,200)

    }



    /**
     * Sends the delete request to the server with a callback that only logs, and the following
     * lines do not read its outcome. Then the local row, its wallpaper files and its notifications
     * are removed, the pager item is dropped and the activity finishes with "hasDeleted".
     */
    fun deleteDevice(){

        val device =  ELAuthenticationCredentials()
        device.hardwareId = currentDevice?.hardwareId!!
        device.appId = AndroidAppIDManager.getAppID(requireContext())
        device.phoneModelName = PhoneInfo.getDeviceInfo(AppInfoParams.MODEL)

        ELApiService.deleteDevice(device){
            //handle failed response
            Log.e("error",it.toString())

        }

        viewModel.deleteDevice(currentDevice!!)
        Log.e("delete device",currentDevice.toString())

        deleteBackgroundFile(currentDevice?.hardwareId!!)
        // Notifications are deleted one by one inside the observer, each time the list is
        // delivered while viewLifecycleOwner is active.
        val data = viewModel.notificationList(currentDevice?.hardwareId!!)
        data?.observe(viewLifecycleOwner, Observer {
            for( i in it){
                viewModel.deleteNotification(i)
            }
        })



        val intent = Intent()
        intent.putExtra("hasDeleted", "deleted")
        // The pager position is found by matching hardware id in viewModel.allDevice; when
        // allDevice is null the index falls back to 0.
        var index = viewModel.allDevice?.indexOfFirst { it.hardwareId == currentDevice?.hardwareId }

        index = index ?: 0
        DeviceContainer.viewPagerAdapter.removeItem(index)
        val activity = activity as DeviceSettingsActivity
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()

    }


    /**
     * Requires the host to be a DeviceSettingsActivity with a custom toolbar view; hides the home
     * button, sets the title and turns the settings icon into a QR button.
     */
    private fun setActionBar(){
        val activity = activity as DeviceSettingsActivity
        val toolbar = activity.supportActionBar
        val customView: View? = toolbar?.customView
        toolbar?.setHomeButtonEnabled(false)
        toolbar?.setDisplayShowHomeEnabled(false)
        var textView: TextView? = customView?.findViewById(R.id.myCustomToolbarText)
        textView?.setText((this.getText(R.string.device_settings_title)))


        val qrCodeGenView: ImageView? = customView?.findViewById(R.id.settingsIcon)
        qrCodeGenView?.setImageResource(R.drawable.settings_qr_code_gen_ic)
        qrCodeGenView?.visibility = View.VISIBLE
        // The QR code encodes the device's hardware id; the helper must return a non-null code for
        // the dialog.
        qrCodeGenView?.setOnClickListener {
            val qrCode = CreateQRCodeHelper.createQRCode(currentDevice?.hardwareId!!)
            val dialog = QRCodeDialog.showQRCodeDialog(requireContext(),"" , qrCode!!)
            dialog.show()

        }
    }

    /**
     * The name field gets the literal "null" when no device is loaded. The delete icon is shown
     * only when a wallpaper file matching the hardware id exists, so it stays hidden when there is
     * nothing to remove.
     */
    private fun setUpView( device: DeviceModel?) {
        deviceName?.setText(device?.deviceName ?: "null", TextView.BufferType.EDITABLE)

        if (device != null) {
            val name = device.hardwareId
            if(name != "") {
                val wallpaper = getBackground(name!!)
                if (wallpaper != null) {
                    if (wallpaper.exists()) {
                        deleteDeviceImage?.visibility = View.VISIBLE
                        selectedImage?.setImageURI(Uri.fromFile(wallpaper))
                    } else {
                        deleteDeviceImage?.visibility = View.GONE
                    }
                } else {
                    deleteDeviceImage?.visibility = View.GONE
                }
            }

        }

    }

    //region images
    private fun selectImageInAlbum() {
        // A gallery pick for any image type is wrapped in a chooser whose extra initial intent is
        // the camera capture, so one dialog offers both sources; nothing opens if no app handles
        // the pick. Results return to onActivityResult under REQUEST_SELECT_IMAGE_IN_ALBUM.
        val intent = Intent()
        // 设置相片类型为图片
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"
        // 判断是否有相应的 Activity
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            //将拍照 Intent加入到选择框中
            val chooser = Intent.createChooser(intent, getString(R.string.selecet_image_title))
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePhoto()))
            // 通过 startActivityForResult 方法启动该 Activity
            startActivityForResult(chooser, REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    /**
     * Opens the picker only when camera and both storage permissions are already granted;
     * otherwise it asks, and onRequestPermissionsResult opens the picker after a grant.
     */
    private fun getImageFromGalleryOrCamera() {
        if (!hasPermissions(requireContext(), android.Manifest.permission.CAMERA,android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestCameraPermission()
        } else {
            selectImageInAlbum()

        }

    }


    /**
     * True only if every listed permission is granted; with none listed, all returns true.
     */
    private fun hasPermissions(context: Context, vararg permissions: String): Boolean = permissions.all {
        ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Both branches send the same request with code 1, the code onRequestPermissionsResult
     * handles.
     */
    private fun requestCameraPermission() {
        if (!hasPermissions(requireContext(), android.Manifest.permission.CAMERA,android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.CAMERA
                )
            ) {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the request
                // previously with the "Don't ask again" checkbox checked.
                requestPermissions(arrayOf(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE), 1)

            } else {
                // Denied once before: asked again, so the button keeps working.
                requestPermissions(arrayOf(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE), 1)
            }

        } else {
            selectImageInAlbum()

        }
    }

    /**
     * Without EXTRA_OUTPUT the camera app returns a small bitmap in the "data" extra, which
     * onActivityResult uses to tell a camera result from a gallery one.
     */
    private fun takePhoto(): Intent {
        // 调起系统相机
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    }

    /**
     * Any returned intent marks a new image and shows the delete icon. A "data" extra means a
     * camera bitmap; otherwise the content URI is decoded. Both paths end as JPEG bytes held for
     * Save.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM && data != null) {
            hasNewImage = true
            val extras = data.extras
            Log.e("data:", extras?.get("data").toString())
            deleteDeviceImage?.visibility = View.VISIBLE
            if (extras?.containsKey("data") == true) {
                //camera
                val image = extras.get("data") as Bitmap
                selectedImage?.setImageBitmap(image)
                selectedImageByteArray = getByteArrayFromBitmap(image)
            } else {
                //from gallery
                val takenImage = data.data!!
                val resizedImage = BitmapResizeHelper.uriToBitmap(requireContext(), takenImage)
                Log.e("image size->",resizedImage?.allocationByteCount.toString())

                // The URI is decoded once; a bitmap over 100,000,000 bytes is passed to resize
                // with 4, otherwise the URI is decoded again. Example: a 6000x4000 ARGB_8888
                // bitmap takes 96,000,000 bytes and is not resized.
                val image = if(resizedImage != null && resizedImage.allocationByteCount > 100000000){
                    BitmapResizeHelper.resize(resizedImage,4)
                }else {
                    BitmapResizeHelper.uriToBitmap(requireContext(), takenImage)
                }
                selectedImage?.setImageBitmap(image)
                selectedImageByteArray = getByteArrayFromBitmap(image!!)
            }
        }
    }

    /**
     * Reads the whole content stream into memory through getBytes.
     */
    private fun getByteArrayFromUri(data: Uri): ByteArray {
        val stream = requireContext().contentResolver.openInputStream(data)!!
        return getBytes(stream)
    }
    /**
     * Compresses at JPEG quality 80, so the stored file is JPEG whatever format the source had.
     */
    private fun getByteArrayFromBitmap(bitmap: Bitmap): ByteArray {
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        val bitmapdata = bos.toByteArray()
        return bitmapdata
    }
    /**
     * Copies raw, uncompressed pixels; the buffer is rowBytes times height, the amount
     * copyPixelsToBuffer writes for this bitmap.
     */
    private fun getByteArrayFromBitmapA(bitmap: Bitmap): ByteArray {

        val size = bitmap.width * bitmap.height

        var bufferSize =  bitmap.rowBytes * bitmap.height
        val byteBuffer = ByteBuffer.allocate(bufferSize)

        bitmap.copyPixelsToBuffer(byteBuffer)
        return byteBuffer.array()

    }
    /**
     * Copies in 1024-byte chunks until read returns -1; the stream is left open for the caller.
     */
    fun getBytes(inputStream:InputStream):ByteArray{
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize:Int = 1024
        val buffer = ByteArray(bufferSize)

        var len:Int
        len = inputStream.read(buffer)
        while (len != -1) {
            byteBuffer.write(buffer, 0, len)
            len = inputStream.read(buffer)
        }

        return byteBuffer.toByteArray()
    }

    /**
     * Does nothing once the fragment is detached. Matching files are deleted before the new one is
     * created, so at most the new file remains for this id.
     */
    fun writeFile(hwId: String, bytes: ByteArray) {
        if(context == null) return

        val directory: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        deleteBackgroundFile(hwId)
        val file = File(directory?.path + File.separator + hwId +".jpg")
        file.createNewFile()
        val fileOutputStream = FileOutputStream(file)
        fileOutputStream.write(bytes)
        fileOutputStream.close()

    }

    /**
     * Matching is by substring, and listFiles order is not defined, so with several matches any
     * one may be returned. Null when detached, when the folder lists nothing, or when nothing
     * matches.
     */
    private fun getBackground(name: String): File? {
        if(context == null) return null

        val directory: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val fList: Array<File>? = directory!!.listFiles()
        //file names
        if (fList != null) {
            for (file in fList) {
                val fileName = file.name
                if (fileName.contains(name))
                    return file
            }
        }

        return null
    }

    /**
     * Removes every file whose name contains hwd, not only the exact "<hwd>.jpg".
     */
    private fun deleteBackgroundFile(hwd:String){
        // Returns when detached; otherwise the external Pictures directory must be available
        // because of the !!.
        if(context == null) return

        val directory: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val fList: Array<File>? = directory!!.listFiles()
        //file names
        if (fList != null) {
            for (file in fList) {
                val fileName = file.name
                if (fileName.contains(hwd))
                     file.delete()
            }
        }
    }


    companion object {
        /**
         * Request code for the picker chooser; it equals the permission request code 1, but the
         * two arrive through different callbacks.
         */
        private const val REQUEST_SELECT_IMAGE_IN_ALBUM = 1
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result decides, and CAMERA is first in the requested array; the storage
        // results are not read before the picker opens.
        when(requestCode){
            1 -> {
                if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    selectImageInAlbum()

                }else{
                    //permission has been denied
                    Toast.makeText(context, "disable button",
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    //endregion
}
