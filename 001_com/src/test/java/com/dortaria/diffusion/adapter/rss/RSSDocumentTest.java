/*
 * Checks that fetching a feed from a file URL leaves an external entity unexpanded: the title
 * refers to an entity that reads a local file, and none of that file's text may appear.
 */
package com.dortaria.diffusion.adapter.rss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A feed read from a file URL.
 */
class RSSDocumentTest {

    @Test
    void externalEntityOfAFeedIsNotRead(@TempDir File dir) throws Exception {
        final File word = new File(dir, "word.txt");
        Files.write(word.toPath(), "local".getBytes(StandardCharsets.UTF_8));
        final File feed = new File(dir, "feed.xml");
        Files.write(feed.toPath(), ("<?xml version=\"1.0\"?><!DOCTYPE rss [<!ENTITY w SYSTEM \"" + word.toURI()
            + "\">]><rss><channel><item><title>Rates&w; up</title></item></channel></rss>")
            .getBytes(StandardCharsets.UTF_8));
        final RSSDocument document = new RSSDocument(feed.toURI().toString());

        document.fetch();

        // Expanding the entity would give "Rateslocal up"; the expected title only joins the text
        // either side of the reference.
        assertEquals("Rates up", document.getChannel().getItems().get(0).getTitle());
    }
}
