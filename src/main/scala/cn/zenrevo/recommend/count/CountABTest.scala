/*
 * Computes per-group A/B test statistics from Spark DataFrames, either play counts and watch
 * durations (countPlay) or view counts (countDetail). Each row is keyed by a user key from the
 * transformUserId UDF, assigned a group by ABTestOne, and cached. The cached data is then filtered
 * once for each configured group. Counts are divided by the caller's groupCount for that group
 * name. Every pair of groups is compared by bernoulliConfidence, using uv as successes and
 * groupCount as trials.
 */
package cn.zenrevo.recommend.count

import breeze.stats.distributions.Gaussian
import cn.zenrevo.recommend.abtest.{ABTestConfigure, ABTestOne}
import cn.zenrevo.sdk.utils.UserIDOperator.StringOperator
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

import scala.collection.GenMap

/**
 * averageUserDuration is the mean per-user total of filtered durations, averageWatchDuration the
 * mean filtered duration per record, and averagePlay is vv / uv.
 */
case class PlayResult(
                       vv: Long,
                       uv: Long,
                       averageUserDuration: Double,
                       averageWatchDuration: Double,
                       uvRatio: Double,
                       vvRatio: Double,
                       averagePlay: Double
                     )

case class OneGroupPlay(
                         name: String,
                         result: PlayResult
                       )

case class DetailResult(
                         pv: Long,
                         uv: Long,
                         pvRatio: Double,
                         uvRatio: Double,
                         averagePv: Double
                       )

case class OneGroupDetail(
                           name: String,
                           result: DetailResult
                         )

/**
 * lowerBound and upperBound form a 95% interval (±1.96 standard deviations), and confidence is the
 * probability that the difference exceeds 0.
 */
case class BernoulliConfidence(
                                mean: Double,
                                variance: Double,
                                lowerBound: Double,
                                upperBound: Double,
                                confidence: Double
                              )

object CountABTest extends Serializable {
  /**
    * 二项分布置信度计算
    *
    * @param n1 总次数1
    * @param m1 成功次数1
    * @param n2 总次数2
    * @param m2 成功次数2
    */
  def bernoulliConfidence(n1: Int, m1: Int, n2: Int, m2: Int): BernoulliConfidence = {
    // Example: n1=1000, m1=120, n2=1000, m2=100 gives pi1=0.12, pi2=0.10 and mean=0.02.
    val pi1 = m1.toDouble / n1
    val pi2 = m2.toDouble / n2
    val mean = pi1 - pi2
    // This is the variance of a difference of two independent proportions. In the example it is
    // 0.0001056 + 0.00009 = 0.0001956, so sd ≈ 0.01399.
    val variance = pi1 * (1 - pi1) / n1 + pi2 * (1 - pi2) / n2
    //标准差
    val standardDeviation = math.sqrt(variance)
    // In the example the interval is about [-0.0074, 0.0474]. It contains 0, so it is not
    // significant at the 95% level.
    val lowerBound = (mean - 1.96 * standardDeviation)
    val upperBound = (mean + 1.96 * standardDeviation)
    // In the example confidence = 1 - Φ(-0.02/0.01399) ≈ 0.92.
    val gaussianDistribution = new Gaussian(mean, standardDeviation)
    //减0是计算小于0的cdf
    val confidence = 1 - gaussianDistribution.cdf(0)
    BernoulliConfidence(mean, variance, lowerBound, upperBound, confidence)
  }
}

/**
 * Every auxiliary constructor builds an ABTestOne, which supplies both the group assignment and
 * the group list.
 */
class CountABTest(abtestOne: ABTestOne) extends Serializable {

  def this(config: ABTestConfigure) {
    this(new ABTestOne(config))
  }

  def this(path: String) {
    this(new ABTestOne(path))
  }

  val config: ABTestConfigure = abtestOne.getConfig

  /**
    * Registers transformUserId on the DataFrame's session: the accountId when it isn't 0, else the hashed userId.
    */
  private def withTransformUserId(df: DataFrame): DataFrame = {
    // Registration is per SparkSession, so each call re-registers the same name. It must run
    // before selectExpr refers to transformUserId.
    df.sparkSession.udf.register("transformUserId",
      (userId: String, accountId: Long) => if (accountId != 0) accountId else userId.hybridHashCode())
    df
  }

  def countPlay(df: DataFrame, groupCount: GenMap[String, Long]): (Array[OneGroupPlay], Array[(String, String, BernoulliConfidence)]) = {
    // tmpData is cached because every configured group runs its own filter and count jobs over it.
    val tmpData = withTransformUserId(df).selectExpr("transformUserId(userId,accountId)", "cast (duration as long)")
      .rdd.map(r => (r.getLong(0), r.getLong(1))).map(x => (x._1, x._2, abtestOne.getGroup(x._1)))
      .persist(StorageLevel.MEMORY_AND_DISK)

    // Results follow the order of config.groups, and the pair indices below depend on that order.
    val result = config.groups.map(group => {
      val groupData = tmpData.filter(_._3.equals(group.name))
        .map(x => (x._1, x._2)).setName(group.name).persist(StorageLevel.MEMORY_AND_DISK)
      val uv = groupData.map(_._1).distinct().count()
      val vv = groupData.count()
      //筛选播放时长大于0且小于12000的记录
      val meanTime = groupData.map(_._2).filter(x => x > 0 && x < 200 * 60).mean()
      // reduceByKey sums filtered durations per user key, so each user counts once in the mean.
      val meanUser = groupData.filter(x => x._2 > 0 && x._2 < 200 * 60).reduceByKey(_ + _).map(_._2).mean()

      val uvRatio = uv.toDouble / groupCount.getOrElse(group.name, -1L).toDouble
      val vvRatio = vv.toDouble / groupCount.getOrElse(group.name, -1L).toDouble
      // A group with no records has uv = 0, and this Double division gives NaN.
      val averagePlay = vv.toDouble / uv.toDouble
      groupData.unpersist()
      OneGroupPlay(group.name, PlayResult(vv, uv, meanUser, meanTime, uvRatio, vvRatio, averagePlay))
    })

    // The pairs are (i, j) with i < j, so each unordered pair appears once. For three groups these
    // are (0,1), (0,2) and (1,2).
    val testResult = (0 until result.length - 1).map(
      i => {
        ((i + 1) until result.length).map(
          j => {
            val confidence = CountABTest
              .bernoulliConfidence(
                groupCount.getOrElse(result(i).name, -1L).toInt,
                result(i).result.uv.toInt,
                groupCount.getOrElse(result(j).name, -1L).toInt,
                result(j).result.uv.toInt
              )
            (result(i).name, result(j).name, confidence)
          })
      })
    // This runs only after all group jobs finish, because each groupData derives from tmpData.
    tmpData.unpersist()
    (result, testResult.flatten.toArray)
  }

  def countDetail(df: DataFrame, groupCount: GenMap[String, Long]): (Array[OneGroupDetail], Array[(String, String, BernoulliConfidence)]) = {
    // Here only the user key is kept; each row counts as one page view.
    val tmpData = withTransformUserId(df).selectExpr("transformUserId(userId,accountId)")
      .rdd.map(r => r.getLong(0)).map(x=>(x,abtestOne.getGroup(x)))
      .persist(StorageLevel.MEMORY_AND_DISK)

    val result = config.groups.map(group => {
      val groupData = tmpData.filter(_._2.equals(group.name)).setName(group.name)
        .persist(StorageLevel.MEMORY_AND_DISK)
      val uv = groupData.map(_._1).distinct().count()
      val pv = groupData.count()
      // Unpersisting here is possible because only counts remain in use below.
      groupData.unpersist()

      val uvRatio = uv.toDouble / groupCount.getOrElse(group.name, -1L).toDouble
      val pvRatio = pv.toDouble / groupCount.getOrElse(group.name, -1L).toDouble
      val averagePv = pv.toDouble / uv.toDouble
      OneGroupDetail(group.name, DetailResult(pv, uv, pvRatio, uvRatio, averagePv))
    })

    // The pairwise comparison uses the same uv / groupCount proportions as countPlay.
    val testResult = (0 until result.length - 1).map(
      i => {
        ((i + 1) until result.length).map(
          j => {
            val confidence = CountABTest
              .bernoulliConfidence(
                groupCount.getOrElse(result(i).name, -1L).toInt,
                result(i).result.uv.toInt,
                groupCount.getOrElse(result(j).name, -1L).toInt,
                result(j).result.uv.toInt
              )
            (result(i).name, result(j).name, confidence)
          })
      })
    // The shared cache is released after every group has been counted.
    tmpData.unpersist()
    (result, testResult.flatten.toArray)
  }

}
