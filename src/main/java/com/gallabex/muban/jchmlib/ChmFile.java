/*
 * Opens a CHM archive from a path and serves its pages. The constructor reads the whole file into
 * memory, lists its directory through Tika into dirMap, and picks a fallback charset from the
 * header. resolveObject turns a path into a unit, and retrieveObject and retrieveObjectAsString
 * give that unit's bytes or text. enumerate filters units by kind and form, and getTopicsTree
 * parses the first .hhc once and caches the result. getInstance keeps one shared open file,
 * replaced when another path is asked for.
 */
package com.gallabex.muban.jchmlib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.microsoft.chm.ChmCommons.EntryType;
import org.apache.tika.parser.microsoft.chm.ChmExtractor;
import org.apache.tika.parser.microsoft.chm.DirectoryListingEntry;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * An open CHM file. Directory parsing and LZX decompression are handed on to Apache Tika's CHM
 * classes, which are not thread-safe: every call into them is synchronized on this object.
 */
public class ChmFile {
    /**
     * Bit flags for enumerate: a kind (NORMAL, META, SPECIAL) and a form (FILES, DIRS), combined
     * with or; 31 asks for everything.
     */
    private static final int NORMAL = 1, META = 2, SPECIAL = 4, FILES = 8, DIRS = 16;

    /**
     * One cached file shared by all callers, with the path it was opened from; both change only
     * under the class lock.
     */
    private static ChmFile instance;
    private static String instancePath;

    /** Every archive path, in archive order, to its unit. */
    public final Map<String, ChmUnitInfo> dirMap = new LinkedHashMap<>();

    /**
     * The whole archive stays in memory: uncompressed units are sliced straight from it, and Tika
     * reads from a stream over it.
     */
    private final byte[] data;
    private final ChmExtractor extractor;
    /**
     * Where the content section starts; an uncompressed unit's offset counts from here.
     */
    private final long dataOffset;
    /**
     * Used only when a unit's bytes fail UTF-8 decoding.
     */
    private final Charset charset;
    private ChmTopicsTree topicsTree;

    /** The open file for path; another path closes the one before. */
    public static synchronized ChmFile getInstance(String path) throws IOException, TikaException {
        // The same path reuses the open file. A different path reads and parses the new file
        // before the cache is replaced, so a failing open leaves the old instance in place.
        if (instance == null || !path.equals(instancePath)) {
            instance = new ChmFile(path);
            instancePath = path;
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
        instancePath = null;
    }

    private ChmFile(String path) throws IOException, TikaException {
        // An IOException from reading or a TikaException from parsing leaves no object
        // constructed.
        data = Files.readAllBytes(Paths.get(path));
        extractor = new ChmExtractor(new ByteArrayInputStream(data));
        dataOffset = extractor.getChmDirList().getDataOffset();
        // Keyed by entry name: a repeated name keeps its first position in the map but holds the
        // last entry's unit.
        for (DirectoryListingEntry entry : extractor.getChmDirList().getDirectoryListingEntryList()) {
            dirMap.put(entry.getName(), new ChmUnitInfo(entry));
        }
        // The language id (LCID) of the ITSF header names the charset of pages that are not UTF-8.
        charset = charsetOf(ByteBuffer.wrap(data, 0x14, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    private static Charset charsetOf(int lcid) {
        // Any other language id, including unknown ones, falls back to windows-1252.
        switch (lcid) {
            case 0x804: case 0x1004: return Charset.forName("GBK");
            case 0x404: case 0xC04: case 0x1404: return Charset.forName("Big5");
            case 0x411: return Charset.forName("Shift_JIS");
            case 0x412: return Charset.forName("EUC-KR");
            default: return Charset.forName("windows-1252");
        }
    }

    /** The unit at an archive path, also given without its leading "/"; null when there is none. */
    public ChmUnitInfo resolveObject(String path) {
        ChmUnitInfo ui = dirMap.get(path);
        // Tries the path as given, then with a leading slash, so html/ch1.html misses and
        // /html/ch1.html is tried next; a path that already starts with / gets no second try.
        return ui != null || path.startsWith("/") ? ui : dirMap.get("/" + path);
    }

    /** The unit's bytes; null for a null unit. */
    public synchronized ByteBuffer retrieveObject(ChmUnitInfo ui) throws TikaException {
        if (ui == null) {
            return null;
        }
        DirectoryListingEntry entry = ui.entry;
        // Uncompressed units need no Tika call. The view starts at dataOffset plus the entry's
        // offset, and slice makes its position 0 and its capacity the entry's length.
        if (entry.getEntryType() == EntryType.UNCOMPRESSED) {
            return ByteBuffer.wrap(data, (int) (dataOffset + entry.getOffset()), entry.getLength()).slice();
        }
        // Tika returns nothing for names starting "/#", "/$" or "::": extract those under a plain name.
        DirectoryListingEntry plain = new DirectoryListingEntry(1, "/", EntryType.COMPRESSED,
                entry.getOffset(), entry.getLength());
        // Only the offset and length carry over to the plain entry, so the bytes are the same as
        // under the real name.
        return ByteBuffer.wrap(extractor.extractChmEntry(plain));
    }

    /** The unit's text: UTF-8 when its bytes are valid UTF-8, else the charset of the book's language. */
    public String retrieveObjectAsString(ChmUnitInfo ui) throws TikaException {
        ByteBuffer bytes = retrieveObject(ui);
        if (bytes == null) {
            return null;
        }
        try {
            // A new decoder reports malformed input by throwing. Decoding a duplicate leaves the
            // original buffer at its start for the fallback below.
            return StandardCharsets.UTF_8.newDecoder().decode(bytes.duplicate()).toString();
        } catch (CharacterCodingException e) {
            // Charset.decode replaces malformed bytes instead of throwing, so this step always
            // returns text.
            return charset.decode(bytes).toString();
        }
    }

    /** Calls the enumerator for each unit whose kind (normal, meta, special) and form (file, directory) are in what. */
    public void enumerate(int what, ChmEnumerator enumerator) {
        for (ChmUnitInfo ui : dirMap.values()) {
            String path = ui.path;
            // For example, ::DataSpace/NameList is META, /#SYSTEM is SPECIAL and /html/a.html is
            // NORMAL; /html/ counts as a directory because of its trailing slash.
            int kind = path.startsWith("::") ? META : path.startsWith("/#") || path.startsWith("/$") ? SPECIAL : NORMAL;
            int form = path.endsWith("/") ? DIRS : FILES;
            // Both a kind bit and a form bit must be set: what = 1, NORMAL without FILES or DIRS,
            // matches nothing.
            if ((what & kind) != 0 && (what & form) != 0) {
                enumerator.enumerate(ui);
            }
        }
    }

    /** The table of contents from the book's .hhc; a root without title or path. */
    public synchronized ChmTopicsTree getTopicsTree() throws TikaException {
        // Doing the lazy check under the lock means concurrent callers build the tree only once. A
        // book without a .hhc, or without a list in it, keeps the empty root.
        if (topicsTree == null) {
            topicsTree = new ChmTopicsTree("", "");
            for (ChmUnitInfo ui : dirMap.values()) {
                // Only the first .hhc in archive order counts, matched case-insensitively; the
                // break ends the search even when that file had no list.
                if (ui.path.toLowerCase(Locale.ROOT).endsWith(".hhc")) {
                    // Only the document's first ul is read here; addTopics reaches the lists
                    // nested inside it.
                    Element list = Jsoup.parse(retrieveObjectAsString(ui)).selectFirst("ul");
                    if (list != null) {
                        addTopics(list, topicsTree);
                    }
                    break;
                }
            }
        }
        return topicsTree;
    }

    private static void addTopics(Element list, ChmTopicsTree parent) {
        // Starts at parent, so a sublist that comes before any item hangs from parent itself.
        ChmTopicsTree last = parent;
        for (Element item : list.children()) {
            if (item.nameIs("ul")) {
                // With </LI> written out, a sublist follows its item.
                addTopics(item, last);
                continue;
            }
            // An item with no object directly inside adds no node, and its own sublists are
            // skipped with it.
            Element object = item.selectFirst("> object");
            if (object == null) {
                continue;
            }
            // Local becomes an archive path: html/a.html turns into /html/a.html, while an empty
            // value stays empty for a node without a page.
            String local = param(object, "Local");
            last = new ChmTopicsTree(param(object, "Name"),
                    local.isEmpty() || local.startsWith("/") ? local : "/" + local);
            parent.children.add(last);
            // With unclosed <LI>, a sublist lands inside its item.
            for (Element sublist : item.children()) {
                if (sublist.nameIs("ul")) {
                    addTopics(sublist, last);
                }
            }
        }
    }

    private static String param(Element object, String name) {
        // Matches the name case-insensitively and takes the first match; a missing param gives an
        // empty string, never null.
        for (Element param : object.select("param")) {
            if (param.attr("name").equalsIgnoreCase(name)) {
                return param.attr("value");
            }
        }
        return "";
    }
}
