// Stand-in for the maker's file utilities, which can't be had.
package com.nokia.em.poseidon.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class TextFiles {

    /** The whole file as UTF-8 text. */
    public static String readText(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName("UTF-8"));
    }
}
