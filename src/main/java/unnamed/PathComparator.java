/*
 * Orders FileNode entries by the last character of their names when either name ends in '/', and
 * otherwise by case-insensitive name.
 */
package unnamed;

final class PathComparator implements ItemComparator {
	PathComparator(FileNode node) {
	}

	public final int compare(Object item1, Object item2) {
		char lastChar1 =
				FileNode.nameOf((FileNode) item1).charAt(FileNode.nameOf((FileNode) item1).length() - 1);
		char lastChar2 =
				FileNode.nameOf((FileNode) item2).charAt(FileNode.nameOf((FileNode) item2).length() - 1);
		// Entries whose name ends with '/' are ordered apart from the others
		int folderCompare = 0;
		if (lastChar1 == '/' || lastChar2 == '/') {
			// '/' is 47, so "docs/" against "a.txt" gives 47 - 116 < 0 and the folder sorts first.
			// An empty name throws at charAt.
			folderCompare = lastChar1 - lastChar2;
		}
		if (folderCompare != 0) {
			return folderCompare;
		} else {
			return FileNode.nameOf((FileNode) item1).toLowerCase().compareTo(FileNode.nameOf((FileNode) item2).toLowerCase());
		}
	}
}
