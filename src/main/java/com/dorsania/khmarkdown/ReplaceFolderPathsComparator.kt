package com.dorsania.khmarkdown

// Longest paths first, so nested folders come before their parents.
private class ReplaceFolderPathsComparator : Comparator<WorkspaceFolder> {
    /**
     * Paths of equal length compare as equal, and their order is left to the sort.
     */
    override fun compare(a: WorkspaceFolder, b: WorkspaceFolder): Int =
        b.path.length.compareTo(a.path.length)
}
