/*
 * A full-screen camera activity that reads a QR code and returns it to its caller as a device to
 * add. onCreate builds the scanner view and asks for camera permission when it is missing.
 * onResume registers this activity as the result handler and starts the camera, and onPause and
 * onDestroy stop it. handleResult accepts either three non-empty comma-separated fields or text
 * that passes isCorrectMacAddress. It then checks the repository for a device with that id, and
 * either sets result 1000 with the text under QR_CODE_DATA or shows a toast. Every non-empty scan
 * ends with finish.
 */
package hu.garvibex.ecoline.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.Result

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.extensions.isCorrectMacAddress
import hu.garvibex.ecoline.helpers.MyContextWrapper

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import me.dm7.barcodescanner.zxing.ZXingScannerView

class QRCodeScanner : AppCompatActivity(), ZXingScannerView.ResultHandler {

    /**
     * Nullable so that onDestroy can drop it and onResume can rebuild it. The other lifecycle
     * methods use !! and assume it is set.
     */
    private var mScannerView: ZXingScannerView? = null

    companion object {
        private const val camId = 0
        /**
         * Request code passed to requestPermissions and matched again in
         * onRequestPermissionsResult.
         */
        private var REQUEST_CAMERA = 1
    }

    // The code is either three comma-separated fields (hardware id last) or a MAC address
    override fun handleResult(result: Result?) {
        val myResult = result?.text
        // A null result or empty text is ignored: no result is set and finish is not called.
        if (!myResult.isNullOrEmpty()) {
            val res = result.toString()
            val splitData = res.split(",")
            Log.e("result", result.toString())
            // Three parts, as in "a,b,c", take this branch, with the third part used as the
            // hardware id. Text such as "a,b" or plain text goes to the MAC address check instead.
            if (splitData.size == 3) {
                // Any empty field, as in "a,,c", rejects the code.
                if (!checkIfDataContainsEmpty(splitData)) {
                    if (!checkIfAlreadyHasDevice(splitData[2])) {
                        val returnIntent = Intent()
                        returnIntent.putExtra("QR_CODE_DATA",result.toString())
                        // The caller gets result code 1000 and the unsplit result.toString()
                        // string, not the split fields.
                        setResult(1000, returnIntent)
                        finish()
                    }else{
                        Toast.makeText(applicationContext,getString(R.string.qr_code_device_exist),Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
                else {
                    Toast.makeText(applicationContext,getString(R.string.incorrect_qr_code),Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            else{
                // Any other field count treats the whole string as one id, and it is looked up
                // only if isCorrectMacAddress accepts it.
                if (result.toString().isCorrectMacAddress()) {
                    if (!checkIfAlreadyHasDevice(result.toString())) {
                        val returnIntent = Intent()
                        returnIntent.putExtra("QR_CODE_DATA",result.toString())
                        setResult(1000, returnIntent)
                        finish()
                    } else {
                        Toast.makeText(applicationContext,getString(R.string.qr_code_device_exist),Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }else{
                    Toast.makeText(applicationContext,getString(R.string.incorrect_qr_code),Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    // A stored device with an empty name (an unfinished registration) is deleted in the
    // background and does not count as added
    private fun checkIfAlreadyHasDevice(hardwareId:String) :Boolean{
        val deviceRepository = DeviceRepository(this.application)
        val device = deviceRepository.getDeviceById(hwId = hardwareId)
        if(device?.deviceName=="")
            // The delete runs in GlobalScope and is not awaited, so this method returns before it
            // completes.
            GlobalScope.launch { deviceRepository.deleteDevice(device) }
        // When getDeviceById returns null, this returns false and the scan is accepted.
        return device != null && device.deviceName != ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)

        // Runtime permission checks apply only from API 23 on. Below that, the camera permission
        // is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                requestPermission()
            }
        }
    }

    /**
     * Wraps the base context with the language code from MyContextWrapper. An empty code leaves
     * the context unchanged.
     */
    override fun attachBaseContext(newBase: Context) {
        val language: String = MyContextWrapper.getLanguageCode(newBase)
        if (language.isNotEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, language))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    private fun checkPermission(): Boolean {
        Log.e("permissionCheck", "checkPermission")
        return ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        Log.e("permissionCheck", "requestPermission")
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray,
    ) {
        when (requestCode) {
            // An empty grantResults, as for a cancelled request, does nothing.
            REQUEST_CAMERA -> if (grantResults.isNotEmpty()) {
                val cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (!cameraAccepted) {
                    Toast.makeText(applicationContext, "denied", Toast.LENGTH_LONG).show()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // When a rationale may be shown, the dialog's OK asks again with the same
                        // request code, so the answer comes back to this method.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showMessageOKCancel("permquestion",
                                { dialog, which ->
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(arrayOf(Manifest.permission.CAMERA),
                                            REQUEST_CAMERA)
                                    }
                                })
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancel finishes the activity, so refusing the retry closes the scanner.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this@QRCodeScanner)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", { _, _ -> finish() })
            .create()
            .show()
    }

    /**
     * Returns true on the first empty string and false when none is found.
     */
    private fun checkIfDataContainsEmpty(data: List<String>):Boolean{
        for (item in data){
            if (item == null || item == "")
                return true
        }
        return false
    }

    /**
     * Stops the preview and the camera before finishing, so the camera is released when the user
     * backs out.
     */
    public override fun onBackPressed() {
        mScannerView!!.stopCameraPreview()
        mScannerView!!.stopCamera()
        this@QRCodeScanner.finish()
        super.onBackPressed()
    }


    override fun onResume() {
        super.onResume()
        if (mScannerView == null) {
            mScannerView = ZXingScannerView(this)
            setContentView(mScannerView)
        }
        // The handler is set on every resume so that handleResult gets the next scan. If the view
        // is null, it is rebuilt first.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera(camId)
    }

    override fun onPause() {
        super.onPause()
        // The camera is released while paused; onResume starts it again.
        mScannerView!!.stopCamera()
    }

    /**
     * Stops the camera and clears the view reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        mScannerView!!.stopCamera()
        mScannerView = null
    }
}
