/*
 * A mutable tree built by ChmFile.addTopics. The package-private constructor keeps node creation
 * inside the package, while children stays open for appending in document order.
 */
package com.gallabex.muban.jchmlib;

import java.util.ArrayList;
import java.util.List;

/** A node of a book's table of contents; path is an archive path, empty when the node has none. */
public class ChmTopicsTree {
    public final String title;
    public final String path;
    public final List<ChmTopicsTree> children = new ArrayList<>();

    ChmTopicsTree(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
