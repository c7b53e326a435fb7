// Stand-in for the maker's SDK, which no registry serves: the cluster's Spark settings become a
// local run unless spark.master is already set.
package cn.zenrevo.sdk.customize

import org.apache.spark.SparkConf

object TotalConf {
  def setSparkConf(): SparkConf =
    new SparkConf().setAppName("zenrevo-recommend").setIfMissing("spark.master", "local[*]")
}
