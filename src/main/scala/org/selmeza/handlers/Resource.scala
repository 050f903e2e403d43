/*
 * Gives callers one view of a static file, whether it is a file on disk or an entry of a jar.
 * FileResource asks a java.io.File built from a file: URL for its time, size, path, stream and
 * flags. JarResource opens the jar: URL once and answers from the JarEntry it names.
 */
package org.selmeza.handlers

import java.io.{File, FileInputStream, IOException, InputStream}
import java.net.{JarURLConnection, URL}
import java.util.jar.JarEntry

/** A static file that FileHandler serves: a file under the document root, or an entry of a jar. */
abstract class Resource {
  def lastModified: Long
  def size: Long
  def path: String
  def inputStream: InputStream
  def doesExist: Boolean
  def isHidden: Boolean
  def isDirectory: Boolean
}

case class FileResource(url: URL) extends Resource {
  /**
   * File(URI) accepts only file: URIs, so a FileResource can only be built from a file URL.
   */
  private val file = new File(url.toURI)

  def lastModified: Long = file.lastModified
  def size: Long = file.length
  def path: String = file.getPath
  def inputStream: InputStream = new FileInputStream(file)
  def doesExist: Boolean = file.exists
  def isHidden: Boolean = file.isHidden
  def isDirectory: Boolean = file.isDirectory
}

/** The entry that a jar:file:...!/path URL names. */
class JarResource(url: URL) extends Resource {
  private val connection = url.openConnection.asInstanceOf[JarURLConnection]
  /**
   * getJarEntry throws an IOException when the jar has no entry of that name; the entry is then
   * null, and doesExist reports false.
   */
  private val entry: JarEntry = try connection.getJarEntry catch { case _: IOException => null }

  def lastModified: Long = entry.getTime
  def size: Long = entry.getSize
  def path: String = entry.getName
  def inputStream: InputStream = connection.getInputStream
  def doesExist: Boolean = entry != null
  /**
   * A jar entry has no hidden flag, so a name whose last segment starts with a dot counts as
   * hidden, e.g. sub/.env.
   */
  def isHidden: Boolean = path.split('/').lastOption.exists(_.startsWith("."))
  def isDirectory: Boolean = entry.isDirectory
}
