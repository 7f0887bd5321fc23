/*
 * Stand-in for Firebase Storage, which the package registry does not serve. Only the members that
 * the app calls: uploaded files are kept on disk under the temporary folder, and their download
 * URLs are file: URLs, which URL(url).openStream() reads.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor(internal val dir: File) {
    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val defaultInstance by lazy { FirebaseStorage(File(System.getProperty("java.io.tmpdir"), "firebase-storage-stub")) }

        @JvmStatic
        fun getInstance(): FirebaseStorage = defaultInstance
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    private val file get() = File(storage.dir, path)

    fun child(pathString: String) = StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /**
     * Returns a plain Task, unlike Firebase's UploadTask with progress events.
     */
    fun putFile(uri: Uri): Task<Void?> = try {
        file.parentFile?.mkdirs()
        File(uri.path ?: throw FileNotFoundException(uri.toString())).copyTo(file, overwrite = true)
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(FileNotFoundException(path))

    /** Solo los ficheros que están directamente bajo esta ruta. */
    fun listAll(): Task<ListResult> =
        Tasks.forResult(ListResult(file.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.map { child(it.name) } ?: emptyList()))

    /**
     * Failures carry FileNotFoundException here, not StorageException.
     */
    fun delete(): Task<Void?> = if (file.delete()) Tasks.forResult(null) else Tasks.forException(FileNotFoundException(path))
}

class ListResult internal constructor(val items: List<StorageReference>)
