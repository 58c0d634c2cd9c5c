/*
 * Robolectric tests of the file-picker helpers: how an extension maps to an icon, and how an
 * extension, file name and MIME type are taken from a path or URL.
 */
package com.lanberel.filepicker.utils;

import com.lanberel.filepicker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void iconFollowsTheFirstLetterOfTheExtension() {
        assertEquals(R.drawable.ic_orange_file, ExtensionIconMapping.getIconId("PDF"));
        assertEquals(R.drawable.ic_red_file, ExtensionIconMapping.getIconId("mp3"));
        assertEquals(R.drawable.ic_green_file, ExtensionIconMapping.getIconId("_x"));
        // An empty extension gets the same red icon as "mp3".
        assertEquals(R.drawable.ic_red_file, ExtensionIconMapping.getIconId(""));
    }

    @Test
    public void extensionsAndNamesComeFromThePath() {
        assertEquals("gz", StorageUtils.getFileExtensionFromUrl("dir/x.tar.gz"));
        // A dot in a directory name does not count as an extension when the last segment has none.
        assertEquals("", StorageUtils.getFileExtensionFromUrl("a.b/c"));
        assertEquals("c.txt", StorageUtils.getFileNameFromUrl("http://h/a/c.txt"));
        assertEquals("application/binary", StorageUtils.getMimeType("file.unknownext"));
    }
}
