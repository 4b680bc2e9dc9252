/*
 * Pairs an archive path with its Tika directory entry; ChmFile reads the entry's type, offset and
 * length when it retrieves the unit's bytes.
 */
package com.gallabex.muban.jchmlib;

import org.apache.tika.parser.microsoft.chm.DirectoryListingEntry;

/** One entry of a CHM archive: its path ("/html/ch1.html", "/html/", "::DataSpace/...") and where it lies. */
public class ChmUnitInfo {
    public final String path;
    final DirectoryListingEntry entry;

    ChmUnitInfo(DirectoryListingEntry entry) {
        this.entry = entry;
        this.path = entry.getName();
    }
}
