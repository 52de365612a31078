/*
 * Loads the bundled models.csv asset as raw text lines for DeviceTypeHelper to parse.
 */
package hu.garvibex.ecoline.helpers

import android.app.Application
import hu.garvibex.ecoline.databases.repositories.DeviceTypeRepository

class CSVFile (private val application: Application) {

    val deviceTypeRepository = DeviceTypeRepository(application)

    fun readCSV(): ArrayList<String> {
        val csvLines = ArrayList<String>()
        // use closes the reader even when reading throws. Every line becomes one entry, including
        // any header or blank line.
        application.assets.open("models.csv").bufferedReader().use { csvLines.addAll(it.readLines()) }
        return csvLines
    }

}
