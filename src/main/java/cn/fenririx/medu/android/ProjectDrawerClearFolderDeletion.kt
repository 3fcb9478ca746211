package cn.fenririx.medu.android

private fun clearFolderDeletion(setDeletingFolderId: (String?) -> Unit) {
    // Passing null means no folder is marked as pending deletion.
    setDeletingFolderId(null)
}
