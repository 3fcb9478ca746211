/*
 * Clears the folder chosen for deletion by passing null to the given setter.
 */
package cn.fenririx.medu.android

internal fun clearFolderDeletion(setDeletingFolderId: (String?) -> Unit) {
    setDeletingFolderId(null)
}
