/*
 * Checks FileUtils' name helpers and a zip round trip. A one-file archive built with zip4j has its
 * entry named, is extracted, and its bytes are compared with the source; the output folder is then
 * deleted.
 */
package com.cyderel.retrobox.utility;

import net.lingala.zip4j.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void romTitleComesFromTheFileName() {
        // Worked example: trimFileName drops .sfc to give Super_Game, and toRomName turns the
        // underscore into a space.
        assertEquals("Super Game", FileUtils.toRomName(FileUtils.trimFileName("Super_Game.sfc")));
        // A name that is only an extension is kept whole rather than trimmed to empty.
        assertEquals(".sav", FileUtils.trimFileName(".sav"));
        // The extension is taken after the last dot of the file name, not the dot in the folder
        // a.b.
        assertEquals("fds", FileUtils.getExtension("/a.b/game.fds"));
        // Archive detection ignores case.
        assertTrue(FileUtils.isArchive("GAME.ZIP"));
        assertTrue(FileUtils.isRomFile("game.gbc"));
        assertFalse(FileUtils.isRomFile("notes.txt"));
    }

    @Test
    public void archiveIsExtractedAndItsFilesListed() throws Exception {
        File rom = folder.newFile("game.nes");
        byte[] data = {'N', 'E', 'S', 0x1a};
        Files.write(rom.toPath(), data);
        File archive = new File(folder.getRoot(), "game.zip");
        try (ZipFile zip = new ZipFile(archive)) {
            zip.addFile(rom);
        }
        File dest = folder.newFolder("out");

        // Gives the name of the archive's single entry; null is accepted as the first argument.
        assertEquals("game.nes", FileUtils.getArchivedFileName(null, archive));
        ArrayList<String> out = new ArrayList<>();
        FileUtils.extractArchive(archive.getAbsolutePath(), dest.getAbsolutePath(), out);
        assertEquals(1, out.size());
        assertArrayEquals(data, Files.readAllBytes(new File(out.get(0)).toPath()));

        FileUtils.deleteRecursive(dest);
        assertFalse(dest.exists());
        // Copying from a source that does not exist reports false instead of throwing.
        assertFalse(FileUtils.copyFile("none", new File(folder.getRoot(), "x").getAbsolutePath()));
    }
}
