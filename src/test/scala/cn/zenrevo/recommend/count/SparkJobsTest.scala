/*
 * Spark tests of the A/B metrics. They check the confidence helper against fixed numbers and
 * per-group play and detail counts against counts recomputed in plain Scala. They also cover
 * retention keyed by date and the split shares printed by TestRandom. All tests share one local
 * session.
 */
package cn.zenrevo.recommend.count

import java.io.ByteArrayOutputStream

import cn.zenrevo.recommend.abtest.{ABTestConfigure, ABTestOne, Group}
import cn.zenrevo.recommend.test.TestRandom
import cn.zenrevo.sdk.utils.UserIDOperator.StringOperator
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

object SparkJobsTest {
  /**
   * Lazy and held by the object, so all test instances reuse one session built on first use, with
   * two cores and two shuffle partitions.
   */
  lazy val spark: SparkSession = SparkSession.builder().master("local[2]").appName("test")
    .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2").getOrCreate()
}

class SparkJobsTest {
  import SparkJobsTest.spark
  import spark.implicits._

  val groups = Array(Group("A", 0.2), Group("B", 0.3), Group("C", 0.5))

  @Test def bernoulliConfidenceMatchesItsExample(): Unit = {
    // Rates 0.12 and 0.10 differ by 0.02. Variance = 0.12·0.88/1000 + 0.1·0.9/1000 = 0.0001956, so
    // sd ≈ 0.013986. Bounds 0.02 ± 1.96·sd give −0.0074 and 0.0474, and Φ(0.02/sd ≈ 1.43) ≈
    // 0.9236.
    val c = CountABTest.bernoulliConfidence(1000, 120, 1000, 100)
    assertEquals(0.02, c.mean, 1e-9)
    assertEquals(0.0001956, c.variance, 1e-9)
    assertEquals(-0.0074, c.lowerBound, 1e-4)
    assertEquals(0.0474, c.upperBound, 1e-4)
    assertEquals(0.9236, c.confidence, 1e-4)
  }

  @Test def countsPlaysAndDetailsPerGroup(): Unit = {
    // Every fourth user gets accountId 0, and durations (i·997) mod 15000 fall both below and
    // above 12000.
    val rows = (1 to 60).map(i => (s"user$i", if (i % 4 == 0) 0 else i % 25, (i * 997) % 15000))
    val df = rows.toDF("userId", "accountId", "duration")
    val one = new ABTestOne(ABTestConfigure("t", groups = groups))
    // Expected id rule: a nonzero accountId, otherwise the hybrid hash of userId.
    val ided = rows.map(r => (if (r._2 != 0) r._2.toLong else r._1.hybridHashCode(), r._3.toLong))
    val byGroup = ided.groupBy(x => one.getGroup(x._1))
    // Every group's total is 100, so each expected ratio is a count divided by 100.
    val groupCount = groups.map(_.name -> 100L).toMap
    val (play, playTests) = new CountABTest(one).countPlay(df, groupCount)
    val (detail, detailTests) = new CountABTest(one).countDetail(df, groupCount)
    assertEquals(groups.map(_.name).toList, play.map(_.name).toList)
    for ((p, d) <- play.zip(detail)) {
      val data = byGroup(p.name)
      val uv = data.map(_._1).distinct.size
      // Only durations strictly between 0 and 12000 enter the expected average watch time.
      val valid = data.map(_._2).filter(x => x > 0 && x < 12000)
      assertEquals((data.size.toLong, uv.toLong), (p.result.vv, p.result.uv))
      assertEquals(uv / 100.0, p.result.uvRatio, 1e-9)
      assertEquals(data.size / 100.0, p.result.vvRatio, 1e-9)
      assertEquals(valid.sum.toDouble / valid.size, p.result.averageWatchDuration, 1e-9)
      assertEquals(DetailResult(data.size, uv, data.size / 100.0, uv / 100.0, data.size.toDouble / uv), d.result)
    }
    for (tests <- Seq(playTests, detailTests)) {
      // Each pair of groups appears once, in config order; pair (A, C) at index 1 must equal the
      // confidence built from A's and C's user counts out of 100.
      assertEquals(List(("A", "B"), ("A", "C"), ("B", "C")), tests.map(t => (t._1, t._2)).toList)
      assertEquals(CountABTest.bernoulliConfidence(100, play(0).result.uv.toInt, 100, play(2).result.uv.toInt), tests(1)._3)
    }
  }

  @Test def retentionIsKeyedByTheEarlierDate(): Unit = {
    // d1's distinct users {1,2,3,4} (4 is repeated) see 2 and 4 return on d2, giving 0.5. Of d2's
    // {2,4,5} only 5 returns on d3, giving 1/3. The last date has no entry.
    val days = Seq("d1" -> Seq(1L, 2L, 3L, 4L, 4L), "d2" -> Seq(2L, 4L, 5L), "d3" -> Seq(5L))
    val plain = RetentionRate.retention(days.map(d => RetentionInput(d._1, d._2.toDF("userId"))).toArray)
    assertEquals(List(("d1", 0.5), ("d2", 1.0 / 3)), plain.toList)

    val grouped = RetentionRate.retention(days.map(d => (d._1, spark.sparkContext.parallelize(d._2))).toArray,
      (id: Long) => if (id % 2 == 0) "even" else "odd")
    assertEquals(List(("d1", Map("even" -> 1.0, "odd" -> 0.0)), ("d2", Map("even" -> 0.0, "odd" -> 1.0))), grouped.map(x => (x._1, x._2.toMap)).toList)
  }

  @Test def testRandomPrintsSharesNearTheRatios(): Unit = {
    val tests = Array(ABTestConfigure("t1", groups = groups), ABTestConfigure("t2", groups = Array(Group("X", 0.4), Group("Y", 0.6))))
    val out = new ByteArrayOutputStream()
    // Captures stdout. The first two lines, one per test, hold tab-separated "ratio,share" pairs,
    // and each share over 20000 ids must be within 0.03 of its ratio.
    Console.withOut(out)(TestRandom.testRandom(tests.map(new ABTestOne(_)), spark.sparkContext.parallelize(1L to 20000L)))
    for (line <- out.toString.split("\n").take(2); pair <- line.split("\t")) {
      val Array(ratio, share) = pair.split(",").map(_.toDouble)
      assertEquals(ratio, share, 0.03)
    }
  }
}
