/*
 * Holds the file name the Room database builder uses for the app database.
 */
package hu.garvibex.ecoline.databases

object DatabaseHelper {

    const val RoomDBName = "ecoLineDatabase"
}
