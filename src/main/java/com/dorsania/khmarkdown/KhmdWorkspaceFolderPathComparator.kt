package com.dorsania.khmarkdown

// Orders folders by path length, longest first.
private class KhmdWorkspaceFolderPathComparator : Comparator<WorkspaceFolder> {
    /**
     * Operands are swapped for descending order; equal lengths compare as zero.
     */
    override fun compare(folderA: WorkspaceFolder, folderB: WorkspaceFolder): Int =
        folderB.path.length.compareTo(folderA.path.length)
}
