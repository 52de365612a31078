/*
 * Round-trips a colon-separated hardware id through CreateQRCodeHelper and QRDataFromImageService,
 * checks that the image is 350 pixels wide, and checks that an empty string yields no image.
 */
package hu.garvibex.ecoline.helpers

import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.garvibex.ecoline.services.QRDataFromImageService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CreateQRCodeHelperTest {

    @Test
    fun qrImageOfAHardwareIdReadsBackAsIt() {
        val image = CreateQRCodeHelper.createQRCode("12:34:56:AB:CD:EF")!!
        assertEquals(350, image.width)
        assertEquals("12:34:56:AB:CD:EF", QRDataFromImageService.readDataFromImage(image))
        assertEquals(null, CreateQRCodeHelper.createQRCode(""))
    }
}
