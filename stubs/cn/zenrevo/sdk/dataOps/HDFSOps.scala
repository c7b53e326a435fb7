// Stand-in for the maker's SDK, which no registry serves: HDFS becomes a local folder, named by the
// system property hdfs.root (default ./hdfs), laid out <root>/<product>/<logType>/<yyyyMMdd>/ in Parquet.
package cn.zenrevo.sdk.dataOps

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.apache.spark.sql.{DataFrame, SQLContext}

object HDFSOps {
  /**
   * The logs of the numDays days before today, yesterday back, as one DataFrame; days with no
   * folder are skipped.
   */
  def getDataByTodayNum(product: String, logType: String, numDays: Int, sqlContext: SQLContext): DataFrame = {
    val dir = new File(System.getProperty("hdfs.root", "hdfs"), s"$product/$logType")
    val today = LocalDate.now()
    val paths = (1 to numDays)
      .map(i => new File(dir, today.minusDays(i).format(DateTimeFormatter.BASIC_ISO_DATE)))
      .filter(_.isDirectory).map(_.getPath)
    require(paths.nonEmpty, s"no data in the last $numDays days under ${dir.getPath}")
    sqlContext.read.parquet(paths: _*)
  }
}
