// Stand-in for the maker's file utility library, which can't be had: reads a text file.
package com.nokia.em.poseidon.util.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reading text files.
 */
public class TextFiles {

    /**
     * @return the whole file as UTF-8 text
     */
    public static String readText(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
