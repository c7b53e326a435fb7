/*
 * Helpers that read the current local time as a yyyyMMddHHmmss number and a file's modification
 * time.
 */
package cn.zenrevo.recommend.abtest

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

object Utils {

  /**
   * Local time as a 14-digit yyyyMMddHHmmss number.
   */
  def getTime(): Long = {
    dateFormat.format(Calendar.getInstance().getTime).toLong
  }

  lazy val dateFormat = new SimpleDateFormat("yyyyMMddHHmmss")

  def getLastModified(file:File)={
    // Milliseconds since the epoch, or 0 if the file does not exist or cannot be read.
    file.lastModified()
  }


}
