/*
 * Builds a jar in a temporary file with a directory entry and one file entry. It then checks that
 * JarResource reports the file's existence, type, size, time and name and reads its bytes. It also
 * checks that the directory is seen and that a missing entry reports false for doesExist.
 */
package org.selmeza.handlers

import java.io.File
import java.net.URL
import java.nio.file.Files
import java.util.jar.{JarEntry, JarOutputStream}

import org.apache.commons.io.IOUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JarResourceTest {
  @Test def readsTheEntryThatTheUrlNames(): Unit = {
    val jar = File.createTempFile("static", ".jar")
    val out = new JarOutputStream(Files.newOutputStream(jar.toPath))
    out.putNextEntry(new JarEntry("sub/"))
    val entry = new JarEntry("sub/app.js")
    entry.setTime(1700000000000L)
    out.putNextEntry(entry)
    out.write("console.log(1)".getBytes("UTF-8"))
    out.close()

    // The part after '!' starts with '/', while entry names have none, as the expected path shows.
    def resource(path: String) = new JarResource(new URL(s"jar:${jar.toURI}!$path"))
    val file = resource("/sub/app.js")
    // 14 is the byte length of console.log(1).
    assertEquals((true, false, false, 14L, 1700000000000L, "sub/app.js"),
      (file.doesExist, file.isDirectory, file.isHidden, file.size, file.lastModified, file.path))
    assertEquals("console.log(1)", IOUtils.toString(file.inputStream, "UTF-8"))
    // "/sub" finds the entry "sub/", because JarFile retries a lookup with a trailing slash.
    assertTrue(resource("/sub").isDirectory)
    assertFalse(resource("/missing.js").doesExist)
  }
}
