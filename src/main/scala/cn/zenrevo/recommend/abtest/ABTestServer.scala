package cn.zenrevo.recommend.abtest

import org.rapidoid.http.{Req, ReqHandler}
import org.rapidoid.setup.{App, On}

/**
  * Starts the service: GET /abtest?userId=ID answers the JSON object of every test's title to the user's group.
  */
object ABTestServer {
  def main(args: Array[String]): Unit = {
    val params = ABTestParams.getParams(args)
    val abtest = new ABTest(params.confPath, params.refreshTime)
    new Thread(abtest).start()
    App.run(params.rapidoidConf)
    On.get("/abtest").json(new ReqHandler {
      override def execute(req: Req): AnyRef =
        req.response().body(abtest.getGroup(req.param("userId")).getBytes("UTF-8"))
    })
  }
}
