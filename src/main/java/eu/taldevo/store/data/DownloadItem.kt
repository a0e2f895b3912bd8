/*
 * Pairs a product and download name with its URL; expires may be null.
 */
package eu.taldevo.store.data

data class DownloadItem(
    val productName: String,
    val downloadName: String,
    val downloadUrl: String,
    val expires: String?
)
