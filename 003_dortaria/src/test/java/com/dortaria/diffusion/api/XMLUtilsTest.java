/*
 * Checks that parsing a document does not pull in the contents of an external entity it declares.
 */
package com.dortaria.diffusion.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Documents parsed from text.
 */
class XMLUtilsTest {

    @Test
    void externalEntityIsNotRead(@TempDir File dir) throws Exception {
        final File word = new File(dir, "word.txt");
        Files.write(word.toPath(), "local".getBytes(StandardCharsets.UTF_8));

        // The entity points at a file holding "local", and expecting "ab" means the reference
        // expands to nothing.
        assertEquals("ab", XMLUtils.createDocument("<!DOCTYPE a [<!ENTITY w SYSTEM \"" + word.toURI()
            + "\">]><a>a&w;b</a>").getDocumentElement().getTextContent());
    }
}
