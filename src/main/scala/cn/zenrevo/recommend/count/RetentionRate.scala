/*
 * Computes day-over-day retention: for each consecutive pair of inputs it divides the number of
 * previous-day users also seen the next day by the previous day's user count, either overall or
 * per group. Each day is cached while it serves as today and then as the previous day, and is
 * released afterwards.
 */
package cn.zenrevo.recommend.count

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

import scala.collection.GenIterable

/**
  * Input: DataFrame（只包含userId列）
  * Output: Double
  */

case class RetentionInput(date:String,dataFrame: DataFrame)

object RetentionRate {
  /**
    * 次日留存:(第二日活跃且第一日活跃的用户数)/第一日活跃的用户数
    */
  def retention(dfArray: Array[RetentionInput]): GenIterable[(String, Double)] = {
    // Needs at least one input, and a single input yields an empty result.
    var lastDay = dfArray(0).dataFrame.select("userId").distinct().persist()
    val rates = for (i <- 1 until dfArray.length) yield {
      val today = dfArray(i).dataFrame.select("userId").distinct().persist()
      // With previous day {1,2,3,4} and today {2,4,5}, 2/4 gives 0.5, keyed by the previous day's
      // date.
      val intersectionCount = today.intersect(lastDay).count()
      val lastDayCount = lastDay.count()
      lastDay.unpersist()
      lastDay = today
      (dfArray(i-1).date,intersectionCount.toDouble / lastDayCount.toDouble)
    }
    lastDay.unpersist()
    rates
  }
  def retention(dfArray: Array[(String,RDD[Long])],grouping:Long => String): GenIterable[(String, Array[(String, Double)])] = {
    val d = dfArray.map(x => (x._1,x._2.distinct().map(y => (y,grouping(y)))))
    retention(d)
  }
  //RDD[(userId,group)]
  def retention( dfArray: Array[(String,RDD[(Long,String)])]): GenIterable[(String, Array[(String, Double)])] = {
    var lastDay = dfArray(0)._2
    lastDay.setName(dfArray(0)._1).persist(StorageLevel.MEMORY_AND_DISK)
    val rates = for (i <- 1 until dfArray.length) yield {
      val today = dfArray(i)._2
      today.setName(dfArray(i)._1).persist(StorageLevel.MEMORY_AND_DISK)
      // Groups that appear only today are ignored.
      val groups = lastDay.map(_._2).distinct().collect()
      val groupRates = groups.map(g => {
        val lg = lastDay.filter(_._2 == g)
        val intersect = lg.map(_._1).intersection(today.filter(_._2 == g).map(_._1)).count
        val lgCount = lg.count()
        (g,intersect.toDouble / lgCount.toDouble)
      })

      lastDay.unpersist()
      lastDay = today
      (dfArray(i-1)._1,groupRates)
    }
    // Releases the final day, which the loop never unpersists.
    lastDay.unpersist()
    rates
  }
}
