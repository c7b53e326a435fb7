/*
 * Checks how A/B experiment configs split a set of user ids. Each id gets one group per
 * experiment, and this table is cached and reused by three printed reports: each experiment's
 * observed shares against its configured ratios; joint shares for the first two experiments
 * against the product of their ratios; and every full combination against the product of all
 * ratios. The entry point gathers distinct ids from recent play-view data and runs the check.
 */
package cn.zenrevo.recommend.test

import cn.zenrevo.recommend.abtest.{ABTest, ABTestOne}
import cn.zenrevo.sdk.utils.UserIDOperator.StringOperator
import cn.zenrevo.sdk.customize.TotalConf
import cn.zenrevo.sdk.dataOps.HDFSOps
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SQLContext
import org.apache.spark.{SparkConf, SparkContext}

object TestRandom {
  def testRandom(abtest: Array[ABTestOne], data: RDD[Long]) = {
    val groups = data.map(x => {
      abtest.map(y => y.getGroup(x))
    }).persist()
    // Total is a Double so later counts divide to fractions; e.g. 300 of 1000 ids gives 0.3.
    val total = groups.count().toDouble
    //每个实验，与想分的进行对比
    for (i <- 0 until abtest.length) {
      val groupNum = groups.map(x => {
        x(i)
      }).countByValue().map(x => (x._1, x._2 / total))
      // Each tab-separated pair is a configured ratio and its observed share, or -1.0 when no id
      // landed in that group.
      println(abtest(i).getConfig.groups.map(x => x.ratio + "," + groupNum.getOrElse(x.name, -1.0)).mkString("\t"))
    }
    println("===================")
    //两两一组，分组对比
    val group0 = abtest(0).getConfig.groups
    // Needs at least two experiments; when r and r1 match, the first two assignments behave as
    // independent.
    val group1 = abtest(1).getConfig.groups
    for (g0 <- group0) {
      for (g1 <- group1) {
        val r = g0.ratio * g1.ratio
        val r1 = groups.filter(x => x(0) == g0.name && x(1) == g1.name).count() / total
        println(r, r1)
      }
    }
    println("===================")
    //全组合对比
    groups.map(x => x.mkString("##")).countByValue().map(x => (x._1.split("##"), x._2)).map(x => {
      (x._2 / total, (0 until abtest.length).map(i => {
        abtest(i).getConfig.groups.filter(y => y.name == x._1(i))(0).ratio
      }).foldLeft(1.0)(_ * _))
    }).foreach(println)
    groups.unpersist()
  }


  def main(args: Array[String]) {
    var numDays = 60
    if (args.length == 1) {
      numDays = args(0).toInt
    }
    val configure = TotalConf.setSparkConf()
    configure.set("spark.executor.memory", "12g").set("spark.cores.max", "100")
    val sc = new SparkContext(configure)
    val sqlContext = new SQLContext(sc)
    val uids = HDFSOps.getDataByTodayNum("moretv", "playview", numDays, sqlContext).select("userId", "accountId").rdd
      .map(r => (r.getString(0), r.getInt(1))).map(x => {
      // An accountId of 0 falls back to hybridHashCode of the userId string; otherwise the account
      // id is the key.
      if (x._2 == 0) {
        x._1.hybridHashCode()
      } else {
        x._2
      }
    }).distinct(500)
    val abtest = new ABTest("/home/spark/marvin/abtest/configures").getConfigs.map(_._2._2).toArray
    testRandom(abtest, uids)
  }
}
