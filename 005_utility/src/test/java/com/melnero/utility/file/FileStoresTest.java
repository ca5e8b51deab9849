package com.melnero.utility.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.resource.ResourceUtils;
import com.melnero.utility.zip.ZipHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoresTest {

  @TempDir
  Path dir;

  @Test
  void resourcesListsAndFilters() throws Exception {
    assertTrue(ResourceLoader.loadTextResource("holidays.txt").toString().contains(",Independence Day"));
    File notes = dir.resolve("notes.TXT").toFile();
    assertTrue(FileHelper.writeListToFile(notes, Arrays.asList("one", "  ", "two")));
    // A plain file path works here too, and blank lines are kept. readFileIntoList with true drops
    // lines that are only whitespace.
    assertEquals("one\n  \ntwo\n", ResourceLoader.loadTextResource(notes.getPath()).toString());
    assertEquals(Arrays.asList("one", "two"), FileHelper.readFileIntoList(notes.getPath(), true));
    // A missing file gives an empty list, not an exception.
    assertEquals(Collections.emptyList(), FileHelper.readFileIntoList(dir.resolve("none").toFile()));
    // The extension keeps its case.
    assertEquals("TXT", FileHelper.getFileExtension(notes));

    // Extensions may be given with or without the dot. "txt" still accepts notes.TXT.
    ExtFileFilter filter = new ExtFileFilter(Arrays.asList("txt", ".wav"));
    assertTrue(filter.accept(notes));
    // Directories are rejected.
    assertFalse(filter.accept(dir.toFile()));
    assertEquals("notes", filter.removeExt(notes));
    assertTrue(IOUtils.toString(ResourceUtils.getInputStream("classpath:melnero.properties"), "UTF-8")
        .contains("defaults.targetAddress"));
  }

  @Test
  void folderStoreKeepsZippedDataByDomainAndKey() throws Exception {
    FolderBasedDataStoreTs store = new FolderBasedDataStoreTs(dir.resolve("store").toString(), "data.bin", true);
    byte[] data = "hello hello hello".getBytes();
    store.saveData("calls", "c1", data);
    store.saveData("calls", "c2", new byte[] {1});
    store.saveOriginalKey("calls", "c1", "call/1");
    assertArrayEquals(data, store.getData("calls", "c1"));
    assertEquals("call/1", store.getOriginalKey("calls", "c1"));
    assertNull(store.getData("calls", "none"));
    // getAllKeys has no set order, so the keys are sorted before comparing.
    assertEquals(Arrays.asList("c1", "c2"), sorted(store.getAllKeys("calls")));
    // The bytes on disk must differ from the bytes that were saved.
    assertFalse(Arrays.equals(data, Files.readAllBytes(store.getFileForData("calls", "c1").toPath())));

    store.deleteData("calls", "c2");
    assertEquals(Arrays.asList("c1"), store.getAllKeys("calls"));
    // The cutoff is one minute ahead, so the one remaining key counts as older and goes. The call
    // returns the count, 1.
    assertEquals(1, store.deleteDataPriorTo("calls", new Date(System.currentTimeMillis() + 60000)));
    store.deleteDomain("calls");
    assertEquals(Collections.emptyList(), store.getAllKeys("calls"));
  }

  @Test
  void zipsAndUnzipsAFolder() throws Exception {
    File src = dir.resolve("src").toFile();
    new File(src, "sub").mkdirs();
    Files.write(new File(src, "a.txt").toPath(), "A".getBytes());
    Files.write(new File(src, "sub/b.txt").toPath(), "B".getBytes());
    File zip = dir.resolve("out.zip").toFile();
    ZipHelper.zip(src, zip);
    File out = dir.resolve("out").toFile();
    ZipHelper.unzip(zip, out);
    assertEquals("A", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
    assertEquals("B", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));
  }

  /**
   * Sorts in place, so aList must be mutable. It returns the same list for inline use.
   */
  private static java.util.List<String> sorted(java.util.List<String> aList) {
    Collections.sort(aList);
    return aList;
  }
}
